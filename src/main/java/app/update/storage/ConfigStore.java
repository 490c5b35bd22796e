/*
 * Declares reading and writing of configuration entries keyed by owner or uuid, user, token and
 * API level, and holds the schema helper that creates the SQLite configuration table and builds a
 * store over a Database.
 */
package app.update.storage;

import android.database.sqlite.SQLiteDatabase;

import app.device.status.ConfigEntry;

public interface ConfigStore {
    ConfigStore.ConfigSchema SCHEMA = ConfigSchema.INSTANCE;

    ConfigEntry getConfiguration(
            final String uuid, final String userId, final String psToken, final int planetApiLevel);

    void putConfiguration(
            final String ownerId, final String userId, final String psToken, final int planetApiLevel, final ConfigEntry configEntry);

    public static final class ConfigSchema {
        static final ConfigStore.ConfigSchema INSTANCE = new ConfigStore.ConfigSchema();

        private ConfigSchema() {
        }

        /**
         * Each call builds a new ConfigurationStore over the given database.
         */
        public final ConfigStore create(final Database database) {
            return new ConfigurationStore(database);
        }

        public void createTable(final SQLiteDatabase sqLiteDatabase) {
            // tag is UNIQUE ON CONFLICT REPLACE, so inserting a row with an existing tag replaces
            // the old row instead of failing; every column is NOT NULL, so inserts must supply all
            // of them.
            sqLiteDatabase.execSQL("CREATE TABLE configuration (\n     " + "tag TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,\n     " + "user_id TEXT NOT NULL,\n     " + "user_info_hash TEXT NOT NULL,\n     " + "planet_api_level NUMERIC NOT NULL,\n     " + "update_time NUMERIC NOT NULL,\n     " + "software_version TEXT NOT NULL,\n     " + "firmware_version TEXT NOT NULL,\n     " + "software_update NUMERIC NOT NULL,\n     " + "pin_by_pass NUMERIC NOT NULL,\n     " + "commands BLOB NOT NULL\n" + ")\n");
        }

        public void upgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
            // Databases older than version 3 lose all configuration rows: the table is dropped and
            // recreated, and this statement must stay identical to createTable so upgraded and
            // fresh installs match. Version 3 and above is left untouched, and newVersion is not
            // consulted.
            if (oldVersion < 3) {
                sqLiteDatabase.execSQL("DROP TABLE configuration");
                sqLiteDatabase.execSQL("CREATE TABLE configuration (\n     " + "tag TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,\n     " + "user_id TEXT NOT NULL,\n     " + "user_info_hash TEXT NOT NULL,\n     " + "planet_api_level NUMERIC NOT NULL,\n     " + "update_time NUMERIC NOT NULL,\n     " + "software_version TEXT NOT NULL,\n     " + "firmware_version TEXT NOT NULL,\n     " + "software_update NUMERIC NOT NULL,\n     " + "pin_by_pass NUMERIC NOT NULL,\n     " + "commands BLOB NOT NULL\n" + ")\n");
            }
        }
    }

}
