/*
 * Product singleton for NetSignal, which passes its name and version to ProductSdk.
 */
package com.ixdatra.sdk.netsignal

import com.ixdatra.products.ProductSdk

internal object NetSignalSdk : ProductSdk(
    "NetSignal", "1.1.5"
)
