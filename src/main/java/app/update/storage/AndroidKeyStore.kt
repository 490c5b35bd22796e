/*
 * Keeps AES keys in the Android platform key store, set up for CBC with no padding and a
 * caller-supplied IV. loadKey returns null when an alias has no secret entry. When reading fails
 * with UnrecoverableKeyException or KeyStoreException, loadKey hands over to getKeyWithRetry,
 * which replaces the entry with a fresh random key and reads it again.
 */
package app.update.storage

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.security.keystore.KeyProperties
import android.security.keystore.KeyProtection
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.UnrecoverableKeyException
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

@TargetApi(23)
internal class AndroidKeyStore : AbstractKeyManager(KeyStore.getInstance("AndroidKeyStore")) {
    // Makes a fresh random AES key when a stored one cannot be recovered.
    private val keyGenerator = object {
        // 16 random bytes give a 128-bit AES key.
        fun generateKey() = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
    }

    /**
     * Each failed read deletes the alias and stores a new key, so a key returned after a failure
     * is the new one, not the lost one. Three failures in a row end in a Throwable.
     */
    private fun getKeyWithRetry(alias: String, retries: Int = 3): SecretKey {
        for (i in 1..retries) {
            try {
                // A missing entry makes this cast throw, which also counts as a failure.
                return (keyStore.getEntry(alias, null) as KeyStore.SecretKeyEntry).secretKey
            } catch (e: Exception) {
                deleteKey(alias)
                storeKey(alias, keyGenerator.generateKey())
            }
        }
        throw Throwable("Keystore issue can't regenerate secret key")
    }

    init {
        // The platform store has no file to read, but it must be loaded before any entry call.
        keyStore.load(null)
    }

    override fun storeKey(alias: String, key: ByteArray) {
        // Randomized encryption is switched off so that CipherEncryptor can pass its own fixed IV
        // when encrypting, which the platform rejects otherwise.
        keyStore.setEntry(
            alias,
            KeyStore.SecretKeyEntry(SecretKeySpec(key, "AES")),
            @SuppressLint("WrongConstant")
            KeyProtection.Builder(
                KeyProperties.PURPOSE_ENCRYPT or
                        KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(false)
                .build()
        )
    }

    override fun loadKey(alias: String): SecretKey? {
        return try {
            (keyStore.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.secretKey
        } catch (e: Exception) {
            when (e) {
                is UnrecoverableKeyException, is KeyStoreException ->
                    getKeyWithRetry(alias)
                else ->
                    throw e
            }
        }
    }

    fun deleteKey(alias: String) {
        keyStore.deleteEntry(alias)
    }
}
