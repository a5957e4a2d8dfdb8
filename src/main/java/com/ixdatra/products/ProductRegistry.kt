/*
 * Finds product SDK singletons declared in the app manifest's meta-data and publishes them in
 * products. loadProducts continues only when the flag's set() succeeds. It then collects the
 * matching class names, loads each class by reflection, reads its Kotlin object INSTANCE field and
 * logs each SDK's name and version.
 */
package com.ixdatra.products

import android.content.Context
import android.content.pm.PackageManager
import com.ixdatra.IxdatraLog
import com.ixdatra.atomic.AtomicFlag
import com.ixdatra.extensions.getCompatApplicationInfo
import com.ixdatra.internal.extensions.getStringSafely

internal object ProductRegistry {

    private val initFlag = AtomicFlag()

    var products = emptyList<ProductSdk>()
        private set

    fun loadProducts(context: Context) {
        if (!initFlag.set()) return
        val classes = findProductClassNames(context)
            .distinct()
            .mapNotNull {
                // A name that cannot be loaded is dropped silently, and so is a class without a
                // static INSTANCE that casts to ProductSdk.
                runCatching {
                    Class.forName(it)
                }.getOrNull()
            }
        val sdks = classes.mapNotNull {
            runCatching {
                it.getField("INSTANCE")[null] as ProductSdk
            }.getOrNull()
        }
        sdks.forEach {
            IxdatraLog.i("${it.name} SDK - Version ${it.version}")
        }
        products = sdks
    }

    private fun findProductClassNames(
        context: Context
    ) = runCatching {
        val metaData = context.packageManager.getCompatApplicationInfo(
            context.packageName, PackageManager.GET_META_DATA
        ).metaData
        // A product is a manifest meta-data key naming a class, whose value is
        // "ixdatra-product".
        metaData.keySet().filter {
            metaData.getStringSafely(it) == "ixdatra-product"
        }
    }.getOrNull() ?: emptyList()
}
