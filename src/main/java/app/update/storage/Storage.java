/*
 * Groups the update storage, key manager, reader store and config store behind one interface; its
 * factory always returns a ReaderDatabaseHelper built from the context and name.
 */
package app.update.storage;

import android.content.Context;

public interface Storage {
    Storage.StorageFactory FACTORY = StorageFactory.INSTANCE;

    UpdateStorage getConnection();

    KeyManager getKeyManager();

    ReaderStore getReaderStore();

    ConfigStore getConfigStore();

    public final class StorageFactory {
        static final StorageFactory INSTANCE = new StorageFactory();

        private StorageFactory() {
        }

        public final Storage create(final Context context, final String name) {
            // Builds a new helper on every call, with no caching.
            return new ReaderDatabaseHelper(context, name);
        }
    }
}
