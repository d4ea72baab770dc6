/*
 * Runs one of three login flows, chosen by the id fixed at construction. Id 2 shows a dialog with
 * an email field and passes that field to the submit listener. Id 1 starts the Google sign-in
 * activity, whose result comes back to LoginFragment.onActivityResult. Id 0 launches the plain
 * login coroutine in the fragment's scope.
 */
package com.dranevel.guru.login;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.dranevel.guru.GuruApp;
import com.dranevel.guru.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/** Click handler for the login buttons: 0 = login, 1 = Google sign-in, 2 = SSO login. */
public final class LoginClickListener implements View.OnClickListener {
    /**
     * LoginFragment passes 0, 1 or 2 for its three buttons, and onClick reads this value on every
     * click.
     */
    public final int id;
    /**
     * Serves as the Context source, as the holder of the Google client, and, through
     * BuildersKt.launch, as the CoroutineScope the login work runs in.
     */
    public final LoginFragment fragment;

    @Override
    public final void onClick(View view) {
        // The checks test 0 last: the Google and SSO branches both return early, so only id 0
        // reaches the launch at the bottom.
        int action = id;
        if (action != 0) {
            if (action != 1) {
                if (action != 2) {
                    // Any id other than 0, 1 or 2 ends here, and throwing null raises a
                    // NullPointerException.
                    throw null;
                }
                Context context = fragment.getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.login_sso_login);
                builder.setMessage(R.string.login_sso_login_message);
                Context applicationContext = GuruApp.requireInstance().getApplicationContext();
                // For densityDpi 480 the margin is 480 / 160 * 16 = 48 pixels; for 213 it is 21.3,
                // which the int cast truncates to 21.
                Resources resources = applicationContext.getResources();
                // 16 dp in pixels
                int sixteenDpInPixels = (int) (resources.getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * 16.0F);
                // The EditText is placed inside a FrameLayout so that the FrameLayout.LayoutParams
                // margins set below take effect.
                FrameLayout container = new FrameLayout(fragment.getContext());
                EditText input = new EditText(fragment.getContext());
                container.addView(input);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(sixteenDpInPixels, 0, sixteenDpInPixels, 0);
                input.setLayoutParams(params);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                input.setHint(fragment.getString(R.string.login_email));
                builder.setView(container);
                builder.setNegativeButton(R.string.login_cancel, NoOpDialogListener.INSTANCE);
                // The listener receives the EditText itself rather than its text, because the
                // field is still empty at this point.
                builder.setPositiveButton(R.string.login_sso_login_submit, new SsoEmailClickListener(fragment, input));
                builder.show();
                return;
            }
            Context context = fragment.getContext();
            // Sign out a previously signed-in account first
            if (GoogleSignIn.getLastSignedInAccount(context) != null) {
                // Uses gsiClient from LoginFragment.onCreate, which stays null if building it
                // threw.
                LoginFragment.getGsiClient(fragment).signOut();
            }
            Intent signInIntent = LoginFragment.getGsiClient(fragment).getSignInIntent();
            // Request code 1 must match the check in LoginFragment.onActivityResult, or the
            // returned account is never read.
            fragment.startActivityForResult(signInIntent, 1);
            return;
        }
        // Plain login runs LoginAttemptCoroutine in the fragment's coroutine scope.
        BuildersKt.launch(fragment, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, completion) -> new LoginAttemptCoroutine(fragment).run(completion));
    }

    public LoginClickListener(int id, LoginFragment fragment) {
        this.id = id;
        this.fragment = fragment;
    }
}
