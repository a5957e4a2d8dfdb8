/*
 * Hands the database builder its migrations; the empty array registers none.
 */
package io.draderia.sdk

import androidx.room.migration.Migration

/** Schema migrations of [io.draderia.sdk.database.AnalyticsDatabase]; none while it is version 1. */
internal object Migrations {
    fun all(): Array<Migration> = emptyArray()
}
