/*
 * Public entry point that starts and stops the SDK through SdkBootstrap and keeps its own copies
 * of the engines in nullable fields. init fills these fields and instanceId only when bootstrap
 * succeeds. stop saves a stop flag in preferences, clears both sets of engine references, launches
 * an upload and resets instanceId. Until init succeeds, and again after stop, the engine fields
 * read as null.
 */
package sdk.network

import android.content.Context

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import sdk.network.data.jobScheduler.implementation.WorkManagerLite
import sdk.network.data.manager.CollectionManager
import sdk.network.data.remote.network.TracerouteEngine
import sdk.network.data.remote.speedtest.SpeedTestEngine

object CrowdSDK {

  val instanceId = MutableStateFlow("")

  var collectionManager: CollectionManager? = null
  var speedTestEngine: SpeedTestEngine? = null
  var tracerouteEngine: TracerouteEngine? = null
  var multiLatencyTestEngine: MultiLatencyTestEngine? = null

  fun init(
    appContext: Context,
    onSuccess: ((String) -> Unit)? = null,
    onError: ((Exception) -> Unit)? = null
  ) {
    SdkBootstrap.init(
      appContext = appContext.applicationContext,
      onSuccess = {
        instanceId.value = it
        collectionManager = SdkBootstrap.collectionManager
        speedTestEngine = SdkBootstrap.speedTestEngine
        tracerouteEngine = SdkBootstrap.tracerouteEngine
        multiLatencyTestEngine = SdkBootstrap.multiLatencyTestEngine

        onSuccess?.invoke(it)
      },
      onError = { onError?.invoke(it) }
    )
  }

  fun stop(
    appContext: Context,
  ) {
    // Remember that stop was requested
    val prefs = ServiceLocator.createPrefs(appContext).prefs
    prefs.putString("is_stop_called", true.toString())

    // getAndSet(false) lets the teardown run only once per initialization. Later stop calls still
    // write the flag and reset instanceId, but they do not stop the work again.
    if (SdkBootstrap.initialized.getAndSet(false)) {
      WorkManagerLite.stopAll(appContext)
      SdkBootstrap.collectionManager?.stopAll()

      SdkBootstrap.collectionManager = null
      SdkBootstrap.speedTestEngine = null
      SdkBootstrap.tracerouteEngine = null
      SdkBootstrap.multiLatencyTestEngine = null
      SdkBootstrap.trueTimeCollector = null
      collectionManager = null
      speedTestEngine = null
      tracerouteEngine = null
      multiLatencyTestEngine = null

      SdkBootstrap.scope.launch {
        UploadTask(appContext).run()
      }
    }

    instanceId.value = ""
  }

  fun triggerManualUpload() {
    SdkBootstrap.scope.launch {
      ManualUploadTask().run()
    }
  }
}
