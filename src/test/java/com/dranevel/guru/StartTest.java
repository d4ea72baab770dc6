package com.dranevel.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dranevel.guru.login.LoginFragment;
import com.dranevel.guru.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void withoutStoredLoginTheSplashShowsLogin() {
        MainActivity activity = startApp();
        assertTrue(GuruApp.getInstance() instanceof GuruApp);
        waitUntil("login screen", () -> shown(activity) instanceof LoginFragment && shown(activity).getView() != null);
        View view = shown(activity).requireView();
        for (int id : new int[] {R.id.et_login_email, R.id.et_login_password, R.id.btn_login_login,
                R.id.btn_login_sign_in_with_google, R.id.btn_login_sso_login}) {
            assertEquals(View.VISIBLE, view.findViewById(id).getVisibility());
        }
    }
}
