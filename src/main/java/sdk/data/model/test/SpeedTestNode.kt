package sdk.data.model.test

// Datos del nodo de test: colo, ciudad, país y ASN.
data class SpeedTestNode(
    val colo: String?,
    val city: String?,
    val country: String?,
    val asn: String?
)
