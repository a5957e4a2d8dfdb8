/*
 * Connects a Flutter method channel named "volume_control" to Android's music-stream volume,
 * passing volume as a fraction of that stream's maximum. Attaching to the engine stores the
 * application context and registers this handler. The AudioManager is fetched lazily on the first
 * set or get call. Detaching unregisters the handler and clears all three fields.
 */
package com.selrozo.plugins.volume_control;

import android.content.Context;
import android.media.AudioManager;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.Map;

public class VolumeControlPlugin implements FlutterPlugin, MethodCallHandler {
  private MethodChannel channel;
  private Context applicationContext;
  private AudioManager audioManager;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    applicationContext = flutterPluginBinding.getApplicationContext();
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "volume_control");
    channel.setMethodCallHandler(this);
  }

  private void initAudioManager() {
    // Fetches the manager only once; it is skipped after detach because the context is then null.
    if (audioManager == null && applicationContext != null) {
      audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
    }
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    switch (call.method) {
      case "setVolume":
        initAudioManager();
        if (audioManager == null) {
          result.error("AUDIO_MANAGER_UNAVAILABLE", "AudioManager is null", null);
          return;
        }
        try {
          Map<String, Object> arguments = call.arguments();
          // A missing or non-Double "vol" throws here, and the catch below reports it as
          // INVALID_ARGUMENTS.
          double vol = (Double) arguments.get("vol");

          int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
          // The fraction is scaled and truncated, so 0.5 with a maximum of 15 gives 7; flags of 0
          // request no UI or sound.
          audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (vol * maxVol), 0);
          result.success(null);
        } catch (Exception e) {
          result.error("INVALID_ARGUMENTS", "Failed to set volume: " + e.getMessage(), null);
        }
        break;
      case "getVolume":
        initAudioManager();
        if (audioManager == null) {
          result.error("AUDIO_MANAGER_UNAVAILABLE", "AudioManager is null", null);
          return;
        }
        int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The cast comes before division to get a fractional result, so 7 of 15 returns about
        // 0.467, not the 0.5 that was set.
        result.success((double) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVol);
        break;
      case "dispose":
        result.success(null); // 不需要额外的清理方法
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    if (channel != null) {
      channel.setMethodCallHandler(null);
      channel = null;
    }
    audioManager = null;
    applicationContext = null;
  }
}
