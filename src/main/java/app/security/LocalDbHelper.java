/*
 * Wraps one SQLite database file that defines no tables of its own. open must be called before
 * query or execute, since both use the handle it sets, and close drops that handle.
 */
package app.security;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 앱 로컬 DB (찜 목록 JJIMINFO 등). 테이블은 호출부가 만든다.
 */
public class LocalDbHelper {

    private static final String DB_NAME = "kidslove.db";

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase db;

    public LocalDbHelper(Context context) {
        // The application context keeps the helper from holding an activity; version 1 with empty
        // callbacks leaves the schema entirely to callers.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public Cursor query(String sql) {
        return db.rawQuery(sql, null);
    }

    public Cursor query(String sql, String[] args) {
        return db.rawQuery(sql, args);
    }

    public void execute(String sql) {
        db.execSQL(sql);
    }

    public void execute(String sql, Object[] args) {
        db.execSQL(sql, args);
    }

    public void close() {
        helper.close();
        // After close, query or execute throws NullPointerException until open is called again.
        db = null;
    }
}
