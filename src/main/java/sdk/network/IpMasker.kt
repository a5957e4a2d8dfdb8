/*
 * Coarsens the IP address in a NetworkInfo by keeping a configured number of leading bits, taken
 * from PrivacyConfig for IPv4 or IPv6, and zeroing the rest. Blank addresses, input that fails to
 * parse and prefixes covering the whole address all return the original object.
 */
package sdk.network

import sdk.data.model.network.NetworkInfo
import sdk.network.data.remote.model.PrivacyConfig
import java.net.InetAddress

internal object IpMasker {
    fun maskIpAddress(info: NetworkInfo, privacyConfig: PrivacyConfig): NetworkInfo {
        if (info.ipAddress.isBlank()) return info

        try {
            val ipBytes = InetAddress.getByName(info.ipAddress).address
            val maskBits = when {
                ipBytes.size == 4 -> privacyConfig.ipv4MaskBits
                else -> privacyConfig.ipv6MaskBits
            }

            // Skip masking if the prefix covers the whole address
            if (maskBits >= ipBytes.size * 8) return info

            // Create masked IP by zeroing out bits beyond prefix
            val maskedBytes = ByteArray(ipBytes.size)
            for (i in ipBytes.indices) {
                val bitsToKeep = (maskBits - i * 8).coerceIn(0, 8)
                when (bitsToKeep) {
                    8 -> maskedBytes[i] = ipBytes[i]
                    0 -> maskedBytes[i] = 0
                    else -> {
                        // 0xFF shl 4 is 0xFF0, which toByte cuts to 0xF0; toInt sign-extends both
                        // operands, but the low byte of the AND is still correct.
                        val mask = (0xFF shl (8 - bitsToKeep)).toByte()
                        maskedBytes[i] = (ipBytes[i].toInt() and mask.toInt()).toByte()
                    }
                }
            }

            return info.copy(
                ipAddress = InetAddress.getByAddress(maskedBytes).hostAddress
                    ?: info.ipAddress
            )
        } catch (e: Exception) {
            // Any parse or format failure leaves the address unmasked instead of throwing.
            return info
        }
    }
}
