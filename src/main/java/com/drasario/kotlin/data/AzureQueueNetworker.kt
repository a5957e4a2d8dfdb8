/*
 * sendLocation posts a location message to queue/location through BackendClient and reports only
 * whether the backend queued it.
 */
package com.drasario.kotlin.data

import com.drasario.AccountApplication

/**
 * Messages to the backend's queues; the backend handles them later and answers only that it
 * took them.
 */
object AzureQueueNetworker {

    class LocationMessage(val userId: Int, val city: String, val countryName: String?, val countryCode: String?,
                          val latitude: Double, val longitude: Double)
    class QueuedAnswer(val queued: Boolean)

    fun sendLocation(city: String, countryName: String?, countryCode: String?, callback: (Boolean) -> Unit) {
        /**
         * The coordinates come from AccountApplication.getLocation's pair, first as latitude and
         * second as longitude, never from the caller.
         */
        val location = AccountApplication.getLocation()
        BackendClient.post("queue/location", LocationMessage(AccountApplication.getUserId(), city, countryName, countryCode,
            location.first, location.second), QueuedAnswer::class.java) {
            callback(it?.queued == true)
        }
    }
}
