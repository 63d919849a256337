/*
 * Offers three ways in: register posts an email and password as JSON, signin sends a Google ID
 * token in a custom header, and login passes its argument directly as the Authorization header
 * value.
 */
package io.solnevo.app.http;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Account calls. Each replies with SolneVoApi.Result, so Result.fromReponse can read them.
 */
public interface SolneVoApiOpen
  {
  class Register
    {
    String email;
    String password;
    public Register(String email, String password)
      {
      this.email = email;
      this.password = password;
      }

    }

  @POST("users/register")
  Call<SolneVoApi.Result> register(@Body Register account);

  @GET("users/signin")
  Call<SolneVoApi.Result> signin(@Header("X-SolneVo-GoogleIdToken") String googleIdToken);

  /**
   * The caller must format the Authorization value, for example with its scheme, since it is sent
   * unchanged.
   */
  @GET("users/login")
  Call<SolneVoApi.Result> login(@Header("Authorization") String password);
  }
