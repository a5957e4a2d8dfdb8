package sdk.data.model

/** Transport of the current default network. */
enum class ConnectivityType {
    WIFI,
    MOBILE,
    NONE
}
