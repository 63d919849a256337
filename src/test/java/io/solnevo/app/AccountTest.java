/*
 * Drives SolneVo's login screen against the BackendStandIn server using ScreenTestBase's launch
 * and await helpers. Each test fills the login fields or feeds back a Google sign-in result, runs
 * the main looper until a screen text appears, then checks the "SolneVo" preferences. Server
 * accounts are made with server.register before launching, because the server is reset before
 * every test. The Google tests share the static a_2.f.account, which a_2's silent lookup returns,
 * so it is cleared after each test.
 */
package io.solnevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import b.b.b.a.a.a.a_2;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import io.solnevo.server.BackendStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Log in, register, Google sign-in and the box status, from the login screen on. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ScreenTestBase {
    /**
     * a_2.f.account is static, so an account left over by one Google test would let the next
     * test's silent lookup find a signed-in user.
     */
    @After
    public void signOut() {
        a_2.f.account = null;
    }

    /**
     * Launches a fresh SolneVo, types both fields and clicks the given button, login or register;
     * the outcome may arrive later on the looper, so most callers await it.
     */
    private static SolneVo submit(int button, String login, String password) {
        SolneVo activity = launch().get();
        ((TextView) activity.findViewById(R.id.loginEntry)).setText(login);
        ((TextView) activity.findViewById(R.id.passwordEntry)).setText(password);
        activity.findViewById(button).performClick();
        return activity;
    }

    /**
     * The null check matters because a screen switch can remove the view while polling, and text()
     * would then throw on the cast result.
     */
    private static void awaitText(Activity activity, int id, String text) throws InterruptedException {
        await(() -> activity.findViewById(id) != null && text(activity, id).equals(text));
    }

    @Test
    public void logInSavesAndGoesOn() throws Exception {
        server.register(USER, PASSWORD);
        // A correct login replaces the login screen with the pairing prompt.
        SolneVo activity = submit(R.id.loginButton, USER, PASSWORD);
        awaitText(activity, R.id.moreText, string(R.string.add_freebox_now));
        assertEquals(USER, prefs().getString("user", null));
        assertEquals(PASSWORD, prefs().getString("password", null));
        // A null login button shows the login views were removed from the screen, not just hidden.
        assertNull(activity.findViewById(R.id.loginButton));
    }

    @Test
    public void logInFailures() throws Exception {
        server.register(USER, PASSWORD);
        // A wrong password keeps the user on the login screen and saves no user.
        SolneVo activity = submit(R.id.loginButton, USER, "wrong");
        awaitText(activity, R.id.mainText,
                string(R.string.invalid_login_password) + ", " + string(R.string.try_again));
        assertNull(prefs().getString("user", null));

        // With the server stopped the failure is a connectivity one, and the login button is
        // enabled again so the user can retry.
        BackendStandIn.stop();
        activity = submit(R.id.loginButton, USER, PASSWORD);
        awaitText(activity, R.id.mainText, string(R.string.login_failed) + ", " + string(R.string.connectivity));
        assertTrue(activity.findViewById(R.id.loginButton).isEnabled());
    }

    @Test
    public void registerChecksTheEmailAndTheServerAnswer() throws Exception {
        // The login is not an e-mail, so the check fails before any request: the text is asserted
        // at once, and the server has no account for it.
        SolneVo activity = submit(R.id.registerButton, "ann", PASSWORD);
        assertEquals(string(R.string.invalid_email) + ", " + string(R.string.try_again), text(activity, R.id.mainText));
        assertNull(server.account("ann"));

        activity = submit(R.id.registerButton, USER, PASSWORD);
        awaitText(activity, R.id.moreText, string(R.string.add_freebox_now));
        assertEquals(USER, prefs().getString("user", null));

        // Clearing the saved login makes the next launch show the login screen again; registering
        // the same e-mail then fails, with the server's message after the colon.
        prefs().edit().clear().commit();
        activity = submit(R.id.registerButton, USER, "other");
        awaitText(activity, R.id.mainText, string(R.string.register_failed) + ": this e-mail already has an account");
    }

    /**
     * Builds the data the sign-in screen returns; the status is chosen the same way as in a_2's
     * silent lookup, by whether an account is given.
     */
    private static Intent signInResult(GoogleSignInAccount account) {
        return new Intent().putExtra("googleSignInStatus", account != null ? Status.f : Status.h)
                .putExtra("googleSignInAccount", account);
    }

    @Test
    public void googleSignInSavesTheAccountAndSendsItsToken() throws Exception {
        SolneVo activity = launch().get();
        // The sign-in screen opens by itself on the first resume; the user picks an account there.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        GoogleSignInAccount account = new GoogleSignInAccount("gina@example.org", "token-gina");
        // Setting the same account on a_2.f makes any silent lookup return it too, matching the
        // result delivered below.
        a_2.f.account = account;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, signInResult(account));

        // The box list is asked with the token alone: the server knows no other credential.
        awaitText(activity, R.id.moreText, string(R.string.add_freebox_now));
        // A Google login saves the e-mail as the user and sets the googleSignin flag.
        assertEquals("gina@example.org", prefs().getString("user", null));
        assertTrue(prefs().getBoolean("googleSignin", false));
    }

    @Test
    public void googleSignInWithoutAnAccountSavesNothing() throws Exception {
        SolneVo activity = launch().get();
        // Here the sign-in screen is opened by clicking the button.
        activity.findViewById(R.id.signInButton).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, signInResult(null));
        // A condition that is already true runs the main looper once, so the posted handling of
        // the result is done before the asserts.
        await(() -> true);
        assertNull(prefs().getString("user", null));
        assertFalse(prefs().getBoolean("googleSignin", false));
        assertTrue(activity.findViewById(R.id.loginButton).isShown());
    }

    @Test
    public void backgroundGoogleCallKeepsTheLoginScreenClient() {
        // The login screen is up first, then a Google call is made with no activity.
        ActivityController<SolneVo> login = launch();
        // A call made without a screen, as SolneVoSend's, while the login screen holds its client.
        GoogleSignin.get().syncInitiateGoogleSignin(RuntimeEnvironment.getApplication(), null);
        // Pausing and resuming runs the screen's resume path again; the check is that the sign-in
        // button is still shown afterwards.
        login.pause().resume();
        assertTrue(login.get().findViewById(R.id.signInButton).isShown());
    }

    @Test
    public void lostGoogleAccountSignsOut() throws Exception {
        // Saved as a Google user with no password; a_2.f.account is null, so the lookup finds no
        // account.
        prefs().edit().putString("user", "gina@example.org").putBoolean("googleSignin", true).commit();
        SolneVo activity = launch().get();
        // No account comes back from Google: the state is cleared and the call goes out bare.
        awaitText(activity, R.id.text, string(R.string.account_status_failed) + ", " + string(R.string.connectivity));
        assertNull(prefs().getString("user", null));
        // googleSignin is read with a default of true, so the assert passes only if it was stored
        // as false, not merely removed.
        assertFalse(prefs().getBoolean("googleSignin", true));
    }

    @Test
    public void boxStatus() throws Exception {
        server.register(USER, PASSWORD);
        // Saved as logged in without a box, so the launch goes straight to the account status
        // call.
        save(USER, PASSWORD, false);
        SolneVo activity = launch().get();
        awaitText(activity, R.id.moreText, string(R.string.add_freebox_now));
        assertEquals(string(R.string.welcome) + " " + USER, text(activity, R.id.text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.addFreeboxButton).getVisibility());

        // Giving the server account a box, with lastVersion set, makes the next launch reach the
        // main screen; the disconnect button is the sign.
        server.account(USER).boxes.add(new com.google.gson.JsonObject());
        server.lastVersion = "51";
        SolneVo withBox = launch().get();
        await(() -> withBox.findViewById(R.id.button_disconnect) != null);
        // The default false means the assert passes only if hasBox was stored as true.
        assertTrue(prefs().getBoolean("hasBox", false));
    }
}
