/*
 * Returns the first successful NtpClient result on the IO dispatcher, trying each server in list
 * order and each of its resolved addresses in turn.
 */
package sdk.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.InetAddress
import java.util.concurrent.CancellationException

internal class NtpQueryLauncher(private val ntpServers: List<String>) {

    suspend fun query(): SntpResult = withContext(Dispatchers.IO) {
        for (server in ntpServers) {
            try {
                val addresses = InetAddress.getAllByName(server)
                for (address in addresses) {
                    try {
                        // return@withContext leaves both loops with the first answer.
                        return@withContext NtpClient.queryNtp(address, server)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the coroutine still stops; any other error
                        // moves on to the next candidate.
                        throw e
                    } catch (e: Exception) {
                        // Try next address
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Try next server
            }
        }
        // Also reached at once when the server list is empty.
        throw RuntimeException("NTP failed: all servers/addresses tried, no success")
    }
}
