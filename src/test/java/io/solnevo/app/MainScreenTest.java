/*
 * Checks the main screen reached by a user logged in with a box: logout, removing the box, the
 * about dialog, the help link and the update check. mainScreen saves such a user through
 * userWithBox, sets the server's lastVersion, launches SolneVo and waits for the disconnect
 * button. lastVersion has to be set before the launch: "51" leads to the no-update toast and "52"
 * to the update dialog. Dialogs are found in the fragment manager by their tags "about" and
 * "update".
 */
package io.solnevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import io.solnevo.server.BackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The main screen and the update dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ScreenTestBase {
    private ActivityController<SolneVo> mainScreen(String lastVersion) throws InterruptedException {
        userWithBox();
        server.lastVersion = lastVersion;
        ActivityController<SolneVo> controller = launch();
        // The disconnect button marks the main screen, as opposed to the login or pairing screen.
        await(() -> controller.get().findViewById(R.id.button_disconnect) != null);
        return controller;
    }

    @Test
    public void logoutShowsLogin() throws Exception {
        ActivityController<SolneVo> controller = mainScreen("51");
        controller.get().findViewById(R.id.button_disconnect).performClick();
        // Logout goes back to the login screen and removes the saved user.
        await(() -> controller.get().findViewById(R.id.loginButton) != null);
        assertNull(prefs().getString("user", null));
        // Read with a default of true, so the assert passes only if hasBox was stored as false.
        assertFalse(prefs().getBoolean("hasBox", true));
    }

    @Test
    public void removeBoxShowsPairing() throws Exception {
        ActivityController<SolneVo> controller = mainScreen("51");
        // Removing the box deletes it on the server and brings back the pairing screen with its
        // add button.
        controller.get().findViewById(R.id.button_dbox).performClick();
        await(() -> controller.get().findViewById(R.id.addFreeboxButton) != null);
        assertTrue(server.account(USER).boxes.isEmpty());
        assertFalse(prefs().getBoolean("hasBox", true));
    }

    @Test
    public void aboutAndHelp() throws Exception {
        SolneVo activity = mainScreen("51").get();
        activity.findViewById(R.id.button_about).performClick();
        // The dialog fragment is added only after the click's work runs on the looper, hence the
        // wait before reading it.
        await(() -> activity.getFragmentManager().findFragmentByTag("about") != null);
        AlertDialog about = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("about")).getDialog();
        String message = ((TextView) about.findViewById(android.R.id.message)).getText().toString();
        // The message has two lines: the logged-in user, then the version text and 0.10.1.
        assertEquals(string(R.string.logged_in_as) + " " + USER + "\n" + string(R.string.version) + " 0.10.1", message);

        activity.findViewById(R.id.button_help).performClick();
        // Help starts an ACTION_VIEW intent for the FAQ page, not a screen of the app.
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://streamhub.example/faq.php", help.getDataString());
    }

    @Test
    public void updateCheck() throws Exception {
        mainScreen("51");
        await(() -> string(R.string.no_update_available).equals(ShadowToast.getTextOfLatestToast()));

        // With the server stopped, the check on a fresh launch fails with a connectivity toast and
        // opens no update dialog.
        BackendStandIn.stop();
        SolneVo activity = launch().get();
        await(() -> (string(R.string.uncheckable) + ", " + string(R.string.connectivity)).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(activity.getFragmentManager().findFragmentByTag("update"));
    }

    @Test
    public void newerVersionOpensUpdaterWhichEndsTheApp() throws Exception {
        // lastVersion "52" leads to the update dialog showing the app_expired message.
        SolneVo activity = mainScreen("52").get();
        await(() -> activity.getFragmentManager().findFragmentByTag("update") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("update")).getDialog();
        assertEquals(string(R.string.app_expired), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Accepting finishes the activity and starts a view intent on the APK download address.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> activity.isFinishing());
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertNotNull(download.getData());
        assertEquals("https://downloads.example/app/SolneVo.apk", download.getDataString());
    }
}
