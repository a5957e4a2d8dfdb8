package sdk.network

class InitialStateCheck {

    suspend fun run(){
        // StartupCollectorTask clears state after each upload, so it is made again when null
        // (nothing when init never ran).
        (SdkBootstrap.state ?: SdkBootstrap.appContext?.let { ServiceLocator.createSyncRepository(it) })
            ?.uploadAll()
    }
}
