/*
 * Base key manager that stores and loads secret keys under the alias with ":KEY" appended, leaving
 * the actual storage to subclasses through loadKey and storeKey. getCipher wraps a found key in a
 * CipherEncryptor, and getRandomSource builds a new EcdhPairing on every call.
 */
package app.update.storage;

import java.security.KeyStore;

import javax.crypto.SecretKey;

import payment.state.CryptoChannel;
import payment.state.EcdhPairing;

public abstract class AbstractKeyManager implements KeyManager {
    private final KeyStore keyStore;

    public AbstractKeyManager(final KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public abstract SecretKey loadKey(final String alias);

    public abstract void storeKey(final String alias, final byte[] key);

    /**
     * Synchronized on this instance, so lookups are serialized; putKey is not synchronized.
     */
    @Override
    public synchronized Cipher2 getCipher(final String alias) {
        // Example: alias "reader" becomes "reader:KEY", the same name putKey stores under.
        final String keyAlias = alias + ":KEY";
        final SecretKey key = this.loadKey(keyAlias);
        if (key == null) {
            // A missing key yields null rather than an exception, so callers must check the
            // result.
            return null;
        }
        return new CipherEncryptor(key);
    }

    @Override
    public CryptoChannel getRandomSource() {
        return new EcdhPairing();
    }

    @Override
    public void putKey(final String alias, final byte[] key) {
        this.storeKey(alias + ":KEY", key);
    }

    public final KeyStore getKeyStore() {
        return this.keyStore;
    }
}
