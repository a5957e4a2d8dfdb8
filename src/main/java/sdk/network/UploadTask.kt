/*
 * Uploads stored measurements through the shared SdkBootstrap.uploader, building it on demand.
 */
package sdk.network

import android.content.Context

/**
 * Every exception is caught and dropped, so a failed upload or repository creation never reaches
 * the caller.
 */
class UploadTask(private val appContext: Context) {

    suspend fun run() {
        try {
            // When uploadAll throws, the reset below is skipped, so the next run reuses the same
            // uploader.
            if(SdkBootstrap.uploader == null) {
                SdkBootstrap.uploader = ServiceLocator.createMeasurementUploader(appContext)
            }
            SdkBootstrap.uploader?.uploadAll()
            // Cleared after upload, so the next run builds a fresh repository.
            SdkBootstrap.uploader = null
        }catch (e:Exception){
        }
    }
}
