package sdk.data.model.test

// Test node data: colo, city, country and ASN.
data class SpeedTestNode(
    val colo: String?,
    val city: String?,
    val country: String?,
    val asn: String?
)
