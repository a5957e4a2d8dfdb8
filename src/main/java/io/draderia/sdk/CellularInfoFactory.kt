/*
 * Builds one snapshot of the device's cellular state from TelephonyManager, ServiceState and
 * SubscriptionManager, or returns null if building it fails. collect wraps buildSnapshot and logs
 * any failure. buildSnapshot reads the service state once and passes it to the helpers that derive
 * bandwidths, duplex mode, registration state and per-SIM state. Many single reads have their own
 * runCatching, so one refused or unsupported call leaves that field null instead of discarding the
 * whole snapshot. Raw platform integer codes are turned into SDK enums through their fromCode or
 * findByCodeAndMode lookups.
 */
package io.draderia.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoTdscdma
import android.telephony.CellInfoWcdma
import android.telephony.ServiceState
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

/**
 * Factory for constructing [CellularInfo] instances from Android telephony APIs.
 *
 * The [collect] method catches all exceptions internally and returns null on failure.
 */
object CellularInfoFactory {

    /**
     * A null service state, for example when reading it threw, yields null rather than a default
     * enum value; otherwise the platform's integer state code goes to RegistrationState.fromCode.
     */
    private fun mapRegistrationState(state: ServiceState?): RegistrationState? {
        if (state == null) return null
        return RegistrationState.fromCode(state.state)
    }

    /**
     * Collects current cellular information from Android telephony APIs.
     *
     * Catches all exceptions internally; any failure is logged and yields null.
     *
     * @param context Application context.
     * @return Populated [CellularInfo], or null if telephony is unavailable or collection failed.
     */
    fun collect(context: Context): CellularInfo? {
        // runCatching also catches anything thrown by the per-type cell mappers and the
        // subscription reads, so callers only ever get a snapshot or null; a missing
        // TelephonyManager gives null without a log entry.
        return runCatching { buildSnapshot(context) }
            .onFailure { error ->
                DraderiaLog.w("CellularInfoFactory: failed to collect cellular info", error)
            }
            .getOrNull()
    }

    @SuppressLint("MissingPermission")
    private fun readNetworkType(manager: TelephonyManager): NetworkType? {
        return runCatching {
            // From API 30 (R) dataNetworkType is read; older releases fall back to the deprecated
            // networkType. A thrown exception, such as a permission denial, becomes null before
            // the NetworkType lookup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                manager.dataNetworkType
            } else {
                @Suppress("DEPRECATION")
                manager.networkType
            }
        }.getOrNull()?.let { NetworkType.findByCodeAndMode(it) }
    }

    /**
     * An empty bandwidth array is reported as null, so callers see a single "nothing known" value.
     */
    private fun readCellBandwidths(state: ServiceState?): List<Int>? =
        state?.cellBandwidths?.toList()?.takeIf { it.isNotEmpty() }

    /**
     * Both codes stay strings exactly as the subscription reports them, nulls included.
     */
    private fun readMccMnc(info: SubscriptionInfo): Pair<String?, String?> {
        val mcc = info.mccString
        val mnc = info.mncString
        return mcc to mnc
    }

    /**
     * Operator codes are a three-digit MCC followed by a two- or three-digit MNC: "310260" splits
     * into "310" and "260", and "23415" into "234" and "15". Null, blank or shorter than five
     * characters gives a pair of nulls.
     */
    private fun splitOperatorCode(operator: String?): Pair<String?, String?> {
        if (operator.isNullOrBlank() || operator.length < 5) return null to null
        val mcc = operator.substring(0, 3)
        val mnc = operator.substring(3)
        return mcc to mnc
    }

    /**
     * The suppression covers the deprecated ServiceState.duplexMode getter; a null state gives
     * null, otherwise the raw code goes to DuplexMode.fromCode.
     */
    @Suppress("DEPRECATION")
    private fun readDuplexMode(state: ServiceState?): DuplexMode? {
        if (state == null) return null
        return DuplexMode.fromCode(state.duplexMode)
    }

    /**
     * Checks run in priority order: an unknown or absent SIM wins over airplane mode, which wins
     * over the service state, so a powered-off radio in airplane mode reports AIRPLANE_MODE rather
     * than POWER_OFF. A null service state or an unlisted state code falls through to UNKNOWN.
     */
    private fun resolveSimState(
        context: Context,
        manager: TelephonyManager,
        state: ServiceState?,
    ): SimState {
        val simState = manager.simState
        if (simState == TelephonyManager.SIM_STATE_UNKNOWN) return SimState.UNKNOWN
        if (simState == TelephonyManager.SIM_STATE_ABSENT) return SimState.ABSENT
        if (AirplaneModeChecker.isAirplaneModeOn(context)) return SimState.AIRPLANE_MODE
        return when (state?.state) {
            ServiceState.STATE_IN_SERVICE -> SimState.IN_SERVICE
            ServiceState.STATE_OUT_OF_SERVICE -> SimState.OUT_OF_SERVICE
            ServiceState.STATE_EMERGENCY_ONLY -> SimState.EMERGENCY_ONLY
            ServiceState.STATE_POWER_OFF -> SimState.POWER_OFF
            else -> SimState.UNKNOWN
        }
    }

    @SuppressLint("MissingPermission")
    private fun buildSnapshot(context: Context): CellularInfo? {
        // A missing telephony service, or one of another type, ends collection with null instead
        // of throwing.
        val manager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return null
        // Read once and shared by the bandwidth, duplex, registration and SIM-state helpers so
        // they all describe the same moment.
        val state = readServiceState(manager)
        // networkOperator is the registered network's code and simOperator the SIM issuer's; both
        // are split by the same MCC/MNC rule.
        val (mobileCountryCode, mobileNetworkCode) = splitOperatorCode(manager.networkOperator)
        val (simMobileCountryCode, simMobileNetworkCode) = splitOperatorCode(manager.simOperator)
        // Blank strings from the ISO and operator-name getters are stored as null, matching how
        // empty lists become null in the helpers.
        return CellularInfo(
            bandwidths = readCellBandwidths(state),
            cells = readRegisteredCells(manager),
            countryCode = manager.networkCountryIso.takeIf { it.isNotBlank() },
            connectionState = readDataState(manager),
            dataRoam = readDataRoaming(manager),
            duplexMode = readDuplexMode(state),
            mobileCountryCode = mobileCountryCode,
            mobileNetworkCode = mobileNetworkCode,
            mobileDataEnabled = readDataEnabled(manager),
            networkType = readNetworkType(manager),
            networkName = manager.networkOperatorName.takeIf { it.isNotBlank() },
            roaming = runCatching { manager.isNetworkRoaming }.getOrNull(),
            registrationState = mapRegistrationState(state),
            simCountryCode = manager.simCountryIso.takeIf { it.isNotBlank() },
            simMobileCountryCode = simMobileCountryCode,
            simMobileNetworkCode = simMobileNetworkCode,
            simProviderName = manager.simOperatorName.takeIf { it.isNotBlank() },
            sims = readSubscriptions(context, manager, state),
        )
    }

    @SuppressLint("MissingPermission")
    private fun readDataState(manager: TelephonyManager): DataState? =
        runCatching { manager.dataState }.getOrNull()?.let { DataState.fromCode(it) }

    @SuppressLint("MissingPermission")
    private fun readDataEnabled(manager: TelephonyManager): Boolean? {
        return runCatching { manager.isDataEnabled }.getOrNull()
    }

    @SuppressLint("MissingPermission")
    private fun readDataRoaming(manager: TelephonyManager): Boolean? {
        return runCatching { manager.isDataRoamingEnabled }.getOrNull()
    }

    @SuppressLint("MissingPermission")
    private fun readServiceState(manager: TelephonyManager): ServiceState? {
        return runCatching { manager.serviceState }.getOrNull()
    }

    @SuppressLint("MissingPermission")
    private fun readRegisteredCells(manager: TelephonyManager): List<CellInfoRecord>? {
        // Only cells the device is registered on are kept; an unreadable or null list, or one with
        // no registered cell, returns null.
        val cellInfoList =
            runCatching { manager.allCellInfo }.getOrNull()
                ?.filter { it.isRegistered }
                ?.takeIf { it.isNotEmpty() }
                ?: return null
        // Each cell type goes to its own mapper; unrecognised CellInfo subclasses and null mapper
        // results are dropped, and a list that ends up empty is returned as null.
        return cellInfoList.mapNotNull { info ->
            when (info) {
                is CellInfoNr -> NrCellInfoMapper.mapCellInfo(info)
                is CellInfoLte -> LteCellReader.readCell(info)
                is CellInfoWcdma -> WcdmaCellReader.read(info)
                is CellInfoGsm -> GsmCellInfoMapper.toCellRecord(info)
                is CellInfoCdma -> CdmaCellReader.read(info)
                is CellInfoTdscdma -> TdscdmaCellInfoMapper.toCellRecord(info)
                else -> null
            }
        }.takeIf { it.isNotEmpty() }
    }

    @SuppressLint("MissingPermission")
    private fun readSubscriptions(
        context: Context,
        manager: TelephonyManager,
        state: ServiceState?,
    ): List<SimInfo>? {
        // Without a SubscriptionManager, or without a readable non-empty list of active
        // subscriptions, the whole SIM list is null.
        val subManager =
            context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
                as? SubscriptionManager ?: return null
        val subscriptions =
            runCatching { subManager.activeSubscriptionInfoList }.getOrNull()
                ?.takeIf { it.isNotEmpty() }
                ?: return null
        // Read once; each SIM is flagged primaryData when its subscription ID equals this value.
        val defaultDataId = SubscriptionManager.getDefaultDataSubscriptionId()
        return subscriptions.map { subscription ->
            val subTelephony = runCatching {
                manager.createForSubscriptionId(subscription.subscriptionId)
            }.getOrNull()
            val (mobileCountryCode, mobileNetworkCode) = readMccMnc(subscription)
            // state comes from resolveSimState with the device-wide manager and the shared service
            // state, not subTelephony, so every SIM's state is derived from the same device-level
            // inputs.
            SimInfo(
                carrier =
                    subscription.carrierName?.toString()?.takeIf { it.isNotBlank() },
                country = subTelephony?.simCountryIso?.takeIf { it.isNotBlank() },
                eSim = subscription.isEmbedded,
                mcc = mobileCountryCode,
                mnc = mobileNetworkCode,
                primaryData = subscription.subscriptionId == defaultDataId,
                slotIndex = subscription.simSlotIndex,
                state = resolveSimState(context, manager, state),
                subscriptionId = subscription.subscriptionId,
            )
        }.takeIf { it.isNotEmpty() }
    }
}
