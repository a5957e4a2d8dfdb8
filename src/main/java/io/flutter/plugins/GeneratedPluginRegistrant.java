package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins with an engine, as the file Flutter's tool writes does.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.selrozo.plugins.volume_control.VolumeControlPlugin());
        flutterEngine.getPlugins().add(new com.ixdatra.netsignal.flutter.NetSignalFlutterPlugin());
    }
}
