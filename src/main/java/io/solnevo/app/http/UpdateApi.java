/*
 * Fetches app/lastversion as a raw, unparsed response body.
 */
package io.solnevo.app.http;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;

public interface UpdateApi
  {
  @GET("app/lastversion")
  Call<ResponseBody> version();
  }
