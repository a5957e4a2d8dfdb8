/*
 * Gson stores these by constant name, so a renamed constant no longer matches consents already
 * stored.
 */
package com.ixdatra.consent.models

enum class ConsentSource {
    /** The consent dialog. */
    CMP,
    /** The host app's own setting. */
    APP,
}
