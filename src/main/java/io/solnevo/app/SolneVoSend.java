/*
 * Takes shared text from an intent, finds the first http or https URL in it and posts that URL to
 * the SolneVo API's save or stream call for box 0, running the call synchronously on the
 * IntentService worker thread. Each step and its outcome goes out as a local broadcast named
 * INTENT_NAME, carrying an action code and an optional message. If no user is logged in, the
 * intent is handed to the SolneVo activity instead. onCreate must set up the broadcast manager and
 * shared preferences before onHandleIntent, which uses both.
 */
package io.solnevo.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.solnevo.app.http.SolneVoApi;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import retrofit2.Call;

public class SolneVoSend extends IntentService
  {
  public static final String INTENT_NAME = "pv-send";
  public static final String INTENT_EXTRA = "pvmessage";

  public static final String INTENT_ACTION = "pvaction";
  public static final String INTENT_ACTION_SENDING = "pv-action-sending";
  public static final String INTENT_ACTION_SENT = "pv-action-sent";
  public static final String INTENT_ACTION_FAILED_AUTH = "pv-action-failed-auth";
  public static final String INTENT_ACTION_FAILED_CONNECT = "pv-action-failed-connect";
  public static final String INTENT_ACTION_FAILED_SERVER = "pv-action-failed";
  public static final String INTENT_ACTION_FAILED_NOTJSON = "pv-action-failed-notjson";
  public static final String INTENT_ACTION_FAILED_EMPTY = "pv-action-failed-empty";
  public static final String INTENT_ACTION_FAILED_NOURL = "pv-action-failed-nourl";
  private final Context context = this;
  private LocalBroadcastManager mLocalBroadcastManager;


  /**
   * Receivers tell outcomes apart by the INTENT_ACTION extra; msg may be null, for example on the
   * empty-text and not-JSON failures.
   */
  private void message(String action, String msg)
    {
    Intent messageIntent = new Intent(INTENT_NAME);
    messageIntent.putExtra(INTENT_ACTION, action);
    messageIntent.putExtra(INTENT_EXTRA, msg);
    mLocalBroadcastManager.sendBroadcast(messageIntent);
    }

  private void preparePush(Intent from)
    {
    String text = SolneVoCore.getIntentString(from);
    if (text == null)
      {
      message(INTENT_ACTION_FAILED_EMPTY, null);
      return;
      }

    URL url = null;
    for(String token: text.split("\\s"))
      {
      if (token.startsWith("http://") || token.startsWith("https://"))
        {
        URL tryUrl = null;
        try
          {
          tryUrl = new URL(token);
          }
        catch (MalformedURLException ignored)
          {
          }
        if (tryUrl != null)
          {
          url = tryUrl;
          break;
          }
        }
      }

    if (url == null)
      {
      message(INTENT_ACTION_FAILED_NOURL, text);
      return;
      }

    // The "push_mode" extra must be present, because solneVo calls equals on it.
    solneVo(url.toString(), from.getStringExtra("push_mode"));
    }

  private void solneVo(String text, String mode)
    {
    Call<SolneVoApi.Result> pushCall;

    // Any mode other than "save", including a different spelling, picks stream.
    if (mode.equals("save"))
      pushCall = SolneVoCore.getSolneVoApi(this, null).save(0, new SolneVoApi.SendURL(text));
    else
      pushCall = SolneVoCore.getSolneVoApi(this, null).stream(0, new SolneVoApi.SendURL(text));

    // SENDING goes out before the blocking execute, so listeners can show progress while the
    // request runs.
    message(INTENT_ACTION_SENDING, text);

    String msg = null;
    try
      {
      // fromReponse also parses error bodies, so an HTTP error with a JSON reply reaches the
      // success == false branch. A null result means neither body held a parseable Result.
      SolneVoApi.Result reponse = SolneVoApi.Result.fromReponse(pushCall.execute());
      if (reponse == null)
        {
        message(INTENT_ACTION_FAILED_NOTJSON, null);
        Log.e("SolneVo", "Request completed with null object");
        return;
        }
      if (!reponse.success)
        {
        Log.e("SolneVo", "Failed sending " + text + " : " + reponse.message);
        message(INTENT_ACTION_FAILED_SERVER, reponse.message);
        return;
        }
      List<String> names = reponse.names;
      // The suffix for SENT is ": " plus the first returned name, or empty. For example, names
      // ["Movie"] gives ": Movie".
      msg = names != null && names.size() > 0?
        ": "+names.get(0):
        "";
      }
    catch (Exception e)
      {
      // Any exception from execute or parsing, such as an IOException, is reported as a connection
      // failure.
      Log.v("SolneVo", "Request failed " + e + Log.getStackTraceString(e));
      message(INTENT_ACTION_FAILED_CONNECT, null);
      return;
      }

    message(INTENT_ACTION_SENT, msg);
    }

  public SolneVoSend()
    {
    super("SolneVo");
    }

  public void onCreate()
    {
    super.onCreate();
    mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    // pref is static and shared, so it is created only once per process.
    if (SolneVoCore.pref == null)
      SolneVoCore.pref = getSharedPreferences("SolneVo", Context.MODE_PRIVATE);
    }

  public void onHandleIntent(Intent intent)
    {
    SolneVoCore.getSettings();
    // When no user is logged in, the original intent and its extras go to the SolneVo activity
    // instead. NEW_TASK is required to start an activity from a service.
    if (!SolneVoCore.userLoggedIn())
      {
      Intent started = new Intent(intent);
      started.setClass(context, SolneVo.class);
      started.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(started);
      return;
      }
    preparePush(intent);
    }
  }
