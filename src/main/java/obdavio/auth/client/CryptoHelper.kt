/*
 * Encrypts and decrypts byte arrays with an AES-GCM key held in the Android Keystore, and carries
 * the ciphertext as URL-safe Base64 text. Both directions call getOrCreateKey, so the first call
 * creates the key under a fixed alias and later calls load it. encryptToBase64 writes an IV length
 * prefix and the IV ahead of the ciphertext, and decrypt reads them back with readLength to
 * rebuild the GCM parameters.
 */
package obdavio.auth.client

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object CryptoHelper {
    // Output layout: 2-byte big-endian IV length, IV, ciphertext; URL-safe Base64 encoded
    fun encryptToBase64(src: ByteArray): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed here, so the cipher generates a fresh one on each call; it is read back
        // afterwards and stored in the output.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val ivBytes: ByteArray = cipher.iv
        val encryptedBytes = cipher.doFinal(src)
        val concat = ByteArray(cipher.iv.size + 2 + encryptedBytes.size)
        // Writes the length as a big-endian prefix, so a 12-byte IV gives 0x00 0x0C; readLength
        // reverses this.
        val lengthBytes = byteArrayOf(((ivBytes.size shr 8) and 0xFF).toByte(), (ivBytes.size and 0xFF).toByte())
        System.arraycopy(lengthBytes, 0, concat, 0, 2)
        System.arraycopy(ivBytes, 0, concat, 2, ivBytes.size)
        System.arraycopy(encryptedBytes, 0, concat, ivBytes.size + 2, encryptedBytes.size)
        val encodedMsg = Base64.encodeToString(concat, Base64.URL_SAFE)
        // The working arrays are overwritten with zeros once the encoded string has been built.
        ivBytes.fill("0".toByte(), 0, ivBytes.size)
        encryptedBytes.fill("0".toByte(), 0, encryptedBytes.size)
        concat.fill("0".toByte(), 0, concat.size)
        return encodedMsg
    }

    fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        // The Keystore must be loaded before it can be queried; it takes no input stream, hence
        // null.
        keyStore.load(null)
        return if (keyStore.containsAlias("OBDAVIO_ALILAS_AES")) {
            (keyStore.getEntry("OBDAVIO_ALILAS_AES", null) as KeyStore.SecretKeyEntry).secretKey
        } else {
            val keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
            val keyGenParameterSpec =
                KeyGenParameterSpec.Builder("OBDAVIO_ALILAS_AES", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .run {
                    setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    setDigests(KeyProperties.DIGEST_SHA256)
                    setUserAuthenticationRequired(false)
                    build()
                }
            keyGenerator.init(keyGenParameterSpec)
            keyGenerator.generateKey()
        }
    }

    /**
     * Throws if the decoded data is shorter than the two-byte prefix, and doFinal throws if the
     * GCM tag does not verify, for example when the data was altered or was encrypted under
     * another key.
     */
    fun decrypt(src: String): ByteArray {
        val base64Data = Base64.decode(src, Base64.URL_SAFE)
        val lengthBytes = ByteArray(2)
        System.arraycopy(base64Data, 0, lengthBytes, 0, 2)
        val ivBytes = ByteArray(readLength(lengthBytes))
        System.arraycopy(base64Data, 2, ivBytes, 0, readLength(lengthBytes))
        val encData = ByteArray(base64Data.size - 2 - readLength(lengthBytes))
        System.arraycopy(base64Data, readLength(lengthBytes) + 2, encData, 0, base64Data.size - 2 - readLength(lengthBytes))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec: GCMParameterSpec = GCMParameterSpec(128, ivBytes)
        ivBytes.fill("0".toByte(), 0, ivBytes.size)
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), spec)
        return cipher.doFinal(encData)
    }

    fun readLength(bs: ByteArray): Int {
        // Combines two unsigned bytes with the high byte first, so 0x01 0x00 gives 256; masking
        // with 0xff keeps negative bytes from sign-extending.
        return bs[0].toInt() and 0xff shl 8 or (bs[1].toInt() and 0xff)
    }
}
