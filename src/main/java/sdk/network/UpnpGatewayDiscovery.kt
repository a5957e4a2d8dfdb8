/*
 * Finds the local UPnP internet gateway. discoverUpnpGateway multicasts an SSDP search and takes
 * the LOCATION header of the first reply. fetchDeviceDescription then downloads the device
 * description from that URL. Both calls block and turn every failure into null, and UpnpSettings
 * supplies the target and the receive timeout.
 */
package sdk.network

import android.content.Context
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL

/** Where SSDP discovery is sent; tests point it at a local responder. */
internal object UpnpSettings {
    @Volatile var ssdpHost: String = "239.255.255.250"
    @Volatile var ssdpPort: Int = 1900
    /**
     * Bounds the single blocking receive below; when it expires, discovery returns null.
     */
    @Volatile var timeoutMs: Int = 2000
}

/**
 * SSDP M-SEARCH for an Internet gateway device. Blocking; returns the LOCATION URL of its
 * description, or null when none answers.
 */
fun discoverUpnpGateway(context: Context): String? {
    // Each header ends in CRLF and an empty line closes the request. MX 2 lets devices spread
    // their replies over up to two seconds.
    val request = "M-SEARCH * HTTP/1.1\r\n" +
        "HOST: ${UpnpSettings.ssdpHost}:${UpnpSettings.ssdpPort}\r\n" +
        "MAN: \"ssdp:discover\"\r\n" +
        "MX: 2\r\n" +
        "ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n\r\n"
    return try {
        DatagramSocket().use { socket ->
            socket.soTimeout = UpnpSettings.timeoutMs
            val bytes = request.toByteArray()
            socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(UpnpSettings.ssdpHost), UpnpSettings.ssdpPort))
            val buffer = ByteArray(2048)
            val packet = DatagramPacket(buffer, buffer.size)
            // Only the first datagram is read, so when several devices answer, the earliest reply
            // wins; replies over 2048 bytes are cut.
            socket.receive(packet)
            // substringAfter splits at the first colon only, so the colon inside the URL's scheme
            // is kept; a reply without a LOCATION line gives null.
            String(packet.data, 0, packet.length).lineSequence()
                .firstOrNull { it.startsWith("LOCATION:", ignoreCase = true) }
                ?.substringAfter(':')?.trim()
        }
    } catch (e: SocketTimeoutException) {
        null
    } catch (e: Exception) {
        null
    }
}

/** HTTP GET of a UPnP device description; null on any failure. */
fun fetchDeviceDescription(url: String, context: Context): String? = try {
    // A URL that is not HTTP fails this cast, and the outer catch turns that into null.
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 3000
    connection.readTimeout = 3000
    try {
        // Any status other than 200 gives null; the connection is released in finally on both
        // paths.
        if (connection.responseCode == 200) connection.inputStream.bufferedReader().use { it.readText() } else null
    } finally {
        connection.disconnect()
    }
} catch (e: Exception) {
    null
}
