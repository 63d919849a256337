package com.google.android.gms.internal.ads;

import android.content.Context;

/**
 * Stand-in for the ad service's entry point (plain stand-in: the ad service is not rebuilt):
 * e() the instance, d() initializes it for an app id.
 */
public class K4 {
    private static final K4 instance = new K4();

    public static K4 e() {
        return instance;
    }

    public void d(Context context, String appId, Object listener) {
    }
}
