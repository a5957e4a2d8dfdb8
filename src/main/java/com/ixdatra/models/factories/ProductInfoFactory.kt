/*
 * Copies a ProductSdk's name and version into a ProductInfo model.
 */
package com.ixdatra.models.factories

import com.ixdatra.models.ProductInfo
import com.ixdatra.products.ProductSdk

object ProductInfoFactory {

    fun create(product: ProductSdk): ProductInfo {
        return ProductInfo(product.name, product.version)
    }
}
