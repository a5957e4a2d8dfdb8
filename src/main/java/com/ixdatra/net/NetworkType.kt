/*
 * Transport kinds that an active network can be reported as.
 */
package com.ixdatra.net

enum class NetworkType {
    WIFI,
    CELLULAR,
    ETHERNET,
    BLUETOOTH,
}
