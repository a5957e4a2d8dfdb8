/*
 * Wraps a PartnerAdapter's id, version and context-dependent extras into an Adapter model. create
 * must be called from a coroutine.
 */
package com.ixdatra.models.factories

import android.content.Context
import com.ixdatra.models.Adapter
import com.ixdatra.partners.PartnerAdapter

object PartnerInfoFactory {

    suspend fun create(
        context: Context,
        partner: PartnerAdapter
    ): Adapter {
        return Adapter(
            extras = partner.getExtras(context),
            id = partner.id,
            version = partner.version
        )
    }
}
