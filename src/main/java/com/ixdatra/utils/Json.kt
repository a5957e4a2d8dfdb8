/*
 * Thin wrappers over the shared Gson instance that convert between JSON strings, objects and maps.
 */
package com.ixdatra.utils

import com.ixdatra.internal.extensions.GsonProvider
import java.lang.reflect.Type
import kotlin.jvm.java
import kotlin.jvm.javaObjectType
import kotlin.reflect.KClass

internal object Json {

    fun <T: Any> fromJson(json: String, clazz: KClass<T>): T
            = fromJsonType(json, clazz.java)

    fun toJson(obj: Any, type: KClass<*>): String
            = toJsonType(obj, type.javaObjectType)

    fun <T> fromJsonType(json: String, type: Type): T
            = GsonProvider.gson().fromJson<T>(json, type)

    fun toJsonType(obj: Any, type: Type? = null): String
            = GsonProvider.gson().toJson(obj, type ?: obj::class.java)

    fun toJsonOrNull(obj: Any?, type: Type?): String?
            = obj?.let { toJsonType(it, type) }

    /**
     * A map is converted by round-tripping it through a JSON string, so its keys must match the
     * target class's serialized names.
     */
    fun <T: Any> fromMap(map: Map<*, *>, clazz: KClass<out T>): T
            = fromJson(toJson(map, Map::class), clazz)
}
