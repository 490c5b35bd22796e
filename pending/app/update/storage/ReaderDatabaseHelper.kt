package app.update.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class ReaderDatabaseHelper(private val context: Context, private val userId: String) :
    SQLiteOpenHelper(context, "readers-data.db", null, 4), Storage {
    private val readerStore = lazy {
        ReaderStore.FACTORY.create(SqliteDatabase { this.writableDatabase })
    }
    private val configurationStore = lazy {
        ConfigStore.FACTORY.create(SqliteDatabase { this.writableDatabase })
    }
    private val keyStore = lazy {
        UpdateStorage.FACTORY.create(context)
    }
    private val userStore = lazy {
        KeyManager.create(context, userId)
    }

    override val connection: UpdateStorage
        get() = keyStore.value

    override fun getKeyManager(): KeyManager = userStore.value

    override fun getReaderStore(): ReaderStore = readerStore.value

    override fun getConfigStore(): ConfigStore = configurationStore.value

    override fun onCreate(db: SQLiteDatabase) {
        ReaderStore.FACTORY.onCreate(db)
        ConfigStore.FACTORY.onCreate(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        ReaderStore.FACTORY.onUpgrade(db, oldVersion, newVersion)
        ConfigStore.FACTORY.onUpgrade(db, oldVersion, newVersion)
    }
}
