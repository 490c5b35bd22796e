/*
 * Declares lookup and storage of card reader info keyed by tag, and holds the schema helper that
 * creates the readers table and builds a store over a Database.
 */
package app.update.storage;

import android.database.sqlite.SQLiteDatabase;

import card.reader.CardReaderInfo;

import java.util.List;

import kotlin.Pair;

public interface ReaderStore {
    ReaderStore.ReaderSchema SCHEMA = ReaderSchema.INSTANCE;

    List<Pair<String, CardReaderInfo>> getReaders();

    boolean hasReader(final String tag);

    void putReader(final String tag, final CardReaderInfo cardReaderInfo);

    public static final class ReaderSchema {
        static final ReaderStore.ReaderSchema INSTANCE = new ReaderStore.ReaderSchema();

        private ReaderSchema() {
        }

        public final ReaderStore create(final Database database) {
            return new ReaderStoreImpl(database);
        }

        public void createTable(final SQLiteDatabase sqLiteDatabase) {
            // tag replaces on conflict, so putting an existing tag replaces its row; removed
            // defaults to 0, and ble_version is the only column that may be null.
            sqLiteDatabase.execSQL("CREATE TABLE readers (\n     tag TEXT UNIQUE ON CONFLICT REPLACE NOT NULL,\n     removed NUMERIC NOT NULL DEFAULT(0),\n     name TEXT NOT NULL,\n     model NUMERIC NOT NULL,\n     color NUMERIC NOT NULL,\n     serial TEXT NOT NULL,\n     pa_version_code NUMERIC NOT NULL,\n     pa_version_name TEXT NOT NULL,\n     fw_version TEXT NOT NULL,\n     ble_version TEXT,\n     hw_capabilities NUMERIC NOT NULL,\n     dukpt_ksn_size INTEGER NOT NULL\n)\n");
        }

        public void upgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
            // Databases below version 4 gain dukpt_ksn_size, and existing rows read 0 for it; here
            // the column gets a default of 0 and no NOT NULL, unlike the fresh-install layout.
            // newVersion is not consulted.
            if (oldVersion < 4) {
                sqLiteDatabase.execSQL("ALTER TABLE readers ADD COLUMN dukpt_ksn_size INTEGER DEFAULT 0");
            }
        }
    }

}
