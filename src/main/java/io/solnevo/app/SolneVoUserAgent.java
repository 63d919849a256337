/*
 * OkHttp interceptor that sets the User-Agent of every request to a fixed app prefix followed by
 * the http.agent system property, or by the device manufacturer, model and build codename when
 * that property is unset.
 */
package io.solnevo.app;

import android.os.Build;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

  class SolneVoUserAgent implements Interceptor
    {
    @Override
    public Response intercept(Chain chain) throws IOException
      {
      Request request = chain.request();
      String agent = System.getProperty("http.agent");
      if (agent == null)
        agent = Build.MANUFACTURER + ' ' + Build.MODEL + ' ' + Build.VERSION.CODENAME;

      String full = "SolneVo 51, 0.10.1, " + agent;
      // header() replaces any existing User-Agent value rather than adding a second one.
      Request newRequest = request.newBuilder().header("User-Agent", full).build();
      return chain.proceed(newRequest);
      }
    }
