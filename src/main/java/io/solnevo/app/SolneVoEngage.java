/*
 * Each launching intent is forwarded to the send service exactly once. forwardToService remembers
 * the last intent object it forwarded. onNewIntent, onResume and the saved "forwarded" flag keep a
 * recreated screen, or a return from an ad, from sending the same item again. A sent broadcast
 * bumps the shared push counter, and adShow then gates the interstitial on send count, spacing
 * since the last ad, load state and window focus.
 */
package io.solnevo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.e;
import com.google.android.gms.ads.j;
import com.google.android.gms.internal.ads.K4;

/**
 * Forwards the shared intent to the SolneVoSend service, shows progress from its "pv-send"
 * broadcasts, and may show an interstitial ad after a successful send.
 */
public class SolneVoEngage extends AppCompatActivity {
    final private String adMobAppId = "ca-app-pub-0000000000000000~0000000000";
    final private String adMobAdUnitIdGeneric = "ca-app-pub-0000000000000000/0000000000";
    private TextView messageText;
    private TextView debugText;

    private j mInterstitialAd;

    private BroadcastReceiver mBroadCastReceiver;

    /**
     * Set by success and cleared once an ad is displayed, so one send allows at most one ad.
     */
    private boolean sentSuccess;
    /**
     * Makes the next onResume skip forwarding, since that resume is taken as the return from the
     * ad.
     */
    private boolean showingAd;
    /**
     * Set by onNewIntent so that a new share arriving while an ad is up is still forwarded on
     * resume.
     */
    private boolean newIntent;

    private Intent currentIntent;

    /**
     * Runs after a send and again when an ad finishes loading, so whichever of the two happens
     * second triggers the display. Example: pushed 9 and last 6 passes both checks (9 >= 7, 9 - 6
     * = 3 >= 2); pushed 8 and last 7 stops, because the gap is 1.
     */
    private void adShow() {
        if (!sentSuccess) return;
        int pushed = SolneVoCore.pushed;
        int last = SolneVoCore.last;
        if (pushed < 7) return;
        if (pushed - last < 2) return;
        if (!mInterstitialAd.b()) {
            // No ad
            debug("Ad not shown");
            return;
        }
        if (isFinishing() || !hasWindowFocus()) {
            debug("Ad came to late, activity already closing");
            return;
        }
        showingAd = true;
        mInterstitialAd.i();
        // adShown copies pushed into last, which restarts the spacing count.
        SolneVoCore.adShown();
        sentSuccess = false;
    }

    protected void debug(String s) {
    }

    /**
     * Compares by identity: the same Intent object is forwarded only once, but a new object from
     * onNewIntent or a relaunch is forwarded again. Returns whether a service start happened.
     */
    public boolean forwardToService(Intent intent) {
        if (intent == currentIntent) return false;
        currentIntent = intent;

        // The copy keeps the shared extras and push_mode; only the target class changes to the
        // service.
        Intent serviceIntent = new Intent(currentIntent);
        serviceIntent.setClass(this, SolneVoSend.class);
        startService(serviceIntent);
        return true;
    }

    private void initReceiver() {
        mBroadCastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // pvaction selects the case in processMessage, and pvmessage supplies its text.
                String extra = intent.getStringExtra("pvmessage");
                String action = intent.getStringExtra("pvaction");
                processMessage(action, extra);
            }
        };
        // Paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mBroadCastReceiver, new IntentFilter("pv-send"));
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // A recreated screen gets back the intent it already forwarded.
        if (savedState != null && savedState.getBoolean("forwarded")) currentIntent = getIntent();

        setContentView(R.layout.engage);

        messageText = (TextView) findViewById(R.id.messageText);
        messageText.setText(getResources().getText(R.string.sending_url) + "...");

        debugText = (TextView) findViewById(R.id.debugText);
        debugText.setText("");

        initReceiver();

        Context context = this.getApplicationContext();
        K4.e().d(context,
                adMobAppId,
                null
        );

        mInterstitialAd = new j(this);
        mInterstitialAd.f(adMobAdUnitIdGeneric);
        // PVAdListener calls adShow when an ad loads and requests the next ad when one closes.
        mInterstitialAd.d(new PVAdListener());
        requestNewAd();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // true only if the current intent was already forwarded, so onCreate can restore
        // currentIntent and the following onResume skips a second send.
        outState.putBoolean("forwarded", currentIntent == getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadCastReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        newIntent = true;
        // setIntent makes onResume's getIntent return the new share, which forwardToService then
        // treats as unseen.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A return from an ad with no new share clears the flag and forwards nothing.
        if (showingAd && !newIntent) {
            showingAd = false;
            newIntent = false;
            return;
        }
        forwardToService(getIntent());
    }

    /**
     * As called, message holds the pvaction value and progress holds the pvmessage text. Cases
     * that return set the text themselves. The others rewrite progress and fall through to the
     * final setText; for example, "pv-action-failed-empty" discards the incoming text.
     */
    private void processMessage(String message, String progress) {
        TextView text = null;
        switch (message) {
            case "pv-action-failed": {
                text = messageText;
                text.setText(getString(R.string.url_failed) + ": " + progress);
                return;
            }
            case "pv-action-failed-nourl":
                text = messageText;
                progress += getString(R.string.not_an_url);
                break;
            case "pv-action-failed-auth":
                text = messageText;
                progress = getString(R.string.url_failed) + ", " + progress;
                break;
            case "pv-action-failed-empty":
                text = messageText;
                progress = getString(R.string.nothing_shared);
                break;
            case "pv-action-sending": {
                text = messageText;
                text.setText(getString(R.string.sending_url) + ": " + progress + " ...");
                return;
            }
            case "pv-action-sent":
                text = messageText;
                text.setText(getString(R.string.pushed) + progress);
                // Only a sent action counts toward the ad thresholds.
                success();
                return;
            case "pv-action-failed-connect":
                text = messageText;
                progress = getString(R.string.url_failed) + ", " + getString(R.string.connectivity);
                break;
            case "pv-action-failed-notjson":
                text = messageText;
                progress = getString(R.string.url_failed) + ", " + getString(R.string.not_json);
                break;
            // Unknown actions show the incoming text unchanged.
            default:
                text = messageText;
                break;
        }
        text.setText(progress);
    }

    /**
     * Called at start and after each ad closes, so an ad can be ready for the next send.
     */
    private void requestNewAd() {
        e request = new e.a_2().d();
        mInterstitialAd.c(request);
    }

    /**
     * sentSuccess must be set before adShow runs, or adShow returns at once.
     */
    private void success() {
        SolneVoCore.success();
        sentSuccess = true;
        adShow();
    }

    /**
     * Only load and close drive behaviour; the other callbacks pass their text to debug, whose
     * body is empty.
     */
    private class PVAdListener extends c_2 {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            adShow();
            debug("Ad loaded");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            debug("Ad failed to load: " + errorCode);
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            debug("Ad opened");
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            debug("Ad closed");
            requestNewAd();
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            debug("Ad left app");
        }

    }
}
