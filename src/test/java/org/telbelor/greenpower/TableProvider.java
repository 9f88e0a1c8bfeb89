/*
 * Keeps the settings and carriers tables in an in-memory SQLite database created in onCreate. Each
 * URI is mapped to a table by its first path segment, so a URI whose first segment is secure reads
 * and writes the secure table. Inserts and updates notify observers of the URI, so code watching a
 * setting sees the change; deletes send no notice.
 */
package org.telbelor.greenpower;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The host's settings and carriers tables, which Robolectric lacks: a test registers it for the
 * "settings" and "telephony" authorities. The first path segment names the table; the preferred
 * APN is the carriers row with _id 1.
 */
public class TableProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so the tables last only as long as this
		// provider.
		db = SQLiteDatabase.create(null);
		// name is UNIQUE, so inserting a setting again under CONFLICT_REPLACE replaces its row
		// instead of adding a second one.
		db.execSQL("CREATE TABLE system (_id INTEGER PRIMARY KEY, name TEXT UNIQUE, value TEXT)");
		db.execSQL("CREATE TABLE secure (_id INTEGER PRIMARY KEY, name TEXT UNIQUE, value TEXT)");
		db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY, name TEXT, type TEXT, mcc TEXT, mnc TEXT, numeric TEXT, apn TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// A URI with a preferapn segment has its selection replaced, so the query returns the
		// carriers row with _id 1.
		if (uri.getPathSegments().contains("preferapn")) {
			selection = "_id=1";
		}
		return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Under CONFLICT_REPLACE, SQLite deletes any row with the same unique name and inserts a
		// new one; the new row id is appended to the returned URI.
		long id = db.insertWithOnConflict(uri.getPathSegments().get(0), null, values, SQLiteDatabase.CONFLICT_REPLACE);
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int count = db.update(uri.getPathSegments().get(0), values, selection, args);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete(uri.getPathSegments().get(0), selection, args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
