/*
 * Exposes the package's long version code under a compat name.
 */
package com.ixdatra.extensions

import android.content.pm.PackageInfo

internal inline val PackageInfo.compatVersionCode: Long
    get() = longVersionCode
