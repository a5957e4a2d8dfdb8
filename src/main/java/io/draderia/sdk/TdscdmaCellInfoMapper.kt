/*
 * Copies the identity and signal of one TD-SCDMA cell into a CellInfoRecord, passing each numeric
 * value through CellValueFormatter.
 */
package io.draderia.sdk

import android.telephony.CellInfoTdscdma

object TdscdmaCellInfoMapper {
    /**
     * Formats each raw value first; cid is widened to Long afterwards, and a null from the
     * formatter stays null through the safe call.
     */
    fun toCellRecord(cellInfo: CellInfoTdscdma): CellInfoRecord {
        // lac fills the tac field and cpid fills the pci field. mccString and mncString are copied
        // without formatting, and the operator names are CharSequence values turned into strings.
        val identity = cellInfo.cellIdentity
        // The signal strength supplies rscp and dbm.
        val ss = cellInfo.cellSignalStrength
        return CellInfoRecord(
            type = RadioType.TD_SCDMA,
            tac = CellValueFormatter.format(identity.lac),
            channel = CellValueFormatter.format(identity.uarfcn),
            mcc = identity.mccString,
            mnc = identity.mncString,
            networkFullName = identity.operatorAlphaLong?.toString(),
            networkShortName = identity.operatorAlphaShort?.toString(),
            ci = CellValueFormatter.format(identity.cid)?.toLong(),
            pci = CellValueFormatter.format(identity.cpid),
            rscp = CellValueFormatter.format(ss.rscp),
            signalDbm = CellValueFormatter.format(ss.dbm),
        )
    }
}
