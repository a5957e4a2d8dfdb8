package io.draderia.sdk

import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityWcdma

/**
 * Formatting utility for cell info values.
 *
 * Cell info fields use Java sentinel conventions (Int.MAX_VALUE, Long.MAX_VALUE,
 * -1 for unavailable). This class maps those sentinels to null.
 */
object CellValueFormatter {

  /** Convert Int.MAX_VALUE or -1 (unavailable) to null. */
  fun nullIfUnset(value: Int): Int? =
      if (value == Int.MAX_VALUE || value == -1) null else value

  /** Convert Long.MAX_VALUE or -1 (unavailable) to null. */
  fun nullIfUnsetLong(value: Long): Long? =
      if (value == Long.MAX_VALUE || value == -1L) null else value

  /** Convert only Int.MAX_VALUE (CellInfo.UNAVAILABLE) to null; -1 is a real reading for some values. */
  fun format(value: Int): Int? = if (value == Int.MAX_VALUE) null else value

  fun Int.formatValue(): Int? = format(this)

  fun validInt(value: Int): Int? = format(value)

  /** Convert only Long.MAX_VALUE (CellInfo.UNAVAILABLE_LONG) to null. */
  fun validLong(value: Long): Long? = if (value == Long.MAX_VALUE) null else value

  /** Extract MCC from any CellIdentity type (null if unset). */
  fun mccOf(identity: Any): String? = when (identity) {
    is CellIdentityLte -> identity.mccString
    is CellIdentityWcdma -> identity.mccString
    is CellIdentityGsm -> identity.mccString
    else -> null
  }

  /** Extract MNC from any CellIdentity type (null if unset). */
  fun mncOf(identity: Any): String? = when (identity) {
    is CellIdentityLte -> identity.mncString
    is CellIdentityWcdma -> identity.mncString
    is CellIdentityGsm -> identity.mncString
    else -> null
  }
}
