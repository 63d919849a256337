package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for the Google sign-in service's options (plain stand-in: the sign-in service is not
 * rebuilt, so nothing reads what is asked). q is the default sign-in; the builder a_2 asks for the
 * e-mail (b) and an ID token for a server client id (d), then builds (a).
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions q = new GoogleSignInOptions();

    public static class a_2 {
        public a_2(GoogleSignInOptions options) {
        }

        public a_2 b() {
            return this;
        }

        public a_2 d(String serverClientId) {
            return this;
        }

        public GoogleSignInOptions a() {
            return new GoogleSignInOptions();
        }
    }
}
