/*
 * Resets collectors by kind, but only when includeSystem is true: NETWORK resets the location,
 * Wi-Fi and mobile collectors, and VOICE_ONLY resets just the mobile collector.
 */
package sdk.network

import sdk.network.data.manager.CollectionManager

suspend fun resetCollectors(includeSystem: Boolean, type: CollectorKind) {
    // When includeSystem is false, nothing is reset, not even the voice call collector below.
    if (!includeSystem) {
        return
    }
    when (type) {
        CollectorKind.NETWORK -> {
            CollectionManager.locationCollector.reset()
            CollectionManager.wiFiCollector.reset()
            CollectionManager.mobileCollector.reset()
        }
        CollectorKind.VOICE_ONLY -> {
            CollectionManager.mobileCollector.reset()
        }
    }
    // The voice call collector is reset for every collector kind
    CollectionManager.voiceCallCollector.reset()
}
