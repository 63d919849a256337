/*
 * Covers the pairing screen up to box detection, the box type picked by touching the select image,
 * and how ThemeOverlayHelper wraps a context. The pairing test starts from a saved user without a
 * box, clicks the add button, and waits for the button to be enabled again, which marks the end of
 * detection. touchBoxType puts SplashSelectFragment into the content view, touches the image at a
 * fraction of its height, and reads boxType once the login screen shows.
 */
package io.solnevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.theme.overlay.ThemeOverlayHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pairing up to detection, the box type choice and the theme overlay. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest extends ScreenTestBase {
    @Test
    public void pairingWithNoBoxOnTheNetworkShowsTheDetectionError() throws Exception {
        server.register(USER, PASSWORD);
        // Saved without a box, so the launch lands on the pairing screen, whose add button shows
        // after the account call.
        save(USER, PASSWORD, false);
        SolneVo activity = launch().get();
        await(() -> activity.findViewById(R.id.addFreeboxButton).getVisibility() == View.VISIBLE);

        View add = activity.findViewById(R.id.addFreeboxButton);
        add.performClick();
        // Straight after the click, before the looper runs, the text asks the user to accept
        // pairing and the spinner is shown.
        assertEquals(string(R.string.pairing_sent_accept), text(activity, R.id.text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spinnerFreebox).getVisibility());

        // The add button stays disabled while detection runs; waiting for it to be enabled waits
        // for detection to end.
        await(add::isEnabled);
        String shown = text(activity, R.id.text);
        // The text is the detection error, a colon, the connectivity text, and then the Wi-Fi
        // state after the not-connected text.
        assertTrue(shown, shown.startsWith(string(R.string.freebox_detection_error) + ": "
                + string(R.string.connect_freebox_connectivity)));
        // Robolectric's Wi-Fi is on but idle.
        assertTrue(shown, shown.endsWith(", " + string(R.string.wifi_not_connected) + "Idle"));
        // When detection fails, both the spinner and the central image are hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.spinnerFreebox).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.centralImage).getVisibility());
    }

    private static String touchBoxType(float yFraction) throws InterruptedException {
        SolneVo activity = launch().get();
        // commitNow adds the fragment at once, so its image can be found on the next line.
        activity.getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SplashSelectFragment()).commitNow();
        ImageView image = activity.findViewById(R.id.selectBoxImage);
        // The touch position depends on the laid-out size, so wait until the image has a height.
        await(() -> image.getHeight() > 0);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at the horizontal middle; a yFraction of 0.2 falls in the upper
        // part of the image and 0.8 in the lower.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                image.getWidth() / 2f, image.getHeight() * yFraction, 0));
        await(() -> activity.findViewById(R.id.loginButton) != null);
        return prefs().getString("boxType", null);
    }

    @Test
    public void boxTypeFromWhereTheImageIsTouched() throws Exception {
        // Each call launches a new activity and overwrites the stored boxType, so both values are
        // checked in one test.
        assertEquals("v6", touchBoxType(0.2f));
        assertEquals("mini", touchBoxType(0.8f));
    }

    @Test
    public void themeOverlayWrapsOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // The attributes carry both materialThemeOverlay, set to dark, and android:theme, set to
        // light.
        AttributeSet overlayAndTheme = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@android:style/ThemeOverlay.Material.Dark")
                .addAttribute(android.R.attr.theme, "@android:style/ThemeOverlay.Material.Light")
                .build();
        Context wrapped = ThemeOverlayHelper.wrap(context, overlayAndTheme, 0, 0);
        // The wrapper's theme resource is the dark overlay.
        assertEquals(android.R.style.ThemeOverlay_Material_Dark, ((ContextThemeWrapper) wrapped).getThemeResId());
        // android:theme is reapplied over the overlay: the light background wins.
        TypedArray background = wrapped.obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
        Context light = new ContextThemeWrapper(context, android.R.style.ThemeOverlay_Material_Light);
        TypedArray lightBackground = light.obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
        // The two defaults differ, 0 and 1, so equal colours show that both lookups really
        // resolved colorBackground.
        assertEquals(lightBackground.getColor(0, 0), background.getColor(0, 1));

        // Wrapping an already wrapped context returns it unchanged, and with no overlay attribute
        // the original context comes back, so overlays never stack.
        assertSame(wrapped, ThemeOverlayHelper.wrap(wrapped, overlayAndTheme, 0, 0));
        assertSame(context, ThemeOverlayHelper.wrap(context, Robolectric.buildAttributeSet().build(), 0, 0));
    }
}
