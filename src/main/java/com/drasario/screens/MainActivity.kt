/*
 * Hosts the Flutter UI; on engine setup it locks non-tablet devices to portrait and passes the
 * engine's binary messenger to FlutterApplication for its method channel.
 */
package com.drasario.screens

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import com.drasario.FlutterApplication
import com.drasario.R
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // isTablet is read from resources, so resource qualifiers decide which devices are left
        // free to rotate.
        if (!context.resources.getBoolean(R.bool.isTablet)) {
            @SuppressLint("SourceLockedOrientationActivity")
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        FlutterApplication.setUpMethodChannel(flutterEngine.dartExecutor.binaryMessenger)
    }
}
