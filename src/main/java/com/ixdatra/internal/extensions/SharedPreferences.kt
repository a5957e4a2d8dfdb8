/*
 * Adds SharedPreferences helpers for nullable booleans, JSON-stored objects and read-or-create
 * strings. Each object read or write starts at a reified overload, goes through a KClass overload
 * and ends in a java.lang.reflect.Type overload that calls the Json utility. Only that last step
 * decides how errors are handled.
 */
package com.ixdatra.internal.extensions

import android.content.SharedPreferences
import androidx.core.content.edit
import com.ixdatra.IxdatraLog
import com.ixdatra.utils.Json
import java.lang.reflect.Type
import kotlin.jvm.javaObjectType
import kotlin.reflect.KClass

// - Boolean

internal fun SharedPreferences.getBooleanOrNull(key: String, defValue: Boolean): Boolean? =
    if (contains(key)) {
        // The default of getBoolean is never returned here, because contains has already confirmed
        // the key.
        getBoolean(key, defValue)
    } else {
        // Null tells an unset key apart from a stored false.
        null
    }

/**
 * A null value deletes the key, so a later getBooleanOrNull reads null.
 */
internal fun SharedPreferences.Editor.putBooleanOrRemove(
    key: String,
    value: Boolean?
): SharedPreferences.Editor =
    if (value != null) putBoolean(key, value) else remove(key)

// - Object

internal inline fun <reified T : Any> SharedPreferences.getObject(key: String): T? =
    getObject(key, T::class)

/**
 * javaObjectType maps primitives to boxed classes, for example Int to java.lang.Integer, before
 * JSON handling.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> SharedPreferences.getObject(key: String, clazz: KClass<*>): T? =
    getObject(key, clazz.javaObjectType)

/**
 * A missing key or any parse failure gives null instead of throwing.
 */
internal fun <T> SharedPreferences.getObject(key: String, type: Type): T? =
    runCatching {
        // With a null default, a missing key skips parsing and returns null.
        getString(key, null)?.let {
            Json.fromJsonType<T>(it, type)
        }
    }.getOrNull()

// - Object Put

internal inline fun <reified T : Any> SharedPreferences.Editor.putObject(
    key: String,
    value: T
): SharedPreferences.Editor =
    putObject(key, value, T::class)

@Suppress("UNCHECKED_CAST")
internal fun <T> SharedPreferences.Editor.putObject(
    key: String,
    value: T,
    clazz: KClass<*>
): SharedPreferences.Editor =
    putObject(key, value, clazz.javaObjectType)

/**
 * On conversion failure the error is logged and null is written, which removes the key.
 */
internal fun <T> SharedPreferences.Editor.putObject(
    key: String,
    value: T,
    type: Type
): SharedPreferences.Editor = runCatching {
    // A null result from toJsonOrNull, not just a thrown error, also stores null and so removes
    // the key.
    Json.toJsonOrNull(value, type)
}
    .onFailure { IxdatraLog.e("Failed to convert object to JSON", it) }
    .let { putString(key, it.getOrNull()) }

// - String

internal fun SharedPreferences.getStringOrPut(
    key: String,
    fallback: () -> String
): String {
    // On a missing key, the fallback is generated once and persisted, so later calls return the
    // same value.
    val value = getString(key, null)
    return if (value == null) {
        val newValue = fallback.invoke()
        // edit applies asynchronously, but later reads see the new value in memory at once.
        edit { putString(key, newValue) }
        // Returned directly rather than read back, so the caller has it even before apply reaches
        // disk.
        newValue
    } else {
        value
    }
}
