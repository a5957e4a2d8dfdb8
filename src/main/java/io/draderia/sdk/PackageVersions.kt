/*
 * Returns the package's full 64-bit version code via longVersionCode, available from API 28.
 */
package io.draderia.sdk

import android.content.pm.PackageInfo

internal fun PackageInfo.getVersionCode(): Long {
    return longVersionCode
}
