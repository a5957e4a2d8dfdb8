/*
 * Describes one collected record, which Gson serializes under the names in each SerializedName
 * annotation; optional sections default to null when not supplied.
 */
package io.draderia.sdk

import com.google.gson.annotations.SerializedName
import io.draderia.sdk.identifier.IdentifierType
import java.util.Date

/**
 * Only appId, client, device, installId, network, timestamp and type have to be passed; platform
 * and sdkVersion have fixed defaults that a caller can still override.
 */
data class DataRecord(
    @SerializedName("appId") val appId: String,
    @SerializedName("battery") val battery: BatteryInfo? = null,
    @SerializedName("cellular") val cellular: CellularInfo? = null,
    @SerializedName("client") val client: AppInfo,
    @SerializedName("consent") val consent: ConsentInfo? = null,
    @SerializedName("country") val country: String? = null,
    @SerializedName("device") val device: DeviceInfo,
    @SerializedName("installId") val installId: String,
    @SerializedName("location") val location: DeviceLocation? = null,
    @SerializedName("network") val network: DeviceNetwork,
    @SerializedName("platform") val platform: String = "android",
    @SerializedName("sdkVersion") val sdkVersion: String = "1.1.2",
    @SerializedName("speedtest") val speedtest: SpeedtestResult? = null,
    @SerializedName("timestamp") val timestamp: Date,
    @SerializedName("type") val type: TestType,
    @SerializedName("uid") val uid: String? = null,
    @SerializedName("uidType") val uidType: IdentifierType? = null,
    @SerializedName("wifi") val wifi: WifiInfoModel? = null,
)
