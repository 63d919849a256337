/*
 * Talks to the local Freebox API over TLS, using FreeboxCA's trust settings, to pair this app and
 * gather what the SolneVo account needs. detectFreebox and startPairingProcess are static entry
 * points; the second builds a Freebox holding the app token and track id. watchPairingChange polls
 * checkPairing every 500 ms until the status leaves "pending", saving the login challenge.
 * getConnectionInfo then opens a session with an HMAC of that challenge and reads the remote IP
 * and port through getConfig. getBoxContainer packs the API info, host, app id and token for the
 * account server.
 */
package io.solnevo.app;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import io.solnevo.app.http.FreeboxApi;
import io.solnevo.app.http.FreeboxApi.AppInfo;
import io.solnevo.app.http.FreeboxApi.AuthorizeResponse;
import io.solnevo.app.http.FreeboxApi.ConfigResponse;
import io.solnevo.app.http.FreeboxApi.Info;
import io.solnevo.app.http.FreeboxApi.SessionResponse;
import io.solnevo.app.http.FreeboxApi.SessionStart;
import io.solnevo.app.http.FreeboxApi.TrackResponse;
import io.solnevo.app.http.SolneVoApi;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Freebox
{
	private static final String TAG = "Freebox";
  /**
   * API description from detection. Its https_available flag decides which host getHost returns.
   */
  private Info info;
  /**
   * Built once per instance. The static methods build their own client instead.
   */
  private FreeboxApi api;

  private String appID;
  /**
   * App token granted by the authorize call. It is the HMAC key in openSession and is also sent to
   * the account server.
   */
  private String token;
  /**
   * Id used to poll the authorization status.
   */
  private int trackId;
  /**
   * Session token set by openSession and sent with getConfig. It stays null if opening a session
   * fails.
   */
  private String session;
  /**
   * Login challenge saved by checkPairing once the status is no longer pending. openSession signs
   * it, so it needs a finished poll first.
   */
  private String challenge;
  /**
   * Filled only by getConfig. It is used by getHost when HTTPS is unavailable.
   */
  private String remoteHost;
  private int remotePort;

  /**
   * Private; instances come only from a successful startPairingProcess.
   */
  private Freebox(Info info, String appID, String token, int trackId)
	{
		this.info = info;
    this.appID = appID;
    this.token = token;
    this.trackId = trackId;
    this.api = freeboxSecureApi();
	}

	/**
	 * Every call builds a new client and Retrofit instance. TLS goes through FreeboxCA's socket
	 * factory and trust manager, and every request carries the SolneVoUserAgent interceptor.
	 */
	private static FreeboxApi freeboxSecureApi()
	{
		// Each call builds a new client and Retrofit instance.
		FreeboxCA certAuthority = new FreeboxCA();
		OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();
    // TLS goes through FreeboxCA's socket factory and trust manager.
    okHttpClient.sslSocketFactory(certAuthority.getSslSocketFactory(), certAuthority.getTrustManager());
    okHttpClient.interceptors().add(new SolneVoUserAgent());

    // Requests go to the box's fixed local API path and are parsed as JSON with Gson.
    Retrofit retrofit = new Retrofit.Builder().client(okHttpClient.build())
        .baseUrl("https://mafreebox.freebox.fr/api/v5/")
        .addConverterFactory(GsonConverterFactory.create()).build();
		return retrofit.create(FreeboxApi.class);
	}

  public static void detectFreebox(final Context context, final FutureCallback<Info> callback)
  {
   
    freeboxSecureApi().apiVersion().enqueue(new Callback<Info>()
    {
      @Override
      public void onResponse(Call<Info> call, Response<Info> response)
      {
        // Both a non-2xx status and an empty body mean the box was not found.
        Info info = response.body();
        if (!response.isSuccessful() || info == null)
        {
        	Log.e(TAG, "Could not fetch api_info " + response + "res: " + info);
            callback.onCompleted(
                new Exception(
                    context.getString(R.string.freebox_detection_error) + ": " +
                    context.getString(R.string.connect_freebox_connectivity))
                , null
            );

          return;
        }

        callback.onCompleted(null, info);
      }

      @Override
      public void onFailure(Call<Info> call, Throwable t)
      {
        Log.e(TAG, "Failed fbx detect: " + t + Log.getStackTraceString(t));
        callback.onCompleted(
          new Exception(
            context.getString(R.string.connect_freebox_connectivity) + ";" + t.getMessage()
          ),
          null
        );
      }
    });
  }

  /**
   * Sends the authorization request. The box then waits for the user to approve it, which
   * watchPairingChange observes.
   */
  public static void startPairingProcess(final Context context, AppInfo appInfo, final Info info, final FutureCallback<Freebox> callback)
  {
   
    freeboxSecureApi().authorize(appInfo).enqueue(new Callback<AuthorizeResponse>()
    {
      @Override
      public void onResponse(Call<AuthorizeResponse> call, Response<AuthorizeResponse> response)
      {
        AuthorizeResponse authResponse = response.body();

        if (!response.isSuccessful() || authResponse == null || !authResponse.success || authResponse.result == null)
        {
          String errorMessage = "Failed pairing request: " + response;

          String shortReturn = context.getString(R.string.pairing_freebox_failed);

          // A 403 gets its own forbidden message. Other failures fall through to the branches
          // below.
          if( response.code() == 403 )
          {
            shortReturn += ": " + context.getString(R.string.pairing_freebox_forbidden);

          }
          else if( authResponse != null && "Erreur interne".equals(authResponse.msg) )
          {
            // This branch replaces the text, whereas the others append to it.
            shortReturn = context.getString(R.string.pairing_freebox_failed) + context.getString(R.string.freebox_server_internal_error) ;
          }
          else
          {
            if( authResponse != null )
            {
              errorMessage += ", " + authResponse.success + " " + authResponse.result;
              shortReturn += ": " + authResponse.msg;
            }

            // Raw response details are appended to the message passed to the caller.
            shortReturn += " res: " + response.toString() + " " + response.errorBody() + " " + response.headers();

          }


          Log.e(TAG, errorMessage);
          callback.onCompleted(new Exception(shortReturn), null);

          return;
        }

        // The app id comes from the request. The token and track id come from the box's reply.
        callback.onCompleted(null, new Freebox(info, appInfo.app_id, authResponse.result.app_token, authResponse.result.track_id));
      }

      @Override
      public void onFailure(Call<AuthorizeResponse> call, Throwable t)
      {
        Log.e(TAG, "Failed request: " + t + Log.getStackTraceString(t));
        callback.onCompleted(
          new Exception(
            context.getString(R.string.connect_freebox_connectivity) + "; " + t.getMessage()
          ),
          null
        );
      }
    });
  }

  /**
   * One poll of the authorization status. A pending status schedules another poll; any other
   * status ends polling.
   */
  private void checkPairing(final Context context, final FutureCallback<String> callback)
  {
    api.track(trackId).enqueue(new Callback<TrackResponse>()
    {
      @Override
      public void onResponse(Call<TrackResponse> call, Response<TrackResponse> response)
      {
        TrackResponse trackResponse = response.body();
        if (!response.isSuccessful() || trackResponse == null || !trackResponse.success || trackResponse.result == null)
        {
         // The localized "uncheckable" text is passed as the status.
         callback.onCompleted(new Exception("Track error"), context.getString(R.string.uncheckable));
          return;
        }

        // still waiting for the user to answer on the box: poll again
        if (trackResponse.result.status.equals("pending"))
        {
          watchPairingChange(context, callback);
          return;
        }

        // The challenge is saved before the callback, because openSession signs it later.
        challenge = trackResponse.result.challenge;
        callback.onCompleted(null, trackResponse.result.status);
      }

      @Override
      public void onFailure(Call<TrackResponse> call, Throwable t)
      {
        callback.onCompleted(new Exception(t), context.getString(R.string.uncheckable));
      }
    });
  }

  /**
   * Schedules one checkPairing call after 500 ms. checkPairing calls back here while pending,
   * which gives a 500 ms polling loop.
   */
  public void watchPairingChange(final Context context, final FutureCallback<String> callback)
  {
    // A Handler created this way uses the calling thread's Looper, so this must run on a thread
    // that has one, such as the main thread.
    final Handler handler = new Handler();
    final Runnable r = new Runnable()
    {
      public void run()
      {
        checkPairing(context, callback);
      }
    };
    handler.postDelayed(r, 500);
  }

  public boolean isHTTPSAvailable()
  {
    return this.info.https_available;
  }

  /**
   * With HTTPS this is api_domain plus https_port. Otherwise it uses the values fetched by
   * getConfig, which are null and 0 if getConfig never succeeded.
   */
  private String getHost()
  {
    if (info.https_available)
    {
      return info.api_domain + ":" + info.https_port;
    }

    return remoteHost + ":" + remotePort;
  }

  /**
   * Signs the saved challenge with HMAC-SHA1 keyed by the app token, hex-encodes it, and exchanges
   * it with the app id for a session token.
   */
  private void openSession(final FutureCallback callback)
  {
    String sign = null;
    try
    {
      Mac macAlgo = Mac.getInstance("HmacSHA1");
      SecretKeySpec key = new SecretKeySpec(token.getBytes(), "HmacSHA1");
      macAlgo.init(key);
      // SHA-1 gives 20 bytes, so the signature is 40 hex characters.
      sign = byteArrayToHex(macAlgo.doFinal(challenge.getBytes()));
    }
    catch (Exception e)
    {
      Log.e(TAG, "Bad things happening: cannot get hmac sha1 or similar" + e);
      callback.onCompleted(new Exception("Couldn't HMAC-SHA1"), null);
      return;
    }

    api.session(new SessionStart(appID, sign)).enqueue(new Callback<SessionResponse>()
    {
      @Override
      public void onResponse(Call<SessionResponse> call, Response<SessionResponse> response)
      {
        SessionResponse sessionResponse = response.body();
        if (!response.isSuccessful() || sessionResponse == null || !sessionResponse.success || sessionResponse.result == null || sessionResponse.result.session_token == null)
        {
          String errorMessage = "Failed opening session: ";
          if (sessionResponse != null)
          {
            errorMessage += ", " + sessionResponse.success + " " + sessionResponse.result;
          }

          Log.e(TAG, errorMessage);
          callback.onCompleted(new Exception(errorMessage), null);
          return;
        }

        // Success is signalled to the caller as (null, null).
        session = sessionResponse.result.session_token;
        callback.onCompleted(null, null);
      }

      @Override
      public void onFailure(Call<SessionResponse> call, Throwable t)
      {
        Log.e(TAG, "Could not open session!" + t + Log.getStackTraceString(t));
        callback.onCompleted(new Exception("Couldn't open session"), null);
      }
    });
  }

  /**
   * Chains openSession and getConfig. Success is judged only by whether session is set, not by the
   * error passed to the callback.
   */
  public void getConnectionInfo(final FutureCallback callback)
  {
    openSession(new FutureCallback()
    {
      @Override
      public void onCompleted(Exception e, Object o)
      {
        if (session != null)
        {
          getConfig(callback);
        }
        else
        {
          callback.onCompleted(new Exception("No session"), null);
        }
      }
    });
  }

  /**
   * Reads the remote IP and port using the session token. A missing remote IP counts as failure.
   */
  public void getConfig(final FutureCallback callback)
  {
    api.config(session).enqueue(new Callback<ConfigResponse>()
    {
      @Override
      public void onResponse(Call<ConfigResponse> call, Response<ConfigResponse> response)
      {
        ConfigResponse configResponse = response.body();
        if (!response.isSuccessful() || configResponse == null || !configResponse.success || configResponse.result == null || configResponse.result.remote_access_ip == null)
        {
          String errorString = "Failed getting config: " + response;
          if (configResponse != null)
          {
            errorString += ", " + configResponse.success + " " + configResponse.result;
          }

          Log.e(TAG, errorString);
          callback.onCompleted(new Exception(errorString), null);
          return;
        }

        // These values become the host returned by getHost when HTTPS is unavailable.
        remoteHost = configResponse.result.remote_access_ip;
        remotePort = configResponse.result.remote_access_port;
        callback.onCompleted(null, null);
      }

      @Override
      public void onFailure(Call<ConfigResponse> call, Throwable t)
      {
        Log.e(TAG, "Could not get config" + t + Log.getStackTraceString(t));
        // Unlike the other failures here, this one passes a message string as the result.
        callback.onCompleted(new Exception(t), "Could not get Freebox config");
      }
    });
  }

  /**
   * Each byte is masked to 0–255 and written as two lowercase hex digits. For example, byte -1
   * becomes "ff" and byte 10 becomes "0a".
   */
  String byteArrayToHex(byte[] bytes)
  {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes)
    {
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }

  /**
   * The host comes from getHost, so without HTTPS getConfig must have succeeded first for the
   * container to hold a real address.
   */
  public SolneVoApi.BoxContainer getBoxContainer()
  {
    return new SolneVoApi.BoxContainer(info, getHost(), appID, token);
  }

}
