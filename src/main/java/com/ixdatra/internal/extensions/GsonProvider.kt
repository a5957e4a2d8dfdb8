/*
 * Builds one shared Gson on first use whose only customisation is the Date pair, so a date of
 * 1700000000000 ms is written as that number and read back through asLong.
 */
package com.ixdatra.internal.extensions

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import java.util.Date

internal object GsonProvider {

    /**
     * Dates are written as epoch milliseconds, so they read back unchanged.
     */
    private val gson: Gson by lazy {
        GsonBuilder()
            .registerTypeAdapter(Date::class.java, JsonSerializer<Date> { src, _, _ -> JsonPrimitive(src.time) })
            .registerTypeAdapter(Date::class.java, JsonDeserializer { json, _, _ -> Date(json.asLong) })
            .create()
    }

    fun gson(): Gson = gson
}
