/*
 * Maps one entry of the config's adapters list through Gson; parameters builds a new Extras
 * wrapper on each call and is null when the entry has none.
 */
package com.ixdatra.config.models

import com.google.gson.annotations.SerializedName
import com.ixdatra.models.Extras

/**
 * One partner adapter in the config, with the parameters it is initialized with.
 */
class AdapterDefinition(
    @SerializedName("id")
    private val id: String,
    @SerializedName("parameters")
    private val parameters: Map<String, Any?>? = null
) {
    fun id(): String = id

    fun parameters(): Extras? = parameters?.let { Extras(it) }
}
