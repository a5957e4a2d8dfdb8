package sdk.network

class InitialStateCheck {

    suspend fun run(){
        // StartupCollectorTask clears the uploader after each upload, so it is made again when null
        // (nothing when init never ran).
        (SdkBootstrap.uploader ?: SdkBootstrap.appContext?.let { ServiceLocator.createMeasurementUploader(it) })
            ?.uploadAll()
    }
}
