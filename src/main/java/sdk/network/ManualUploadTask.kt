package sdk.network

class ManualUploadTask {

    suspend fun run(){
        // UploadTask clears the uploader after each upload, so it is made again when null
        // (nothing when init never ran).
        (SdkBootstrap.uploader ?: SdkBootstrap.appContext?.let { ServiceLocator.createMeasurementUploader(it) })
            ?.uploadAll()
    }
}
