/*
 * Checks two mappings. CellularInfoFactory turns the device's cell list into one record type for
 * every radio generation, and NetworkType.findByCodeAndMode combines a network type code with a
 * display-override mode. The first test feeds one registered cell of each kind plus an
 * unregistered LTE cell through the telephony shadow and compares each mapped field across all
 * records. The second checks that on LTE the mode picks plain LTE, carrier aggregation or 5G
 * non-standalone, and that other codes ignore it.
 */
package io.draderia.sdk

import android.telephony.CellIdentityCdma
import android.telephony.CellIdentityTdscdma
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoTdscdma
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthTdscdma
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityGsmBuilder
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellIdentityNrBuilder
import org.robolectric.shadows.CellIdentityWcdmaBuilder
import org.robolectric.shadows.CellInfoGsmBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellInfoNrBuilder
import org.robolectric.shadows.CellInfoWcdmaBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.CellSignalStrengthNrBuilder

@RunWith(RobolectricTestRunner::class)
class CellularInfoTest {

    @Test
    fun eachRegisteredCellTypeMapsToTheUnifiedRecord() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        // One registered cell per radio type, in the order the records come back, plus an
        // unregistered LTE cell that must be left out, giving six records from seven cells.
        val cells: List<CellInfo> = listOf(
            CellInfoNrBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("262").setMnc("02").setPci(501).setTac(88).setNrarfcn(636666).setBands(intArrayOf(78)).build())
                .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-95).setSsRsrq(-1).build()).build(),
            CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("262").setMnc("01").setCi(77).setPci(12)
                    .setTac(9).setEarfcn(1300).setBandwidth(20000).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-100).setRsrq(-1).build()).build(),
            CellInfoWcdmaBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc("262").setMnc("03").setCid(555).setPsc(7)
                    .setLac(40).setUarfcn(10700).build()).build(),
            CellInfoGsmBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("262").setMnc("07").setCid(31).setBsic(5)
                    .setLac(6).setArfcn(60).build()).build(),
            CellInfoCdma(0, true, 0L, CellIdentityCdma(11, 22, 33, 0, 0, "Cdma Long", "Cdma"),
                CellSignalStrengthCdma(-80, -10, -90, -10, 5)),
            CellInfoTdscdma(0, true, 0L, CellIdentityTdscdma("460", "00", 70, 71, 72, 10054, null, null, emptyList(), null),
                CellSignalStrengthTdscdma(-70, 0, -90)),
            CellInfoLteBuilder.newBuilder().setRegistered(false).build(),
        )
        // The cells go into the TelephonyManager shadow, where the factory reads them.
        DraderiaTestSupport.telephony(context).setAllCellInfo(cells)

        // Neither the result nor its cell list may be null here, since registered cells were
        // supplied.
        val records = CellularInfoFactory.collect(context)!!.cells!!
        assertEquals(listOf(RadioType.NR, RadioType.LTE, RadioType.WCDMA, RadioType.GSM, RadioType.CDMA, RadioType.TD_SCDMA),
            records.map { it.type })
        // Destructuring stops at five components, so the sixth record is taken by index.
        val (nr, lte, wcdma, gsm, cdma) = records
        val tdscdma = records[5]
        assertEquals(listOf("262" to "02", "262" to "01", "262" to "03", "262" to "07", null to null, "460" to "00"),
            records.map { it.mcc to it.mnc })
        // The NR record is skipped for ci, since its identity sets no cell id.
        assertEquals(listOf(77L, 555L, 31L, 33L, 71L), records.drop(1).map { it.ci })
        // null in these lists means the radio type has no such field, as with CDMA's PCI and
        // channel.
        assertEquals(listOf(501, 12, 7, 5, null, 72), records.map { it.pci })
        assertEquals(listOf(88, 9, 40, 6, 11, 70), records.map { it.tac })
        assertEquals(listOf(636666, 1300, 10700, 60, null, 10054), records.map { it.channel })
        assertEquals(listOf(78), nr.bands)
        // -1 is a real RSRQ, not "unavailable".
        assertEquals(-1, nr.ssRsrq)
        assertEquals(-1, lte.rsrq)
        assertEquals(-100, lte.rsrp)
        assertEquals(20000, lte.bandwidth)
        assertEquals(22, cdma.systemId)
        assertEquals(-90, tdscdma.rscp)
        // GSM has no RSRP and WCDMA sets no bands, so both stay null rather than taking a default.
        assertNull(gsm.rsrp)
        assertNull(wcdma.bands)
    }

    @Test
    fun fiveGOverrideOnLteGivesCarrierAggregationOrNonStandalone() {
        val lte = TelephonyManager.NETWORK_TYPE_LTE
        // Mode 0 keeps LTE, modes 1 and 2 give LTE_CA, and modes 3 to 5 give NR_NSA.
        assertEquals(listOf(NetworkType.LTE, NetworkType.LTE_CA, NetworkType.LTE_CA, NetworkType.NR_NSA,
            NetworkType.NR_NSA, NetworkType.NR_NSA), (0..5).map { NetworkType.findByCodeAndMode(lte, it) })
        // For NR and GSM codes the mode does not change the type.
        assertEquals(NetworkType.NR, NetworkType.findByCodeAndMode(TelephonyManager.NETWORK_TYPE_NR, 3))
        assertEquals(NetworkType.GSM, NetworkType.findByCodeAndMode(TelephonyManager.NETWORK_TYPE_GSM, 0))
    }
}
