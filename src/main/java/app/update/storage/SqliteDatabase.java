/*
 * Implements Database by delegating each call to an SQLiteDatabase fetched from the provider on
 * every call, so the handle is resolved when used rather than at construction.
 */
package app.update.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.functions.Producer;

public final class SqliteDatabase implements Database {
    public final Producer<SQLiteDatabase> provider;

    public SqliteDatabase(Producer<SQLiteDatabase> provider) {
        this.provider = provider;
    }

    @Override
    public long insert(final String table, final ContentValues contentValues) {
        // nullColumnHack is null, so an empty ContentValues makes the insert fail;
        // SQLiteDatabase.insert reports a failure as -1 instead of throwing.
        return (this.provider.invoke()).insert(table, null, contentValues);
    }

    @Override
    public Cursor query(final String table, final String[] columns, final String selection, final String[] selectionArgs, final String groupBy, final String having, final String orderBy) {
        return this.provider.invoke().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    @Override
    public int update(final String table, final ContentValues contentValues, final String whereClause, final String[] whereArgs) {
        // Returns the number of rows changed, 0 when nothing matches the where clause.
        return this.provider.invoke().update(table, contentValues, whereClause, whereArgs);
    }
}
