/*
 * Fetches public IP location details from a GeoIP endpoint through one OkHttp client shared by
 * every call. The URL comes from the current Config when it has one, otherwise from
 * DraderiaSettings. The JSON body is parsed with Gson into ConfigResponse. fetchLocation blocks
 * the calling thread and throws on failure, and fetchLocationResult wraps that call so any
 * Throwable comes back as a failure value.
 */
package io.draderia.sdk;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import kotlin.ResultKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP client for the GeoIP endpoint. Returns the device's public IP details.
 */
public final class GeoIpClient {
   public static final GeoIpClient INSTANCE = new GeoIpClient();
   private static final OkHttpClient httpClient;

   private GeoIpClient() {
   }

   /**
    * A geoip URL set in the registered config takes precedence over the settings default.
    */
   private final String baseUrl() {
      Config config = ConfigRegistry.INSTANCE.getCurrentConfig();
      if (config != null) {
         String url = config.getGeoipUrl();
         if (url != null) {
            return url;
         }
      }

      return DraderiaSettings.getGeoipUrl();
   }

   public final ConfigResponse fetchLocation() throws IOException {
      Request request = new Request.Builder().url(this.baseUrl()).build();
      ConfigResponse location;
      // try-with-resources closes the response even if reading or parsing fails. A missing body
      // passes null to Gson, which returns null and so reaches the check below.
      try (Response response = httpClient.newCall(request).execute()) {
         ResponseBody responseBody = response.body();
         String body = responseBody != null ? responseBody.string() : null;
         location = GsonProvider.getGson().fromJson(body, ConfigResponse.class);
      }

      if (location == null) {
         throw new IllegalArgumentException("Required value was null.");
      }

      return location;
   }

   /**
    * Returns the fetched response, or a kotlin.Result failure value holding the error.
    */
   public final Object fetchLocationResult() {
      try {
         return this.fetchLocation();
      } catch (Throwable e) {
         return ResultKt.createFailure(e);
      }
   }

   static {
      // Connect and read are each capped at 3000 ms, so an unresponsive endpoint fails quickly and
      // does not hold the calling thread for long.
      OkHttpClient.Builder builder = new OkHttpClient.Builder();
      builder.connectTimeout(3000L, TimeUnit.MILLISECONDS);
      builder.readTimeout(3000L, TimeUnit.MILLISECONDS);
      httpClient = builder.build();
   }
}
