/*
 * Pairs a Freebox with this device and then registers it with the user's SolneVo account,
 * reporting each outcome through FreeboxPairCallback. freeboxPair starts a chain of asynchronous
 * steps: detect the box, send the pairing request, poll until the user answers on the box, fetch
 * remote-access settings if needed, then call /addbox. Each step starts the next one from its
 * completion callback, and any failure reports one error method and stops the chain. The fbx field
 * carries the paired Freebox between steps. checkAccountBoxStatus is a separate query that asks
 * the server whether the account already has a box.
 */
package io.solnevo.app;

import android.content.Context;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import io.solnevo.app.http.FreeboxApi;
import io.solnevo.app.http.SolneVoApi;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Box setup process
 * Takes care of pairing a freebox
 * and adding it to the Push Vid account
 *
 */
public class BoxSetup {

    /**
     * Used for string resources and Freebox calls, and cast to AppCompatActivity when building the
     * SolneVo API, so it must be an activity for the account calls to work.
     */
    private Context ctx = null;
    /**
     * Stays null until sendPairing succeeds; the watch, remote-settings and addbox steps all
     * dereference it, so they may only run after pairing was sent.
     */
    private Freebox fbx = null;


    /**
     * checkAccountBoxStatus calls exactly one of these methods per request.
     */
    public interface AccountBoxCallback
    {
        void onHasBox();
        void onNoBox();
        void onError(final String error);
    }

    public BoxSetup(final Context context)
    {
        this.ctx = context;
    }

    //// Freebox operations

        public static interface FreeboxPairCallback
    {
        /**
         * Every error method ends the chain. onPairingGranted is called mid-chain, before the
         * config and addbox steps, so it does not mean the setup has finished; only onComplete
         * does.
         */
        void onFreeboxDetectError(final String error);

        void onPairingSendError(final String error);

        void onPairingError(final String error);

        void onPairingGranted();

        void onFreeboxGetConfigError(final String error);

        void onAddFreeboxToAccountError(final String error);

        void onComplete();
    }

    /**
     * /addbox to push vid server account
     * Requires /api_info
     * and /connection/config
     *
     */
    private void freeboxAddToAccount(final FreeboxPairCallback callback)
    {

        // ctx must also be an AppCompatActivity, or this cast throws ClassCastException.
        SolneVoApi api = SolneVoCore.getSolneVoApi(ctx, (AppCompatActivity) ctx);


        // The box container takes its host from Freebox.getHost. Without HTTPS that host comes
        // from the config fetched in freeboxGetRemoteSettings, which is why that step must come
        // first in that case.
        Call<SolneVoApi.Result> call = api.addBox(fbx.getBoxContainer());

        call.enqueue(new Callback<SolneVoApi.Result>()
        {
            @Override
            public void onResponse(final Call<SolneVoApi.Result> call,
                                   final Response<SolneVoApi.Result> response
            ) {
                if (!response.isSuccessful()) {
                    Log.e("SolneVo", "Error with /addbox : result is fail " + response.errorBody());
                    callback.onAddFreeboxToAccountError(
                            ctx.getString(R.string.addbox_failed)
                                    + ", " + ctx.getString(R.string.try_again)
                    );
                } else {
                    final SolneVoApi.Result result = SolneVoApi.Result.fromReponse(response);

                    // A successful HTTP status can still carry a failed result. The server's
                    // message replaces the generic "try again" text only when it is non-empty,
                    // e.g. "addbox_failed, <server message>".
                    if (result == null || !result.success) {
                        String msg = ctx.getString(R.string.try_again);
                        if (result != null && result.message != null && result.message.length() > 0) {
                            msg = result.message;
                        }

                        Log.e("SolneVo", "Error with /addbox  result: " + msg);
                        callback.onAddFreeboxToAccountError(ctx.getString(R.string.addbox_failed) + ", " + msg);
                        return;
                    }


                    // The account flag is set and persisted only after the server confirms the
                    // box, just before onComplete.
                    SolneVoCore.hasBox = true;
                    SolneVoCore.saveSettings();
                    callback.onComplete();
                }
            }

            @Override
            public void onFailure(Call<SolneVoApi.Result> call, Throwable t)
            {
                Log.e("SolneVo", "Error with /addbox " + t.getMessage() + " call " + call);
                String msg = ctx.getString(R.string.addbox_failed);

                // Transport failures such as no network or a timeout land here and are reported as
                // a connectivity problem, not a server refusal.
                callback.onAddFreeboxToAccountError(msg + ", " + ctx.getString(R.string.connectivity));
            }
        });
    }

    /**
     * Get connection Info
     */
    private void freeboxGetRemoteSettings(final FreeboxPairCallback callback)
    {
        // Captures the outer instance so the anonymous callback can reach ctx.
        final BoxSetup _this = this;
        fbx.getConnectionInfo(new FutureCallback()
        {
            public void onCompleted(Exception ex, Object result)
            {
                // Any non-null result counts as an error, because the Freebox config calls report
                // success as (null, null) and pass a message string as the result on some
                // failures. With an exception "No session" and a null result, the text becomes
                // "<config_info_failed>:No session".
                if (ex != null || result != null) {

                    // error
                    final String appendError = ex != null ? ex.getMessage() : "";
                    final String appendResult = result != null ? (appendError + " " + result.toString()) : appendError;

                    callback.onFreeboxGetConfigError(_this.ctx.getString(R.string.config_info_failed) + ":" + appendResult);
                    return;
                }

                // Remote settings are now stored in fbx, so the box container built in
                // freeboxAddToAccount can resolve its host.
                freeboxAddToAccount(callback);
            }

        });
    }


    /**
     * Start polling the freebox server to watch for
     * the pairing key
     *
     */
    private void freeboxWatchAssociation(final FreeboxPairCallback callback)
    {
        final BoxSetup _this = this;

        fbx.watchPairingChange(this.ctx, new FutureCallback<String>()
        {
            @Override
            public void onCompleted(Exception ex, String status)
            {
                // Any final status other than "granted" (denied, timeout, unknown, …) is a pairing
                // error. On a track failure, the status is the localized "uncheckable" string.
                if(ex != null || !status.equals("granted"))
                {
                    String errorString = _this.ctx.getString(R.string.pairing_failed_status_is);

                    String translatedErrorStatus = translateStatus(status);

                    errorString += " " + translatedErrorStatus;

                    callback.onPairingError(errorString);
                    return;
                }

                // Reported before the remaining steps, so the UI can show that pairing succeeded
                // while registration continues.
                callback.onPairingGranted();

                // Without HTTPS, the remote IP and port must first be read from the box's config
                // through an authenticated session.
                if( !_this.fbx.isHTTPSAvailable() )
                {
                    freeboxGetRemoteSettings(callback);
                }
                else
                {
                    // HTTPS is available for that device
                    // no need to fetch dns setting,
                    // directly go to solnevo account registration
                    freeboxAddToAccount(callback);
                }

            }

        });
    }

    /**
     * Get the wifi status
     * and return a human readable string describing it
     *
     * @param context
     * @return string description
     */
    private String getWifiStatus(final Context context)
    {

        // Checks run in order: Wi-Fi off, no connection info, not connected, then connected. The
        // first match gives the message.
        final WifiManager wifi = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
        if(!wifi.isWifiEnabled())
        {
            return context.getString(R.string.wifi_disabled);
        }


        final WifiInfo winfo = wifi.getConnectionInfo();

        if(winfo == null)
        {
            return context.getString(R.string.wifi_info_failed);
        }

        // OBTAINING_IPADDR counts as connected here, so a link that is still getting an address is
        // not reported as disconnected.
        final DetailedState currentWifiState = WifiInfo.getDetailedStateOf(winfo.getSupplicantState());
        if( currentWifiState != DetailedState.CONNECTED && currentWifiState != DetailedState.OBTAINING_IPADDR)
        {
            return context.getString(R.string.wifi_not_connected) + wifiState(currentWifiState);
        }

        // On API 27 and later, a fixed "location missing" message is returned instead of the SSID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
        {
            return context.getString(R.string.connected_location_missing);
        }
        else
        {
            return context.getString(R.string.connected_to) + winfo.getSSID();
        }

    }

    /**
     * Translate the pairing status
     * @param status
     * @return translated status
     */
    private String translateStatus(final String status)
    {
        // Statuses that match none of the four known values are returned unchanged, so an
        // unexpected status is still shown verbatim.
        String s = status;

        if (s.equals("denied"))
        {
            s = ctx.getString(R.string.request_denied);
        }
        else if (s.equals("unknown"))
        {
            s = ctx.getString(R.string.request_unknown);
        }
        else if (s.equals("timeout"))
        {
            s = ctx.getString(R.string.request_timeout);
        }
        else if (s.equals("uncheckable"))
        {
            s = ctx.getString(R.string.request_uncheckable);
        }

        return s;
    }

    /**
     * Get a friendly name for a wifi state name
     *
     * @param state
     * @return string representation of wifi state
     */
    private String wifiState(final DetailedState state)
    {
        // These labels are fixed English text, not string resources, and are appended to the
        // localized "not connected" message.
        switch (state)
        {
            case CONNECTED :
                return "Connected";
            case DISCONNECTED:
                return "Disconnected";
            case AUTHENTICATING:
                return "Authenticating";
            case BLOCKED:
                return "Blocked";
            case CAPTIVE_PORTAL_CHECK:
                return "Captive portal check";
            case CONNECTING:
                return "Connecting";
            case DISCONNECTING:
                return "Disconnecting";
            case FAILED:
                return "Failed";
            case IDLE:
                return "Idle";
            case OBTAINING_IPADDR:
                return "Obtaining IP address";
            case SCANNING:
                return "Scanning";
            case SUSPENDED:
                return "Suspended";
            case VERIFYING_POOR_LINK:
                return "Verifying poor link";
            default:
                return "<unknown>";
        }
    }

    /**
     * Start the freebox pairing process
     */
    public void freeboxPair(final FreeboxPairCallback callback) {

        // Starts the whole pairing chain. Everything after detection runs from the callbacks.
        final BoxSetup _this = this;

        Freebox.detectFreebox(this.ctx, new FutureCallback<FreeboxApi.Info>()
        {
            @Override
            public void onCompleted(Exception ex, FreeboxApi.Info info)
            {
                // FAILED
                if (ex != null)
                {
                    // The detection error is combined with the current Wi-Fi state, so the user
                    // can tell whether the phone is even on a local network.
                    callback.onFreeboxDetectError(_this.ctx.getString(R.string.freebox_detection_error) + ": " + ex.getMessage() + ", " + _this.getWifiStatus(_this.ctx));
                }
                else
                {
                    // OK
                    sendPairing(callback, info);
                }


            }
        });
    }

    /**
     * Public, so a caller that already holds the box's Info can skip detection and start from the
     * pairing request.
     */
    public void sendPairing(final FreeboxPairCallback callback, final FreeboxApi.Info info)
    {
        final BoxSetup _this = this;

        String appName = this.ctx.getString(R.string.app_name);
        // For example "SolneVo - Google Pixel 3". This is the name the box shows when asking for
        // approval.
        String deviceName = "SolneVo - " + Build.MANUFACTURER + " " + Build.MODEL;

        // For example "SolneVo - Google Pixel 3". This is the name the box shows when asking for
        // approval.
        FreeboxApi.AppInfo app_info = new FreeboxApi.AppInfo(BuildConfig.APPLICATION_ID, appName, BuildConfig.VERSION_NAME, deviceName);


        Freebox.startPairingProcess(this.ctx, app_info, info, new FutureCallback<Freebox>()
        {
            @Override
            public void onCompleted(Exception ex, Freebox freebox)
            {
                if (ex != null)
                {
                    callback.onPairingSendError(ex.getMessage());
                    return;
                }

                // Storing the paired box here is what makes the later steps usable. It must happen
                // before polling starts.
                fbx = freebox;
                freeboxWatchAssociation(callback);
            }

        });
    }

    /**
     * Lists the account's boxes: an empty list means no box, anything else means at least one is
     * registered.
     */
    public void checkAccountBoxStatus(final AccountBoxCallback callback)
    {
        SolneVoApi api = SolneVoCore.getSolneVoApi(ctx, (AppCompatActivity) ctx);

        Call<List<SolneVoApi.Box>> call = api.listBoxes();

        call.enqueue(new Callback<List<SolneVoApi.Box>>()
        {

            @Override
            public void onResponse(Call<List<SolneVoApi.Box>> call, Response<List<SolneVoApi.Box>> response)
            {

                // A missing body is treated like an HTTP error, so the size check below never sees
                // null.
                if( response == null || !response.isSuccessful() || response.body() == null )
                {
                    Log.e("SolneVo", "Error querying boxes:  res :" + response);
                    callback.onError(ctx.getString(R.string.account_status_failed) + ", " + ctx.getString(R.string.connectivity));

                    return;
                }

                if (response.body().size() == 0)
                {
                    callback.onNoBox();
                }
                else
                {
                    // Any non-empty list marks the account as having a box and persists that flag
                    // before notifying.
                    SolneVoCore.hasBox = true;
                    SolneVoCore.saveSettings();
                    callback.onHasBox();
                }
            }

            @Override
            public void onFailure(Call<List<SolneVoApi.Box>> call, Throwable t)
            {
                // Network or conversion failures report the same message as a bad response.
                Log.e("SolneVo", "Error getting boxes: " + t + t.getMessage() + " call :" + call);
                callback.onError(ctx.getString(R.string.account_status_failed) + ", " + ctx.getString(R.string.connectivity));
            }
        });

    }
}
