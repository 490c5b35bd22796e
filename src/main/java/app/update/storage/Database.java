/*
 * Narrow wrapper over SQLite insert, query and update, so stores depend on this interface instead
 * of SQLiteDatabase; DatabaseDefaults fills in omitted query arguments.
 */
package app.update.storage;

import android.content.ContentValues;
import android.database.Cursor;

public interface Database {
    long insert(final String table, final ContentValues contentValues);

    Cursor query(
            final String table, final String[] columns, final String selection, final String[] selectionArgs, final String groupBy, final String having, final String orderBy);

    int update(final String table, final ContentValues contentValues, final String whereClause, final String[] whereArgs);

    public final class DatabaseDefaults {
        // Applies the default arguments selected by the mask bits.
        public static Cursor query(final Database database, final String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, final int mask, final Object marker) {
            // A non-null marker signals a super call with default arguments, which is rejected.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: query");
            } else {
                // Each set bit nulls one argument: 0x4 selection, 0x8 selectionArgs, 0x10 groupBy,
                // 0x20 having, 0x40 orderBy. Bits 0x1 and 0x2 are not checked, so table and
                // columns always pass through. Example: mask 0x7C with only table and columns
                // given queries every row, unfiltered and unordered.
                if ((mask & 0x4) != 0x0) {
                    selection = null;
                }
                if ((mask & 0x8) != 0x0) {
                    selectionArgs = null;
                }
                if ((mask & 0x10) != 0x0) {
                    groupBy = null;
                }
                if ((mask & 0x20) != 0x0) {
                    having = null;
                }
                if ((mask & 0x40) != 0x0) {
                    orderBy = null;
                }
                return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
            }
        }
    }
}
