package io.draderia.sdk

import android.content.Context
import io.draderia.sdk.identifier.IdentifierType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the Huawei advertising ID through reflection on the HMS Ads identifier client.
 *
 * Fails if the ID is missing or empty, is rejected by [UuidHelper.isZeroUuid],
 * or if limit ad tracking is enabled.
 */
internal object HuaweiAdIdProvider : IdentifierProvider {
    override suspend fun run(context: Context): Identifier =
        withContext(Dispatchers.IO) {
            // Throws if the HMS Ads identifier class is absent. Nothing here catches it.
            val client = Class.forName("com.huawei.hms.ads.identifier.AdvertisingIdClient")
            val adIdInfo = client.getMethod("getAdvertisingIdInfo", Context::class.java).invoke(null, context)!!
            val id = adIdInfo.javaClass.getMethod("getId").invoke(adIdInfo) as? String
            // Each require throws IllegalArgumentException, so an empty, zero or tracking-limited
            // ID fails the call instead of returning null.
            require(!id.isNullOrEmpty())
            require(!UuidHelper.isZeroUuid(id))
            require(!(adIdInfo.javaClass.getMethod("isLimitAdTrackingEnabled").invoke(adIdInfo) as Boolean))
            Identifier(id, IdentifierType.HUAWEI)
        }
}
