package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for a Google sign-in result: a() the account, b() whether it succeeded.
 */
public class d {
    private final GoogleSignInAccount account;
    private final Status status;

    public d(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    public GoogleSignInAccount a() {
        return account;
    }

    public boolean b() {
        return status == Status.f;
    }
}
