package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for an interstitial ad (plain stand-in: the ad service is not rebuilt). c() loads one,
 * b() tells whether one is loaded, i() shows it; as with the real service, the listener hears of a
 * load, an opening and a closing later, on the main thread. The stand-in shows nothing, so the ad
 * closes as soon as it opens.
 */
public class j {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private c_2 listener = new c_2() {
    };
    private boolean loaded;

    public j(Context context) {
    }

    public void f(String adUnitId) {
    }

    public void d(c_2 listener) {
        this.listener = listener;
    }

    public void c(e request) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                listener.onAdLoaded();
            }
        });
    }

    public boolean b() {
        return loaded;
    }

    public void i() {
        if (!loaded)
            return;
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdOpened();
                listener.onAdClosed();
            }
        });
    }
}
