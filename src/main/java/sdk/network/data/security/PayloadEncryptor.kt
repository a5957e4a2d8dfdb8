/*
 * preparePayload decodes the server key from Base64 X.509 and makes a fresh P-256 key pair for
 * each call. It derives the ECDH secret, turns it into a 32-byte AES key with hkdf, and seals the
 * payload under a random IV. A receiver reads the length prefix to split off the ephemeral key,
 * then the IV, then the ciphertext with its 16-byte tag.
 */
package sdk.network.data.security

import android.util.Base64
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts an upload to the backend's EC P-256 key: ephemeral ECDH, HKDF-SHA256, AES-256-GCM.
 * Bytes = 2-byte length + ephemeral public key (X.509) + 12-byte IV + ciphertext with tag.
 */
object PayloadEncryptor {
    /**
     * The HKDF info string; both sides must use the same bytes, or the derived keys differ.
     */
    private const val INFO = "crowd-upload-v1"

    fun preparePayload(payload: String, publicKeyBase64: String): ByteArray {
        val keyFactory = KeyFactory.getInstance("EC")
        val serverKey = keyFactory.generatePublic(X509EncodedKeySpec(Base64.decode(publicKeyBase64, Base64.DEFAULT)))
        val ephemeral = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()
        val secret = KeyAgreement.getInstance("ECDH").run {
            init(ephemeral.private)
            doPhase(serverKey, true)
            generateSecret()
        }
        val key = hkdf(secret, INFO.toByteArray(), 32)
        // A fresh random IV, under a fresh key, on every call.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit tag, which doFinal appends to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        val sealed = cipher.doFinal(payload.toByteArray(Charsets.UTF_8))
        val ephemeralKey = ephemeral.public.encoded
        // Example: a P-256 X.509 public key encodes to 91 bytes, so the output is 2 + 91 + 12 +
        // payload bytes + 16.
        return ByteBuffer.allocate(2 + ephemeralKey.size + iv.size + sealed.size)
            .putShort(ephemeralKey.size.toShort()).put(ephemeralKey).put(iv).put(sealed).array()
    }

    /** HKDF-SHA256 with an empty salt. */
    fun hkdf(secret: ByteArray, info: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        // Extract step: the HMAC of the shared secret gives the pseudorandom key.
        val prk = mac.doFinal(secret)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        mac.update(info)
        // Expand computes only block T(1) = HMAC(prk, info || 0x01), which is 32 bytes; copyOf
        // cuts it to length, here 32.
        mac.update(1)
        return mac.doFinal().copyOf(length)
    }
}
