/*
 * Turns the Android telephony cell list into CellInformation records that belong to one SIM card.
 * filterSimCells works in three passes. First it keeps registered cells and maps each NR, LTE,
 * WCDMA, GSM, CDMA or TD-SCDMA cell into a record, using toNullableInt to turn the APIs'
 * missing-value sentinels into null. Next it keeps only records whose numeric MCC and MNC match
 * the operator codes chosen for the SIM. Last it drops repeated type, area and id combinations.
 * The private getMcc and getMnc helpers serve the LTE, WCDMA and GSM branches.
 */
package sdk.network

import android.os.Build
import android.telephony.CellIdentityCdma
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityNr
import android.telephony.CellIdentityTdscdma
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoTdscdma
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthNr

import sdk.data.model.mobile.CellInformation
import sdk.data.model.mobile.SimCard

// The telephony APIs report missing values as Int.MAX_VALUE or -1.
internal fun Int.toNullableInt(): Int? =
    if (this == Int.MAX_VALUE || this == -1) null else this

/**
 * Holds no state, so concurrent calls to filterSimCells share nothing but their own local lists
 * and sets.
 */
internal object CellInfoMapper {
    /**
     * Only LTE, WCDMA and GSM identities yield a code; any other type, or null, gives null. The NR
     * and TD-SCDMA branches therefore read mccString directly instead.
     */
    private fun getMcc(identity: Any?): String? = when {
        identity is CellIdentityLte -> identity.mccString
        identity is CellIdentityWcdma -> identity.mccString
        identity is CellIdentityGsm -> identity.mccString
        else -> null
    }

    /**
     * Same type coverage as getMcc, returning the MNC string.
     */
    private fun getMnc(identity: Any?): String? = when {
        identity is CellIdentityLte -> identity.mncString
        identity is CellIdentityWcdma -> identity.mncString
        identity is CellIdentityGsm -> identity.mncString
        else -> null
    }

    /**
     * realMcc and realMnc are read only when simCard.roaming is true. The result keeps the order
     * of allCells, and an empty allCells gives an empty list.
     */
    fun filterSimCells(
        simCard: SimCard,
        allCells: List<CellInfo>,
        realMcc: String?,
        realMnc: String?
    ): List<CellInformation> {

        // Unregistered cells are dropped before mapping, so they never appear in the result. Cell
        // types without a branch map to null and are removed by mapNotNull.
        val tempList = allCells
            .filter { it.isRegistered }
            .mapNotNull { cellInfo ->
                when (cellInfo) {
                    is CellInfoNr -> {
                        // The NR cellIdentity and cellSignalStrength are declared with their base
                        // types, so both are cast to reach the NR-specific getters.
                        val identity = cellInfo.cellIdentity as CellIdentityNr
                        val signal = cellInfo.cellSignalStrength as CellSignalStrengthNr

                        // The NR cellId is a Long, so the MAX_VALUE and -1 sentinel test is
                        // written out for Long instead of calling toNullableInt. The bands and
                        // additionalPlmns lists are read only on API level R or higher and are
                        // null on older releases. Any Int.MAX_VALUE entry is removed from the
                        // bands list.
                        CellInformation(
                            type = "NR",
                            mcc = identity.mccString,
                            mnc = identity.mncString,
                            areaCode = identity.tac.toNullableInt(),
                            cellId = identity.nci.takeIf { it != Long.MAX_VALUE && it != -1L },
                            physicalId = identity.pci.toNullableInt(),
                            arfcn = identity.nrarfcn.toNullableInt(),
                            bands = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                                identity.bands.toList().filter { it != Int.MAX_VALUE } else null,
                            signalStrengthDbm = signal.dbm.toNullableInt(),
                            ssRsrp = signal.ssRsrp.toNullableInt(),
                            ssRsrq = signal.ssRsrq.toNullableInt(),
                            ssSinr = signal.ssSinr.toNullableInt(),
                            alphal = identity.operatorAlphaLong?.toString(),
                            alphas = identity.operatorAlphaShort?.toString(),
                            additionalPlmns = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                                identity.additionalPlmns.toList() else null,
                            csiRsrp = signal.csiRsrp.toNullableInt(),
                            csiRsrq = signal.csiRsrq.toNullableInt(),
                            csiSinr = signal.csiSinr.toNullableInt()
                        )
                    }

                    is CellInfoLte -> {
                        // No cast is needed here because CellInfoLte already exposes
                        // CellIdentityLte and CellSignalStrengthLte.
                        val identity = cellInfo.cellIdentity
                        val signal = cellInfo.cellSignalStrength

                        // The int ci is widened to Long so that every type shares the cellId type
                        // used in the duplicate key. For example, ci = 2147483647 becomes null
                        // rather than a number.
                        CellInformation(
                            type = "LTE",
                            mcc = getMcc(identity),
                            mnc = getMnc(identity),
                            areaCode = identity.tac.toNullableInt(),
                            cellId = identity.ci.toNullableInt()?.toLong(),
                            physicalId = identity.pci.toNullableInt(),
                            arfcn = identity.earfcn.toNullableInt(),
                            bands = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                                identity.bands.toList().filter { it != Int.MAX_VALUE } else null,
                            signalStrengthDbm = signal.dbm.toNullableInt(),
                            bandwidth = identity.bandwidth.toNullableInt(),
                            timingAdvance = signal.timingAdvance.toNullableInt(),
                            additionalPlmns = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                                identity.additionalPlmns.toList() else null,
                            rsrp = signal.rsrp.toNullableInt(),
                            rsrq = signal.rsrq.toNullableInt(),
                            rssnr = signal.rssnr.toNullableInt(),
                            cqi = signal.cqi.toNullableInt(),
                            alphal = identity.operatorAlphaLong?.toString(),
                            alphas = identity.operatorAlphaShort?.toString()
                        )
                    }

                    is CellInfoWcdma -> {
                        val identity = cellInfo.cellIdentity as CellIdentityWcdma
                        val signal = cellInfo.cellSignalStrength
                        // ecno is read only on API level R or higher. It is passed through without
                        // the sentinel check that the other fields get.
                        CellInformation(
                            type = "WCDMA",
                            mcc = getMcc(identity),
                            mnc = getMnc(identity),
                            areaCode = identity.lac.toNullableInt(),
                            cellId = identity.cid.toNullableInt()?.toLong(),
                            physicalId = identity.psc.toNullableInt(),
                            arfcn = identity.uarfcn.toNullableInt(),
                            signalStrengthDbm = signal.dbm.toNullableInt(),
                            alphal = identity.operatorAlphaLong?.toString(),
                            alphas = identity.operatorAlphaShort?.toString(),
                            ecno = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                                signal.ecNo else null
                        )
                    }

                    is CellInfoGsm -> {
                        val identity = cellInfo.cellIdentity as CellIdentityGsm
                        val signal = cellInfo.cellSignalStrength
                        // The GSM base station identity code is stored as physicalId, and
                        // bitErrorRate is kept as well.
                        CellInformation(
                            type = "GSM",
                            mcc = getMcc(identity),
                            mnc = getMnc(identity),
                            areaCode = identity.lac.toNullableInt(),
                            cellId = identity.cid.toNullableInt()?.toLong(),
                            physicalId = identity.bsic.toNullableInt(),
                            arfcn = identity.arfcn.toNullableInt(),
                            signalStrengthDbm = signal.dbm.toNullableInt(),
                            alphal = identity.operatorAlphaLong?.toString(),
                            alphas = identity.operatorAlphaShort?.toString(),
                            bitErrorRate = signal.bitErrorRate.toNullableInt()
                        )
                    }

                    is CellInfoCdma -> {
                        val identity = cellInfo.cellIdentity as CellIdentityCdma
                        val signal = cellInfo.cellSignalStrength
                        // No mcc or mnc is set here, and the getMcc helper does not cover CDMA.
                        // basestationId fills both cellId and bid, and networkId fills both nid
                        // and areaCode. For latitude and longitude only Int.MAX_VALUE counts as
                        // missing, so -1 remains a coordinate. Dividing by 14400 (3600 × 4) gives
                        // degrees: for example, 576000 becomes 40.0.
                        CellInformation(
                            type = "CDMA",
                            cellId = identity.basestationId.toNullableInt()?.toLong(),
                            alphal = identity.operatorAlphaLong?.toString(),
                            alphas = identity.operatorAlphaShort?.toString(),
                            signalStrengthDbm = signal.dbm.toNullableInt(),
                            rssi = signal.cdmaDbm.toNullableInt(),
                            sid = identity.systemId.toNullableInt(),
                            nid = identity.networkId.toNullableInt(),
                            bid = identity.basestationId.toNullableInt(),
                            areaCode = identity.networkId.toNullableInt(),
                            // CDMA coordinates are given in quarter seconds of arc
                            lat = identity.latitude.takeIf { it != Int.MAX_VALUE }?.div(14400.0),
                            lon = identity.longitude.takeIf { it != Int.MAX_VALUE }?.div(14400.0)
                        )
                    }

                    is CellInfoTdscdma -> {
                        val identity = cellInfo.cellIdentity as CellIdentityTdscdma
                        val signal = cellInfo.cellSignalStrength
                        // The TD-SCDMA codes come straight from the identity because getMcc and
                        // getMnc do not handle this type. cpid is stored as physicalId.
                        CellInformation(
                            type = "TD-SCDMA",
                            cellId = identity.cid.toNullableInt()?.toLong(),
                            mcc = identity.mccString,
                            mnc = identity.mncString,
                            areaCode = identity.lac.toNullableInt(),
                            physicalId = identity.cpid.toNullableInt(),
                            arfcn = identity.uarfcn.toNullableInt(),
                            signalStrengthDbm = signal.dbm.toNullableInt(),
                            alphal = identity.operatorAlphaLong?.toString(),
                            alphas = identity.operatorAlphaShort?.toString()
                        )
                    }
                    else -> null
                }
            }

        // Keep only cells of the SIM's operator; while roaming the given network codes take precedence.
        val filteredCells = tempList.filter { cell ->
            val baseMcc = if (simCard.roaming && realMcc != null) realMcc else simCard.mcc
            // Each code falls back on its own. If roaming is on, realMcc is set and realMnc is
            // null, the cell is compared against the real MCC and the SIM's MNC. The choice is
            // recomputed for every cell even though it does not depend on the cell.
            val baseMnc = if (simCard.roaming && realMnc != null) realMnc else simCard.mnc

            // The codes are compared as integers, so "01" matches "1". A cell whose MCC or MNC is
            // null or not numeric never passes. A non-numeric base code gives null and so cannot
            // equal a cell's parsed value.
            cell.mcc != null &&
                    baseMcc != null &&
                    cell.mcc.toIntOrNull() != null &&
                    cell.mcc.toIntOrNull() == baseMcc.toIntOrNull() &&
                    cell.mnc != null &&
                    baseMnc != null &&
                    cell.mnc.toIntOrNull() != null &&
                    cell.mnc.toIntOrNull() == baseMnc.toIntOrNull()
        }

        // Drop duplicate cells of the same type, area and id.
        val seen = mutableSetOf<Triple<String?, Int?, Long?>>()
        // seen.add returns true only the first time a key is added, so the first matching cell in
        // list order is kept. Because type is part of the key, cells of the same id and area on
        // different radio types all remain. Cells of one type whose areaCode and cellId are both
        // null share a single key, so only the first of them survives.
        return filteredCells.filter { cell ->
            val key = Triple(cell.type, cell.areaCode, cell.cellId)
            seen.add(key)
        }
    }
}
