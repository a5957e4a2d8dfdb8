/*
 * Enum of two constants; by declaration order, V4 has ordinal 0 and V6 has ordinal 1.
 */
package sdk.network.data.remote.doh

/** Address family of a DNS query: A or AAAA. */
enum class IpVersion {
    V4,
    V6
}
