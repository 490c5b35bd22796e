/*
 * Opens the readers database at schema version 4 and hands out its stores, each built lazily on
 * first request and then reused. The reader and configuration stores reach this helper's writable
 * database through a lambda whenever they need it. Table creation and upgrades are passed to both
 * schemas in turn.
 */
package app.update.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class ReaderDatabaseHelper(private val context: Context, private val userId: String) :
    SQLiteOpenHelper(context, "readers-data.db", null, 4), Storage {
    private val readerStore = lazy {
        // The lambda puts off opening the database, and with it onCreate or onUpgrade, until the
        // store first uses it.
        ReaderStore.SCHEMA.create(SqliteDatabase { this.writableDatabase })
    }
    private val configurationStore = lazy {
        ConfigStore.SCHEMA.create(SqliteDatabase { this.writableDatabase })
    }
    private val keyStore = lazy {
        UpdateStorage.createStorage(context)
    }
    private val userStore = lazy {
        // Built for the userId given to this helper.
        KeyManager.FACTORY.create(context, userId)
    }

    override fun getConnection(): UpdateStorage = keyStore.value

    override fun getKeyManager(): KeyManager = userStore.value

    override fun getReaderStore(): ReaderStore = readerStore.value

    override fun getConfigStore(): ConfigStore = configurationStore.value

    override fun onCreate(db: SQLiteDatabase) {
        ReaderStore.SCHEMA.createTable(db)
        ConfigStore.SCHEMA.createTable(db)
    }

    /**
     * Raising the version number in the constructor triggers this for existing databases, and each
     * schema gets the same version range.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        ReaderStore.SCHEMA.upgrade(db, oldVersion, newVersion)
        ConfigStore.SCHEMA.upgrade(db, oldVersion, newVersion)
    }
}
