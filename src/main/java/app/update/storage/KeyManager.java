/*
 * Contract for alias-based cipher lookup, key storage and a random source, plus a factory that
 * picks the implementation by platform API level.
 */
package app.update.storage;

import android.content.Context;

import java.security.KeyStore;

import payment.state.CryptoChannel;
import app.sdk.info.ApiLevel;
import app.sdk.info.BluetoothConfig;

public interface KeyManager {
    KeyManager.KeyManagerFactory FACTORY = KeyManagerFactory.INSTANCE;

    Cipher2 getCipher(final String alias);

    CryptoChannel getRandomSource();

    void putKey(final String alias, final byte[] key);

    public final class KeyManagerFactory {
        static final KeyManager.KeyManagerFactory INSTANCE = new KeyManager.KeyManagerFactory();

        private KeyManagerFactory() {
        }

        public final KeyManager create(final Context context, final String name) {
            try {
                // Below Marshmallow keys go to a FileKeyStore over a keystore of type
                // "BouncyCastle"; from Marshmallow on AndroidKeyStore is used and context and name
                // are ignored.
                if (!BluetoothConfig.Companion.getApiLevel().isAtLeast(ApiLevel.Marshmallow)) {
                    return new FileKeyStore(context, name, KeyStore.getInstance("BouncyCastle"));
                }
                return new AndroidKeyStore();
            } catch (Throwable t) {
                // KeyStore.getInstance throws the checked KeyStoreException; rethrow passes it, or
                // any other failure, to the caller unchanged without a throws clause.
                throw rethrow(t);
            }
        }

        // Throws the given exception without declaring it.
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
