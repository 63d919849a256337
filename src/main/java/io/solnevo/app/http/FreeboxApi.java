/*
 * Retrofit description of a box's local HTTP API, following the numbered steps. First authorize
 * posts app details and gets back a track_id and an app_token. Then track reads the status and
 * challenge for that track_id. Next apiVersion describes the box and session opens a session from
 * an app_id and password. Finally config reads the remote access address using that session's
 * token. Each reply class extends Response, which carries success and msg, and nests the payload
 * in result.
 */
package io.solnevo.app.http;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface FreeboxApi
  {
  class Response
    {
    public boolean success;
    public String msg;
    }

  // 1. APPLICATION AUTHORIZATION
  class AppInfo
    {
    public AppInfo(String app_id, String app_name, String app_version, String device_name)
      {
      this.app_id = app_id;
      this.app_name = app_name;
      this.app_version = app_version;
      this.device_name = device_name;
      }
    public String app_id;
    /**
     * Gson serializes these package-private fields as well, so all four are sent in the JSON body.
     */
    String app_name;
    String app_version;
    String device_name;
    }

  class AuthorizeResponse extends Response
    {
    public class Result
      {
      public int track_id;
      public String app_token;
      }

    public Result result;
    }

  @POST("login/authorize/")
  Call<AuthorizeResponse> authorize(@Body AppInfo appInfo);

  class TrackResponse extends Response
    {
    public class Result
      {
      public String status;
      public String challenge;
      }
    public Result result;
    }

  /**
   * track_id comes from AuthorizeResponse.result.
   */
  @GET("login/authorize/{track_id}")
  Call<TrackResponse> track(@Path("track_id") int track_id);


  // 2. NEGOTIATE A SESSION
  @GET("api_version")
  Call<Info> apiVersion();

  /**
   * SolneVoApi.Box extends this class, so these fields also travel to the SolneVo server.
   */
  class Info
    {
    public String api_base_url;
    public String uid;
    public String api_domain;
    public boolean https_available;
    public int https_port;
    public String api_version;
    public String device_type;
    }

  // 3.1. OPEN A SESSION
  class SessionStart
    {
    public SessionStart(String app_id, String password)
      {
      this.app_id = app_id;
      this.password = password;
      }
    String app_id;

    String password;
    }

  class SessionResponse extends Response
    {
    public class Result
      {
      public String session_token;
      }
    public Result result;
    }

  @POST("login/session/")
  Call<SessionResponse> session(@Body SessionStart sessionStart);

  // config/
  class ConfigResponse extends Response
    {
    public class Result
      {
      public String remote_access_ip;
      public int remote_access_port;
      }
    public Result result;
    }
  /**
   * session_token is the value from SessionResponse.result.
   */
  @GET("connection/config/")
  Call<ConfigResponse> config(@Header("X-Fbx-App-Auth") String session_token);
  }
