/*
 * Resolves a host name to IPv4 or IPv6 addresses by POSTing a hand-built wire-format DNS query
 * over HTTPS and timing each phase of the exchange. resolve picks the query type, and performQuery
 * opens the connection through a timing socket factory, sends the bytes from constructDnsQuery and
 * passes the response body to parseDnsResponse, which uses skipName to step over encoded names.
 * The endpoint and server name are volatile companion fields shared by all instances and read anew
 * on each query. Each outcome, including a thrown exception, is returned as a DnsResult rather
 * than propagated.
 */
package sdk.network.data.remote.doh

import android.os.SystemClock
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Random
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import sdk.data.model.network.DnsResult
import sdk.network.TimedSslSocketFactory

class DnsOverHttpClient {
    companion object {
        /** Resolver endpoint and the name its certificate is checked against; tests point them here. */
        @Volatile
        internal var endpointUrl: String = "https://8.8.8.8/dns-query"
        @Volatile
        internal var serverName: String = "dns.google"
    }

    private val random = Random()

    /**
     * The IP version becomes the DNS QTYPE: V4 asks for A records (1) and V6 for AAAA records
     * (28).
     */
    fun resolve(host: String, version: IpVersion = IpVersion.V4): DnsResult {
        val typeInt = when (version) {
            IpVersion.V4 -> 1
            IpVersion.V6 -> 28
        }

        return performQuery(host, typeInt)
    }

    private fun performQuery(host: String, type: Int): DnsResult {
        var connection: HttpURLConnection? = null
        try {
            val startSetup = SystemClock.elapsedRealtimeNanos()

            val url = URL(endpointUrl)
            connection = url.openConnection() as HttpURLConnection
            val factory = TimedSslSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory())

            // Only an HTTPS connection gets the timing factory and the custom verifier; the
            // verifier checks the certificate against serverName instead of the URL host, so an
            // IP-literal endpoint can still be verified against a named server.
            if (connection is HttpsURLConnection) {
                connection.sslSocketFactory = factory
                connection.hostnameVerifier = HostnameVerifier { _, session ->
                    HttpsURLConnection.getDefaultHostnameVerifier().verify(serverName, session)
                }
            }

            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.doInput = true
            connection.useCaches = false
            connection.connectTimeout = 5000
            connection.readTimeout = 5000

            // Headers
            connection.setRequestProperty("Host", serverName)
            connection.setRequestProperty("Content-Type", "application/dns-message")
            connection.setRequestProperty("Accept", "application/dns-message")
            connection.setRequestProperty("Cache-Control", "no-cache, no-store")

            // 1. Measure TCP + TLS Connect Time
            val connectStart = SystemClock.elapsedRealtimeNanos()
            connection.connect()
            val connectEnd = SystemClock.elapsedRealtimeNanos()

            // Connect time covers TCP plus TLS; subtracting the handshake gives TCP alone, e.g. 80
            // ms connect with a 50 ms handshake gives 30 ms, clamped at 0, or -1 when the factory
            // reports -1.
            val totalConnectFull = (connectEnd - connectStart) / 1_000_000
            val tlsTime = factory.handshakeMillis
            val tcpTime = if (tlsTime != -1L) (totalConnectFull - tlsTime).coerceAtLeast(0L) else -1L

            // 2. Send Query
            val query = constructDnsQuery(host, type)
            // use closes the stream, which completes the request body before the status line is
            // read.
            connection.outputStream.use { it.write(query) }

            val sendEnd = SystemClock.elapsedRealtimeNanos()

            // 3. Get Response Code (TTFB)
            val responseCode = connection.responseCode
            val responseCodeEnd = SystemClock.elapsedRealtimeNanos()

            val ttfb = (responseCodeEnd - sendEnd) / 1_000_000

            if (responseCode == 200) {
                val responseBytes = connection.inputStream.use { it.readBytes() }

                // 4. Read and parse response
                val ips = parseDnsResponse(responseBytes)
                val endParse = SystemClock.elapsedRealtimeNanos()
                val parseTime = (endParse - responseCodeEnd) / 1_000_000

                // The total is the sum of the measured phases, so setup before connect() is not
                // counted.
                val totalTime = tcpTime + tlsTime + ttfb + parseTime

                return DnsResult(
                    true, host, totalTime,
                    tcpTime, tlsTime, ttfb, parseTime,
                    ips, responseCode
                )
            } else {
                val errorTime = (SystemClock.elapsedRealtimeNanos() - startSetup) / 1_000_000
                // On a non-200 status only the wall time since setup is reported and the phase
                // times are zero.
                return DnsResult(false, host, errorTime, 0, 0, 0, 0, emptyList(), responseCode)
            }

        } catch (e: Exception) {
            // Any exception yields time -1 and status 0, which sets it apart from an HTTP error
            // status.
            return DnsResult(false, host, -1, 0, 0, 0, 0, emptyList(), 0)
        } finally {
            connection?.disconnect()
        }
    }

    // --- DNS Packet Helpers (Binary Logic) ---

    private fun constructDnsQuery(host: String, type: Int): ByteArray {
        // The 12-byte header is six big-endian shorts: ID, flags, then the question, answer,
        // authority and additional counts.
        val outBytes = ByteArrayOutputStream()
        val out = DataOutputStream(outBytes)

        // ID (2 bytes)
        out.writeShort(random.nextInt(0xFFFF))
        // Flags (2 bytes) - Standard query, Recursion Desired (0x0100)
        out.writeShort(0x0100)
        // Questions (2 bytes) - 1 question
        out.writeShort(1)
        // Answers (2 bytes) - 0
        out.writeShort(0)
        // Authority (2 bytes) - 0
        out.writeShort(0)
        // Additional (2 bytes) - 0
        out.writeShort(0)

        // Question Section: QNAME
        val labels = host.split(".")
        for (label in labels) {
            // Empty labels are skipped, so "example.com." and "example.com" produce the same
            // QNAME; each label is written as a length byte followed by its bytes, e.g. "www"
            // becomes 3 then w, w, w.
            if (label.isEmpty()) continue
            val bytes = label.toByteArray()
            out.writeByte(bytes.size)
            out.write(bytes)
        }
        out.writeByte(0) // End of QNAME

        // Question Section: QTYPE (1 = A, 28 = AAAA)
        out.writeShort(type)
        // Question Section: QCLASS (1 = Internet)
        out.writeShort(1)

        return outBytes.toByteArray()
    }

    private fun parseDnsResponse(response: ByteArray): List<String> {
        // A body shorter than the fixed header cannot hold any records.
        if (response.size < 12) return emptyList()

        val input = DataInputStream(ByteArrayInputStream(response))

        // Skip Header (12 bytes)
        input.readShort() // ID
        input.readShort() // Flags
        // Counts are masked to read as unsigned 16-bit values.
        val qdCount = input.readShort().toInt() and 0xFFFF
        val anCount = input.readShort().toInt() and 0xFFFF
        input.readShort() // NS
        input.readShort() // AR

        // Offset is tracked by hand so that compression pointers can be skipped
        var offset = 12

        // Skip Question Section
        for (i in 0 until qdCount) {
            offset = skipName(response, offset)
            offset += 4 // QTYPE + QCLASS
        }

        // Parse Answer Section
        val ips = mutableListOf<String>()
        for (i in 0 until anCount) {
            offset = skipName(response, offset)

            // A record needs 10 bytes after its name for TYPE, CLASS, TTL and RDLENGTH.
            if (offset + 10 > response.size) continue

            val type = ((response[offset].toInt() and 0xFF) shl 8) or (response[offset + 1].toInt() and 0xFF)
            offset += 2 // TYPE
            offset += 2 // CLASS
            offset += 4 // TTL

            val rdLength = ((response[offset].toInt() and 0xFF) shl 8) or (response[offset + 1].toInt() and 0xFF)
            offset += 2 // RDLENGTH

            if (offset + rdLength > response.size) continue

            if (type == 1 && rdLength == 4) { // A Record
                val b1 = response[offset].toInt() and 0xFF
                val b2 = response[offset+1].toInt() and 0xFF
                val b3 = response[offset+2].toInt() and 0xFF
                val b4 = response[offset+3].toInt() and 0xFF
                ips.add("$b1.$b2.$b3.$b4")
            } else if (type == 28 && rdLength == 16) { // AAAA Record
                val sb = StringBuilder()
                for (j in 0 until 16 step 2) {
                    if (j > 0) sb.append(":")
                    // Each 16-bit group is printed in hex without leading zeros and without ::
                    // shortening, e.g. 0x0db8 prints as "db8".
                    val w = ((response[offset + j].toInt() and 0xFF) shl 8) or (response[offset + j + 1].toInt() and 0xFF)
                    sb.append(Integer.toHexString(w))
                }
                ips.add(sb.toString())
            }

            // Records of other types or sizes are not added but their RDATA is still skipped so
            // the next record is read from the right place.
            offset += rdLength
        }

        return ips
    }

    // Helper to skip over domain names (handling compression pointers like 0xC0)
    private fun skipName(data: ByteArray, start: Int): Int {
        var offset = start
        while (offset < data.size) {
            val len = data[offset].toInt() and 0xFF
            if (len == 0) {
                return offset + 1 // End of name
            }
            // Top two bits set marks a two-byte compression pointer, which ends the name in place
            // without being followed.
            if ((len and 0xC0) == 0xC0) {
                return offset + 2 // Compression pointer (2 bytes)
            }
            offset += 1 + len // Standard label
        }
        // Running past the end returns an offset at or beyond the array size, which the bounds
        // checks in parseDnsResponse then reject.
        return offset
    }
}
