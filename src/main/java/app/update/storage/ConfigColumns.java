/*
 * Supplies the configuration column names except tag, user_id and planet_api_level as one shared
 * array; getColumns returns that same array each time, so writing into it changes it for every
 * caller.
 */
package app.update.storage;

public final class ConfigColumns {
    private static final String[] COLUMNS;

    static {
        COLUMNS = new String[] {"update_time", "software_update", "pin_by_pass", "commands", "software_version", "firmware_version", "user_info_hash"};
    }

    public static final String[] getColumns() {
        return ConfigColumns.COLUMNS;
    }
}
