/*
 * Holds the session state in static fields shared by every screen, mirrors it to
 * SharedPreferences, and builds the Retrofit API client. pref must be assigned before getSettings
 * or saveSettings runs. getSettings loads every field and saveSettings writes them all back, so a
 * changed field survives a restart only after a saveSettings call. The cached client authenticates
 * each request from the current fields, with either a Google ID token header or HTTP Basic
 * credentials.
 */
package io.solnevo.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import io.solnevo.app.http.SolneVoApi;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SolneVoCore {
    public static final String TAG = "SolneVo";
    public static final String SolneVoBaseURL = BuildConfig.API_BASE_URL;

    public static String username;
    public static String password;
    public static String boxType;
    public static boolean hasBox;
    public static boolean googleSignin;

    /**
     * Count of successful sends, persisted by saveSettings; success increments it.
     */
    public static int pushed;
    public static int last;
    public static SharedPreferences pref;
    public static SolneVoApi solneVoApi;

    public static final String gAuthHeader = "X-SolneVo-GoogleIdToken";

    /**
     * Records the push count when an ad was shown; SolneVoEngage uses pushed - last to space ads
     * apart.
     */
    public static void adShown(){
        last = pushed;
        saveSettings();
    }

    /**
     * Example: user "a" with password "b" joins to "a:b", which encodes to "Basic YTpi". NO_WRAP
     * keeps the value on one header line.
     */
    public static String basicAuthHeaderValue(String username, String password) {
        String httpBasicToken = username + ":" + password;
        return "Basic " + Base64.encodeToString(httpBasicToken.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Returns EXTRA_TEXT only for an ACTION_SEND with type text/plain. A different or missing type
     * gives null, and so does a missing text extra.
     */
    public static String getIntentString(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                return intent.getStringExtra(Intent.EXTRA_TEXT);
            }
        }
        return null;
    }

    /**
     * Built once and cached, so the context and activity from the first call stay captured until
     * invalidateSolneVoApi. The interceptor reads the auth fields on every request, so login
     * changes apply without rebuilding.
     */
    public static SolneVoApi getSolneVoApi(final Context context, final AppCompatActivity activity) {
        if (solneVoApi == null) {

            OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();
            okHttpClient.interceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    String gIdToken = null;
                    Request.Builder requestBuilder;
                    // In Google mode, a missing account or token clears the Google login through
                    // googleSignout. The request is still sent, but with no auth header.
                    if (googleSignin) {
                        GoogleSignInAccount gAccount = GoogleSignin.get().syncInitiateGoogleSignin(context, activity).a();
                        if (gAccount != null) {
                            gIdToken = gAccount.j();
                            if (gIdToken == null) {
                                googleSignout();
                            } else {
                                requestBuilder = request.newBuilder();
                                request = requestBuilder
                                        .header(gAuthHeader, gIdToken)
                                        .build();
                            }
                        } else {
                            googleSignout();
                        }
                    } else {
                        // Basic mode reads username and password at call time; header() replaces
                        // any Authorization header already on the request.
                        String credentials = basicAuthHeaderValue(username, password);
                        requestBuilder = request.newBuilder();
                        request = requestBuilder
                                .header("Authorization", credentials)
                                .build();
                    }
                    return chain.proceed(request);
                }
            });
            // Added after the auth interceptor, so it runs on the request that already carries the
            // auth header.
            okHttpClient.interceptors().add(new SolneVoUserAgent());
            // Only the read timeout is set, at 15 seconds; connect and write timeouts keep the
            // OkHttp defaults.
            okHttpClient = okHttpClient.readTimeout(15, TimeUnit.SECONDS);

            Retrofit retro = new Retrofit.Builder()
                    .client(okHttpClient.build())
                    .baseUrl(SolneVoBaseURL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            solneVoApi = retro.create(SolneVoApi.class);
        }
        return solneVoApi;
    }

    public static void getSettings() {
        username = pref.getString("user", null);
        password = pref.getString("password", null);
        hasBox = pref.getBoolean("hasBox", false);
        boxType = pref.getString("boxType", null);
        googleSignin = pref.getBoolean("googleSignin", false);

        pushed = pref.getInt("pushed", 0);
        // last defaults to pushed, so stored counts without a last value start at zero sends since
        // an ad.
        last = pref.getInt("last", pushed);
    }

    /**
     * Clears only the Google flag and the username. The cached client keeps running, and with
     * googleSignin false its next request takes the Basic branch.
     */
    public static void googleSignout(){
        googleSignin = false;
        username = null;
        saveSettings();
    }

    /**
     * The next getSolneVoApi call rebuilds the client with the context and activity it is given.
     */
    public static void invalidateSolneVoApi() {
        solneVoApi = null;
    }

    public static void saveSettings() {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("user", username);
        editor.putString("password", password);
        editor.putBoolean("hasBox", hasBox);
        editor.putString("boxType", boxType);
        editor.putBoolean("googleSignin", googleSignin);

        editor.putInt("pushed", pushed);
        editor.putInt("last", last);

        // apply writes asynchronously; the static fields already hold the new values.
        editor.apply();
    }

    public static void success() {
        pushed++;
        saveSettings();
    }

    /**
     * Logged in means a username plus either Google sign-in or a stored password.
     */
    public static boolean userLoggedIn() {
        boolean userLoggedIn = username != null &&
                (googleSignin || password != null);
        return userLoggedIn;
    }

}
