/*
 * Wraps the ban description whose fields match BannedActivity.newIntent's arguments.
 */
package com.drasario.kotlin.flow.banned

class BannedModels {
    /** The account's ban (also a bus event); expiryDate in ms since the epoch, 0 when none. */
    data class BanStatus(val isBanned: Boolean, val reason: String, val message: String, val expiryDate: Long, val banId: String)
}
