/*
 * Reads and deletes rows of the JJIMINFO table, opening a fresh LocalDbHelper for each call and
 * closing it before returning.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import app.security.LocalDbHelper;
import model.ZzimItem;

/**
 * 찜 목록(JJIMINFO) 조회, 삭제.
 */
public class ZzimDao {

    public static ArrayList getAll(Context context) {
        ArrayList<ZzimItem> items = new ArrayList<>();
        LocalDbHelper db = new LocalDbHelper(context);
        db.open();
        Cursor cursor = db.query("SELECT STCODE, CRCERTNM, CRPUB, CRTYPE, CRNAME, TELNO, CRADDR, CRCERT FROM JJIMINFO");
        try {
            while (cursor.moveToNext()) {
                // Column indexes follow the SELECT order, so the eight strings reach ZzimItem in
                // that order; reordering either one breaks the mapping.
                items.add(new ZzimItem(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                        cursor.getString(7)));
            }
        } finally {
            cursor.close();
            db.close();
        }
        return items;
    }

    public static void delete(Context context, String stcode) {
        LocalDbHelper db = new LocalDbHelper(context);
        db.open();
        try {
            // The code is bound as an argument, so quotes in it cannot alter the SQL; when no row
            // matches, nothing is deleted.
            db.execute("DELETE FROM JJIMINFO WHERE STCODE=?", new Object[]{stcode});
        } finally {
            db.close();
        }
    }
}
