/*
 * Hands the stored SntpResult to TrueTimeProvider.applySyncResult when run.
 */
package sdk.network

internal class ApplySyncResultTask(private val source: SntpResult)  {

    fun run() {
        TrueTimeProvider.applySyncResult(source)
    }
}
