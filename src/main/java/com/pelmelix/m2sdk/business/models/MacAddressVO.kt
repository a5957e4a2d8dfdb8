/*
 * Serializable pair of required strings, value and source, with no format check.
 */
package com.pelmelix.m2sdk.business.models

import kotlinx.serialization.Serializable

@Serializable
data class MacAddressVO (
        val value: String,
        val source: String,
)
