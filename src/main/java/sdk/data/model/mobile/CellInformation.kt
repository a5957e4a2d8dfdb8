/*
 * Holds one radio cell's operator, identity and signal readings as nullable fields, and renders
 * them as a multi-line text block. The type string decides which technology-specific measurements
 * are printed. Fields that belong to another technology are left out of the output even when they
 * are set. Each grouped line is written only when at least one of its values is non-null, so a
 * cell with only a type prints just the header, RAT line, signal line and closing brace.
 */
package sdk.data.model.mobile

/**
 * Being a data class, equality and hashing compare every field, including the list contents. The
 * generated toString is replaced below.
 */
data class CellInformation(
    val type: String,
    val mcc: String? = null,
    val mnc: String? = null,
    val alphal: String? = null,
    val alphas: String? = null,
    val additionalPlmns: List<String>? = null,

    // General Cell identifiers
    val areaCode: Int? = null, // Location Area Code (LAC) or Tracking Area Code (TAC)
    val cellId: Long? = null,
    val physicalId: Int? = null, // Physical identity: PCI, PSC/CPID or BSIC depending on the RAT
    val arfcn: Int? = null, // Channel Number
    val bands: List<Int>? = null,
    val signalStrengthDbm: Int? = null,

    // LTE (4G) specific metrics
    val rsrp: Int? = null,
    val rsrq: Int? = null,
    val rssi: Int? = null,
    val rssnr: Int? = null,
    val cqi: Int? = null,
    val timingAdvance: Int? = null,
    val bandwidth: Int? = null, // in kHz

    // NR (5G) specific metrics
    val ssRsrp: Int? = null,
    val ssRsrq: Int? = null,
    val ssSinr: Int? = null,
    val csiRsrp: Int? = null,
    val csiRsrq: Int? = null,
    val csiSinr: Int? = null,

    // WCDMA / TD-SCDMA specific metrics
    val rscp: Int? = null, // Received Signal Code Power
    val ecno: Int? = null, // Ec/No (Energy per chip to noise)

    // GSM specific metrics
    val bitErrorRate: Int? = null, // Bit Error Rate

    // CDMA specific metrics
    val sid: Int? = null, // System ID
    val nid: Int? = null, // Network ID
    val bid: Int? = null, // Base station ID

    // Physical Location (if available from Cell Tower, e.g., Cdma)
    val lat: Double? = null,
    val lon: Double? = null,
) {

    /**
     * Each section builds optional labelled pieces with let, drops the nulls with listOfNotNull
     * and joins the rest with ", ". The section line is appended only if that joined text is
     * non-empty.
     */
    override fun toString(): String {
        return buildString {
            append("CellInformation {\n")
            append("  RAT Type: $type\n")
            
            val nameStr = alphal?.let { "Name: $it" }
            val shortStr = alphas?.let { "Short: $it" }
            val mccStr = mcc?.let { "MCC: $it" }
            val mncStr = mnc?.let { "MNC: $it" }
            // Absent parts vanish together with their labels: with only mcc "310" and mnc "260"
            // set, this yields "Operator: MCC: 310, MNC: 260".
            val operatorStr = listOfNotNull(nameStr, shortStr, mccStr, mncStr).joinToString(", ")
            if (operatorStr.isNotEmpty()) append("  Operator: $operatorStr\n")
            
            val cidStr = cellId?.let { "CellID: $it" }
            val lacStr = areaCode?.let { "AreaCode: $it" }
            val pciStr = physicalId?.let { "PhysID: $it" }
            val arfcnStr = arfcn?.let { "ARFCN: $it" }
            val identityStr = listOfNotNull(cidStr, lacStr, pciStr, arfcnStr).joinToString(", ")
            if (identityStr.isNotEmpty()) append("  Identity: $identityStr\n")
            
            // An empty bands list is treated like null, so the output never shows "Bands: []".
            val bandsStr = bands?.takeIf { it.isNotEmpty() }?.let { "Bands: $it" }
            // Integer division truncates the kHz value: 15000 prints "15MHz", 1400 prints "1MHz"
            // and 200 prints "0MHz".
            val bandwidthStr = bandwidth?.let { "BW: ${it / 1000}MHz" }
            val radioParams = listOfNotNull(bandsStr, bandwidthStr).joinToString(", ")
            if (radioParams.isNotEmpty()) append("  Radio: $radioParams\n")
            
            // Unlike the other lines, the signal line is always written; a null value prints "N/A
            // dBm".
            append("  Signal Strength: ${signalStrengthDbm ?: "N/A"} dBm\n")

            // The match is exact and case-sensitive, so a type such as "lte" or "IWLAN" adds no
            // detail line. rssi is only printed under the LTE and CDMA branches.
            when (type) {
                "LTE" -> {
                    val rsrpStr = rsrp?.let { "RSRP: $it dBm" }
                    val rsrqStr = rsrq?.let { "RSRQ: $it dB" }
                    val rssiStr = rssi?.let { "RSSI: $it dBm" }
                    val snrStr = rssnr?.let { "SNR: $it dB" }
                    val cqiStr = cqi?.let { "CQI: $it" }
                    val taStr = timingAdvance?.let { "TA: $it" }
                    val detail = listOfNotNull(rsrpStr, rsrqStr, rssiStr, snrStr, cqiStr, taStr).joinToString(", ")
                    if (detail.isNotEmpty()) append("  LTE Detail: $detail\n")
                }
                "NR" -> {
                    val ssRsrpStr = ssRsrp?.let { "RSRP: $it dBm" }
                    val ssRsrqStr = ssRsrq?.let { "RSRQ: $it dB" }
                    val ssSinrStr = ssSinr?.let { "SINR: $it dB" }
                    val ssDetail = listOfNotNull(ssRsrpStr, ssRsrqStr, ssSinrStr).joinToString(", ")
                    if (ssDetail.isNotEmpty()) append("  5G SS (Coverage): $ssDetail\n")

                    val csiRsrpStr = csiRsrp?.let { "RSRP: $it dBm" }
                    val csiRsrqStr = csiRsrq?.let { "RSRQ: $it dB" }
                    val csiSinrStr = csiSinr?.let { "SINR: $it dB" }
                    val csiDetail = listOfNotNull(csiRsrpStr, csiRsrqStr, csiSinrStr).joinToString(", ")
                    if (csiDetail.isNotEmpty()) append("  5G CSI (Data): $csiDetail\n")
                }
                "WCDMA", "TD-SCDMA" -> {
                    // physicalId is relabelled here by type. It is also printed as PhysID in the
                    // Identity line, so for 3G and GSM cells it appears twice.
                    val psc = if (type == "WCDMA") "PSC" else "CPID"
                    val rscpStr = rscp?.let { "RSCP: $it dBm" }
                    val ecnoStr = ecno?.let { "Ec/No: $it dB" }
                    val pscStr = physicalId?.let { "$psc: $it" }
                    val tddDetail = listOfNotNull(rscpStr, ecnoStr, pscStr).joinToString(", ")
                    if (tddDetail.isNotEmpty()) append("  3G Detail: $tddDetail\n")
                }
                "GSM" -> {
                    val berStr = bitErrorRate?.let { "BER (RxQual): $it" }
                    val bsicStr = physicalId?.let { "BSIC: $it" }
                    val gsmDetail = listOfNotNull(berStr, bsicStr).joinToString(", ")
                    if (gsmDetail.isNotEmpty()) append("  2G Detail: $gsmDetail\n")
                }
                "CDMA" -> {
                    val sidStr = sid?.let { "SID: $it" }
                    val nidStr = nid?.let { "NID: $it" }
                    val bidStr = bid?.let { "BID: $it" }
                    // The shared rssi field is formatted inline here, with the same dBm label the
                    // LTE branch uses.
                    val cdmaDetail = listOfNotNull(sidStr, nidStr, bidStr,
                        rssi?.let { "RSSI: $it dBm" })
                        .joinToString(", ")
                    if (cdmaDetail.isNotEmpty()) append("  CDMA Detail: $cdmaDetail\n")
                    
                    // The tower location needs both coordinates to be present. It is only printed
                    // for CDMA, even if lat and lon are set on another type.
                    if (lat != null && lon != null) {
                        append("  Tower Loc: Lat=$lat, Lon=$lon\n")
                    }
                }
            }
            
            // isNullOrEmpty smart-casts additionalPlmns to non-null, which the joinToString call
            // on the next line depends on.
            if (!additionalPlmns.isNullOrEmpty()) {
                append("  Shared PLMNs: ${additionalPlmns.joinToString(", ")}\n")
            }
            // The closing brace is always appended with no trailing newline.
            append("}")
        }
    }
}
