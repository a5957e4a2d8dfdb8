/*
 * Sends one SNTP client request over UDP and computes clock offset and round-trip delay from the
 * reply. Local times come from one wall-clock reading plus SystemClock.elapsedRealtimeNanos
 * deltas, so a wall-clock change during the exchange does not skew them. The reply is checked for
 * mode, leap indicator, delay range and timestamp order before an SntpResult is returned. Every
 * failure is thrown as an exception.
 */
package sdk.network

import android.os.SystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Minimal SNTP client */
object NtpClient {
    private const val NTP_PORT = 123

    /** UDP port queried; tests point it at a local server. */
    @Volatile
    internal var port: Int = NTP_PORT
    private const val NTP_PACKET_SIZE = 48
    private const val NTP_MODE_CLIENT = 3
    private const val NTP_VERSION = 4
    private const val OFFSET_1970 = 2208988800L // seconds between 1900 and 1970

    /**
     * Reads four bytes big-endian as an unsigned value. Masking each byte with 0xff stops negative
     * bytes from sign-extending into the Long.
     */
    private fun readUint32(buffer: ByteArray, offset: Int): Long {
        val b0 = buffer[offset].toLong() and 0xff
        val b1 = buffer[offset + 1].toLong() and 0xff
        val b2 = buffer[offset + 2].toLong() and 0xff
        val b3 = buffer[offset + 3].toLong() and 0xff
        return (b0 shl 24) or (b1 shl 16) or (b2 shl 8) or b3
    }

    fun queryNtp(server: InetAddress, serverName: String): SntpResult {
        val deviceWallTime = System.currentTimeMillis() // t0 (local wall clock)
        val deviceMonoAtRequest = SystemClock.elapsedRealtimeNanos()

        val buffer = ByteArray(NTP_PACKET_SIZE)
        // The first byte packs leap indicator 0, version 4 in bits 3 to 5 and client mode 3 in the
        // low bits, giving 0x23.
        buffer[0] = ((NTP_VERSION shl 3) or NTP_MODE_CLIENT).toByte()

        DatagramSocket().use { socket ->
            socket.soTimeout = 5000

            // --- transmit timestamp
            val nowMonoNanos = SystemClock.elapsedRealtimeNanos()
            val diffMs = (nowMonoNanos - deviceMonoAtRequest) / 1_000_000
            val deviceTime = deviceWallTime + diffMs

            val t1 = deviceTime
            val seconds = t1 / 1000L + OFFSET_1970
            // Milliseconds become a 32-bit binary fraction of a second: 500 ms gives 500 * 2^32 /
            // 1000 = 0x80000000.
            val fraction = (t1 % 1000L) * (1L shl 32) / 1000L

            val t1buf = ByteArray(8)
            ByteBuffer.wrap(t1buf).order(ByteOrder.BIG_ENDIAN).apply {
                putInt((seconds and 0xFFFFFFFFL).toInt())
                putInt((fraction and 0xFFFFFFFFL).toInt())
            }
            // Offset 40 is the transmit timestamp field of the 48-byte packet.
            System.arraycopy(t1buf, 0, buffer, 40, 8)

            val req = DatagramPacket(buffer, buffer.size, server, port)
            socket.send(req)

            val resp = DatagramPacket(ByteArray(NTP_PACKET_SIZE), NTP_PACKET_SIZE)
            // Blocks until a reply arrives. With the 5000 ms timeout set above, a lost reply ends
            // in SocketTimeoutException.
            socket.receive(resp)

            val nowMonoNanosResponse = SystemClock.elapsedRealtimeNanos()
            val diffMsResponse = (nowMonoNanosResponse - deviceMonoAtRequest) / 1_000_000
            val tDevice = deviceWallTime + diffMsResponse

            val data = resp.data
            if (data.size < NTP_PACKET_SIZE) {
                throw RuntimeException("Invalid NTP response length: ${data.size}")
            }

            // The leap indicator is the top two bits and the mode the low three; leap 3 signals an
            // unsynchronized server.
            val leap = (data[0].toInt() ushr 6) and 0b11
            val mode = data[0].toInt() and 0b111

            val okMode = (mode == 4 || mode == 5) // server or broadcast
            if (!okMode) throw RuntimeException("Invalid mode: $mode")
            if (leap == 3) throw RuntimeException("Server unsynchronized (leap=3)")

            fun readTimestamp(offset: Int): Long {
                val sec = readUint32(data, offset) - OFFSET_1970
                val frac = readUint32(data, offset + 4)
                // This reverses the fraction encoding: 0x80000000 * 1000 ushr 32 gives 500 ms.
                val ms = (sec * 1000) + ((frac * 1000) ushr 32)
                return ms
            }

            // Offset 32 holds the server's receive time and offset 40 its transmit time.
            val t2 = readTimestamp(32)
            val t3 = readTimestamp(40)

            // Example: deviceTime 1000, t2 1100, t3 1110 and tDevice 1030 give delay 30 - 10 = 20,
            // offset (100 + 80) / 2 = 90 and ntpTime 1120.
            val delay = (tDevice - deviceTime) - (t3 - t2)
            val offset = ((t2 - deviceTime) + (t3 - tDevice)) / 2
            val ntpTime = tDevice + offset

            // Rejects a negative delay or one above 10 seconds, and a server transmit time more
            // than one second before its receive time.
            if (delay < 0 || delay > 10000) {
                throw RuntimeException("Unreasonable delay: $delay ms")
            }
            if (t3 < t2 - 1000) {
                throw RuntimeException("Server timestamps inconsistent: t3 < t2 by ${t2 - t3} ms")
            }

            return SntpResult(offset, delay, ntpTime, serverName)
        }
    }
}
