package sdk.network

class InitialStateCheck {

    suspend fun run(){
        // Does nothing when state is null, for example after StartupCollectorTask has uploaded and
        // cleared it.
        SdkBootstrap.state?.uploadAll()
    }
}
