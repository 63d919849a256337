package b.b.b.a.a.a;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.d;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.e;
import com.google.android.gms.common.api.f;

/**
 * Stand-in for the Google sign-in API entry points (plain stand-in: the sign-in service is not
 * rebuilt). e is the API and b_4 its client key; f.a(client) is the silent sign-in, which finds
 * the account that signed in on this device: none until a caller sets f.account.
 */
public class a_2 {
    public static final SignInApi f = new SignInApi();
    public static final Object e = new Object();
    public static final Object b_4 = e;

    public static class SignInApi {
        public GoogleSignInAccount account;

        public f<d> a(e client) {
            return new f<>(new d(account, account != null ? Status.f : Status.h));
        }
    }
}
