/*
 * Runs the main screen. onCreateView wires the disconnect, dbox, about and help buttons, and
 * onStart creates the Handler and starts a version check. Replies from the dbox request and the
 * version check are reported through message(), which posts a DisplayToast onto that Handler, so
 * toasts depend on onStart having run. The disconnect button relies on the host implementing the
 * nested Logouter interface. A successful dbox clears the box state in SolneVoCore and recreates
 * the activity.
 */
package io.solnevo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import io.solnevo.app.http.SolneVoApi;
import io.solnevo.app.http.UpdateApi;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MainFragment extends Fragment {
    /**
     * Created in onStart, which runs on the main thread, so toasts posted from network callbacks
     * are shown there.
     */
    private Handler handler;

    private void about() {
        DialogFragment newFragment = new AboutDialog();
        newFragment.show(getFragmentManager(), "about");
    }

    /**
     * Sends dbox(0) through the API that SolneVoCore.getSolneVoApi returns for the given activity.
     * Only a 2xx reply with a parsed Result whose success is true clears hasBox and boxType, saves
     * them and recreates that captured activity.
     */
    private void dbox(Activity activity) {
        SolneVoCore.getSolneVoApi(activity, null).dbox(0).enqueue(new Callback<SolneVoApi.Result>() {
            @Override
            public void onResponse(Call<SolneVoApi.Result> call,
                                   Response<SolneVoApi.Result> response) {
                String err;
                if(!isAdded() || getActivity() == null) {
                    err = "Error with /dbox : fragment already detached";
                } else {
                    // A non-2xx reply is not parsed, so any server message in it never reaches the
                    // toast; only the log sees errorBody().
                    if (!response.isSuccessful()) {
                        message(getString(R.string.dbox_fail) +
                                ", " + getString(R.string.connectivity));
                        err = "Error with /dbox : result is fail " + response.errorBody();
                    } else {
                        SolneVoApi.Result result = SolneVoApi.Result.fromReponse(response);
                        if (result == null) {
                            message(getString(R.string.dbox_fail) +
                                    ", " + getString(R.string.connectivity));
                            err = "DBOX Request completed with null object";
                        } else if (!result.success) {
                            message(getString(R.string.dbox_fail) +
                                    ", " + result.message);
                            err = "Failed dbox 0 " + result.message;
                        } else {
                            message(getString(R.string.dbox_success));
                            SolneVoCore.hasBox = false;
                            SolneVoCore.boxType = null;
                            SolneVoCore.saveSettings();
                            activity.recreate();
                            return;
                        }
                    }
                }

                Log.e("SolneVo", err);
            }

            @Override
            public void onFailure(Call<SolneVoApi.Result> call, Throwable t) {
                // Logged before the attachment check, so a failure is recorded even when the
                // fragment is detached.
                Log.e("SolneVo", "Request dbox failed " + t.getMessage() + " call " + call);
                if(!isAdded() || getActivity() == null)
                    return;
                message(getString(R.string.dbox_fail) +
                        ", " + getString(R.string.connectivity));
            }
        });
    }

    /**
     * Builds its own Retrofit client with no converter, so version() returns a raw ResponseBody
     * that is read as text.
     */
    private void findUpdate() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.interceptors().add(new SolneVoUserAgent());
        new Retrofit.Builder()
                .client(builder.build())
                .baseUrl("https://streamhub.example/")
                .build()
                .create(UpdateApi.class).version()
                .enqueue(new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(Call<ResponseBody> call,
                                           Response<ResponseBody> response) {
                        String err;
                        if (!isAdded() || getActivity() == null) {
                            err = "Error with getting last version : fragment already detached";
                        } else {
                            String lastVersion = null;
                            try {
                                // body() is null for a non-2xx reply and string() can throw;
                                // either case leaves lastVersion null and is swallowed here.
                                lastVersion = response.body().string();
                            }
                            catch (Exception ignored){}

                            if (response.isSuccessful() && lastVersion != null) {
                                try {
                                    // The trimmed body must parse as an int. For example, "52\n"
                                    // becomes 52, which is above 51 and opens the Updater dialog,
                                    // while "51" shows no_update_available. A non-numeric body
                                    // throws, which is logged, and no toast is shown.
                                    if (Integer.parseInt(lastVersion.trim()) > 51)
                                        update();
                                    else
                                        message(getString(R.string.no_update_available));
                                } catch (Exception e) {
                                    Log.e("SolneVo", "Caught exception while trying to get last version and update:" + e);
                                }
                                // Returns whether or not parsing succeeded, so the Log.e below
                                // covers only a failed or unread reply.
                                return;
                            } else {
                                message(getString(R.string.uncheckable) +
                                        ", " + getString(R.string.connectivity));
                                err = "Getting last version:" + response + ", " + lastVersion;
                            }
                        }

                        Log.e("SolneVo", err);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        if (isAdded() && getActivity() != null) {
                            message(getString(R.string.uncheckable) +
                                    ", " + getString(R.string.connectivity));
                        }
                        Log.e("SolneVo", "Could not get last version:" + t + Log.getStackTraceString(t));
                    }
                });
    }

    /**
     * handler is null until onStart, so this must only be reached after onStart has run.
     */
    private void message(String s) {
        handler.post(new DisplayToast(s));
    }

    private void update() {
        new Updater().show(getFragmentManager(), "update");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_main, container, false);
        // The cast throws ClassCastException unless the host activity implements Logouter.
        view.findViewById(R.id.button_disconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Logouter)getActivity()).logout();
            }
        });
        view.findViewById(R.id.button_dbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dbox(getActivity());
            }
        });
        view.findViewById(R.id.button_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                about();
            }
        });
        view.findViewById(R.id.button_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with an http URI lets the system choose a browser; startActivity
                // throws ActivityNotFoundException if no app can handle it.
                Intent intent = new Intent();
                intent.setData(Uri.parse("http://streamhub.example/faq.php"));
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new Handler replaces the old one on each start, and the version check runs on every
        // start, not just the first.
        handler = new Handler();
        findUpdate();
    }

    /**
     * getActivity() is read when the Runnable runs on the Handler, not when message() posted it.
     */
    private class DisplayToast implements Runnable {
        String mText;

        public DisplayToast(String text) {
            mText = text;
        }

        public void run(){
            Toast toast = Toast.makeText(getActivity(), mText, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Reads SolneVoCore.username when the dialog is created, so it shows the name stored at that
     * moment. The Ok listener is empty, and the AlertDialog closes itself on the click.
     */
    public static class AboutDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String username = SolneVoCore.username;
            String text = getString(R.string.logged_in_as) + " " + username + "\n" +
                    getString(R.string.version) + " " + BuildConfig.VERSION_NAME;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(text)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {}
                    });
            return builder.create();
        }
    }

    /**
     * Implemented by the host activity; the disconnect button casts getActivity() to it and calls
     * logout.
     */
    public interface Logouter {
        void logout();
    }
}
