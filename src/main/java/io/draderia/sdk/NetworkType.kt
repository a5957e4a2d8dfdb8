/*
 * Maps a TelephonyManager network type code to an enum constant, which Gson writes as its
 * SerializedName string, for example HSPA+ for HSPAP. findByCodeAndMode also applies the display
 * override from TelephonyDisplayTracker, so an LTE code can be reported as LTE_CA or NR_NSA.
 * Lookup walks the entries in declaration order and takes the first match, so each code must
 * appear only once.
 */
package io.draderia.sdk

import com.google.gson.annotations.SerializedName

/**
 * Data/network speed type enum. Mirrors Android TelephonyManager network type constants.
 * Serialized via @SerializedName.
 */
enum class NetworkType(val code: Int) {
  /**
   * The constants are sorted by serialized name, not by code; order does not affect lookup, which
   * compares codes.
   */
  @SerializedName("1xRTT") RTT_1X(7),
  @SerializedName("CDMA") CDMA(4),
  @SerializedName("EDGE") EDGE(2),
  @SerializedName("eHRPD") EHRPD(14),
  @SerializedName("EVDO_0") EVDO_0(5),
  @SerializedName("EVDO_A") EVDO_A(6),
  @SerializedName("EVDO_B") EVDO_B(12),
  @SerializedName("GPRS") GPRS(1),
  @SerializedName("GSM") GSM(16),
  @SerializedName("HSDPA") HSDPA(8),
  @SerializedName("HSPA") HSPA(10),
  @SerializedName("HSPA+") HSPAP(15),
  @SerializedName("HSUPA") HSUPA(9),
  @SerializedName("IWLAN") IWLAN(18),
  @SerializedName("LTE") LTE(13),
  /**
   * Negative codes sit outside the platform codes listed here, so they never collide with one;
   * findByCodeAndMode reaches them only through the override.
   */
  @SerializedName("LTE_CA") LTE_CA(-1),  // Synthetic value for LTE carrier aggregation
  @SerializedName("NR") NR(20),          // 5G NR
  @SerializedName("NR_NSA") NR_NSA(-2),  // 5G NR Non-Standalone
  @SerializedName("TD_SCDMA") TD_SCDMA(17),
  @SerializedName("UMTS") UMTS(3);

  /**
   * The default argument reads TelephonyDisplayTracker on every call that omits the override, so
   * the result follows the current display state.
   */
  companion object {
    /**
     * Returns null for any code not listed, e.g. 0.
     */
    fun findByCode(code: Int): NetworkType? = entries.find { it.code == code }

    /**
     * Find network type by TelephonyManager code, with 5G override support.
     *
     * @param overrideNetworkType from TelephonyDisplayTracker (1, 2=LTE_CA; 3, 4, 5=NR_NSA)
     */
    fun findByCodeAndMode(
        code: Int,
        overrideNetworkType: Int = TelephonyDisplayTracker.getOverrideNetworkType(),
    ): NetworkType? {
      // An unknown code returns null before any override is considered.
      val networkType = findByCode(code) ?: return null

      // Apply 5G RAT overrides for LTE
      if (networkType == LTE) {
        // Overrides apply only when the base code is LTE (13). For example, code 13 with override
        // 3 gives NR_NSA, while code 20 stays NR whatever the override. An LTE-anchored 5G
        // connection is non-standalone, so every 5G override gives NR_NSA.
        return when (overrideNetworkType) {
          // Override values 1 and 2 both report carrier aggregation.
          1, 2 -> LTE_CA
          3, 4, 5 -> NR_NSA
          else -> networkType
        }
      }

      // Known non-LTE codes come back as found, for example 1 gives GPRS.
      return networkType
    }
  }
}
