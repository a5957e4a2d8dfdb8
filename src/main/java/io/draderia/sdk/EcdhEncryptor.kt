/*
 * Turns a plain request body into an EncryptedPayload that only the holder of the server's private
 * key can open. A fresh key pair and IV are generated on every call, so no two payloads share a
 * key or a nonce. The server key is read from DraderiaSettings on each call, so a key set later is
 * used by the next upload.
 */
package io.draderia.sdk

import android.util.Base64
import java.io.IOException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts a request body for the API: an ephemeral P-256 key agrees a secret with the server's
 * public key ([DraderiaSettings.serverPublicKey]); SHA-256 of the secret is the AES-256-GCM key.
 * data, iv and key are Base64 of the ciphertext, the 12-byte IV and the ephemeral public key (X.509).
 */
internal object EcdhEncryptor {
    fun encrypt(bytes: ByteArray): EncryptedPayload {
        // An IOException keeps the records stored for a later try.
        val serverKey = DraderiaSettings.serverPublicKey ?: throw IOException("server public key not set")
        val keyFactory = KeyFactory.getInstance("EC")
        val serverPublic = keyFactory.generatePublic(X509EncodedKeySpec(Base64.decode(serverKey, Base64.NO_WRAP)))
        // The ephemeral pair is made on the same curve as the server key, because ECDH needs both
        // keys on one curve.
        val ephemeral = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()
        val agreement = KeyAgreement.getInstance("ECDH").apply {
            init(ephemeral.private)
            doPhase(serverPublic, true)
        }
        // Hashing the raw shared secret with SHA-256 always yields 32 bytes, which makes this an
        // AES-256 key.
        val aesKey = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), "AES")
        // Because the key is also new on every call, a key and nonce pair never repeats even
        // though the 12-byte nonce is random.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // 128 is the tag length in bits, and doFinal appends the 16-byte tag, so the ciphertext is
        // 16 bytes longer than the input.
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, GCMParameterSpec(128, iv))
        // NO_WRAP keeps each Base64 string on one line with no newline characters.
        return EncryptedPayload(
            data = Base64.encodeToString(cipher.doFinal(bytes), Base64.NO_WRAP),
            iv = Base64.encodeToString(iv, Base64.NO_WRAP),
            key = Base64.encodeToString(ephemeral.public.encoded, Base64.NO_WRAP),
        )
    }
}
