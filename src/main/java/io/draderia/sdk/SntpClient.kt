/*
 * Asks SNTP servers for the offset between the device clock and network time. queryServers walks
 * the configured list on the IO dispatcher and returns the first good reply. query sends one
 * 48-byte client packet, checks the reply and computes the offset. The two timestamp helpers
 * convert between Unix milliseconds and the 64-bit NTP format. Each result pairs the offset with
 * elapsedRealtime captured when the reply was processed.
 */
package io.draderia.sdk

import android.os.SystemClock
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * SNTP (RFC 4330) client over the servers in [DraderiaSettings.sntpServers].
 */
object SntpClient {
    /**
     * offsetMillis is the amount to add to the local wall clock to get server time.
     * elapsedRealtimeAtSync is the monotonic clock reading taken after the reply arrived.
     */
    class SntpResult(val offsetMillis: Long, val elapsedRealtimeAtSync: Long, val server: String)

    private const val NTP_PACKET_SIZE = 48
    /**
     * The number of seconds between the NTP epoch in 1900 and the Unix epoch in 1970.
     */
    private const val OFFSET_1900_TO_1970 = 2_208_988_800L

    /** The first server that answers gives the result; throws when none does. */
    suspend fun queryServers(): SntpResult = withContext(Dispatchers.IO) {
        var error: Throwable? = null
        // Servers are tried in list order. An empty list goes straight to the throw, with a null
        // cause.
        for (server in DraderiaSettings.sntpServers) {
            try {
                return@withContext query(server)
            } catch (e: Exception) {
                error = e
            }
        }
        throw IOException("SNTP: no server answered", error)
    }

    private fun query(server: String): SntpResult {
        val host = server.substringBeforeLast(':')
        // The port is the text after the last colon, or 123 when there is no colon. A non-numeric
        // port throws here, and queryServers moves on to the next server.
        val port = server.substringAfterLast(':', "123").toInt()
        DatagramSocket().use { socket ->
            socket.soTimeout = 3000
            val request = ByteArray(NTP_PACKET_SIZE)
            request[0] = 0x1B // LI 0, version 3, mode 3 (client)
            val t0 = System.currentTimeMillis()
            // The transmit timestamp goes in bytes 40 to 47. A server echoes it back as the
            // originate timestamp, which is checked below.
            writeTimestamp(request, 40, t0)
            // Connected, so a closed port fails at once instead of at the timeout.
            socket.connect(InetAddress.getByName(host), port)
            socket.send(DatagramPacket(request, request.size))
            val response = DatagramPacket(ByteArray(NTP_PACKET_SIZE), NTP_PACKET_SIZE)
            // receive blocks for up to the 3000 ms socket timeout and then throws, which sends
            // queryServers on to the next server.
            socket.receive(response)
            val t3 = System.currentTimeMillis()
            val data = response.data
            // The low three bits of byte 0 are the mode, and 4 means a server reply. Stratum 0
            // marks a kiss-of-death or unsynchronized reply, and values above 15 are outside the
            // valid range.
            val mode = data[0].toInt() and 0x7
            val stratum = data[1].toInt() and 0xff
            if (mode != 4 || stratum == 0 || stratum > 15) throw IOException("SNTP: bad reply from $server")
            // Both sides pass through the same millisecond conversion, so a true echo compares
            // equal even though t0 was rounded into NTP form.
            if (readTimestamp(data, 24) != readTimestamp(request, 40)) throw IOException("SNTP: reply to another request")
            val t1 = readTimestamp(data, 32)
            val t2 = readTimestamp(data, 40)
            // Example: t0 = 1000, t1 = 1600, t2 = 1601 and t3 = 1201 give (600 + 400) / 2 = 500
            // ms, meaning the server is half a second ahead. The network delay cancels out when it
            // is equal in both directions.
            return SntpResult(((t1 - t0) + (t2 - t3)) / 2, SystemClock.elapsedRealtime(), server)
        }
    }

    private fun readTimestamp(buffer: ByteArray, offset: Int): Long {
        var seconds = 0L
        var fraction = 0L
        // Each byte is masked with 0xff so that its sign does not spread into the higher bits.
        for (i in 0 until 4) seconds = (seconds shl 8) or (buffer[offset + i].toLong() and 0xff)
        for (i in 4 until 8) fraction = (fraction shl 8) or (buffer[offset + i].toLong() and 0xff)
        // The 32-bit fraction counts units of 1/2^32 second, so multiplying by 1000 and dividing
        // by 2^32 gives milliseconds; for example, 0x80000000 is 500 ms.
        return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000 / 0x1_0000_0000L
    }

    private fun writeTimestamp(buffer: ByteArray, offset: Int, millis: Long) {
        val seconds = millis / 1000 + OFFSET_1900_TO_1970
        // Example: a millis value of 1500 gives a fraction of 500 × 2^32 / 1000 = 2147483648,
        // which is written big-endian as 80 00 00 00.
        val fraction = (millis % 1000) * 0x1_0000_0000L / 1000
        for (i in 0 until 4) buffer[offset + i] = (seconds shr (24 - 8 * i)).toByte()
        for (i in 0 until 4) buffer[offset + 4 + i] = (fraction shr (24 - 8 * i)).toByte()
    }
}
