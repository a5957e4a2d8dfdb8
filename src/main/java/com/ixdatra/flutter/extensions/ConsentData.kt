/*
 * Converts ConsentData to a string-keyed map, giving the date as its time value and the source by
 * name.
 */
package com.ixdatra.flutter.extensions

import com.ixdatra.consent.models.ConsentData

fun ConsentData.toMap(): Map<String, Any?> {
    return mapOf(
        "date" to date?.time,
        "granted" to isGranted,
        "iabString" to iabString,
        "source" to source?.name
    )
}
