package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for the Google sign-in service's options (plain stand-in: the sign-in service is not
 * rebuilt). q is the default sign-in; the builder a_2 asks for the e-mail (b) and an ID token for a
 * server client id (d), then builds (a).
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions q = new GoogleSignInOptions(false, null);

    final boolean requestEmail;
    final String serverClientId;

    GoogleSignInOptions(boolean requestEmail, String serverClientId) {
        this.requestEmail = requestEmail;
        this.serverClientId = serverClientId;
    }

    public static class a_2 {
        private boolean requestEmail;
        private String serverClientId;

        public a_2(GoogleSignInOptions options) {
            requestEmail = options.requestEmail;
            serverClientId = options.serverClientId;
        }

        public a_2 b() {
            requestEmail = true;
            return this;
        }

        public a_2 d(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions a() {
            return new GoogleSignInOptions(requestEmail, serverClientId);
        }
    }
}
