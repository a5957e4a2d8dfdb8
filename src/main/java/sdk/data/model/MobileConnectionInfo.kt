/*
 * Describes one mobile subscription by carrier name, mcc, mnc, slot and subscription id.
 */
package sdk.data.model

data class MobileConnectionInfo(
    val carrierName: String?,
    val mcc: String?,
    val mnc: String?,
    val slotIndex: Int,
    val subscriptionId: Int,
    val isMetered: Boolean? = null,
)
