package io.solnevo.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import io.solnevo.server.BackendStandIn;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs each test with the backend stand-in up and fresh, and drives the screens as a user would. */
abstract class ScreenTestBase {
    static final String USER = "ann@example.org";
    static final String PASSWORD = "secret";

    BackendStandIn server;

    @Before
    public void startServer() throws Exception {
        server = BackendStandIn.start();
        server.reset();
        // A fresh process: no settings read and no API client built yet.
        SolneVoCore.pref = null;
        SolneVoCore.invalidateSolneVoApi();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SolneVo", Context.MODE_PRIVATE);
    }

    static void save(String user, String password, boolean hasBox) {
        prefs().edit().putString("user", user).putString("password", password).putBoolean("hasBox", hasBox).commit();
    }

    /** An account on the server with one box, saved in the app as logged in with that box. */
    void userWithBox() {
        server.register(USER, PASSWORD);
        server.account(USER).boxes.add(new com.google.gson.JsonObject());
        save(USER, PASSWORD, true);
    }

    static ActivityController<SolneVo> launch() {
        return Robolectric.buildActivity(SolneVo.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    /** Runs the main thread until the condition holds, failing after ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out");
            Thread.sleep(10);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
