/*
 * Follows a shared link through the app's chain: SolneVo takes the share, SolneVoSelect the mode
 * button, SolneVoEngage shows the result, and the SolneVoSend service does the push, each started
 * with the intent the previous one started. BackendStandIn records each push in the account's
 * pushed list, and SolneVoEngage shows the outcome in messageText. The field shown holds the last
 * Engage controller; push and leaveEngage destroy it, so only one Engage screen is alive at a
 * time. The preference counters "pushed" and "last" are checked for the push count and the ad.
 */
package io.solnevo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.service.chooser.ChooserTarget;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Sharing a link, the direct share targets and the interstitial ad. The test does the system's
 * part: it starts each component with the intent that the one before started.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends ScreenTestBase {
    /**
     * The link sits among other words, so the URL has to be picked out of the text; clip.mp4 is
     * the name the Engage message shows.
     */
    private static final String SHARED = "watch https://videos.example/a/clip.mp4 now";

    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /**
     * Null before the first push of a test.
     */
    private ActivityController<SolneVoEngage> shown;

    /**
     * Shares the text to SolneVo, picks the mode on SolneVoSelect, and runs SolneVoSend for Engage.
     * The user has left the Engage screen of the push before.
     */
    private SolneVoEngage push(String text, int modeButton) {
        // Destroys the previous Engage screen in lifecycle order before the next push.
        if (shown != null) shown.pause().stop().destroy();
        SolneVo launcher = Robolectric.buildActivity(SolneVo.class, share(text)).setup().get();
        Intent toSelect = shadowOf(launcher).getNextStartedActivity();
        SolneVoSelect select = Robolectric.buildActivity(SolneVoSelect.class, toSelect).setup().get();
        select.findViewById(modeButton).performClick();
        Intent toEngage = shadowOf(select).getNextStartedActivity();
        shown = Robolectric.buildActivity(SolneVoEngage.class, toEngage).setup().windowFocusChanged(true);
        SolneVoEngage engage = shown.get();
        // Robolectric only records a started service, so the test builds SolneVoSend and runs one
        // start command itself.
        Intent toService = shadowOf(engage).getNextStartedService();
        Robolectric.buildIntentService(SolneVoSend.class, toService).create().startCommand(0, 1);
        return engage;
    }

    /** In-app broadcasts outlive a test, as they outlive a screen: the last Engage is closed. */
    @After
    public void leaveEngage() {
        if (shown != null) shown.pause().stop().destroy();
    }

    private static void awaitMessage(SolneVoEngage engage, String message) throws InterruptedException {
        await(() -> text(engage, R.id.messageText).equals(message));
    }

    @Test
    public void saveAndStreamReachTheBox() throws Exception {
        userWithBox();
        SolneVoEngage engage = push(SHARED, R.id.buttonSave);
        // The message names only the file part of the URL.
        awaitMessage(engage, string(R.string.pushed) + ": clip.mp4");

        engage = push(SHARED, R.id.buttonStream);
        awaitMessage(engage, string(R.string.pushed) + ": clip.mp4");
        // The server records each push as its mode, box index 0, then the URL; the save button is
        // recorded as "add".
        assertEquals(Arrays.asList("add/0 https://videos.example/a/clip.mp4",
                "stream/0 https://videos.example/a/clip.mp4"), server.account(USER).pushed);
        // Two successful pushes bring the counter from 0 to 2.
        assertEquals(2, prefs().getInt("pushed", 0));

        // Turning the device recreates the screen with the same intent: nothing is sent again.
        shown.recreate();
        assertEquals(null, shadowOf(shown.get()).getNextStartedService());
    }

    @Test
    public void failedPushesShowWhy() throws Exception {
        userWithBox();
        // Text with no URL gives the text followed directly by the not_an_url string, with no
        // separator.
        SolneVoEngage engage = push("watch this", R.id.buttonSave);
        awaitMessage(engage, "watch this" + string(R.string.not_an_url));

        // With the box gone, the server refuses, its message follows url_failed, and the push
        // counter stays 0.
        server.account(USER).boxes.clear();
        engage = push(SHARED, R.id.buttonSave);
        awaitMessage(engage, string(R.string.url_failed) + ": no box 0 on this account");
        assertEquals(0, prefs().getInt("pushed", 0));
    }

    @Test
    public void pushWithoutUserOpensSolneVo() throws Exception {
        // Starts SolneVoSend directly, with no user saved.
        Intent push = share(SHARED).putExtra("push_mode", "save").setClass(RuntimeEnvironment.getApplication(), SolneVoSend.class);
        Robolectric.buildIntentService(SolneVoSend.class, push).create().startCommand(0, 1);
        // SolneVoSend starts SolneVo from the application context, so it is looked for there
        // rather than on an activity.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SolneVo.class.getName(), started.getComponent().getClassName());
        assertEquals(SHARED, started.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void chooserTargetsSaveAndStream() {
        // The chooser service gives two targets, save then stream, both aimed at SolneVo with a
        // push_mode extra.
        List<ChooserTarget> targets = Robolectric.setupService(SolneVoChooserService.class)
                .onGetChooserTargets(new ComponentName(RuntimeEnvironment.getApplication(), SolneVo.class), null);
        assertEquals(2, targets.size());
        assertEquals("save", targets.get(0).getIntentExtras().getString("push_mode"));
        assertEquals("stream", targets.get(1).getIntentExtras().getString("push_mode"));
        for (ChooserTarget target : targets)
            assertEquals(SolneVo.class.getName(), target.getComponentName().getClassName());
    }

    /**
     * Sets both counters before a save push, then waits for the push to succeed.
     */
    private void pushFrom(int pushed, int last) throws InterruptedException {
        prefs().edit().putInt("pushed", pushed).putInt("last", last).commit();
        SolneVoEngage engage = push(SHARED, R.id.buttonSave);
        awaitMessage(engage, string(R.string.pushed) + ": clip.mp4");
    }

    @Test
    public void adAfterEnoughPushes() throws Exception {
        userWithBox();
        // From pushed 7 and last 7, last is still 7 after the push.
        pushFrom(7, 7);
        assertEquals(7, prefs().getInt("last", 0));

        // From pushed 8 and last 7, the push takes pushed to 9, and last moves to that same 9.
        pushFrom(8, 7);
        assertEquals(9, prefs().getInt("last", 0));
    }
}
