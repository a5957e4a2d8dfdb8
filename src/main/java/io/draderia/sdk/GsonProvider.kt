package io.draderia.sdk

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.draderia.sdk.gson.DateAdapter
import java.util.Date

/**
 * Gson provider with a custom Date adapter.
 */
internal object GsonProvider {
  /**
   * The default lazy is synchronized, so one Gson is built and shared.
   */
  @JvmStatic
  val gson: Gson by lazy {
    GsonBuilder()
        .registerTypeAdapter(Date::class.java, DateAdapter())
        .create()
  }
}
