package com.dranevel.guru.login;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
     * Action selector, with 0, 1 and 2 meaning login, Google sign-in and SSO as listed above.
     */
    public final int id;
    /**
     * onClick always casts this to LoginFragment, so it must be one.
     */
    public final Object target;

    @Override
    public final void onClick(View view) {
        int action = id;
        if (action != 0) {
            if (action != 1) {
                if (action != 2) {
                    throw null;
                }
                // SSO shows a dialog asking for an email before anything is sent.
                LoginFragment fragment = (LoginFragment) target;
                Context context = fragment.getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.login_sso_login);
                builder.setMessage(R.string.login_sso_login_message);
                // The application context is used only to read the display density.
                Context applicationContext = GuruApp.requireInstance().getApplicationContext();
                Resources resources = applicationContext.getResources();
                // 16 dp in pixels
                int sixteenDpInPixels = (int) (resources.getDisplayMetrics().densityDpi / 160.0F * 16.0F);
                Context containerContext = fragment.getContext();
                FrameLayout container = new FrameLayout(containerContext);
                Context inputContext = fragment.getContext();
                EditText input = new EditText(inputContext);
                // The EditText is wrapped in a FrameLayout so its side margins take effect inside
                // the dialog.
                container.addView(input);
                // Width matches the parent and height wraps the content. Equal left and right
                // margins inset the field.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
                params.setMargins(sixteenDpInPixels, 0, sixteenDpInPixels, 0);
                input.setLayoutParams(params);
                input.setInputType(33);
                input.setHint(fragment.getString(R.string.login_email));
                builder.setView(container);
                builder.setNegativeButton(R.string.login_cancel, NoOpDialogListener.INSTANCE);
                // The listener receives the EditText itself and reads its text only when the
                // button is pressed.
                builder.setPositiveButton(R.string.login_sso_login_submit, new SsoEmailClickListener(fragment, input));
                builder.show();
                return;
            }
            Context context = ((LoginFragment) target).getContext();
            // Sign out a previously signed-in account first
            if (GoogleSignIn.getLastSignedInAccount(context) != null) {
                // Signing out first means the account picker is offered again instead of silently
                // reusing the last account.
                LoginFragment.getGsiClient((LoginFragment) target).signOut();
            }
            LoginFragment fragment = (LoginFragment) target;
            Intent signInIntent = LoginFragment.getGsiClient(fragment).getSignInIntent();
            int index = LoginFragment.DEFAULT_INDEX;
            // Request code 1 must match the check in LoginFragment.onActivityResult.
            fragment.startActivityForResult(signInIntent, 1);
            return;
        }
        LoginFragment fragment = (LoginFragment) target;
        // Plain login runs LoginAttemptCoroutine in the fragment's coroutine scope.
        BuildersKt.launch(fragment, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, completion) -> new LoginAttemptCoroutine(fragment).run(completion));
    }

    public LoginClickListener(int id, Object target) {
        this.id = id;
        this.target = target;
    }
}
