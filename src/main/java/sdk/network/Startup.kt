/*
 * Starts the SDK by delegating to SdkBootstrap.initTrueTimeAndSchedule with the given context.
 */
package sdk.network

import android.content.Context

suspend fun startup(context: Context) {
    SdkBootstrap.initTrueTimeAndSchedule(context)
}
