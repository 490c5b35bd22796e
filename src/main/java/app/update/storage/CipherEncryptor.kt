/*
 * Encrypts and decrypts byte ranges with AES in CBC mode and no padding, using the fixed IV from
 * CryptoConstants.getZeroIvSpec() and one Cipher created on first use. Every call locks that lazy
 * holder, re-initialises the cipher and runs doFinal, so one call's init and doFinal never
 * interleave with another thread's. encrypt and decrypt report failures as IOException, while
 * getIv lets them pass through unwrapped.
 */
package app.update.storage

import android.os.Looper
import app.diagnostics.Loggable
import app.diagnostics.logError
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.ProviderException
import javax.crypto.Cipher
import javax.crypto.SecretKey

internal class CipherEncryptor(private val secretKey: SecretKey) : Cipher2, Loggable {

    private val cipher = lazy { Cipher.getInstance("AES/CBC/NoPadding") }

    /**
     * Runs the action once. On ProviderException it logs, pauses 100 ms only when off the main
     * thread so the main thread is never blocked, and rethrows for the caller to wrap as
     * IOException.
     */
    private fun retryOnProviderError(action: () -> Unit) {
        try {
            action()
        } catch (e: ProviderException) {
            logError("Android 10 bug, sleeping before rethrowing to give the internal threading a better chance to recover", e)
            if (Looper.myLooper() != Looper.getMainLooper()) Thread.sleep(100)
            throw e
        }
    }

    override fun encrypt(
        input: ByteArray,
        offset: Int,
        count: Int,
        output: ByteArray,
        outputOffset: Int
    ) {
        try {
            // Cipher keeps state between init and doFinal, so holding this lock across both keeps
            // concurrent calls apart.
            synchronized(cipher) {
                cipher.value.also {
                    retryOnProviderError {
                        // Re-initialising with the same IV each time restarts the chain, so equal
                        // plaintext blocks at the start of a call give equal ciphertext.
                        it.init(Cipher.ENCRYPT_MODE, secretKey, CryptoConstants.getZeroIvSpec())
                    }
                    // With no padding, count must be a multiple of 16: 32 bytes in gives 32 bytes
                    // out, while 20 bytes fails with IllegalBlockSizeException and is reported as
                    // IOException. The output array needs count bytes free from outputOffset.
                    it.doFinal(input, offset, count, output, outputOffset)
                }
            }
        } catch (e: IllegalStateException) {
            throw IOException("Error encrypting command", e)
        } catch (e: GeneralSecurityException) {
            throw IOException("Error encrypting command", e)
        } catch (e: ProviderException) {
            throw IOException("Error initializing encryption", e)
        }
    }

    override fun decrypt(
        input: ByteArray,
        offset: Int,
        count: Int,
        output: ByteArray,
        outputOffset: Int
    ) {
        try {
            synchronized(cipher) {
                cipher.value.also {
                    retryOnProviderError {
                        it.init(Cipher.DECRYPT_MODE, secretKey, CryptoConstants.getZeroIvSpec())
                    }
                    // Output length equals count, and no padding is stripped.
                    it.doFinal(input, offset, count, output, outputOffset)
                }
            }
        } catch (e: IllegalStateException) {
            throw IOException("Error decrypting command", e)
        } catch (e: GeneralSecurityException) {
            throw IOException("Error decrypting command", e)
        } catch (e: ProviderException) {
            throw IOException("Error initializing encryption", e)
        }
    }

    /**
     * Matches the AES block size that the no-padding cipher works in.
     */
    override fun getBlockSize(): Int = 16

    // First three bytes of the encrypted zero block
    override fun getIv(): ByteArray =
        synchronized(cipher) {
            cipher.value.also {
                // The result depends only on the key, so these bytes change whenever the key does.
                it.init(Cipher.ENCRYPT_MODE, secretKey, CryptoConstants.getZeroIvSpec())
            }.doFinal(CryptoConstants.getZeroBytes())
        }.let { it.take(3).toByteArray() }
}
