// Stand-in: a small SNTP server (RFC 4330 answers) on loopback for the crowd SDK's and the Draderia SDK's time tests.
package sdk.servers

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer

/** Answers each 48-byte client request with the clock [nowMs] as receive and transmit time. */
class SntpServer(private val nowMs: () -> Long = { System.currentTimeMillis() }) : AutoCloseable {
    private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
    val port: Int get() = socket.localPort

    private val thread = Thread {
        val buffer = ByteArray(48)
        while (!socket.isClosed) {
            try {
                val request = DatagramPacket(buffer, buffer.size)
                socket.receive(request)
                val reply = ByteArray(48)
                // Version is always 4 here, where RFC 4330 servers echo the request's version; the
                // reference ID and timestamps stay zero.
                reply[0] = 0x24 // leap 0, version 4, mode 4 (server)
                reply[1] = 1 // stratum
                System.arraycopy(request.data, 40, reply, 24, 8) // originate = client transmit
                val t = ntpTimestamp(nowMs())
                System.arraycopy(t, 0, reply, 32, 8) // receive
                System.arraycopy(t, 0, reply, 40, 8) // transmit (same: no processing delay)
                socket.send(DatagramPacket(reply, reply.size, request.socketAddress))
            } catch (e: Exception) {
                if (socket.isClosed) return@Thread
            }
        }
    }.apply { isDaemon = true; start() }

    override fun close() = socket.close()

    private fun ntpTimestamp(ms: Long): ByteArray {
        val seconds = ms / 1000 + 2_208_988_800L
        val fraction = (ms % 1000) * 0x1_0000_0000L / 1000
        return ByteBuffer.allocate(8).putInt(seconds.toInt()).putInt(fraction.toInt()).array()
    }
}
