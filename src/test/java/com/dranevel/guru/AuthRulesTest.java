/*
 * Checks three pieces the login flow rests on, with the test server running: how AuthStorage saves
 * and reads the login in default shared preferences, which response codes ApiResponse counts as
 * success, and what AuthService.renewLogin returns when the server accepts, refuses or cannot be
 * reached.
 */
package com.dranevel.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.dranevel.guru.model.ApiResponse;
import com.dranevel.guru.model.GAuthResult;
import com.dranevel.guru.model.ResultStatus;
import com.dranevel.guru.model.Team;
import com.dranevel.guru.network.AuthService;
import com.dranevel.guru.util.AuthStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class AuthRulesTest extends AppTestBase {

    @Test
    public void authStorageKeepsTheLoginAndReadsNoLoginFromEmptyOrBrokenJson() {
        GAuthResult result = new GAuthResult("token", "relogin", "Ann Lee", "Ann", "Lee", "ann@acme.example", false, null,
                new Team("ACTIVE", "t1", null, "Acme Support"));
        AuthStorage.saveAuthResult(result);
        // The login read back must be equal to the one saved in every field, not only in its
        // email.
        assertEquals(result, AuthStorage.getAuthResult());

        // Empty JSON and cut-off JSON written straight under the stored key both read as no login
        // instead of throwing.
        storeRaw("");
        assertNull(AuthStorage.getAuthResult());
        storeRaw("{\"token\": ");
        assertNull(AuthStorage.getAuthResult());
    }

    @Test
    public void onlyStatus200IsASuccessfulResponse() {
        assertFalse(new ApiResponse<>(ResultStatus.SUCCESS, "data", 200).isUnsuccessful());
        // HTTP treats 201 as a success, yet isUnsuccessful is true here: only exactly 200 passes.
        assertTrue(new ApiResponse<>(ResultStatus.SUCCESS, "data", 201).isUnsuccessful());
        assertTrue(new ApiResponse<>(ResultStatus.ERROR, null, null).isUnsuccessful());
    }

    @Test
    public void renewLoginReportsRefusalWithTheServersCodeAndAnUnreachableServerAs500() throws IOException {
        ApiResponse<GAuthResult> renewed = new AuthService().renewLogin("ann@acme.example", "relogin-ann");
        assertEquals(Integer.valueOf(200), renewed.getCode());
        assertEquals("Ann Lee", renewed.getData().getName());

        ApiResponse<GAuthResult> refused = new AuthService().renewLogin("ann@acme.example", "forged");
        assertEquals(Integer.valueOf(401), refused.getCode());
        assertNull(refused.getData());

        int closedPort;
        // Port 0 lets the OS pick a free port. Closing the socket before it is used leaves nothing
        // listening there, so the connection is refused, and renewLogin reports that as 500.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("guru.apiUrl", "http://127.0.0.1:" + closedPort);
        assertEquals(Integer.valueOf(500), new AuthService().renewLogin("ann@acme.example", "relogin-ann").getCode());
    }

    private static void storeRaw(String json) {
        // commit writes synchronously, so the raw value is in place before the next getAuthResult
        // call.
        PreferenceManager.getDefaultSharedPreferences(GuruApp.requireInstance()).edit().putString("authResult", json).commit();
    }
}
