/*
 * Backs a content provider with one SQLite table of unsent replies. Query, insert, update and
 * delete pass straight to that table, and the URI is used only to build the returned row URI.
 * Selection, projection and sort order come from the caller unchanged, so the caller decides which
 * rows each operation touches.
 */
package app.push4;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The store MessageRepository queries as content://<action>: replies that could not be sent, one
 * row each. A new row is a failed reply ("fail") with no retries yet.
 */
public class PendingMessageProvider extends ContentProvider {
    private static final String TABLE = "pending_message";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // With version 1 and an empty onUpgrade, a schema change here reaches only fresh installs;
        // existing databases keep the table they were first created with.
        helper = new SQLiteOpenHelper(getContext(), "smartpush_pending.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " message TEXT, msgTag TEXT, to_id TEXT, retryCount INTEGER NOT NULL DEFAULT 0,"
                        + " responseState TEXT NOT NULL DEFAULT 'fail', createTime INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        // A failed insert returns -1, which becomes a null URI; otherwise the row id is appended,
        // so id 7 gives <uri>/7.
        return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
