package com.pelmelix.m2sdk.data_collection.wifi.upnp

import com.pelmelix.m2sdk.external.SDKState
import com.pelmelix.m2sdk.logger.M2SDKLogger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

internal class UpnpSearchTask(
    private val scanManager: UpnpScanner
) {

    /**
     * Blocks the calling thread for at least about 8.3 seconds per target: three sends 100 ms
     * apart, then the 8 s receive window.
     */
    fun search() {
        scanManager.sendSearchRequest()
            .onFailure { throwable ->
                scanManager.analytics?.pushEvent(
                    "tag_upnp",
                    "upnp_scan_error_search_request"
                )
                M2SDKLogger.getLogger("WIFI").e(
                    "UPNP",
                    "sendSearchRequest Error sending M-SEARCH: ${throwable.message}"
                )
                SDKState.instance.setCompleteWifiUpnp("Error sending M-SEARCH: ${throwable.message}")
            }

        // Clear cache of discovered devices
        scanManager.discoveredDevices.clear()
        // Runs whether or not the search failed, so the device cache starts empty for the next
        // scan.
        scanManager.finishScan()
        scanManager.analytics?.pushEvent(
            "tag_upnp",
            "upnp_scan_stop"
        )
    }

    /**
     * runCatching turns any exception into a failed Result. An exception on one target skips the
     * remaining targets and the saveUpnpResult call.
     */
    private fun UpnpScanner.sendSearchRequest(): Result<Unit> = runCatching {
        M2SDKLogger.getLogger("WIFI").e("UPNP", "sendSearchRequest")
        analytics?.pushEvent(
            "tag_upnp",
            "upnp_scan_start"
        )
        prepareSend()
        val addr = InetAddress.getByName("239.255.255.250")
        for (uriString in searchTargets) {
            // Each target gets its own socket, and use closes it even when a send or receive
            // throws.
            DatagramSocket().use { socket ->
                socket.soTimeout = 8000
                socket.reuseAddress = true
                socket.broadcast = true
                prepareSend()

                // Create the M-SEARCH request and send it over the UDP socket
                var message = """
                        M-SEARCH * HTTP/1.1
                        HOST: 239.255.255.250:1900
                        MAN: "ssdp:discover"
                        MX: 3
                        ST: $uriString
                        """.trimIndent().replace("\n", "\r\n") + "\r\n\r\n"
                // The request lines are joined with CRLF and ended by an empty line, the
                // HTTP-style framing SSDP uses. MX: 3 lets devices delay replies up to 3 s, inside
                // the 8 s window.
                var sendPacket = DatagramPacket(
                    message.toByteArray(),
                    message.toByteArray().size,
                    addr,
                    1900
                )
                // UDP has no delivery guarantee, so three copies raise the chance a device
                // receives one, and each try is reported to SDKState.
                repeat(3) {
                    socket.send(sendPacket)
                    M2SDKLogger.getLogger("WIFI").e("UPNP", "sendSearchRequest Sent M-SEARCH [$uriString] (try ${it + 1})")
                    SDKState.instance.setCompleteWifiUpnp("Sent M-SEARCH [$uriString] (try ${it + 1})")
                    Thread.sleep(100)
                }

                // Receive replies
                val timeout = System.currentTimeMillis() + 8000
                var replyReceived = false
                // The deadline is only checked between receives, which can each block up to
                // soTimeout, so a receive started at 7.9 s can run until about 15.9 s.
                while (System.currentTimeMillis() - timeout < 0) {
                    try {
                        // A fresh 2048-byte buffer per reply, and longer datagrams are cut to 2048
                        // bytes.
                        val responsePacket = ByteArray(2048)
                        val recvPacket = DatagramPacket(responsePacket, responsePacket.size)
                        socket.receive(recvPacket)
                        // Only recvPacket.length bytes are decoded, not the whole buffer.
                        val recvString = String(
                            recvPacket.data,
                            0,
                            recvPacket.length,
                            Charsets.UTF_8
                        )
                        replyReceived = true
                        M2SDKLogger.getLogger("WIFI").d("UPNP", "sendSearchRequest Location $recvString")
                        addLocation(recvString)
                    } catch (ste: SocketTimeoutException) {
                        // replyReceived resets for each target, so this event fires whenever a target
                        // has had no reply yet.
                        if (!replyReceived) {
                            analytics?.pushEvent(
                                "tag_upnp",
                                "upnp_scan_no_devices_found"
                            )
                        }
                        M2SDKLogger.getLogger("WIFI").e("UPNP", "sendSearchRequest Timeout $uriString")
                    }
                }
            }
        }
        // Reached only if every target finished without an exception.
        val searchResult = buildSearchResult(discoveredDevices)
        wifiCollectionManager.saveUpnpResult(searchResult, searchId)
        M2SDKLogger.getLogger("WIFI").e("UPNP", "SENDSEARCH COMPLETE")
    }
}
