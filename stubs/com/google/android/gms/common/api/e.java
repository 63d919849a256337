package com.google.android.gms.common.api;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/**
 * Stand-in for a Google services client (plain stand-in: the services are not rebuilt). It
 * connects at once: d() connects, f() disconnects, n() tells which; a client built with an
 * auto-manage host (builder c) is connected when built. k(key).V() gives the sign-in options it was
 * built with.
 */
public class e {
    private final Context context;
    private final GoogleSignInOptions options;
    private boolean connected;

    private e(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public boolean n() {
        return connected;
    }

    public Context l() {
        return context;
    }

    public void d() {
        connected = true;
    }

    public void f() {
        connected = false;
    }

    public void r(AppCompatActivity host) {
    }

    public e k(Object key) {
        return this;
    }

    public GoogleSignInOptions V() {
        return options;
    }

    public interface c_2 {
        void onConnectionFailed(com.google.android.gms.common.a_2 connectionResult);
    }

    public static class a_2 {
        private final Context context;
        private GoogleSignInOptions options;
        private boolean autoManage;

        public a_2(Context context) {
            this.context = context;
        }

        public a_2 c(AppCompatActivity host, c_2 listener) {
            autoManage = true;
            return this;
        }

        public a_2 a(Object api, GoogleSignInOptions options) {
            this.options = options;
            return this;
        }

        public e b() {
            e client = new e(context, options);
            if (autoManage)
                client.d();
            return client;
        }
    }
}
