/*
 * Combines optional partner consent checks into one verdict on whether an adapter may proceed.
 */
package com.ixdatra.partners.models

import android.content.Context
import com.ixdatra.consent.models.ConsentData
import com.ixdatra.partners.consent.SfbxConsent
import com.ixdatra.partners.consent.TcfConsent

open class AdapterConsent(
    public val sfbx: SfbxConsent? = null,
    public val tcf: TcfConsent? = null,
) {
    public open fun validate(context: Context, consent: ConsentData): Boolean {
        if (sfbx?.validate(context, consent) == false) return false
        // A non-null tcf verdict is returned as is; null defers to the general check.
        tcf?.let { tcf -> tcf.validate(consent)?.let { return it } }
        return consent.canCollectPersonalData(context)
    }
}
