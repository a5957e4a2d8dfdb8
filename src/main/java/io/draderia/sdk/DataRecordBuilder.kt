package io.draderia.sdk

import android.content.Context
import io.draderia.sdk.identifier.IdentifierManager
import java.util.UUID

object DataRecordBuilder {

    suspend fun buildRecord(context: Context): DataRecord {
        // The three fetches run in sequence before the record is built. The timestamp comes from
        // TrueTimeClock, not the device clock.
        val timestamp = TrueTimeClock.fetchTrueTime()
        val identifier = IdentifierManager.fetch(context)
        // A null result leaves country null and is still passed to DeviceNetworkFactory.
        val fetchResult = ConfigFetcher.fetch()

        return DataRecord(
            appId = context.packageName,
            battery = BatteryReader.read(context),
            cellular = CellularInfoFactory.collect(context),
            client = AppInfoCollector.collectAppInfo(context),
            consent = ConsentInfoReader.readConsentInfo(context),
            country = fetchResult?.geoip?.country,
            device = DeviceInfoCollector.collect(context),
            // Install id is kept in the SDK's shared preferences and created on first use
            installId = context.getSharedPreferences("io.draderia.sdk", Context.MODE_PRIVATE)
                .getPreference("uuid") { UUID.randomUUID().toString() },
            network = DeviceNetworkFactory.INSTANCE.create(fetchResult),
            timestamp = timestamp,
            type = TestType.PRESENCE,
            uid = identifier?.id,
            uidType = identifier?.type,
            wifi = WifiInfoFactory.create(context),
        )
    }
}
