/*
 * Checks where the SolneVo launcher activity sends the user. With nothing saved it shows the login
 * screen; for shared text from a user saved with a box, it starts another activity, chosen by the
 * push_mode extra. No server is started, because only the started intents are read.
 */
package io.solnevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher activity routes on what is saved and on the launching intent. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
    @Test
    public void nothingSavedShowsLogin() {
        SolneVo activity = Robolectric.buildActivity(SolneVo.class).setup().get();
        assertNotNull(activity.findViewById(R.id.loginButton));
    }

    private Intent shareAs(String pushMode) {
        // Writes a logged-in user with a box straight into the "SolneVo" preferences, the file
        // ScreenTestBase also reads, so the launcher goes past login and pairing.
        RuntimeEnvironment.getApplication().getSharedPreferences("SolneVo", Context.MODE_PRIVATE).edit()
                .putString("user", "ann@example.org").putString("password", "pw").putBoolean("hasBox", true).commit();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "see https://videos.example/a/clip.mp4");
        if (pushMode != null) share.putExtra("push_mode", pushMode);
        SolneVo activity = Robolectric.buildActivity(SolneVo.class, share).setup().get();
        // Returns the intent of the activity the launcher started during setup.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void sharedTextGoesToSelectOrStraightToEngage() {
        // With no push_mode the text goes to SolneVoSelect to choose a mode; with one it goes
        // straight to SolneVoEngage, carrying that mode.
        Intent select = shareAs(null);
        assertEquals(SolneVoSelect.class.getName(), select.getComponent().getClassName());
        assertEquals("see https://videos.example/a/clip.mp4", select.getStringExtra(Intent.EXTRA_TEXT));

        Intent engage = shareAs("stream");
        assertEquals(SolneVoEngage.class.getName(), engage.getComponent().getClassName());
        assertEquals("stream", engage.getStringExtra("push_mode"));
    }
}
