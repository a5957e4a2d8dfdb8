package io.draderia.sdk

import java.lang.reflect.Type

internal object JsonConverter {
    fun <T> fromJson(json: String, type: Type): T? {
        return GsonProvider.gson.fromJson(json, type)
    }

    /**
     * A null object gives null, not the JSON text "null".
     */
    fun toJsonOrNull(obj: Any?, type: Type?): String? {
        return obj?.let { toJson(it, type) }
    }

    fun toJson(obj: Any, type: Type?): String {
        // Without a type, the runtime class is used, so generic type arguments are unknown to
        // Gson.
        return GsonProvider.gson.toJson(obj, type ?: obj::class.java)
    }
}
