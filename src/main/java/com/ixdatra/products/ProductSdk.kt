package com.ixdatra.products

/**
 * A product built on the core; subclasses are objects listed in the manifest as "ixdatra-product".
 */
abstract class ProductSdk(
    val name: String,
    val version: String
)
