/*
 * Keeps JSON documents in a local SQLite database: the json table is keyed by name and the
 * userjson table by name, cid and uid, and each row carries a timestamp. A load queries one row
 * and parses its text into a JsonObject2. A save first loads the existing row to choose between
 * update and insert. When a userjson row is too big for a cursor, its text is rebuilt from
 * queryLength and repeated readChunk calls. SQLException and JsonException are logged or printed:
 * loads then return null, while saves and deleteOldJobs simply return.
 */
package dispatch.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import json.JsonException;
import json.JsonObject2;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class DispatchStore {
	
	/**
	 * Its getReadableDatabase and getWritableDatabase open the database on first use, running
	 * onCreate or onUpgrade at that point.
	 */
	private DatabaseHelper helper;

	public DispatchStore(Context context) {
		super();
		helper = new DatabaseHelper( context );
	}
	
	/**
	 * Runs SQLite length() on the column of the first row matching the condition and gives -1 when
	 * no row matches. The condition is spliced into the SQL as given, so callers pass it already
	 * escaped.
	 */
	private static int queryLength( SQLiteDatabase db, String table, String column, String key ) {
		Cursor cursor = null;
		int len = -1;
		try {
			cursor = db.rawQuery(
					String.format( Locale.ROOT, "SELECT length(%s) FROM %s WHERE %s", column, table, key ), null );
			if( cursor.moveToNext() ) {
				len = cursor.getInt( 0 );
			}
		}
		finally {
			if( cursor != null ) {
				cursor.close();
			}
		}
		return len;
	}
	
	
	/**
	 * Return chunk of data from the given offset and length.
	 * 
	 * @param db
	 *            open database
	 * @param table
	 *            table name
	 * @param column
	 *            column name
	 * @param key
	 *            condition
	 * @param offset
	 *            from which to read
	 * @param length
	 *            to read
	 * @return returns null if no row matches the condition
	 */
	private static String readChunk( SQLiteDatabase db, String table, String column, String key, int offset,
			int length ) {
		Cursor cursor = null;
		String text = null;
		try {
			// SQLite substr counts from 1, so the zero-based offset is shifted by one: offset 0
			// with length 1000000 reads characters 1 through 1000000.
			cursor = db.rawQuery(
					String.format( Locale.ROOT, "SELECT substr(%s, %d, %d) FROM %s WHERE %s", column, offset + 1,
							length, table, key ), null );
			if( cursor.moveToNext() ) {
				text = cursor.getString( 0 );
			}
		}
		finally {
			if( cursor != null ) {
				cursor.close();
			}
		}
		return text;
	}

	/**
	 * Read the given table in chunks. The table is not supposed to contain
	 * binary data.
	 * 
	 */
	private static String readChunked( SQLiteDatabase db, String table, String column, String key, int chunkSize ) {
		// For text, SQLite length and substr both count characters, so the total matches what the
		// chunks append. With 2,500,000 characters and chunkSize 1,000,000, it reads at offsets 0,
		// 1,000,000 and 2,000,000 with lengths 1,000,000, 1,000,000 and 500,000. A chunk that
		// finds no row makes the whole result null.
		int sz = queryLength( db, table, column, key );
		StringBuilder sb = new StringBuilder( sz );
		while( sb.length() < sz ) {
			int curSize = sb.length();
			String text = readChunk( db, table, column, key, curSize, Math.min( sz - curSize, chunkSize ) );
			if( text == null ) {
				return null;
			}
			sb.append( text );
		}
		return sb.toString();
	}
	
	public JsonObject2 loadJson( String name, Long timestamp )
	{
		JsonObject2 result = null;
		try {
			SQLiteDatabase db = readableDatabase();
			// String.valueOf turns a null name into the text null. sqlEscapeString then wraps the
			// name in single quotes and doubles any quotes inside it.
			String where = "key="+DatabaseUtils.sqlEscapeString( String.valueOf( name ) );
			Cursor cursor = db.query("json", null, where, null, null, null, null, null);
			if(cursor.moveToNext()){
				String up = cursor.getString(cursor.getColumnIndex("json"));
				timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
				// Only the first matching row is parsed; text that is not valid JSON lands in the
				// JsonException handler and gives null.
				result = new JsonObject2(up);
			}
			cursor.close();
		}		
		catch( SQLException e ) {
			Log.w( "TaxiDispatchDB", e.getMessage() );
		} catch (JsonException e) {
			result = null;
			e.printStackTrace();
		}
		return result;
	}
	
	SQLiteDatabase readableDatabase() {
		return helper.getReadableDatabase();
	}
	
	/**
	 * The timestamp is passed back through the AtomicLong. It is left untouched when no row
	 * matches, and the chunked fallback never sets it.
	 */
	public JsonObject2 loadUserJson( int cid, int uid, String name, AtomicLong timestamp ) {
		SQLiteDatabase db = readableDatabase();
		JsonObject2 result = null;
		try {
			String where = "key="+DatabaseUtils.sqlEscapeString( String.valueOf( name ) );
			where += " AND cid='"+cid+"'";
			where += " AND uid='"+uid+"'";
			Cursor cursor = db.query("userjson", null, where, null, null, null, null, null); 
			if(cursor.moveToNext()){
				String up = cursor.getString(cursor.getColumnIndex("json"));
				timestamp.set( cursor.getLong(cursor.getColumnIndex("timestamp")));
				result = new JsonObject2(up);
			}
			cursor.close();
		} catch( IllegalStateException e ) {
			// the row may be too big for the cursor; read the json in chunks instead

			String key = "key="+DatabaseUtils.sqlEscapeString( String.valueOf( name ) );
			key += " AND cid='"+cid+"'";
			key += " AND uid='"+uid+"'";			
			// Rebuilds the same condition and reads the json column in 1,000,000-character pieces;
			// a parse failure here also yields null.
			String json = readChunked( db, "userjson", "json", key, 1000000 );
			if( json == null ) { return null; }
			try {
				result = new JsonObject2( json );
			}
			catch( JsonException exc ) {
				result = null;	//ignore
			}				
		} catch( SQLException e ) {
			Log.w( "TaxiDispatchDB", e.getMessage() );
		} catch( JsonException e ) {
			e.printStackTrace();
			result = null;
		}
		return result;		
	}
	
	SQLiteDatabase writableDatabase() {
		return helper.getWritableDatabase();
	}
	
	public void deleteOldJobs()
	{
		SQLiteDatabase db = writableDatabase();

		try {
			// One week in milliseconds is 1000*60*60*24*7 = 604,800,000, which fits in an int
			// before widening to long. Rows whose timestamp is below now minus that are deleted,
			// so timestamps are compared as epoch milliseconds.
			long oneweek = 1000 * 60 * 60 * 24 * 7;
			db.delete("job", "timestamp < "+ Long.toString(System.currentTimeMillis() - oneweek), null);
		} catch( SQLException e ) {
			Log.w( "TaxiDispatchDB", e.getMessage() );
		}
	}
	
	/**
	 * Update or insert is chosen by whether the old entry loads and parses; the loaded content
	 * itself is not used. insertOrThrow raises SQLException on failure, which is logged.
	 */
	public void saveJson(  String name, JsonObject2 json, long timestamp )
	{	
		//read old entry
		JsonObject2 oldjson = loadJson( name, new Long(0) );
		
		try {
			SQLiteDatabase db = writableDatabase();
			ContentValues values = new ContentValues();
			values.put( "key", name );
			values.put( "json", json.toString()  );
			values.put( "timestamp", timestamp );
			if( oldjson != null ) {
				String where = "key="+DatabaseUtils.sqlEscapeString( String.valueOf( name ) );
				db.update( "json", values, where, null );
			}
			else {
				db.insertOrThrow( "json", null, values );
			}
		} catch( SQLException e ) {
			Log.w( "TaxiDispatchDB", e.getMessage() );
		}
	}
	
	/**
	 * Same update-or-insert scheme as saveJson, keyed by name, cid and uid. The lookup may go
	 * through the chunked read when the old row is large.
	 */
	public void saveUserJson( int cid, int uid, String name, JsonObject2 json, long timestamp ) {
		
		//read old entry
		JsonObject2 oldjson = loadUserJson( cid, uid, name, new AtomicLong(0) );
		
		try {
			SQLiteDatabase db = writableDatabase();
			ContentValues values = new ContentValues();
			values.put( "key", name );
			values.put( "cid", cid );
			values.put( "uid", uid );
			values.put( "json", json.toString()  );
			values.put( "timestamp", timestamp );
			if( oldjson != null ) {
				String where = "key="+DatabaseUtils.sqlEscapeString( String.valueOf( name ) );
				where += " AND cid='"+cid+"'";
				where += " AND uid='"+uid+"'";				
				db.update( "userjson", values, where, null );
			}
			else {
				db.insertOrThrow( "userjson", null, values );
			}
		} catch( SQLException e ) {
			Log.w( "TaxiDispatchDB", e.getMessage() );
		}
	}
	

	private static class DatabaseHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "cyridor.dispatch.db";
		/**
		 * Raising this number makes onUpgrade run on existing databases, which discards their
		 * stored rows.
		 */
		private static final int DATABASE_VERSION = 5;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
			    // A failing statement is logged and ends the batch, so the statements after it do
			    // not run and no exception reaches the helper.
			    db.execSQL("CREATE TABLE job (id INTEGER NOT NULL PRIMARY KEY, jobid INTEGER NOT NULL, json text NOT NULL DEFAULT '{}', dirty INTEGER NOT NULL DEFAULT 0, timestamp INTEGER NOT NULL);");
				db.execSQL("CREATE TABLE json (id INTEGER NOT NULL PRIMARY KEY, key varchar(64) NOT NULL, json text NOT NULL DEFAULT '{}', dirty INTEGER NOT NULL DEFAULT 0, timestamp INTEGER NOT NULL);");
				db.execSQL("CREATE TABLE userjson (id INTEGER NOT NULL PRIMARY KEY, key varchar(64) NOT NULL, cid INTEGER NOT NULL DEFAULT 0, uid INTEGER NOT NULL DEFAULT 0, json text NOT NULL DEFAULT '{}', timestamp INTEGER NOT NULL);");
				db.execSQL("CREATE TABLE servernodejson (id INTEGER NOT NULL PRIMARY KEY, company varchar(64) NOT NULL, json text NOT NULL DEFAULT '{}');");
			} catch( SQLException e ) {
				Log.w( "TaxiDispatchDB", e.getMessage() );
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try {
				Log.w("TaxiDispatchDB", "Upgrading database from version " + oldVersion + ""
						+ newVersion + ", which will destroy all old data");
				
				db.execSQL("DROP TABLE IF EXISTS job");
				db.execSQL("DROP TABLE IF EXISTS json");
				db.execSQL("DROP TABLE IF EXISTS userjson");
			}
			catch (SQLException e) {
				Log.w("TaxiDispatchDB", e.getMessage());
			}
			onCreate(db);
		}

	}
}
