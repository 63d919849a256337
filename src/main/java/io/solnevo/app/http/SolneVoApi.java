/*
 * Retrofit description of the SolneVo server API. addBox registers a box by sending a
 * BoxContainer, whose nested Box holds the box's Info fields plus the host and app credentials.
 * listBoxes reads the boxes back, and save, stream and dbox act on one box by index. Result is the
 * shared reply shape with success, message and names.
 */
package io.solnevo.app.http;

import android.util.Log;

import java.util.List;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface SolneVoApi
  {
  class Result
    {
    /**
     * A 2xx reply returns the parsed body. Otherwise the error body is parsed as a Result by a new
     * Gson converter, so server error messages still reach the caller. It returns null when
     * neither body yields a Result.
     */
    static public Result fromReponse(Response<Result> reponse)
      {
      if (reponse.body() != null)
        {
        return reponse.body();
        }
      else if (reponse.errorBody() != null)
        {
        Converter converter =
          GsonConverterFactory
            .create()
            .responseBodyConverter(Result.class, null, null);
        try
          {
          return (Result) converter.convert(reponse.errorBody());
          }
        catch (Exception e)
          {
          Log.e("SolneVo", "Could not parse errorBody" + e.getMessage());
          }
        }
      return null;
      }
    public boolean success;
    public String message;
    public List<String> names;
    }

  class Box extends FreeboxApi.Info
    {
    String host;
    String app_id;
    String app_token;
    }

  class SendURL
    {
    String url;
    public SendURL(String url)
      {
      this.url = url;
      }
    }

  class BoxContainer
    {
    /**
     * The JSON nests all fields under "box".
     */
    Box box;

    public BoxContainer(String host, String app_id, String app_token)
      {
      box = new Box();
      box.host = host;
      box.app_id = app_id;
      box.app_token = app_token;
      }

    /**
     * Builds the credential fields first, then copies the box description that apiVersion
     * returned.
     */
    public BoxContainer(FreeboxApi.Info info, String host, String app_id, String app_token)
      {
      this(host, app_id, app_token);
      box.api_base_url = info.api_base_url;
      box.api_domain = info.api_domain;
      box.https_available = info.https_available;
      box.https_port = info.https_port;
      box.api_version = info.api_version;
      box.api_base_url = info.api_base_url;
      box.device_type = info.device_type;
      box.uid = info.uid;
      }
    }

  @POST("addbox")
  Call<Result> addBox(@Body BoxContainer box);

  @GET("boxes/")
  Call<List<Box>> listBoxes();

  /**
   * {box} is a box index; SolneVoSend always passes 0.
   */
  @POST("add/{box}")
  Call<Result> save(@Path("box") int box, @Body SendURL send);

  /**
   * Same box index as save; SolneVoSend picks this call for any mode other than "save".
   */
  @POST("stream/{box}")
  Call<Result> stream(@Path("box") int box, @Body SendURL send);

  /**
   * Takes only the box index, with no body.
   */
  @POST("dbox/{box}")
  Call<Result> dbox(@Path("box") int box);
  }
