/*
 * Keeps one lazily created instance holding a single cached API client set up for Google Sign-In,
 * with synchronous and callback-based ways to get the sign-in result. Most entry points build the
 * client on demand when the field is null, so they can be called in any order. getSignInIntent and
 * invalidateGoogleApiClient need a client that already exists.
 */
package io.solnevo.app;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import b.b.b.a.a.a.a_2;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.d;
import com.google.android.gms.auth.api.signin.internal.k;
import com.google.android.gms.common.api.e;
import com.google.android.gms.common.api.f;
import com.google.android.gms.common.api.l;

public class GoogleSignin {
	private static GoogleSignin instance = null;
	private e googleApiClient;

	/**
	 * The first call creates the shared instance; every later call returns that same object.
	 */
	public static GoogleSignin get() {
		if(instance == null) {
			instance = new GoogleSignin();
		}
		return instance;
	}

	public void disconnectGoogle(AppCompatActivity host) {
		// With a null callback this only makes sure the client is built with this host; no result
		// is delivered.
		initiateGoogleSignin(host, null);
		if(googleApiClient.n()) {
			k.c(googleApiClient, googleApiClient.l(), false);
		}
		// The app-side sign-out runs whichever way the branch above went.
		SolneVoCore.googleSignout();
	}

	public d syncInitiateGoogleSignin(Context ctx, AppCompatActivity host) {
		// Records whether this call built the client, which decides the cleanup below.
		boolean built = googleApiClient == null;

		if(googleApiClient == null) {
			buildGoogleApiClient(ctx, host, null);
			if(host == null) {
				googleApiClient.d();
			}
		}

		d result = a_2.f.a(googleApiClient).b();
		// With no host a client built by this call is released and cleared, so the next call builds
		// afresh; one cached by an earlier call stays with the host that manages it.
		if(host == null && built) {
			googleApiClient.f();
			googleApiClient = null;
		}
		return result;
	}

	/**
	 * When a callback is given it always gets a null exception, either at once or later through
	 * the listener below.
	 */
	public void initiateGoogleSignin(AppCompatActivity host, final FutureCallback<d> callback) {
		if(googleApiClient == null) {
			buildGoogleApiClient(host, host, null);
		}

		// Google Sign In
		f<d> pendingResult =
				a_2.f.a(googleApiClient);

		if(pendingResult.f()) {
			// There's immediate result available.
			d result = pendingResult.e();
			if(callback != null) {
				callback.onCompleted(null, result);
			}
		} else {
			// there's no immediate result ready, waits for the async callback.
			Log.d("SolneVo", "Google Auth is not ready, setting callback");
			if(callback != null) {
				pendingResult.d(new l<d>() {
					@Override
					public void onResult(d result) {
						callback.onCompleted(null, result);
					}
				});
			}
		}
	}

	public void buildGoogleApiClient(Context context, AppCompatActivity host, e.c_2 listener) {
		// When the client exists and this check fails, the call does nothing and ignores all its
		// arguments, including the listener.
		if(googleApiClient == null || !googleApiClient.n()) {
			GoogleSignInOptions gso = new GoogleSignInOptions.a_2(GoogleSignInOptions.q)
					.b()
					.d("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
					.a();
			// Without a caller-supplied listener, a default one that only logs the failure is
			// used.
			if(listener == null) {
				listener = new e.c_2() {
					@Override
					public void onConnectionFailed(com.google.android.gms.common.a_2 connectionResult) {
						Log.v("SolneVo", "Connection failed:  " + connectionResult.j());
					}
				};
			}
			e.a_2 builder = new e.a_2(context);
			// The listener is registered only when there is a host, so with a null host it goes
			// unused.
			if(host != null)
				builder.c(host, listener);
			builder.a(a_2.e, gso);
			googleApiClient = builder.b();
		}
	}

	/**
	 * Needs a built client; the field ends up null, so the next entry point builds a new one.
	 */
	public void invalidateGoogleApiClient(AppCompatActivity host) {
		googleApiClient.r(host);
		googleApiClient.f();
		googleApiClient = null;
	}

	public Intent getSignInIntent() {

		// Unlike the other entry points, this one never builds a client, so one must be built
		// first or null comes back.
		if(googleApiClient == null) {
			Log.e("SolneVo", "Error getting signin intent, apiclient is null");
			return null;
		}

		return k.a(googleApiClient.l(), googleApiClient.k(a_2.b_4).V());
	}
}
