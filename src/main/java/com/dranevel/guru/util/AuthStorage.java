/*
 * Persists the signed-in GAuthResult as Gson JSON under the key "authResult" in the app's default
 * shared preferences.
 */
package com.dranevel.guru.util;

import android.preference.PreferenceManager;

import com.dranevel.guru.GuruApp;
import com.dranevel.guru.model.GAuthResult;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import timber.log.Timber;

public final class AuthStorage {
	private static final Gson gson = new Gson();

	public static final GAuthResult getAuthResult() {
		// With nothing stored the empty default is parsed, which Gson turns into null.
		String json = PreferenceManager.getDefaultSharedPreferences(GuruApp.requireInstance()).getString("authResult", "");
		GAuthResult authResult;
		try {
			authResult = gson.fromJson(json, GAuthResult.class);
		} catch (JsonSyntaxException e) {
			// Malformed JSON is logged and treated as no saved result.
			Timber.e("Error getting auth result...");
			authResult = null;
		}

		return authResult;
	}

	public static final void saveAuthResult(GAuthResult authResult) {
		String json = gson.toJson(authResult);
		// commit writes synchronously, so a read right after sees the new value.
		PreferenceManager.getDefaultSharedPreferences(GuruApp.requireInstance())
				.edit()
				.putString("authResult", json)
				.commit();
	}
}
