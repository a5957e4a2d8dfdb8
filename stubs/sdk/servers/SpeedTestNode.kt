// Stand-in: a small speed-test node on loopback for the crowd SDK's and the Draderia SDK's tests
// (node info, a streaming download, an upload that counts bytes, and a TCP port for latency connects).
package sdk.servers

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** GET /node, GET /down (streams until the client leaves), POST /up (reads and counts). */
class SpeedTestNode : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16)
    private val latency = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val uploadedBytes = AtomicLong()
    val downloadedBytes = AtomicLong()
    val latencyConnects = AtomicInteger()

    val port: Int get() = http.address.port
    /** Port that accepts and closes TCP connections, for the latency measurement. */
    val latencyPort: Int get() = latency.localPort
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        http.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        http.createContext("/node") { ex ->
            val body = """{"colo":"LOC","city":"Loopback","country":"ZZ","asn":"64500"}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        http.createContext("/down") { ex ->
            ex.sendResponseHeaders(200, 0) // chunked, no end
            val chunk = ByteArray(64 * 1024) { it.toByte() }
            try {
                ex.responseBody.use { out ->
                    while (true) {
                        out.write(chunk)
                        downloadedBytes.addAndGet(chunk.size.toLong())
                    }
                }
            } catch (_: Exception) {
                // the client closed the connection
            }
        }
        http.createContext("/up") { ex ->
            val buffer = ByteArray(64 * 1024)
            try {
                ex.requestBody.use { input ->
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        uploadedBytes.addAndGet(n.toLong())
                    }
                }
                ex.sendResponseHeaders(200, -1)
            } catch (_: Exception) {
            } finally {
                ex.close()
            }
        }
        http.start()
        Thread {
            while (!latency.isClosed) {
                try {
                    latency.accept().close()
                    latencyConnects.incrementAndGet()
                } catch (_: Exception) {
                }
            }
        }.apply { isDaemon = true; start() }
    }

    override fun close() {
        latency.close()
        http.stop(0)
    }
}
