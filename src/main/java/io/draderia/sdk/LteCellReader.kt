/*
 * Turns an LTE cell observation into a CellInfoRecord, copying identity and signal fields through
 * CellValueFormatter helpers and reading bands and extra PLMNs only on Android 11 and later.
 */
package io.draderia.sdk

import android.annotation.SuppressLint
import android.os.Build
import android.telephony.CellIdentityLte
import android.telephony.CellInfo
import android.telephony.CellInfoLte

@SuppressLint("NewApi")
object LteCellReader {

    @SuppressLint("NewApi")
    private fun readBands(lte: CellIdentityLte): List<Int>? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        // Entries equal to CellInfo.UNAVAILABLE are dropped, so this list may come back empty,
        // unlike the PLMN list.
        return lte.bands.toList().filter { it != CellInfo.UNAVAILABLE }
    }

    fun readCell(cellInfo: CellInfoLte): CellInfoRecord {
        val cellIdentity = cellInfo.cellIdentity
        val cellStrength = cellInfo.cellSignalStrength

        // formatValue, mccOf and mncOf resolve against CellValueFormatter inside this block; the
        // formatted ci is widened to Long, and a null result stays null.
        with(CellValueFormatter) {
            @Suppress("DEPRECATION")
            return CellInfoRecord(
                additionalPlmns = readAdditionalPlmns(cellIdentity),
                tac = cellIdentity.tac.formatValue(),
                channel = cellIdentity.earfcn.formatValue(),
                bands = readBands(cellIdentity),
                bandwidth = cellIdentity.bandwidth.formatValue(),
                ci = cellIdentity.ci.formatValue()?.toLong(),
                cqi = cellStrength.cqi.formatValue(),
                mcc = mccOf(cellIdentity),
                mnc = mncOf(cellIdentity),
                networkFullName = cellIdentity.operatorAlphaLong?.toString(),
                networkShortName = cellIdentity.operatorAlphaShort?.toString(),
                pci = cellIdentity.pci.formatValue(),
                rsrp = cellStrength.rsrp.formatValue(),
                rsrq = cellStrength.rsrq.formatValue(),
                ss = cellStrength.rssi.formatValue(),
                snr = cellStrength.rssnr.formatValue(),
                signalDbm = cellStrength.dbm.formatValue(),
                timingAdvance = cellStrength.timingAdvance.formatValue(),
                type = RadioType.LTE
            )
        }
    }

    private fun readAdditionalPlmns(lte: CellIdentityLte): List<String>? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        // An empty PLMN set becomes null, so callers see no difference between absent and empty.
        return lte.additionalPlmns.toList().takeIf { it.isNotEmpty() }
    }
}
