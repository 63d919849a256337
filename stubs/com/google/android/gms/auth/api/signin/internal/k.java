package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.content.Intent;

import b.b.b.a.a.a.a_2;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.e;

/**
 * Stand-in for the Google sign-in helpers (plain stand-in: the sign-in service is not rebuilt).
 * a() gives the intent that would open the account picker; c() signs the account out.
 */
public class k {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public static Intent a(Context context, GoogleSignInOptions options) {
        return new Intent(ACTION_SIGN_IN);
    }

    public static void c(e client, Context context, boolean revoke) {
        a_2.f.account = null;
    }
}
