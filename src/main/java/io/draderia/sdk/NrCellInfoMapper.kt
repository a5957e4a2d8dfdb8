/*
 * Converts a 5G NR CellInfoNr into a CellInfoRecord, passing numeric fields through
 * CellValueFormatter and tagging the record as RadioType.NR. Fields added after API 29 are gated
 * on SDK_INT: additional PLMNs and bands need API 30, the CSI measurements need API 31, and older
 * devices get null for them. Every other getter exists from API 29, which the annotation requires
 * of callers.
 */
package io.draderia.sdk

import android.os.Build
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoNr
import android.telephony.CellSignalStrengthNr
import androidx.annotation.RequiresApi

@RequiresApi(29)
internal object NrCellInfoMapper {
    fun mapCellInfo(cellInfo: CellInfoNr): CellInfoRecord {
        // cellIdentity and cellSignalStrength are typed as base classes, so the casts are needed
        // to reach the NR getters; a mismatched object would throw ClassCastException.
        val identity = cellInfo.cellIdentity as CellIdentityNr
        val strength = cellInfo.cellSignalStrength as CellSignalStrengthNr

        return CellInfoRecord(
            additionalPlmns = getAdditionalPlmnList(identity),
            tac = CellValueFormatter.validInt(identity.tac),
            channel = CellValueFormatter.validInt(identity.nrarfcn),
            bands = filterValidBands(identity),
            ci = CellValueFormatter.validLong(identity.nci),
            csiRsrp = if (Build.VERSION.SDK_INT >= 31) CellValueFormatter.validInt(strength.csiRsrp) else null,
            csiRsrq = if (Build.VERSION.SDK_INT >= 31) CellValueFormatter.validInt(strength.csiRsrq) else null,
            csiSinr = if (Build.VERSION.SDK_INT >= 31) CellValueFormatter.validInt(strength.csiSinr) else null,
            mcc = identity.mccString,
            mnc = identity.mncString,
            networkFullName = identity.operatorAlphaLong?.toString(),
            networkShortName = identity.operatorAlphaShort?.toString(),
            pci = CellValueFormatter.validInt(identity.pci),
            signalDbm = CellValueFormatter.validInt(strength.dbm),
            ssRsrp = CellValueFormatter.validInt(strength.ssRsrp),
            ssRsrq = CellValueFormatter.validInt(strength.ssRsrq),
            ssSinr = CellValueFormatter.validInt(strength.ssSinr),
            type = RadioType.NR,
        )
    }

    /**
     * An empty PLMN set becomes null, so the record leaves the field out instead of holding an
     * empty list.
     */
    private fun getAdditionalPlmnList(cellIdentity: CellIdentityNr): List<String>? {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            null
        } else {
            cellIdentity.additionalPlmns.toList().takeIf { it.isNotEmpty() }
        }
    }

    /**
     * Drops UNAVAILABLE placeholders, so a band array of 78 and UNAVAILABLE yields a list holding
     * just 78.
     */
    private fun filterValidBands(cellIdentity: CellIdentityNr): List<Int>? {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            null
        } else {
            // An empty band list stays empty rather than becoming null.
            cellIdentity.bands.toList().filterNot { it == CellInfo.UNAVAILABLE }
        }
    }
}
