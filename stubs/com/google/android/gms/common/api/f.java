package com.google.android.gms.common.api;

/**
 * Stand-in for a Google services pending result (plain stand-in): the result is there at once, so
 * f() is true, e() and b() give it and d() hands it to the callback.
 */
public class f<R> {
    private final R result;

    public f(R result) {
        this.result = result;
    }

    public boolean f() {
        return true;
    }

    public R e() {
        return result;
    }

    public void d(l<R> callback) {
        callback.onResult(result);
    }

    public R b() {
        return result;
    }
}
