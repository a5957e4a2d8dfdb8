// Stand-in: a small replacement of the crowd SDK's backend on loopback (registration,
// configuration, encrypted measurement upload, network info). It records every request it gets.
package sdk.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Serves `{url}/registration/timber`, `/configuration/timber`, `/measurement/timber` and
 * `/network-info`. Uploads are decrypted with the private half of [publicKeyBase64].
 */
class HiveBackend : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16)
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /** The upload key the SDK encrypts to (Base64 X.509). */
    val publicKeyBase64: String = Base64.getEncoder().encodeToString(keys.public.encoded)
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    val registrations = CopyOnWriteArrayList<String>()
    val configurationRequests = CopyOnWriteArrayList<String>()
    /** Decrypted sample lines of every accepted upload. */
    val samples = CopyOnWriteArrayList<String>()

    /** The configuration JSON served; null answers 204 (no change). */
    @Volatile var configuration: String? = null
    /** Status given to uploads; anything but 2xx refuses them. */
    @Volatile var uploadStatus = 200

    init {
        http.createContext("/registration/timber") { ex ->
            registrations += body(ex)
            reply(ex, 200, """{"success":true}""")
        }
        http.createContext("/configuration/timber") { ex ->
            configurationRequests += body(ex)
            configuration?.let { reply(ex, 200, it) } ?: reply(ex, 204, null)
        }
        http.createContext("/measurement/timber") { ex ->
            val sealed = ex.requestBody.use { it.readBytes() }
            if (uploadStatus in 200..299) samples += decrypt(sealed).split("\n")
            reply(ex, uploadStatus, "")
        }
        http.createContext("/network-info") { ex ->
            // The caller's own address, as the service sees it
            val ip = ex.remoteAddress.address.hostAddress
            reply(ex, 200, """{"ipAddress":"$ip","asn":64500,"asName":"Loopback ISP","countryCode":"SE"}""")
        }
        http.start()
    }

    private fun body(ex: HttpExchange) = ex.requestBody.use { String(it.readBytes()) }

    private fun reply(ex: HttpExchange, status: Int, text: String?) {
        val bytes = text?.toByteArray()
        ex.sendResponseHeaders(status, if (bytes == null || bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes != null && bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    /** 2-byte length, ephemeral key (X.509), 12-byte IV, AES-GCM text; key = HKDF-SHA256 of the ECDH secret. */
    private fun decrypt(sealed: ByteArray): String {
        val buffer = ByteBuffer.wrap(sealed)
        val ephemeral = ByteArray(buffer.short.toInt()).also { buffer.get(it) }
        val iv = ByteArray(12).also { buffer.get(it) }
        val text = ByteArray(buffer.remaining()).also { buffer.get(it) }
        val secret = KeyAgreement.getInstance("ECDH").run {
            init(keys.private)
            doPhase(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(ephemeral)), true)
            generateSecret()
        }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        mac.init(SecretKeySpec(mac.doFinal(secret), "HmacSHA256"))
        val key = mac.doFinal("crowd-upload-v1".toByteArray() + byteArrayOf(1))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return String(cipher.doFinal(text))
    }

    override fun close() = http.stop(0)
}
