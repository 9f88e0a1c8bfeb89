/*
 * Read-only content provider that answers every query with one row holding the app version. The
 * other operations change nothing: delete and update report zero rows and insert returns null, and
 * subclasses may override them.
 */
package org.telbelor.greenpower.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import org.telbelor.greenpower.AppVariant;

/**
 * Green Power content provider.
 * 
 */
public class GPContentProvider extends ContentProvider {

    /** Log tag used by app */
    private String logTag;

    /**
     * default class constructor
     * */
    public GPContentProvider() {
        super();
        logTag = getClass().getSimpleName();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is stored, so no rows are ever deleted.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.i(logTag, "ContentProvider query");
        // The uri, projection, selection and sort order are ignored; the result is one row, for
        // example _id "1" plus the string from AppVariant's getVersion.
        String[] columns = new String[] { "_id", "version" };
        String[] data = new String[] { "1", AppVariant.getInstance(getContext()).getVersion() };
        MatrixCursor c = new MatrixCursor(columns);
        c.addRow(data);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Reports zero rows changed, since there is no data to update.
        return 0;
    }

}
