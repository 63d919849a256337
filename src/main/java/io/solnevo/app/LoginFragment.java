/*
 * Each click first runs buttonClicked, which disables the login and register buttons and hides the
 * keyboard. Login and register then send a request through getOpenApi, while the Google button
 * starts the sign-in intent. Every Retrofit callback first checks that the fragment is still
 * attached. It then re-enables both buttons and, on failure, writes a message into mainText and
 * logs the reason. The sign-in intent is also launched once, on the first onResume, and its result
 * comes back through onActivityResult, which pulls out the ID token. Views are found through
 * rootView, so every lookup depends on onCreateView having run.
 */
package io.solnevo.app;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.d;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.e;

import io.solnevo.app.http.SolneVoApi;
import io.solnevo.app.http.SolneVoApiOpen;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Login screen with three paths: password login, account registration and Google sign-in. Each
 * path saves credentials through SolneVoCore only after the server accepts them, then calls
 * onComplete on the host activity.
 */
public class LoginFragment extends Fragment implements e.c_2 {
    /**
     * Request code given to startActivityForResult in googleSignIn and matched in
     * onActivityResult; results carrying any other request code are ignored there.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Set in onCreateView and read by view(), so no view lookup in this class works before
     * onCreateView has run.
     */
    private View rootView;
    /**
     * True until the first onResume clears it and launches Google sign-in; later resumes of the
     * same instance skip the automatic launch, while a new instance starts at true again.
     */
    private boolean startGoogleSignin = true;

    /**
     * Rebuilds a d value from the intent extras "googleSignInStatus" and "googleSignInAccount",
     * then follows result.b(), result.a() and the account's j() string. Only when that string is
     * non-empty is the server request sent; every other branch just logs err.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        d result;

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // Unpack the sign-in status and account carried by the intent
            if (intent == null) {
                result = new d(null, Status.h);
            } else {
                Status status = (Status) intent.getParcelableExtra("googleSignInStatus");
                GoogleSignInAccount signedInAccount =
                        (GoogleSignInAccount) intent.getParcelableExtra("googleSignInAccount");
                // Without an account, the status from the intent is kept, falling back to Status.h
                // when that extra is missing too; with an account, Status.f is used whatever
                // status was sent.
                if (signedInAccount == null) {
                    result = new d(null, status == null ? Status.h : status);
                } else {
                    result = new d(signedInAccount, Status.f);
                }
            }
            // err stays null only on the branch that returns after starting the request, so every
            // path that reaches Log.e has a message set.
            String err = null;
            if (!result.b()) err = "ID Token: result not succes";
            else {
                GoogleSignInAccount acct = result.a();
                if(acct == null) err = "Account: null";
                else {
                    String idToken = acct.j();
                    // Both a null and an empty token stop here, so the server never receives an
                    // empty ID token.
                    if (idToken == null || idToken.length() == 0) err = "ID Token: null";
                    else {
                        // acct.i() becomes the username that SolneVoCore stores if the server
                        // accepts the token.
                        trySigninAndSaveSettings(acct.i(), idToken);
                        return;
                    }
                }
            }

            Log.e("SolneVo", err);
        }
    }

    /**
     * Disables both buttons so a second click cannot start a parallel request. Each callback's
     * init() re-enables them, and tryRegisterAndSaveSettings re-enables them itself when the email
     * check fails. The Google sign-in button is not disabled.
     */
    private void buttonClicked() {
        View loginButton = view(R.id.loginButton);
        View registerButton = view(R.id.registerButton);
        loginButton.setEnabled(false);
        registerButton.setEnabled(false);

        // hide keyboard
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // getCurrentFocus returns null when no view has focus; there is then no window token to
        // hide the keyboard from, and the step is skipped.
        View currentFocusedView = getActivity().getCurrentFocus();
        if (currentFocusedView != null) {
            inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Builds a new client on each call, with the SolneVoUserAgent interceptor. Credentials travel
     * in each request (Basic header, body or ID token), not in the client.
     */
    private SolneVoApiOpen getOpenApi() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.interceptors().add(new SolneVoUserAgent());
        // Gson turns response bodies into the SolneVoApi.Result objects the callbacks read.
        // Retrofit rejects a base URL whose path does not end in '/', so BuildConfig.API_BASE_URL
        // must end with one.
        return new Retrofit.Builder()
                .client(builder.build())
                .baseUrl(BuildConfig.API_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(SolneVoApiOpen.class);
    }

    /**
     * Sends the raw text of both entries only as a Basic auth header built by
     * SolneVoCore.basicAuthHeaderValue. The values are captured as final locals, so the callback
     * saves exactly what was sent even if the fields change while the request is in flight.
     */
    private void tryLoginAndSaveSettings() {
        final String username = ((TextView) view(R.id.loginEntry)).getText().toString();
        final String password = ((TextView) view(R.id.passwordEntry)).getText().toString();
        final ProgressBar progressBar = (ProgressBar) view(R.id.progressBar);
        // The spinner stays visible until init() hides it in either callback; if the fragment is
        // detached by then, it is left showing.
        progressBar.setVisibility(View.VISIBLE);
        final TextView mainText = (TextView) view(R.id.mainText);
        getOpenApi()
                .login(SolneVoCore.basicAuthHeaderValue(username, password))
                .enqueue(new Callback<SolneVoApi.Result>() {
                    // Shared reset for both outcomes: hides the spinner and re-enables the two
                    // buttons that buttonClicked disabled.
                    private void init() {
                        progressBar.setVisibility(View.INVISIBLE);
                        view(R.id.loginButton).setEnabled(true);
                        view(R.id.registerButton).setEnabled(true);
                    }

                    @Override
                    public void onResponse(
                            Call<SolneVoApi.Result> call,
                            Response<SolneVoApi.Result> response) {
                        String err;
                        // Replies can arrive after the fragment has left its activity. getString
                        // throws when the fragment is not attached, so a detached fragment only
                        // logs.
                        if (isAdded() && getActivity() != null) {
                            init();
                            final int code = response.code();
                            // A 401 is handled before the body is parsed, so wrong credentials
                            // show the invalid-login text and nothing is logged.
                            if(code == 401) {
                                mainText.setText(
                                        getString(R.string.invalid_login_password) +
                                                ", " + getString(R.string.try_again));
                                return;
                            }
                            // Any other non-2xx code, or a 2xx reply whose Result is null, lands
                            // in the connectivity branch. For example, a 500 logs "Login returned
                            // non 401 error : 500" followed by the response.
                            final SolneVoApi.Result result = SolneVoApi.Result
                                    .fromReponse(response);
                            if(!response.isSuccessful() || result == null) {
                                err = "Login returned non 401 error : " + code + response;
                                mainText.setText(
                                        getString(R.string.login_failed) +
                                                ", " + getString(R.string.connectivity));
                            } else if(!result.success) {
                                err = "Login returned non success: " + result +
                                        " message is " + result.message;
                                mainText.setText(
                                        getString(R.string.login_failed) +
                                                ", " + getString(R.string.try_again));
                            } else {
                                // Login success, all good, let's save the credentials
                                SolneVoCore.username = username;
                                SolneVoCore.password = password;
                                SolneVoCore.saveSettings();
                                // The cast throws ClassCastException if the host activity does not
                                // implement OnComplete.
                                OnComplete activity = (OnComplete) getActivity();
                                if(activity != null)
                                    activity.onComplete();
                                return;
                            }
                        }
                        else {
                            err = "Error with login : fragment already detached";
                        }
                        Log.e("SolneVo", err);
                    }

                    // Runs when no HTTP response arrived at all, so when attached it always
                    // reports connectivity and logs the exception message.
                    @Override
                    public void onFailure(Call<SolneVoApi.Result> call, Throwable t) {
                        String err;
                        if (isAdded() && getActivity() != null) {
                            init();
                            mainText.setText(
                                    getString(R.string.login_failed) +
                                            ", " + getString(R.string.connectivity));
                            err = "Login returned error " + t.getMessage();
                        } else {
                            err = "Error with login : fragment already detached";
                        }
                        Log.e("SolneVo", err);
                    }
                });
    }

    /**
     * Checks the username against the email pattern before any network call. On a mismatch it
     * shows invalid_email and re-enables the buttons here, because no callback will run to do it.
     */
    private void tryRegisterAndSaveSettings() {
        final String username = ((TextView) view(R.id.loginEntry)).getText().toString();
        final String password = ((TextView) view(R.id.passwordEntry)).getText().toString();
        if(!Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
            ((TextView) view(R.id.mainText)).setText(
                    getString(R.string.invalid_email) +
                            ", " + getString(R.string.try_again));
            view(R.id.loginButton).setEnabled(true);
            view(R.id.registerButton).setEnabled(true);
            return;
        }
        final ProgressBar progressBar = (ProgressBar) view(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        getOpenApi().register(new SolneVoApiOpen.Register(username, password))
                .enqueue(new Callback<SolneVoApi.Result>(){
                    // Filled by init(), so it is null until a callback has passed the attachment
                    // check; both callbacks call init() before touching it.
                    private TextView mainText;
                    private void init() {
                        mainText = (TextView) view(R.id.mainText);
                        progressBar.setVisibility(View.INVISIBLE);
                        view(R.id.loginButton).setEnabled(true);
                        view(R.id.registerButton).setEnabled(true);
                    }

                    @Override
                    public void onResponse(
                            Call<SolneVoApi.Result> call,
                            Response<SolneVoApi.Result> response) {
                        String err;
                        if(isAdded() && getActivity() != null) {
                            init();
                            int code = response.code();
                            // Only 200 and 500 have their body parsed as a Result, so a server
                            // message carried by a 500 can reach the user. Any other code shows
                            // only the number; for example, a 404 shows the register_failed text
                            // followed by ", code 404, " and the try-again text.
                            if (code == 200 || code == 500) {
                                SolneVoApi.Result result = SolneVoApi.Result.fromReponse(response);
                                // If result is invalid, just print the result object
                                if (result == null) {
                                    // errorBody() may be null and string() can throw; either way
                                    // the catch logs the response's own description instead.
                                    try {
                                        err = "Register returned fail: " +
                                                " no message " + code + response.errorBody()
                                                .string();
                                    } catch(Exception e) {
                                        err = "Register returned fail: " +
                                                " no message " + code + response;
                                    }
                                    mainText.setText(
                                            getString(R.string.register_failed) +
                                                    ", " + getString(R.string.try_again));
                                } else {
                                    // Else, we got a result
                                    if (!result.success) {
                                        // The server's message is shown verbatim after a colon,
                                        // unlike the other branches, which append a generic hint.
                                        err = "Register returned error: " + result.message;
                                        mainText.setText(
                                                getString(R.string.register_failed) +
                                                        ": " +
                                                        result.message);
                                    } else { // Registration success.
                                        // All good, let's save the crendentials
                                        SolneVoCore.username = username;
                                        SolneVoCore.password = password;
                                        SolneVoCore.saveSettings();
                                        OnComplete activity = (OnComplete) getActivity();
                                        if(activity != null)
                                            activity.onComplete();
                                        return;
                                    }
                                }
                            } else { // not 200 nor 500, so HTTP echec
                                err = "HTTP error code: " + code + " message: " + response;
                                mainText.setText(
                                        getString(R.string.register_failed) +
                                                ", code " + code + ", " +
                                                getString(R.string.try_again));
                            }
                        } else
                            err = "Error with register : fragment already detached";

                        Log.e("SolneVo", err);
                    }
                    @Override
                    public void onFailure(Call<SolneVoApi.Result> call, Throwable t) {
                        String err;
                        if(!isAdded() || getActivity() == null) {
                            err = "Error with register : fragment already detached";
                        } else {
                            init();
                            mainText.setText(getString(R.string.register_failed) +
                                    ", " + getString(R.string.connectivity));
                            err = "Register returned error " + t.getMessage();
                        }
                        Log.e("SolneVo", err);
                    }
                });
    }

    /**
     * Sends only the ID token, and the server's reply decides the outcome. On success it stores
     * username, sets googleSignin to true and leaves SolneVoCore.password untouched.
     */
    private void trySigninAndSaveSettings(final String username, String idToken) {
        final ProgressBar progressBar = (ProgressBar) view(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        getOpenApi().signin(idToken).enqueue(new Callback<SolneVoApi.Result>(){
            private TextView mainText;
            private void init() {
                mainText = (TextView) view(R.id.mainText);
                progressBar.setVisibility(View.INVISIBLE);
                view(R.id.loginButton).setEnabled(true);
                view(R.id.registerButton).setEnabled(true);
            }
            @Override
            public void onResponse(Call<SolneVoApi.Result> call,
                                   Response<SolneVoApi.Result> response) {
                String err;
                if(!isAdded() || getActivity() == null) {
                    err = "Error with sign in : fragment already detached";
                } else {
                    init();
                    int code = response.code();
                    // Unlike login, the body is parsed before the status code is checked, so a
                    // reply with no parsable Result counts as a connectivity failure whatever its
                    // code.
                    SolneVoApi.Result result = SolneVoApi.Result.fromReponse(response);

                    if(result == null){
                        err = "Signin returned empty error : " + code + response;
                        mainText.setText(
                                getString(R.string.login_failed) +
                                        ", " + getString(R.string.connectivity));
                    } else if(!response.isSuccessful() || !result.success) {
                        err = "Signin returned non success: " + code + " success: " + result.success +
                                " message is " + result.message;
                        mainText.setText(
                                getString(R.string.login_failed) +
                                        ", " + getString(R.string.try_again));
                    } else {
                        SolneVoCore.username = username;
                        SolneVoCore.googleSignin = true;
                        SolneVoCore.saveSettings();
                        OnComplete activity = (OnComplete) getActivity();
                        if(activity != null)
                            activity.onComplete();
                        return;
                    }
                }

                Log.e("SolneVo", err);
            }
            @Override
            public void onFailure(Call<SolneVoApi.Result> call, Throwable t) {
                String err;
                if(isAdded() && getActivity() != null) {
                    init();
                    mainText.setText(getString(R.string.login_failed) +
                            ", " + getString(R.string.connectivity));
                    err = "Signin returned error " + t.getMessage();
                } else {
                    err = "Error with sign in : fragment already detached";
                }
                Log.e("SolneVo", err);
            }
        });
    }

    /**
     * Searches only inside the inflated login layout and returns null for ids it does not contain.
     */
    private View view(int id) {
        return rootView.findViewById(id);
    }

    /**
     * When getSignInIntent() returns null, nothing is launched and no message is shown.
     */
    public void googleSignIn() {
        Intent intent = GoogleSignin.get().getSignInIntent();
        if(intent != null)
            startActivityForResult(intent, RC_SIGN_IN);
    }

    /**
     * Implements e.c_2 by writing the failure text into mainText with connectionResult.j()
     * appended.
     */
    @Override
    public void onConnectionFailed(com.google.android.gms.common.a_2 connectionResult) {
        ((TextView) view(R.id.mainText)).setText(
                getString(R.string.login_failed) + ", " + getString(R.string.try_again) + " : " +
                        connectionResult.j());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to container itself.
        rootView = inflater.inflate(R.layout.login, container, false);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The client is torn down here and rebuilt in onResume, so it exists only while the
        // fragment is resumed. The cast requires the host activity to be an AppCompatActivity.
        GoogleSignin.get().invalidateGoogleApiClient((AppCompatActivity)getActivity());
        SolneVoCore.invalidateSolneVoApi();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The client is built before googleSignIn runs below, so the automatic sign-in on the
        // first resume uses the client built here.
        GoogleSignin.get().buildGoogleApiClient(getActivity(), (AppCompatActivity)getActivity(), this);
        // The flag is cleared before the call, so the resume that follows the sign-in activity
        // does not launch it again.
        if(startGoogleSignin) {
            startGoogleSignin = false;
            googleSignIn();
        }
    }

    /**
     * Listeners are set on every start instead of once; each call replaces the view's previous
     * click listener, so clicks are never handled twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        final View loginButton = view(R.id.loginButton);
        final View registerButton = view(R.id.registerButton);
        final View googleSignInButton = view(R.id.signInButton);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // buttonClicked runs first so the buttons are disabled before the request is
                // queued.
                buttonClicked();
                tryLoginAndSaveSettings();
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClicked();
                tryRegisterAndSaveSettings();
            }
        });
        googleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClicked();
                googleSignIn();
            }
        });
    }
}
