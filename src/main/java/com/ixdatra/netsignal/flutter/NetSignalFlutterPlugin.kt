package com.ixdatra.netsignal.flutter

import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * Flutter plugin entry point for NetSignal.
 */
class NetSignalFlutterPlugin : FlutterPlugin {

    /**
     * Nothing is registered on attach, so detach has nothing to release.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // No-op at the moment
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // No-op at the moment
    }
}
