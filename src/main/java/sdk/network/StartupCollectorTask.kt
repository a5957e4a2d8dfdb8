package sdk.network

import android.content.Context

/**
 * Every exception is caught and dropped, so a failed upload or repository creation never reaches
 * the caller.
 */
class StartupCollectorTask(private val appContext: Context) {

    suspend fun run() {
        try {
            if(SdkBootstrap.state == null) {
                SdkBootstrap.state = ServiceLocator.createSyncRepository(appContext)
            }
            SdkBootstrap.state?.uploadAll()
            // Cleared after upload, so the next run builds a fresh repository.
            SdkBootstrap.state = null
        }catch (e:Exception){
        }
    }
}
