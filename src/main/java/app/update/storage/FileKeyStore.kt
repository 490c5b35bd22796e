/*
 * Keeps AES keys in a password-protected key store file in the app's files directory. The file is
 * read once when the object is built, and a file that cannot be read is deleted so the store
 * starts empty. Every storeKey rewrites the whole file.
 */
package app.update.storage

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.KeyStore
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

internal class FileKeyStore(context: Context, private val password: String, store: KeyStore) : AbstractKeyManager(store) {
    private val keychainFile: File

    init {
        keychainFile = File(context.filesDir, "datecs-reader.keychain")
        var loaded = keychainFile.exists()
        if (loaded) {
            try {
                // A wrong password or a damaged file surfaces here as IOException.
                keychainFile.inputStream().use { store.load(it, password.toCharArray()) }
            } catch (e: IOException) {
                loaded = false
                try {
                    keychainFile.delete()
                } catch (ignored: IOException) {
                }
            }
        }
        // Starts an empty in-memory store when there is no file or the file failed to load.
        if (!loaded) store.load(null)
    }

    override fun storeKey(alias: String, key: ByteArray) {
        val protectionParameter = KeyStore.PasswordProtection(password.toCharArray())
        val secretKey = SecretKeySpec(key, "AES")
        keyStore.setEntry(alias, KeyStore.SecretKeyEntry(secretKey), protectionParameter)
        // Written after every entry so a new key survives a restart.
        keychainFile.outputStream().use { keyStore.store(it, password.toCharArray()) }
    }

    override fun loadKey(alias: String): SecretKey? {
        // Returns null for an unknown alias; an entry of another kind fails the cast.
        return (keyStore.getEntry(
            alias, KeyStore.PasswordProtection(password.toCharArray())
        ) as KeyStore.SecretKeyEntry?)?.secretKey
    }
}
