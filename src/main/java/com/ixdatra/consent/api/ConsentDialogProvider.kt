package com.ixdatra.consent.api

import com.ixdatra.api.LocationUpdateCallback

/**
 * Lazily resolved [ConsentApi] instance.
 */
val dialog by lazy { createDialog() }

/**
 * Resolved once, on first access of dialog, through LocationUpdateCallback.get.
 */
private fun createDialog() = LocationUpdateCallback.get(ConsentApi::class)
