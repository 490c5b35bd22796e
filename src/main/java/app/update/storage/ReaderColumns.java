/*
 * Supplies the readers table column names except removed as one shared array; getColumns returns
 * that same array each time, so writing into it affects every caller.
 */
package app.update.storage;

public final class ReaderColumns {
    private static final String[] COLUMNS;

    static {
        COLUMNS = new String[] {"tag", "name", "model", "color", "serial", "pa_version_code", "pa_version_name", "fw_version", "ble_version", "hw_capabilities", "dukpt_ksn_size"};
    }

    public static final String[] getColumns() {
        return ReaderColumns.COLUMNS;
    }
}
