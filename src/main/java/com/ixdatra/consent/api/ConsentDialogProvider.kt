package com.ixdatra.consent.api

import com.ixdatra.api.ServiceLocator

/**
 * Lazily resolved [ConsentApi] instance.
 */
val dialog by lazy { createDialog() }

/**
 * Resolved once, on first access of dialog, through ServiceLocator.get.
 */
private fun createDialog() = ServiceLocator.get(ConsentApi::class)
