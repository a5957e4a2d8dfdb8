/*
 * Lets a fragment take an Observable of locations from its host screen without knowing the host's
 * class.
 */
package com.drasario.kotlin.flow.users

import android.location.Location
import io.reactivex.Observable

/** A screen that hands its locations to the fragments it holds. */
interface LocationSource {
    val locationObserver: Observable<Location>
}
