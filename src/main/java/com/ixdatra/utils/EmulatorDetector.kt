package com.ixdatra.utils

import android.os.Build

internal object EmulatorDetector {
    /**
     * Returns true on the first matching check; any device passing one check counts as an
     * emulator.
     */
    fun isEmulator(): Boolean {
        // Check build fingerprint
        if (Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.startsWith("unknown")
        ) {
            return true
        }
        // Check for known emulator model
        if (Build.MODEL.contains("google_sdk") ||
            Build.MODEL.contains("Emulator")
        ) {
            return true
        }
        // Check for known emulator model and board
        if (Build.MODEL.contains("Android SDK built for x86") ||
            Build.BOARD == "QC_Reference_Phone"
        ) {
            return true
        }
        // Check for known emulator manufacturer
        if (Build.MANUFACTURER.contains("Genymotion")) {
            return true
        }
        // Check for known emulator host
        if (
            Build.HOST.startsWith("Build")
        ) {
            return true
        }
        // Check for known emulator brand and device
        if (
            Build.BRAND.startsWith("generic") &&
            Build.DEVICE.startsWith("generic")
        ) {
            return true
        }
        // Check for known emulator product
        return Build.PRODUCT == "google_sdk"
    }
}
