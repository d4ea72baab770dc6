/*
 * Tests how the app starts, through startApp. With a saved login, startup renews the credentials
 * and reaches the search screen with two recently viewed cards. Without one, the login screen
 * shows its email and password fields and its three login buttons.
 */
package com.dranevel.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dranevel.guru.login.LoginFragment;
import com.dranevel.guru.main.MainActivity;
import com.dranevel.guru.model.GAuthResult;
import com.dranevel.guru.model.Team;
import com.dranevel.guru.search.SearchFragment;
import com.dranevel.guru.util.AuthStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void aStoredLoginIsRenewedAndTheSearchScreenShows() {
        // Saves a login whose token is "expired", so startup has to renew it.
        AuthStorage.saveAuthResult(new GAuthResult("expired", "relogin-ann", "Ann Lee", "Ann", "Lee", "ann@acme.example",
                false, null, new Team("ACTIVE", "t1", null, "Acme Support")));
        // Snapshots the encoded credentials before start, to compare them after renewal.
        String expired = AuthStorage.getAuthResult().encodeCredentials();
        MainActivity activity = startApp();
        // Waits for the fragment's view as well, because the view exists only once the fragment
        // has been created.
        waitUntil("search screen", () -> shown(activity) instanceof SearchFragment && shown(activity).getView() != null);
        // Changed credentials show that the saved login was renewed rather than reused.
        assertNotEquals(expired, AuthStorage.getAuthResult().encodeCredentials());
        RecyclerView list = shown(activity).requireView().findViewById(R.id.rv_card_list);
        waitUntil("recently viewed cards", () -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void withoutStoredLoginTheSplashShowsLogin() {
        MainActivity activity = startApp();
        assertTrue(GuruApp.getInstance() instanceof GuruApp);
        waitUntil("login screen", () -> shown(activity) instanceof LoginFragment && shown(activity).getView() != null);
        View view = shown(activity).requireView();
        // Each of the five login controls must be visible.
        for (int id : new int[] {R.id.et_login_email, R.id.et_login_password, R.id.btn_login_login,
                R.id.btn_login_sign_in_with_google, R.id.btn_login_sso_login}) {
            assertEquals(View.VISIBLE, view.findViewById(id).getVisibility());
        }
    }
}
