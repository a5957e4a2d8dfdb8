package io.draderia.sdk

import android.telephony.CellInfoGsm

/**
 * Maps CellInfoGsm to CellInfoRecord.
 *
 * Unified CellInfo field mapping:
 * - GSM: arfcn->channel, bsic->pci, lac->tac, cid->ci
 */
object GsmCellInfoMapper {

  @Suppress("DEPRECATION")
  fun toCellRecord(cellInfo: CellInfoGsm): CellInfoRecord {
    val cellIdentity = cellInfo.cellIdentity
    val cellSignal = cellInfo.cellSignalStrength

    // GSM values fill the shared fields: bitErrorRate goes into btsInfo and dbm into signalDbm.
    // Int.MAX_VALUE or -1 become null, and cid is widened to Long.
    return CellInfoRecord(
      // Unified field names
      btsInfo = CellValueFormatter.nullIfUnset(cellSignal.bitErrorRate),
      channel = CellValueFormatter.nullIfUnset(cellIdentity.arfcn),
      ci = CellValueFormatter.nullIfUnset(cellIdentity.cid)?.toLong(),
      mcc = CellValueFormatter.mccOf(cellIdentity),
      mnc = CellValueFormatter.mncOf(cellIdentity),
      networkFullName = cellIdentity.operatorAlphaLong?.toString(),
      networkShortName = cellIdentity.operatorAlphaShort?.toString(),
      pci = CellValueFormatter.nullIfUnset(cellIdentity.bsic),
      tac = CellValueFormatter.nullIfUnset(cellIdentity.lac),
      // Platform-specific fields
      signalDbm = CellValueFormatter.nullIfUnset(cellSignal.dbm),
      timingAdvance = CellValueFormatter.nullIfUnset(cellSignal.timingAdvance),
      type = RadioType.GSM,
    )
  }
}
