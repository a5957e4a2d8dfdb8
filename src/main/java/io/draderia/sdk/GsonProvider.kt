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
  private val gsonLazy = lazy {
    GsonBuilder()
        .registerTypeAdapter(Date::class.java, DateAdapter())
        .create()
  }

  fun getGson(): Gson = gsonLazy.value
}
