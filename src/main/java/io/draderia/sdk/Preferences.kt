package io.draderia.sdk

import android.content.SharedPreferences
import java.lang.reflect.Type
import kotlin.jvm.javaObjectType
import kotlin.reflect.KClass

internal inline fun SharedPreferences.edit(action: SharedPreferences.Editor.() -> Unit) =
    runCatching { edit().apply(action).apply() }

/**
 * A missing key and a parse failure both give null.
 */
internal fun <T : Any> SharedPreferences.getJson(key: String, type: Type): T? =
    runCatching { JsonConverter.fromJson<T>(getString(key, null) ?: return null, type) }.getOrNull()

internal fun SharedPreferences.Editor.putJson(key: String, value: Any?, type: Type): SharedPreferences.Editor =
    putString(key, runCatching { JsonConverter.toJsonOrNull(value, type) }
        .onFailure { e -> DraderiaLog.e("SharedPreferences: failed to convert object to JSON", e) }
        .getOrNull())

/**
 * javaObjectType turns a primitive such as Int into its boxed class for Gson.
 */
internal fun SharedPreferences.getByClass(key: String, clazz: KClass<*>): Any? =
    getJson<Any>(key, clazz.javaObjectType)

internal fun SharedPreferences.Editor.putByClass(key: String, value: Any?, clazz: KClass<*>): SharedPreferences.Editor =
    putJson(key, value, clazz.javaObjectType)

// Returns the stored string, or stores and returns the fallback value when absent.
internal fun SharedPreferences.getPreference(key: String, initial: () -> String): String {
    // Read and write are not atomic, so two concurrent first calls may store different values; the
    // last write wins.
    return getString(key, null) ?: initial().also { value ->
        val editor = edit()
        editor.putString(key, value)
        editor.apply()
    }
}
