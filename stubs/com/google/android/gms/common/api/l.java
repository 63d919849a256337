package com.google.android.gms.common.api;

/**
 * Stand-in for a Google services result callback (plain stand-in).
 */
public interface l<R> {
    void onResult(R result);
}
