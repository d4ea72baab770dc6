/*
 * Runs a new ApiServer, seeded from stubs/api-server/seed.json, around each test and points the
 * app at it through the guru.apiUrl system property. The static helpers then drive the app as a
 * user would: start it, wait for a screen, sign in, and find views and dialogs. waitUntil is how
 * these helpers let time pass. The app's main-thread work only runs when the Robolectric main
 * looper is idled, and its network calls run on other threads.
 */
package com.dranevel.guru;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dranevel.guru.login.LoginFragment;
import com.dranevel.guru.main.MainActivity;
import com.dranevel.guru.search.SearchFragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.ApiServer;

/** Starts the stand-in API server for each test and drives the app as a user would. */
public abstract class AppTestBase {
    protected ApiServer server;

    @Before
    public void startServer() throws IOException {
        // The server is started from the seed file before each test and stopped after it. Its
        // requests() list is what tests read to see which calls the app made.
        server = ApiServer.start(Paths.get("stubs/api-server/seed.json"));
        System.setProperty("guru.apiUrl", server.url());
    }

    @After
    public void stopServer() {
        // Clearing the property also undoes tests that point guru.apiUrl at a closed port or at
        // their own server, so the next test runs against a seeded server again.
        server.stop();
        System.clearProperty("guru.apiUrl");
    }

    /** Runs the main looper, and lets background work go on, until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The 10-second deadline is wall-clock time. fail throws, so a condition that never holds
        // ends the test instead of looping forever.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Each round advances the main looper by 20 ms of its clock, which runs posted work
            // and animations. It then sleeps 10 ms of real time so background threads can finish
            // their requests.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Once the condition holds, 500 ms more of looper time lets work posted in the same step
        // finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    public static MainActivity startApp() {
        // setup() takes the activity through create, start, resume and visible, as a launch would.
        return org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Starts the app and waits for the given screen. */
    public static MainActivity startAppAt(Class<? extends Fragment> screen) {
        MainActivity activity = startApp();
        // Matching the class alone is not enough, because a fragment sits in the container before
        // its view exists.
        waitUntil(screen.getSimpleName(), () -> screen.isInstance(shown(activity)) && shown(activity).getView() != null);
        return activity;
    }

    /** Starts the app and signs in with email and password through the login screen. */
    public static MainActivity signIn(String email, String password) {
        MainActivity activity = startAppAt(LoginFragment.class);
        View view = shown(activity).requireView();
        ((EditText) view.findViewById(R.id.et_login_email)).setText(email);
        ((EditText) view.findViewById(R.id.et_login_password)).setText(password);
        // The button's enabled state can lag behind setText until the looper runs, so the test
        // waits for it instead of clicking at once.
        waitUntil("login button enabled", () -> view.findViewById(R.id.btn_login_login).isEnabled());
        view.findViewById(R.id.btn_login_login).performClick();
        waitUntil("search screen", () -> shown(activity) instanceof SearchFragment && shown(activity).getView() != null);
        return activity;
    }

    /** The first view of the given type in the tree under root, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        // The root itself is checked first, then the children depth-first in order. The first
        // match wins.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static AlertDialog latestDialog() {
        // ShadowDialog returns null when no dialog has been shown yet. The cast holds for the
        // AppCompat dialogs the app builds.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String dialogMessage(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
