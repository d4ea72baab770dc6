package com.dranevel.guru.util;

import android.preference.PreferenceManager;

import com.dranevel.guru.GuruApp;
import com.dranevel.guru.model.GAuthResult;

import d.c.b.i_2;
import d.c.b.v;

public final class AuthStorage {
	public static final AuthStorage INSTANCE = null;
	private static final i_2 gson = new i_2();

	public static final GAuthResult getAuthResult() {
		// A parse failure is logged and reported as null, the same as having no stored login.
		String json = PreferenceManager.getDefaultSharedPreferences(GuruApp.requireInstance()).getString("authResult", "");
		GAuthResult authResult;
		try {
			Object authResult1 = gson.b(json, GAuthResult.class);
			authResult = (GAuthResult) authResult1;
		} catch (v e) {
			j.a.a.b("Error getting auth result...");
			authResult = null;
		}

		return authResult;
	}

	/**
	 * Replaces any earlier result stored under "authResult".
	 */
	public static final void saveAuthResult(GAuthResult authResult) {
		String json = gson.f(authResult);
		// commit writes synchronously, so a read right after this call sees the new value.
		PreferenceManager.getDefaultSharedPreferences(GuruApp.requireInstance())
				.edit()
				.putString("authResult", json)
				.commit();
	}
}
