// Stand-in: a small DNS-over-HTTPS resolver (RFC 8484 POST, DNS wire format) on loopback for the
// crowd SDK's tests. It answers the names it is given and any IPv4 literal; others get NXDOMAIN.
package sdk.servers

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress

class DohResolver(private val names: Map<String, List<String>>) : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16)
    val url: String get() = "http://127.0.0.1:${http.address.port}/dns-query"

    init {
        // Takes the query from any request's body; RFC 8484's GET form, with the query in a dns
        // parameter, is not read.
        http.createContext("/dns-query") { ex ->
            val reply = answer(ex.requestBody.use { it.readBytes() })
            ex.responseHeaders.add("Content-Type", "application/dns-message")
            ex.sendResponseHeaders(200, reply.size.toLong())
            ex.responseBody.use { it.write(reply) }
        }
        http.start()
    }

    private fun answer(query: ByteArray): ByteArray {
        // question: labels from byte 12, then QTYPE and QCLASS
        var i = 12
        val labels = ArrayList<String>()
        while (query[i].toInt() != 0) {
            val len = query[i].toInt() and 0xff
            labels.add(String(query, i + 1, len))
            i += len + 1
        }
        val questionEnd = i + 5
        val qtype = ((query[i + 1].toInt() and 0xff) shl 8) or (query[i + 2].toInt() and 0xff)
        val name = labels.joinToString(".")
        val known = names[name] ?: if (name.matches(Regex("\\d+\\.\\d+\\.\\d+\\.\\d+"))) listOf(name) else null
        val addresses = (known ?: emptyList()).map { InetAddress.getByName(it).address }
            .filter { it.size == if (qtype == 28) 16 else 4 }
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            write(query, 0, 2) // id
            writeShort(if (known == null) 0x8183 else 0x8180) // response, RD+RA, NXDOMAIN or no error
            writeShort(1)
            writeShort(addresses.size)
            writeShort(0)
            writeShort(0)
            write(query, 12, questionEnd - 12)
            for (address in addresses) {
                writeShort(0xC00C) // pointer to the question's name
                writeShort(qtype)
                writeShort(1)
                writeInt(300)
                writeShort(address.size)
                write(address)
            }
        }
        return out.toByteArray()
    }

    override fun close() = http.stop(0)
}
