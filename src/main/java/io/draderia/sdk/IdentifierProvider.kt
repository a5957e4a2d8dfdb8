/*
 * Having a single method lets a Kotlin lambda serve as a provider.
 */
package io.draderia.sdk

import android.content.Context

/**
 * A source of ad identifiers: suspends, receives a Context and answers an identifier.
 */
fun interface IdentifierProvider {
   suspend fun run(context: Context): Identifier?
}
