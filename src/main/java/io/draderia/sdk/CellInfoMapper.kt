package io.draderia.sdk

import android.telephony.CellInfoTdscdma

object CellInfoMapper {
    /**
     * Formats each raw value first; cid is widened to Long afterwards, and a null from the
     * formatter stays null through the safe call.
     */
    fun toCellRecord(cellInfo: CellInfoTdscdma): CellInfoRecord {
        val identity = cellInfo.cellIdentity
        val ss = cellInfo.cellSignalStrength
        return CellInfoRecord(
            accessNetworkTechnology = RadioType.TD_SCDMA,
            lac = CellValueFormatter.format(identity.lac),
            uarfcn = CellValueFormatter.format(identity.uarfcn),
            mcc = identity.mccString,
            mnc = identity.mncString,
            operatorAlphaLong = identity.operatorAlphaLong?.toString(),
            operatorAlphaShort = identity.operatorAlphaShort?.toString(),
            cellIdentity = CellValueFormatter.format(identity.cid)?.toLong(),
            cellPath = CellValueFormatter.format(identity.cpid),
            rscp = CellValueFormatter.format(ss.rscp),
            signalDbm = CellValueFormatter.format(ss.dbm),
        )
    }
}
