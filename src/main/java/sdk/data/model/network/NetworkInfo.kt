/*
 * Holds an IP address, ASN, AS name and country code, each defaulting to empty or zero.
 */
package sdk.data.model.network

data class NetworkInfo(
    val ipAddress: String = "",
    val asn: Long = 0L,
    val asName: String = "",
    val countryCode: String = ""
)
