/*
 * Defines the SDK's analytics event names as string constants and sends events to two places.
 * pushEvent and pushError hand events to SDKState, but only while SdkConfiguration reports
 * analytics enabled. logConfiguration and logPermissions turn the current configuration or
 * permission state into a fixed set of events under the "tag_transmit" tag. pushHostAnalyticEvent
 * instead feeds an AnalyticsEventCallback set from outside: it holds up to sixteen events in a
 * queue until a callback exists, then delivers them on the main thread. The queue and the callback
 * live in the companion object, so every instance shares them.
 */
package com.pelmelix.m2sdk.utils

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.pelmelix.m2sdk.configuration.SdkConfiguration
import com.pelmelix.m2sdk.external.AnalyticsEventCallback
import com.pelmelix.m2sdk.external.SDKState
import com.pelmelix.m2sdk.permissions.PermissionChecker

/**
 * To store all events we track on FirebaseAnalytics.
 */
class FirebaseAnalyticsEvents {
    /**
     * Event-name constants and shared state. Only the NDT, MNSI, NO_SIGNAL and WIFI prefixes are
     * used here, by pushEventForAll, which joins each one to an event name. For example, "x"
     * becomes "ndt_x", "mnsi_x", "no_signal_x" and "wifi_x".
     */
    companion object {
        const val FIREBASE_TAG_LOCATION = "location_"
        const val FIREBASE_TAG_NDT = "ndt_"
        const val FIREBASE_TAG_MNSI = "mnsi_"
        const val FIREBASE_TAG_NO_SIGNAL = "no_signal_"
        const val FIREBASE_TAG_WIFI = "wifi_"

        const val NDT_SERVER_LIST_EMPTY = "ndt_server_list_empty"

        const val RTBF_EXECUTED = "rtbf_executed"
        const val RTBF_LOCAL_WIPE = "rtbf_local_wipe"
        const val RTBF_SERVER_202 = "rtbf_server_202"
        const val RTBF_SERVER_202_NO_MATCH = "rtbf_server_202_no_match"
        const val RTBF_SERVER_400 = "rtbf_server_400"
        const val RTBF_SERVER_500 = "rtbf_server_500"
        const val RTBF_SERVER_REQUEST = "rtbf_server_request"
        const val RTBF_SERVER_REQUEST_NO_NEED = "rtbf_server_request_no_need"
        const val RTBF_LOCAL_WIPE_ERROR = "rtbf_local_wipe_error"
        const val DB_DELETE_TOTAL = "_de_delete_total"
        const val DB_DELETE_START = "_de_delete_start"
        const val DB_DELETE_END = "_de_delete_end"
        const val DB_DELETE_ERROR = "_de_delete_error"
        const val DB_DELETE_NOTHING_TO_DELETE = "_de_delete_nothing_to_delete"

        const val TRANSMIT_BUILD = "transmit_build"
        const val TRANSMIT_BUILD_ERROR = "transmit_build_error"
        const val TRANSMIT_BUILD_MARKED = "transmit_build_marked"
        const val TRANSMIT_BUILD_HAS_RECORDS = "transmit_build_has_records"
        const val TRANSMIT_BUILD_PACKETS_BUILT = "transmit_build_packets_built"
        const val TRANSMIT_ENTRY_UNDER_100 = "transmit_entry_under_100"
        const val TRANSMIT_ENTRY_OVER_100 = "transmit_entry_over_100"
        const val TRANSMIT_ENTRY_OVER_200 = "transmit_entry_over_200"
        const val TRANSMIT_ENTRY_OVER_300 = "transmit_entry_over_300"
        const val TRANSMIT_ENTRY_OVER_400 = "transmit_entry_over_400"
        const val TRANSMIT_ENTRY_OVER_500 = "transmit_entry_over_500"
        const val TRANSMIT_ENTRY_OVER_600 = "transmit_entry_over_600"
        const val TRANSMIT_SUBMIT = "transmit_submit"
        const val TRANSMIT_SUBMIT_ERROR = "transmit_submit_error"
        const val TRANSMIT_SUBMIT_DUPLICATE = "transmit_submit_duplicate"
        const val TRANSMIT_SUBMIT_ERROR_NO_HOST = "transmit_submit_error_no_host"
        const val TRANSMIT_SUBMIT_ERROR_TIMEOUT = "transmit_submit_error_timeout"
        const val TRANSMIT_TOO_OLD = "transmit_files_too_old"
        const val TRANSMIT_SUBMIT_NOT_SUCCESS = "transmit_submit_not_success"
        const val TRANSMIT_SUBMIT_SUCCESS = "transmit_submit_success"
        const val TRANSMIT_FILES_NOT_EMPTY = "transmit_files_not_empty"
        const val TRANSMIT_SUBMIT_TRY_DELETE_FILES = "transmit_submit_try_delete_files"
        const val TRANSMIT_SUBMIT_FILE = "transmit_submit_file"
        const val TRANSMIT_SUBMIT_FILES_DELETED = "transmit_submit_files_deleted"
        const val TRANSMIT_FILES_NOT_DELETED = "transmit_files_not_deleted"

        const val TAM_ALARM_OVERDUE = "TAM_alarm_overdue"
        const val TAM_ALARM_MANAGER_STARTED = "TAM_alarm_manager_started"
        const val TAM_ALARM_TRIGGERED = "TAM_alarm_triggered"
        const val TAM_START_TRANSMISSION_ATTEMPT = "TAM_start_transmit_attempt"
        const val TAM_RUN_TRANSMIT_DATA = "TAM_run_transmit_data"
        const val TAM_TRANSMIT_FAILED_DOZE = "TAM_transmit_failed_doze"
        const val TAM_RUN_MON_STATS = "TAM_run_mon_stats"
        const val TAM_SET_UP_ALARM = "TAM_set_up_alarm"
        const val TP_STEP_MON_STATS_FAILURE = "TP_Step_mon_stats_failure"
        const val TP_STEP_MON_STATS_ATTEMPT = "TP_Step_mon_stats_attempt"
        const val TP_STEP_MON_STATS_SUCCESS = "TP_Step_mon_stats_success"
        const val TP_STEP_MON_STATS_FAILED_NO_INTERNET = "TP_Step_mon_stats_failed_no_internet"
        const val TP_STEP_MON_STATS_RETRY_COUNT = "TP_Step_mon_stats_retry_count_"
        const val TP_STEP_TRANSMIT_DATA_FAILURE = "TP_Step_transmit_data_failure"
        const val TP_STEP_TRANSMIT_DATA_ATTEMPT = "TP_Step_transmit_data_attempt"
        const val TP_STEP_TRANSMIT_DATA_SUCCESS = "TP_Step_transmit_data_success"
        const val TP_STEP_TRANSMIT_DATA_FAILED_NO_INTERNET = "TP_Step_transmit_data_failed_no_internet"
        const val TP_STEP_TRANSMIT_DATA_RETRY_COUNT = "TP_Step_transmit_data_retry_count_"
        const val NDT_TEST_USER_NOT_SAVED = "ndt_test_user_not_saved"
        const val NDT_TEST_USER_SAVED = "ndt_test_user_saved"
        const val NDT_TEST_AUTO_FULL_SAVED = "ndt_test_auto_full_saved"
        const val NDT_TEST_AUTO_FULL_NOT_SAVED = "ndt_test_auto_full_not_saved"
        const val NDT_TEST_AUTO_LATENCY_SAVED = "ndt_test_auto_latency_saved"
        const val NDT_TEST_AUTO_LATENCY_NOT_SAVED = "ndt_test_auto_latency_not_saved"
        const val NDT_TEST_TOTAL_SAVED = "ndt_test_total_saved"
        const val NDT_TEST_TOTAL_NOT_SAVED = "ndt_test_total_not_saved"
        const val NDT_TEST_TOTAL_FAILED = "ndt_test_total_failed"
        const val NDT_TEST_FAILED_USER = "ndt_test_failed_user"
        const val NDT_TEST_FAILED_AUTO_FULL = "ndt_test_failed_auto_full"
        const val NDT_TEST_FAILED_AUTO_LATENCY = "ndt_test_failed_auto_latency"
        const val NDT_TEST_CONFIG_UPDATE_FAILED_30 = "ndt_test_config_update_failed_30"
        const val NDT_TEST_CONNECTION_TYPE_ERROR = "ndt_test_connection_type_error"
        const val NDT_TEST_SERVER_NULL = "ndt_test_server_null"
        const val POLICY_UPDATE_FAILED_30 = "policy_update_failed_30"

        const val LOCATION_COLLECTION_RUNNING = "location_collection_running"
        const val NDT_PACKETLOSS_NULL = "ndt_packetloss_null"
        const val WIFI_COLLECTION_RUNNING = "wifi_collection_running"
        const val NETWORK_COLLECTION_RUNNING = "network_collection_running"

        const val SCAN_RESULT_SSID_NOT_MATCHED = "scan_result_ssid_not_matched"
        const val SCAN_RESULT_SSID_CHECK = "scan_result_ssid_check"

        // Permissions Logging
        const val PERMISSIONS_LOCATION_READ_PHONE_DENIED = "permissions_location_read_phone_denied"
        const val PERMISSIONS_LOCATION_ONLY_ACCEPTED = "permissions_location_only_accepted"
        const val PERMISSIONS_READ_PHONE_ONLY_ACCEPTED = "permissions_read_phone_only_accepted"
        const val PERMISSIONS_LOCATION_READ_PHONE_ACCEPTED = "permissions_location_read_phone_accepted"
        const val PERMISSIONS_TOTAL = "permissions_total"

        // Configuration Logging
        const val CONFIGURATION_TOTAL = "configuration_total"
        const val CONFIGURATION_SHARING_DISABLED = "configuration_sharing_disabled"
        const val CONFIGURATION_SHARING_ENABLED = "configuration_sharing_enabled"
        const val CONFIGURATION_TRANSMISSION_DISABLED = "configuration_transmission_disabled"
        const val CONFIGURATION_TRANSMISSION_ENABLED = "configuration_transmission_enabled"

        // UPnP
        const val UPNP_SCAN_START = "upnp_scan_start"
        const val UPNP_SCAN_RECORD_SAVED = "upnp_scan_record_saved"
        const val UPNP_SCAN_NO_DEVICES_SAVED_JSON = "upnp_scan_no_devices_to_saved"
        const val UPNP_SCAN_STOP = "upnp_scan_stop"
        const val UPNP_SCAN_NETWORK_ERROR = "upnp_scan_network_error"
        const val UPNP_SCAN_NO_DEVICES_FOUND = "upnp_scan_no_devices_found"
        const val UPNP_SCAN_ERROR_SEARCH_REQUEST = "upnp_scan_error_search_request"
        const val UPNP_SCAN_ERROR_PARSING_XML = "upnp_scan_error_parsing_xml"
        const val UPNP_SCAN_ERROR_BUILDING_JSON = "upnp_scan_error_building_json"
        const val UPNP_SCAN_NETWORK_ERROR_OPENING_XML = "upnp_scan_network_error_opening_xml"

        /**
         * Pairs of (name, extras) that pushHostAnalyticEvent queued while no callback was set. It
         * is a var because a failure in that method swaps in a fresh list instead of clearing this
         * one.
         */
        private var analyticsEventArrayList = ArrayList<Pair<String, Bundle?>>()

        var _instance: FirebaseAnalyticsEvents? = null

        @JvmField
        var analyticsEventCallback: AnalyticsEventCallback? = null
    }

    /**
     * Logs the configuration
     */
    internal fun logConfiguration() {
        // Always pushes exactly three events in a fixed order: the total, then one of the sharing
        // pair, then one of the transmission pair. So within each pair the enabled and disabled
        // counts add up to configuration_total.
        val configuration = SdkConfiguration.getInstance()
        val firebaseTag = "tag_transmit"
        pushEvent(firebaseTag, CONFIGURATION_TOTAL)
        if (configuration.isCrowdSourceSharingOn()) {
            pushEvent(firebaseTag, CONFIGURATION_SHARING_ENABLED)
        } else {
            pushEvent(firebaseTag, CONFIGURATION_SHARING_DISABLED)
        }

        if (configuration.isTransmitting()) {
            pushEvent(firebaseTag, CONFIGURATION_TRANSMISSION_ENABLED)
        } else {
            pushEvent(firebaseTag, CONFIGURATION_TRANSMISSION_DISABLED)
        }
    }

    /**
     * Logs the location and read phone permissions
     */
    internal fun logPermissions(context: Context) {
        // Pushes permissions_total plus exactly one of four mutually exclusive outcomes. For
        // example, location granted and read-phone denied gives permissions_total followed by
        // permissions_location_only_accepted.
        val locationPermissions = PermissionChecker.hasLocationPermission(context)
        val readPhonePermissions = PermissionChecker.hasReadPhonePermission(context)
        val firebaseTag = "tag_transmit"
        pushEvent(firebaseTag, PERMISSIONS_TOTAL)
        if (locationPermissions && readPhonePermissions) {
            pushEvent(firebaseTag, PERMISSIONS_LOCATION_READ_PHONE_ACCEPTED)
        } else if (locationPermissions) {
            pushEvent(firebaseTag, PERMISSIONS_LOCATION_ONLY_ACCEPTED)
        } else if (readPhonePermissions) {
            pushEvent(firebaseTag, PERMISSIONS_READ_PHONE_ONLY_ACCEPTED)
        } else {
            pushEvent(firebaseTag, PERMISSIONS_LOCATION_READ_PHONE_DENIED)
        }
    }

    /**
     * Logs the specified throwable.
     * @param t The Throwable to log.
     */
    fun pushError(t: Throwable) {
        // While analytics is disabled, the throwable is dropped and nothing is recorded.
        if (SdkConfiguration.getInstance().analyticsEnabled) {
            SDKState.getInstance().pushError(t)
        }
    }

    /**
     * Pushes an event with the specified tag and event.
     */
    fun pushEvent(tag: String, event: String) {
        // The bundle carries only the tag, under "fb_tag_key"; the event name travels as the
        // pair's first element. The analytics flag is read on every call, so switching it takes
        // effect at once. When it is off, the bundle is built but discarded.
        val bundle = Bundle()
        bundle.putString("fb_tag_key", tag)
        if (SdkConfiguration.getInstance().analyticsEnabled) {
            SDKState.getInstance().pushLogEvent(Pair(event, bundle))
        }
    }

    /**
     * Pushes an event with the specified tag and event for all sub tags.
     *
     * The event is pushed once with each of the "ndt_", "mnsi_", "no_signal_"
     * and "wifi_" prefixes.
     */
    fun pushEventForAll(tag: String, event: String) {
        pushEvent(tag, FIREBASE_TAG_NDT + event)
        pushEvent(tag, FIREBASE_TAG_MNSI + event)
        pushEvent(tag, FIREBASE_TAG_NO_SIGNAL + event)
        pushEvent(tag, FIREBASE_TAG_WIFI + event)
    }

    // While no callback is set, a few events are queued; they are delivered
    // on the main thread together with the next event once a callback is set.
    fun pushHostAnalyticEvent(name: String, extras: Bundle? = null) {
        // Unlike pushEvent, this path does not check analyticsEnabled. The host callback receives
        // events either way.
        try {
            if (analyticsEventCallback == null) {
                // The check runs before the add, so the sizes 0 through 15 still accept an event
                // and the queue stops at sixteen entries. For example, with 16 queued, a
                // seventeenth event is silently dropped.
                if (analyticsEventArrayList.size <= 15) {
                    analyticsEventArrayList.add(Pair<String, Bundle?>(name, extras))
                }

                // Queued events are not delivered here. They wait for a later call made after a
                // callback has been set.
                return
            } else {
                // The queue is copied before it is cleared, so the posted block walks its own
                // list. Calls made before that block runs start filling the emptied queue again.
                val listCopy = if (analyticsEventArrayList.isNotEmpty()) {
                    ArrayList(analyticsEventArrayList).apply { analyticsEventArrayList.clear() }
                } else {
                    null
                }

                // Delivery is posted to the main looper whatever thread the caller is on. This
                // method returns before any callback runs.
                Handler(Looper.getMainLooper()).post {
                    listCopy?.forEach {
                        // The callback is read again when the block runs. If it has been set back
                        // to null by then, both the queued events and the current one are lost,
                        // because the queue was already cleared.
                        analyticsEventCallback?.onNewEvent(it.first, it.second)
                    }

                    // The current event is delivered after every queued one, so the host sees
                    // events in the order they were pushed.
                    analyticsEventCallback?.onNewEvent(name, extras)
                }
            }
        } catch (e: Exception) {
            // Any exception throws away all queued events; the event being pushed is not queued
            // either.
            analyticsEventArrayList = ArrayList()
        }
    }
}
