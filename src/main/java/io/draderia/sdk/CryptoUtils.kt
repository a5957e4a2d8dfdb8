/*
 * Encrypts and decrypts strings with AES-GCM under one file-backed key that is created on first
 * use. Each encryption draws a fresh random IV and prepends it, and decryption splits it back off.
 */
package io.draderia.sdk

import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * At-rest encryption of stored records: AES-256-GCM with a random key kept in no-backup storage.
 * The output is Base64 of the 12-byte IV followed by the ciphertext.
 */
internal object CryptoUtils {
    private const val TRANSFORMATION = "AES/GCM/NoPadding"

    private val key: SecretKey by lazy {
        val file = File(Draderia.context.noBackupFilesDir, "io.draderia.sdk.key")
        // A 32-byte file is reused; a file of any other length is overwritten by a new key, after
        // which older ciphertext fails to decrypt. First use needs the SDK context set.
        if (file.length() == 32L) {
            SecretKeySpec(file.readBytes(), "AES")
        } else {
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
                .also { file.writeBytes(it.encoded) }
        }
    }

    fun encrypt(plain: String): String {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        // Example: 5 ASCII bytes give 12 IV + 5 data + 16 tag = 33 bytes, which is 44 Base64
        // characters.
        return Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray()), Base64.NO_WRAP)
    }

    fun decrypt(cipher: String): String {
        val bytes = Base64.decode(cipher, Base64.NO_WRAP)
        val decipher = Cipher.getInstance(TRANSFORMATION)
        decipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
        return String(decipher.doFinal(bytes, 12, bytes.size - 12))
    }
}
