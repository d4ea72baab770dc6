/*
 * Drives each sign-in path through LoginFragment against the test server: email and password,
 * Google sign-in, and an SSO email that leads to a SAML page. Google sign-in is played out by
 * writing accounts into Play services' local storage and handing back results with receiveResult.
 * The accounts' ID tokens are built here as unsigned JWT-shaped strings. For SAML,
 * finishAppHostPage sets the login cookies on the API host and then reports the final app-host
 * page as loaded.
 */
package com.dranevel.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.dranevel.guru.login.LoginFragment;
import com.dranevel.guru.main.MainActivity;
import com.dranevel.guru.saml.SamlLoginFragment;
import com.dranevel.guru.search.SearchFragment;
import com.dranevel.guru.util.AuthStorage;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    @Test
    public void emailLoginStoresTheLoginAndShowsSearch() {
        signIn("ann@acme.example", "s3cret");
        // The stored login carries the email that was typed into the form.
        assertEquals("ann@acme.example", AuthStorage.getAuthResult().getEmail());
    }

    @Test
    public void loginButtonIsEnabledOnlyWhenBothFieldsHoldText() {
        MainActivity activity = startAppAt(LoginFragment.class);
        View view = shown(activity).requireView();
        EditText email = view.findViewById(R.id.et_login_email);
        EditText password = view.findViewById(R.id.et_login_password);
        Button login = view.findViewById(R.id.btn_login_login);
        assertFalse(login.isEnabled());
        password.setText("s3cret");
        // A condition that is already true still idles the looper for 500 ms, so the check that
        // follows typing the password has run before asserting the button stays off.
        waitUntil("form checked", () -> true);
        assertFalse(login.isEnabled());
        // A single space counts as text, because the check does not trim.
        email.setText(" ");
        waitUntil("login button enabled", login::isEnabled);
        password.setText("");
        waitUntil("login button disabled", () -> !login.isEnabled());
    }

    @Test
    public void wrongPasswordShowsTheErrorStateUntilTheUserTypesAgain() {
        MainActivity activity = startAppAt(LoginFragment.class);
        View view = shown(activity).requireView();
        ((EditText) view.findViewById(R.id.et_login_email)).setText("ann@acme.example");
        ((EditText) view.findViewById(R.id.et_login_password)).setText("wrong");
        Button login = view.findViewById(R.id.btn_login_login);
        waitUntil("login button enabled", login::isEnabled);
        login.performClick();
        View error = view.findViewById(R.id.tv_login_error);
        // The error text fades in, so visibility alone is not enough: alpha 1 means it is fully
        // shown.
        waitUntil("error text shown", () -> error.getVisibility() == View.VISIBLE && error.getAlpha() == 1f);
        // After a failure the button reads login_try_again and the progress spinner is hidden,
        // with nothing stored and the login screen still showing.
        assertEquals(activity.getString(R.string.login_try_again), login.getText().toString());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.pb_loading).getVisibility());
        assertNull(AuthStorage.getAuthResult());
        assertTrue(shown(activity) instanceof LoginFragment);

        ((EditText) view.findViewById(R.id.et_login_password)).setText("wrong again");
        // Any new typing removes the error from the layout with GONE.
        waitUntil("error text hidden", () -> error.getVisibility() == View.GONE);
    }

    @Test
    public void googleSignInSignsOutThePreviousAccountAndStoresTheLogin() {
        GoogleSignInAccount previous = account("ann@acme.example", idToken("ann@acme.example"));
        // Stores a previous Google account as if it had signed in before.
        Storage.getInstance(RuntimeEnvironment.getApplication()).saveDefaultGoogleSignInAccount(previous, GoogleSignInOptions.DEFAULT_SIGN_IN);
        MainActivity activity = startAppAt(LoginFragment.class);
        assertNotNull(GoogleSignIn.getLastSignedInAccount(activity));

        Intent signIn = clickGoogleButton(activity);
        // Pressing the Google button signs that account out before the sign-in screen starts.
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account("cy@acme.example", idToken("cy@acme.example"))));
        waitUntil("search screen", () -> shown(activity) instanceof SearchFragment);
        assertEquals("cy@acme.example", AuthStorage.getAuthResult().getEmail());
    }

    @Test
    public void refusedOrCancelledGoogleSignInShowsTheGoogleErrorDialog() {
        MainActivity activity = startAppAt(LoginFragment.class);
        String title = activity.getString(R.string.login_google_request_error_message);

        Intent signIn = clickGoogleButton(activity);
        // The account's email differs from the email inside its ID token. The app refuses this
        // pair with the same error dialog that a cancelled sign-in gets.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account("cy@acme.example", idToken("ann@acme.example"))));
        waitUntil("error dialog", () -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(title, dialogMessage(latestDialog()));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(AuthStorage.getAuthResult());

        signIn = clickGoogleButton(activity);
        // A cancelled sign-in comes back as RESULT_CANCELED with a status instead of an account,
        // and the app stays on the login screen.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        waitUntil("error dialog", () -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(title, dialogMessage(latestDialog()));
        assertTrue(shown(activity) instanceof LoginFragment);
    }

    @Test
    public void ssoEmailOfATeamWithSsoOpensTheProvidersPage() {
        MainActivity activity = startAppAt(LoginFragment.class);
        submitSsoEmail(activity, "bob@globex.example");
        waitUntil("SAML screen", () -> shown(activity) instanceof SamlLoginFragment && shown(activity).getView() != null);
        WebView webView = shown(activity).requireView().findViewById(R.id.wv_saml_login);
        // The SAML screen loads the identity provider login page that the seed data holds for this
        // team.
        assertEquals("https://idp.globex.example/saml/login", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void unknownSsoEmailShowsTheNotFoundDialogAndCancelClosesTheDialog() {
        MainActivity activity = startAppAt(LoginFragment.class);
        // The % in the address must reach the request and the formatted message unchanged. The
        // expected message is built from the same address to check this.
        AlertDialog emailDialog = submitSsoEmail(activity, "100%sure@acme.example");
        // latestDialog stays the email dialog until the answer arrives, so the wait is for a
        // different dialog.
        waitUntil("not found dialog", () -> latestDialog() != emailDialog && latestDialog().isShowing());
        assertEquals(activity.getString(R.string.login_sso_email_request_error_message, "100%sure@acme.example"),
                dialogMessage(latestDialog()));

        shown(activity).requireView().findViewById(R.id.btn_login_sso_login).performClick();
        AlertDialog cancelled = latestDialog();
        cancelled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil("dialog closed", () -> !cancelled.isShowing());
        assertTrue(shown(activity) instanceof LoginFragment);
    }

    @Test
    public void samlLoginRenewsTheLoginFromTheCookiesOfTheApiHost() {
        MainActivity activity = openSaml();
        // The cookies carry a relogin token that the server accepts for this user, so the app
        // renews the login and moves on to search.
        finishAppHostPage(activity, "relogin-bob");
        waitUntil("search screen", () -> shown(activity) instanceof SearchFragment);
        assertEquals("bob@globex.example", AuthStorage.getAuthResult().getEmail());
    }

    @Test
    public void refusedSamlReloginAndToolbarBackGoBackToLogin() {
        MainActivity activity = openSaml();
        // The server refuses the forged token, and the app goes back to the login screen with
        // nothing stored.
        finishAppHostPage(activity, "forged");
        waitUntil("login screen", () -> shown(activity) instanceof LoginFragment);
        assertNull(AuthStorage.getAuthResult());

        MainActivity second = openSaml();
        // The toolbar's navigation button is the first ImageButton found in the toolbar.
        find(shown(second).requireView().findViewById(R.id.tb_saml_login), ImageButton.class).performClick();
        waitUntil("login screen", () -> shown(second) instanceof LoginFragment);
    }

    private MainActivity openSaml() {
        MainActivity activity = startAppAt(LoginFragment.class);
        submitSsoEmail(activity, "bob@globex.example");
        waitUntil("SAML screen", () -> shown(activity) instanceof SamlLoginFragment && shown(activity).getView() != null);
        return activity;
    }

    /** The SSO pages end on the app host, having set the login cookies for the API host. */
    private static void finishAppHostPage(MainActivity activity, String reloginToken) {
        // The app reads the email cookie, then the relogin token stored under that email followed
        // by _reloginTok, both set for the API host.
        CookieManager.getInstance().setCookie("https://api.knowledgebase.example", "email=bob@globex.example");
        CookieManager.getInstance().setCookie("https://api.knowledgebase.example", "bob@globex.example_reloginTok=" + reloginToken);
        WebView webView = shown(activity).requireView().findViewById(R.id.wv_saml_login);
        // Reporting a finished page on the app host, not on the identity provider, is what makes
        // the SAML screen read the cookies and renew the login.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://app.knowledgebase.example/signin/done");
    }

    private static AlertDialog submitSsoEmail(MainActivity activity, String email) {
        shown(activity).requireView().findViewById(R.id.btn_login_sso_login).performClick();
        AlertDialog dialog = latestDialog();
        // The dialog's text field is found by type, as the first EditText in its window.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The email dialog is returned so that callers can tell it apart from any dialog shown
        // afterwards.
        return dialog;
    }

    private static Intent clickGoogleButton(MainActivity activity) {
        shown(activity).requireView().findViewById(R.id.btn_login_sign_in_with_google).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Only the low 16 bits are compared, the part the fragment chose. Routing results back to
        // fragments adds higher bits to the request code.
        assertEquals(1, started.requestCode & 0xffff);
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", started.intent.getComponent().getClassName());
        return started.intent;
    }

    /** A signed-in account as Google Play services hands it back. */
    private static GoogleSignInAccount account(String email, String idToken) {
        try {
            // zab turns this JSON into an account. A JSONException becomes a test failure.
            return GoogleSignInAccount.zab("{\"id\":\"42\",\"tokenId\":\"" + idToken + "\",\"email\":\"" + email + "\","
                    + "\"expirationTime\":\"9999999999\",\"obfuscatedIdentifier\":\"o42\",\"grantedScopes\":[]}");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static String idToken(String email) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // The header and the payload are base64url without padding, joined with dots, and the
        // signature is fixed text. Only the email claim in the payload varies between tokens.
        return encoder.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(("{\"email\":\"" + email + "\"}").getBytes(StandardCharsets.UTF_8)) + ".signature";
    }
}
