/*
 * Turns Android WCDMA and CDMA cell info into the shared CellInfoRecord, mapping each technology's
 * identity fields onto the unified names. Values pass through CellValueFormatter before use, and
 * fields added in API 30 are read only on that level or later.
 */
package io.draderia.sdk

import android.os.Build
import android.telephony.CellInfoCdma
import android.telephony.CellInfoWcdma

object WcdmaCellReader {
    fun read(cellInfo: CellInfoWcdma): CellInfoRecord? {
        val identity = cellInfo.cellIdentity
        val strength = cellInfo.cellSignalStrength
        // psc fills pci, lac fills tac and uarfcn fills channel, and the cid is widened to Long
        // for ci; an empty additional PLMN set becomes null.
        return CellInfoRecord(
            type = RadioType.WCDMA,
            mcc = CellValueFormatter.mccOf(identity),
            mnc = CellValueFormatter.mncOf(identity),
            networkFullName = identity.operatorAlphaLong?.toString(),
            networkShortName = identity.operatorAlphaShort?.toString(),
            ci = CellValueFormatter.format(identity.cid)?.toLong(),
            pci = CellValueFormatter.format(identity.psc),
            tac = CellValueFormatter.format(identity.lac),
            channel = CellValueFormatter.format(identity.uarfcn),
            additionalPlmns = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                identity.additionalPlmns.toList().takeIf { it.isNotEmpty() } else null,
            signalDbm = CellValueFormatter.format(strength.dbm),
            ecNo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) CellValueFormatter.format(strength.ecNo) else null,
        )
    }
}

/** CDMA has no MCC/MNC or channel: the base station id stands for ci and the network id for tac. */
object CdmaCellReader {
    fun read(cellInfo: CellInfoCdma): CellInfoRecord? {
        val identity = cellInfo.cellIdentity
        val strength = cellInfo.cellSignalStrength
        // Only the system id keeps its own name; MCC, MNC and channel stay null.
        return CellInfoRecord(
            type = RadioType.CDMA,
            networkFullName = identity.operatorAlphaLong?.toString(),
            networkShortName = identity.operatorAlphaShort?.toString(),
            ci = CellValueFormatter.format(identity.basestationId)?.toLong(),
            tac = CellValueFormatter.format(identity.networkId),
            signalDbm = CellValueFormatter.format(strength.dbm),
            systemId = CellValueFormatter.format(identity.systemId),
        )
    }
}
