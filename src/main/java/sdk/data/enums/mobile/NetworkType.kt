package sdk.data.enums.mobile

import android.telephony.TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO
import android.telephony.TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA
import android.telephony.TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED
import android.telephony.TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA
import android.telephony.TelephonyManager

/**
 * Each constant carries a display label, which toString returns instead of the constant name.
 */
enum class NetworkType(val label: String) {
    /**
     * Current network is GPRS
     */
    GPRS("GPRS"),

    /**
     * Current network is EDGE
     */
    EDGE("EDGE"),

    /**
     * Current network is UMTS
     */
    UMTS("UMTS"),

    /**
     * Current network is HSDPA
     */
    HSDPA("HSDPA"),

    /**
     * Current network is HSUPA
     */
    HSUPA("HSUPA"),

    /**
     * Current network is HSPA
     */
    HSPA("HSPA"),

    /**
     * Current network is CDMA: Either IS95A or IS95B
     */
    CDMA("CDMA"),

    /**
     * Current network is EVDO rev. 0
     */
    EVDO_0("CDMA - EvDo rev. 0"),

    /**
     * Current network is EVDO rev. A
     */
    EVDO_A("CDMA - EvDo rev. A"),

    /**
     * Current network is EVDO rev. B
     */
    EVDO_B("CDMA - EvDo rev. B"),

    /**
     * Current network is 1xRTT
     */
    X1xRTT("CDMA - 1xRTT"),

    /**
     * Current network is LTE
     */
    LTE("LTE"),

    /**
     * Current network is eHRPD
     */
    EHRPD("CDMA - eHRPD"),

    /**
     * Current network is iDEN
     */
    IDEN("iDEN"),

    /**
     * Current network is HSPA+
     */
    HSPAP("HSPA+"),

    /**
     * Current network is GSM
     */
    GSM("GSM"),

    /**
     * Current network is TD_SCDMA
     */
    TD_SCDMA("TD_SCDMA"),

    /**
     * Current network is IWLAN
     */
    IWLAN("IWLAN"),

    /**
     * Current network is LTE +
     */
    LTE_CA("LTE_CA"),

    /**
     * Current network is 5G non-standalone
     */
    NR_5G_NSA("5G NSA"),

    /**
     * Current network is 5G standalone
     */
    NR_5G_SA("5G SA"),

    /**
     * Network type is unknown
     */
    UNKNOWN("UNKNOWN");

    /**
     * String templates and logs show labels such as "5G SA" or "CDMA - EvDo rev. 0", while name
     * still gives the constant name.
     */
    override fun toString() = label

    companion object {
        /**
         * Create [NetworkType] instance from Int
         *
         *  @param type network type constant, see [TelephonyManager]
         */

        fun fromInt(type: Int): NetworkType {
            // Any code not listed, including platform constants added later, falls back to
            // UNKNOWN.
            return when (type) {
                TelephonyManager.NETWORK_TYPE_GPRS -> GPRS
                TelephonyManager.NETWORK_TYPE_EDGE -> EDGE
                TelephonyManager.NETWORK_TYPE_UMTS -> UMTS
                TelephonyManager.NETWORK_TYPE_CDMA -> CDMA
                TelephonyManager.NETWORK_TYPE_EVDO_0 -> EVDO_0
                TelephonyManager.NETWORK_TYPE_EVDO_A -> EVDO_A
                TelephonyManager.NETWORK_TYPE_1xRTT -> X1xRTT
                TelephonyManager.NETWORK_TYPE_HSDPA -> HSDPA
                TelephonyManager.NETWORK_TYPE_HSUPA -> HSUPA
                TelephonyManager.NETWORK_TYPE_HSPA -> HSPA
                TelephonyManager.NETWORK_TYPE_IDEN -> IDEN
                TelephonyManager.NETWORK_TYPE_EVDO_B -> EVDO_B
                TelephonyManager.NETWORK_TYPE_LTE -> LTE
                TelephonyManager.NETWORK_TYPE_EHRPD -> EHRPD
                TelephonyManager.NETWORK_TYPE_HSPAP -> HSPAP
                TelephonyManager.NETWORK_TYPE_GSM -> GSM
                TelephonyManager.NETWORK_TYPE_TD_SCDMA -> TD_SCDMA
                TelephonyManager.NETWORK_TYPE_IWLAN -> IWLAN
                // Hidden NETWORK_TYPE_LTE_CA constant
                19 -> LTE_CA
                // Platform NR is always treated as standalone. In this file NR_5G_NSA is produced
                // only by fromOverrideNetworkType.
                TelephonyManager.NETWORK_TYPE_NR -> NR_5G_SA
                else -> UNKNOWN
            }
        }



        /**
         * @return generation of network type, like `2G`, `3G`
         */
        fun getNetworkGeneration(networkType: NetworkType): String {
            // The when has no else branch, so adding a constant without assigning it a generation
            // fails to compile.
            return when (networkType) {
                GPRS, EDGE, CDMA, X1xRTT, IDEN, GSM -> "2G"
                UMTS, EVDO_0, EVDO_A, EVDO_B, HSDPA, HSUPA, HSPA, HSPAP, EHRPD, TD_SCDMA -> "3G"
                // IWLAN is counted as 4G here.
                LTE, IWLAN, LTE_CA -> "4G"
                NR_5G_NSA, NR_5G_SA -> "5G"
                UNKNOWN -> "UNKNOWN"
            }
        }

        /**
         * Maps an override network type of TelephonyDisplayInfo to [NetworkType]
         */
        fun fromOverrideNetworkType(overrideType: Int): NetworkType {
            // Both the LTE carrier aggregation and LTE Advanced Pro overrides collapse into
            // LTE_CA.
            return when(overrideType){
                OVERRIDE_NETWORK_TYPE_LTE_CA -> LTE_CA
                OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO -> LTE_CA
                in OVERRIDE_NETWORK_TYPE_NR_NSA until OVERRIDE_NETWORK_TYPE_NR_ADVANCED -> NR_5G_NSA
                // The NR Advanced override is reported as standalone 5G.
                OVERRIDE_NETWORK_TYPE_NR_ADVANCED -> NR_5G_SA
                else -> UNKNOWN
            }
        }
    }
}
