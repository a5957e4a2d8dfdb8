/*
 * Keeps one process-wide SimCard record for the default data subscription current and turns it
 * into MobileSnapshot values on request. getInstance must run first: it binds the context, the
 * telephony and subscription managers and a main-thread executor, and seeds simCard. collect
 * checks permissions, adds a subscription-change listener and registers a per-subscription
 * telephony listener (TelephonyCallback from S on, PhoneStateListener before). The public update
 * methods replace simCard with a modified copy and, when they change it, stamp
 * lastUpdateElapsedRealtimeMs, which getMobileSnapshot reports as an age. onStop removes every
 * registration and reseeds simCard, and reset chains onStop and collect.
 */
package sdk.network.repository.collectors.mobile

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.telephony.CellInfo
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.CellSignalStrengthTdscdma
import android.telephony.CellSignalStrengthWcdma
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.telephony.SubscriptionManager
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import sdk.data.enums.mobile.DuplexMode
import sdk.data.enums.mobile.NetworkType
import sdk.data.enums.mobile.ServiceStatus
import sdk.data.model.mobile.MobileDataState
import sdk.data.model.mobile.MobileSnapshot
import sdk.data.model.mobile.SimCard
import sdk.data.model.mobile.SimState
import sdk.network.CollectionState
import sdk.network.Collector
import sdk.network.ContextExecutors
import sdk.network.MobileDataObserver
import sdk.network.TelephonyListener
import sdk.network.CellInfoMapper.filterSimCells
import sdk.network.toNullableInt
import sdk.network.repository.collectors.connectivity.ConnectivityCollector

/**
 * Being an object, all fields below are shared by every caller, and the lateinit ones stay
 * uninitialized until getInstance runs.
 */
internal object MobileCollector : Collector() {
    /**
     * Read only by getMobileSnapshot, for the isMetered flag of the mobile connection.
     */
    private lateinit var connectivityCollector: ConnectivityCollector
    private lateinit var appContext: Context
    private lateinit var telephonyManager: TelephonyManager

    /**
     * Gates collect and onStop, so a second collect returns STARTED without registering again, and
     * only the first onStop after a start does any cleanup.
     */
    private val isStarted = AtomicBoolean(false)

    lateinit var subscriptionManager: SubscriptionManager

    /**
     * Assigned in collect; onStop removes it only when isStarted was true, which is only after
     * collect has assigned it.
     */
    lateinit var subscriptionListener: SubscriptionManager.OnSubscriptionsChangedListener
    lateinit var simCard: SimCard
    lateinit var mainExecutor: Executor
    /**
     * Holds either a TelephonyCallback or a PhoneStateListener, so unregisterListener can pick the
     * matching removal call by type; null when nothing is registered.
     */
    var activeListeners: Any? = null
    /**
     * Read at each use, so a re-registration after the user switches the default data SIM
     * follows the new subscription.
     */
    private val defaultSubId get() = SubscriptionManager.getDefaultDataSubscriptionId()

    /**
     * MCC and MNC of the network currently registered on, set by updateSimCardServiceMetadata and
     * passed to filterSimCells; null until a service state arrives or when networkOperator is
     * shorter than 3 characters.
     */
    private var visitedMcc: String? = null
    private var visitedMnc: String? = null
    /**
     * Kept so getCurrentNetworkType can refine an LTE reading with the latest override type.
     */
    private var lastDisplayInfo: TelephonyDisplayInfo? = null
    /**
     * Replayed by getMobileSnapshot so the SIM state reflects the current airplane setting even
     * with no new service state.
     */
    private var lastServiceState: ServiceState? = null
    /**
     * -1 means no update has been recorded yet; getMobileSnapshot then reports an age of
     * Long.MAX_VALUE.
     */
    private var lastUpdateElapsedRealtimeMs: Long = -1L

    /**
     * Precedence is: absent or unknown SIM from the card state, then airplane mode, then the radio
     * service state. A null service state with a present SIM and airplane mode off yields
     * SimState.UNKNOWN.
     */
    private fun determineSimState(currentServiceState: ServiceState?): SimState {
        return when (telephonyManager.simState) {
            TelephonyManager.SIM_STATE_ABSENT -> SimState.SIM_STATE_ABSENT
            TelephonyManager.SIM_STATE_UNKNOWN -> SimState.SIM_STATE_UNKNOWN
            else -> {
                // The global setting is read as an int with default 0, so a missing setting counts
                // as airplane mode off.
                val airplaneModeOn =
                    Settings.Global.getInt(
                        appContext.contentResolver,
                        Settings.Global.AIRPLANE_MODE_ON,
                        0
                    ) != 0
                if (airplaneModeOn) {
                    SimState.SIM_STATE_PRESENT_AIRPLANE_MODE_ON
                } else {
                    when (currentServiceState?.state) {
                        ServiceState.STATE_IN_SERVICE -> SimState.STATE_IN_SERVICE
                        ServiceState.STATE_OUT_OF_SERVICE -> SimState.STATE_OUT_OF_SERVICE
                        ServiceState.STATE_EMERGENCY_ONLY -> SimState.STATE_EMERGENCY_ONLY
                        ServiceState.STATE_POWER_OFF -> SimState.STATE_POWER_OFF
                        else -> SimState.UNKNOWN
                    }
                }
            }
        }
    }

    /** 0-based slot of the default data subscription, or -1 when unknown. */
    private fun simSlotIndex(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) SubscriptionManager.getSlotIndex(defaultSubId)
        else -1

    /**
     * Builds the baseline card: simState stays UNKNOWN and registeredCells empty until
     * service-state and cell updates arrive. Mobile-data-enabled and data state come from the
     * device-wide telephonyManager, the rest from the passed manager.
     */
    private fun getInitializedSimCard(subTelephonyManager: TelephonyManager): SimCard {
        // Extract MCC and MNC for the subscription object
        val mccMnc = subTelephonyManager.simOperator
        // For "310260" this gives mcc "310" and mnc "260"; for "310" mnc is ""; anything shorter
        // than 3 characters leaves both empty.
        val mcc = if (mccMnc.length >= 3) mccMnc.substring(0, 3) else ""
        val mnc = if (mccMnc.length >= 3) mccMnc.substring(3) else ""
        val dataRoamingSubEnabled = subTelephonyManager.isDataRoamingEnabled
        // Null when the call throws, so the card can say "unknown" instead of false.
        val deviceMobileDataEnable =
            try {
                telephonyManager.isDataEnabled
            } catch (_: Exception) {
                null
            }
        val dataState =
            try {
                MobileDataState.fromInt(telephonyManager.dataState)
            } catch (_: Exception) {
                MobileDataState.UNKNOWN
            }
        val operatorName = subTelephonyManager.simOperatorName
        val countryIso = subTelephonyManager.simCountryIso
        val isNetworkRoaming = subTelephonyManager.isNetworkRoaming
        return SimCard(
            slotIndex = simSlotIndex(),
            subscriptionId = defaultSubId,
            carrier = operatorName,
            mcc = mcc,
            mnc = mnc,
            simState = SimState.UNKNOWN,
            eSIM = null,
            dataRoamingEnabled = dataRoamingSubEnabled,
            isPrimaryData = true,
            isMobileDataOn = deviceMobileDataEnable,
            country = countryIso,
            roaming = isNetworkRoaming,
            dataState = dataState,
            networkType = getCurrentNetworkType(),
            registeredCells = emptyList()
        )
    }

    /**
     * Fine location is required on every version; from Android 13 READ_BASIC_PHONE_STATE is
     * checked in place of READ_PHONE_STATE.
     */
    private fun hasPermissions(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (appContext.checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) return false
            if (appContext.checkSelfPermission(
                    Manifest.permission.READ_BASIC_PHONE_STATE
                ) != PackageManager.PERMISSION_GRANTED
            ) return false
        } else {
            if (appContext.checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) return false
            if (appContext.checkSelfPermission(
                    Manifest.permission.READ_PHONE_STATE
                ) != PackageManager.PERMISSION_GRANTED
            ) return false
        }
        return true
    }

    private var mobileDataObserver: MobileDataObserver? = null

    /**
     * Watches the global "mobile_data" setting without descendants; the main-looper Handler makes
     * the observer's callbacks run on the main thread.
     */
    private fun mobileDataOnObserver(context: Context) {
        // Registered once; onStop unregisters it
        if (mobileDataObserver != null) return
        val mobileDataUri = Settings.Global.getUriFor("mobile_data")
        val mainThreadHandler = Handler(Looper.getMainLooper())
        val observer = MobileDataObserver(context, mainThreadHandler)
        context.contentResolver.registerContentObserver(
            mobileDataUri,
            false,
            observer
        )
        mobileDataObserver = observer
    }

    /**
     * A null subscription clears the flag to null rather than keeping a value from an earlier
     * subscription; a throwing lookup does the same.
     */
    private fun refreshDataRoamingEnabled(subscriptionId: Int?) {
        if (subscriptionId == null) {
            simCard = simCard.copy(dataRoamingEnabled = null)
            return
        }
        val dataRoaming =
            try {
                telephonyManager.createForSubscriptionId(subscriptionId).isDataRoamingEnabled
            } catch (_: Exception) {
                null
            }
        simCard = simCard.copy(dataRoamingEnabled = dataRoaming)
    }

    /**
     * @throws SecurityException If permissions are missing.
     */
    private fun registerListener(telephonyManager: TelephonyManager) {
        // Binds to the default data subscription as it is at this moment, and seeds the cell list
        // before any listener event arrives.
        val telephonyManagerSubId = telephonyManager.createForSubscriptionId(defaultSubId)
        updateSimCardCells(telephonyManagerSubId.allCellInfo)
        mobileDataOnObserver(appContext)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val callBack = TelephonyListener()
            // From S on, callbacks are delivered through mainExecutor, so they run on the main
            // thread.
            telephonyManagerSubId.registerTelephonyCallback(mainExecutor, callBack)
            activeListeners = callBack
        } else {
            // Before S the listener is created on the main thread, whose looper then delivers its
            // callbacks; activeListeners is set only once this coroutine runs.
            scope.launch(Dispatchers.Main) {
                val listener = PhoneListener()
                @Suppress("DEPRECATION")
                telephonyManagerSubId.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)
                activeListeners = listener
            }
        }
    }

    /**
     * elapsedRealtime is monotonic and counts deep sleep, so ages are not affected by wall-clock
     * changes.
     */
    fun resetLastUpdateTime() {
        lastUpdateElapsedRealtimeMs = SystemClock.elapsedRealtime()
    }

    /**
     * Both branches clear activeListeners afterwards, so calling this with nothing registered only
     * resets the field.
     */
    private fun unregisterListener() {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                activeListeners is TelephonyCallback
        ) {
            telephonyManager.unregisterTelephonyCallback(activeListeners as TelephonyCallback)
        } else if (activeListeners is PhoneStateListener) {
            // A PhoneStateListener is removed through the subscription it listens on
            @Suppress("DEPRECATION")
            telephonyManager.createForSubscriptionId(defaultSubId)
                .listen(activeListeners as PhoneStateListener, PhoneStateListener.LISTEN_NONE)
        }
        activeListeners = null
    }

    /**
     * Unregistering first keeps at most one listener active; calling this on subscription changes
     * moves the listener to the new default data subscription.
     */
    fun updateListeners() {
        unregisterListener()
        registerListener(telephonyManager)
    }

    /**
     * Update the signal strengths of registered cells
     * Each cell takes the first strength of its own radio type from [signalStrength]
     */
    fun updateSignal(signalStrength: SignalStrength) {
        // Cells are re-read from the device-wide manager first, so new signal values are applied
        // to a fresh cell list.
        updateSimCardCells(telephonyManager.allCellInfo)
        val registeredCells = simCard.registeredCells
        val visitedCellInfoList =
            registeredCells.map { item ->
                val signalStrengths = signalStrength.cellSignalStrengths
                // Every cell of the same type takes the same first matching strength; a cell with
                // an unlisted type or no matching strength is kept unchanged by the elvis below.
                val strength =
                    signalStrengths.firstOrNull { strength ->
                        when (item.type) {
                            "NR" -> {
                                strength is CellSignalStrengthNr
                            }
                            "LTE" -> {
                                strength is CellSignalStrengthLte
                            }
                            "CDMA" -> {
                                strength is CellSignalStrengthCdma
                            }
                            "GSM" -> {
                                strength is CellSignalStrengthGsm
                            }
                            "WCDMA" -> {
                                strength is CellSignalStrengthWcdma
                            }
                            "TD-SCDMA" -> {
                                strength is CellSignalStrengthTdscdma
                            }
                            else -> {
                                false
                            }
                        }
                    }
                // NR cells get the SS fields and LTE cells get RSRP, RSRQ, RSSNR and CQI; every
                // other type gets only the dBm value.
                strength?.let {
                    when (strength) {
                        is CellSignalStrengthNr -> {
                            item.copy(
                                signalStrengthDbm = strength.dbm.toNullableInt(),
                                ssRsrp = strength.ssRsrp.toNullableInt(),
                                ssRsrq = strength.ssRsrq.toNullableInt(),
                                ssSinr = strength.ssSinr.toNullableInt()
                            )
                        }
                        is CellSignalStrengthLte -> {
                            item.copy(
                                signalStrengthDbm = strength.dbm.toNullableInt(),
                                rsrp = strength.rsrp.toNullableInt(),
                                rsrq = strength.rsrq.toNullableInt(),
                                rssnr = strength.rssnr.toNullableInt(),
                                cqi = strength.cqi.toNullableInt()
                            )
                        }
                        else -> {
                            item.copy(
                                signalStrengthDbm = strength.dbm.toNullableInt(),
                            )
                        }
                    }
                }
                    ?: item
            }
        simCard = simCard.copy(registeredCells = visitedCellInfoList)
        resetLastUpdateTime()
    }

    /** Update the list of RegisteredCells */
    fun updateSimCardCells(cellInfoList: List<CellInfo>?) {
        simCard =
            simCard.copy(
                registeredCells = filterSimCells(simCard, cellInfoList ?: emptyList(), visitedMcc, visitedMnc),
            )
        resetLastUpdateTime()
    }

    /**
     * The info is stored even when it changes nothing here, because getCurrentNetworkType reads it
     * later.
     */
    fun updateSimCardDisplayInfo(telephonyDisplayInfo: TelephonyDisplayInfo) {
        lastDisplayInfo = telephonyDisplayInfo
        val overrideNetworkType =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                telephonyDisplayInfo.overrideNetworkType
            } else {
                0
            }
        val networkType = NetworkType.fromOverrideNetworkType(overrideNetworkType)
        // Only a type other than UNKNOWN overwrites the card, so display info without a usable
        // override keeps the previous network type.
        if (networkType != NetworkType.UNKNOWN) {
            simCard =
                simCard.copy(
                    isPrimaryData = true,
                    networkType = networkType,
                )
            resetLastUpdateTime()
        }
    }

    /**
     * Type and data state are re-read from the managers rather than taken from the arguments; if
     * either read throws, simCard and the update time stay as they were.
     */
    fun updateSimCardNetworkType(networkType: Int, state: Int) {
        try {
            val networkType = getCurrentNetworkType()
            simCard =
                simCard.copy(
                    isPrimaryData = true,
                    networkType = networkType,
                    dataState = MobileDataState.fromInt(telephonyManager.dataState)
                )
            resetLastUpdateTime()
        } catch (_: Exception) {}
    }

    /**
     * Writes several fields of the card from one service state and stamps the update time once at
     * the end.
     */
    fun updateSimCardServiceMetadata(serviceState: ServiceState) {
        lastServiceState = serviceState
        val serviceStatus = ServiceStatus.fromInt(serviceState.state)

        // Determine SIM State based on service and system settings
        simCard =
            simCard.copy(
                simState = determineSimState(serviceState),
            )

        val duplexMode = DuplexMode.fromInt(serviceState.duplexMode)

        val carrierName = serviceState.operatorAlphaLong

        val cellBandwidths = serviceState.cellBandwidths.toList()

        // MCC/MNC of the currently attached network, used for filtering cells
        val currentMccMnc =
            try {
                // networkOperator is the registered network (MCC+MNC) when available
                telephonyManager.networkOperator
            } catch (_: Exception) {
                null
            }

        // Extract current MCC and MNC from networkOperator
        val mcc =
            if (!currentMccMnc.isNullOrEmpty() && currentMccMnc.length >= 3)
                currentMccMnc.take(3) else null
        // For "23415" this gives mcc "234" and mnc "15"; "234" gives mnc null, and a null, empty
        // or shorter value gives null for both, unlike the empty strings used in
        // getInitializedSimCard.
        val mnc =
            if (!currentMccMnc.isNullOrEmpty() && currentMccMnc.length >= 3)
                currentMccMnc.substring(3).ifEmpty { null }
            else null

        // Only stored here; the cell list is refiltered with these values on the next cell or
        // signal update.
        this.visitedMcc = mcc
        this.visitedMnc = mnc

        simCard =
            simCard.copy(
                serviceState = serviceStatus,
                duplexMode = duplexMode,
                isPrimaryData = true,
                roaming = serviceState.roaming,
                carrier = carrierName,
                bandwidths = cellBandwidths,
            )
        resetLastUpdateTime()
    }

    /**
     * isStarted is set only after every registration has returned, so a SecurityException from
     * registerListener leaves the collector unstarted and collect can be retried.
     */
    override suspend fun collect(): CollectionState {
        if (isStarted.get()) {
            return CollectionState.STARTED
        }

        if (!hasPermissions()) {
            return CollectionState.MISSING_PERMISSIONS
        }

        // The subscription listener is created and added on the main thread before the telephony
        // listener is registered.
        withContext(Dispatchers.Main) {
            subscriptionListener =
                object : SubscriptionManager.OnSubscriptionsChangedListener() {
                    override fun onSubscriptionsChanged() {
                        updateListeners()
                    }
                }
            subscriptionManager.addOnSubscriptionsChangedListener(subscriptionListener)
        }
        updateListeners()

        isStarted.set(true)
        return CollectionState.STARTED
    }

    /**
     * Non-LTE readings are returned as read. An LTE reading is replaced by the override type from
     * the last display info when that maps to something other than UNKNOWN; a failing read gives
     * UNKNOWN.
     */
    fun getCurrentNetworkType(): NetworkType {
        var currentNetworkType =
            try {
                NetworkType.fromInt(telephonyManager.dataNetworkType)
            } catch (_: Exception) {
                NetworkType.UNKNOWN
            }

        if (currentNetworkType == NetworkType.LTE) {
            val overrideType =
                lastDisplayInfo?.let { displayInfo ->
                    NetworkType.fromOverrideNetworkType(displayInfo.overrideNetworkType)
                }
                    ?: NetworkType.UNKNOWN

            if (overrideType != NetworkType.UNKNOWN) {
                currentNetworkType = overrideType
            }
        }

        return currentNetworkType
    }

    /**
     * Only the first call binds anything; later calls return the same object and ignore their
     * arguments. telephonyManager is set before simCard because getInitializedSimCard reads it.
     */
    fun getInstance(
        appContext: Context,
        connectivityCollector: ConnectivityCollector,
    ): MobileCollector {
        if (!this::appContext.isInitialized) {
            this.appContext = appContext
            this.subscriptionManager =
                appContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
                    as SubscriptionManager
            this.telephonyManager =
                appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            this.connectivityCollector = connectivityCollector
            this.simCard = getInitializedSimCard(subTelephonyManager = telephonyManager)
            this.mainExecutor = ContextExecutors.getMainExecutor(context = appContext)
        }
        return this
    }

    fun getMobileSnapshot(): MobileSnapshot {
        // -1 is the platform's invalid subscription id, which the snapshot reports as null.
        val subId = SubscriptionManager.getDefaultDataSubscriptionId()
        val snapshotSubscriptionId = if (subId == -1) null else subId
        // Determine SIM State based on service and system settings
        simCard =
            simCard.copy(
                simState = determineSimState(lastServiceState),
            )

        // DataRoamingEnabled
        refreshDataRoamingEnabled(snapshotSubscriptionId)
        // MobileDataState
        try {
            simCard =
                simCard.copy(
                    dataState = MobileDataState.fromInt(telephonyManager.dataState)
                )
            // NetworkType
            simCard =
                simCard.copy(
                    networkType = getCurrentNetworkType(),
                )
        } catch (_: Exception) {}

        val now = SystemClock.elapsedRealtime()
        // The age only reflects listener-driven updates, e.g. last update at 10000 ms and now
        // 12500 ms gives 2500; the clamp keeps it at 0 or more.
        val staleness =
            if (lastUpdateElapsedRealtimeMs >= 0L) {
                (now - lastUpdateElapsedRealtimeMs).coerceAtLeast(0L)
            } else {
                Long.MAX_VALUE
            }

        // isMetered is null when the connectivity collector has no mobile info.
        return MobileSnapshot(
            dataSubscriptionId = snapshotSubscriptionId,
            dataConnectionSim = simCard,
            otherSimCards = emptyList(),
            ageMillis = staleness,
            isMetered = connectivityCollector.currentConnectivityInfo.mobileInfo?.isMetered,
        )
    }

    /**
     * getAndSet lets only one concurrent stop proceed past this line.
     */
    override suspend fun onStop() {
        if (!isStarted.getAndSet(false)) return

        // Only try cleanup for listeners if we were previously active
        subscriptionManager.removeOnSubscriptionsChangedListener(subscriptionListener)
        unregisterListener()
        mobileDataObserver?.let { appContext.contentResolver.unregisterContentObserver(it) }
        mobileDataObserver = null

        // Reseeding drops cells and service metadata, but visitedMcc, visitedMnc, lastDisplayInfo,
        // lastServiceState and the update time are kept.
        simCard = getInitializedSimCard(subTelephonyManager = telephonyManager)
    }

    /**
     * The state returned by collect is not passed on; a missing permission leaves the collector
     * stopped.
     */
    override suspend fun reset() {
        onStop()
        collect()
    }
}
