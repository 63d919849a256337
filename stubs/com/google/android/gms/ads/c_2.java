package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener (plain stand-in: the ad service is not rebuilt).
 */
public abstract class c_2 {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
