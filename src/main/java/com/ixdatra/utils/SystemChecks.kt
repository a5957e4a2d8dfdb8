/*
 * Looks for an su binary by checking whether a file exists at each path in a fixed list.
 */
package com.ixdatra.utils

import java.io.File

object SystemChecks {

    private val suPaths = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su", "/su/bin/su"
    )

    /** True when an su binary is found in one of the usual places. */
    fun isRooted(): Boolean = suPaths.any { File(it).exists() }
}
