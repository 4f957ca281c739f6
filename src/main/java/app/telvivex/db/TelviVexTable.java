package app.telvivex.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Counts over tb_private_number, the private numbers kept on this device.
 */
public class TelviVexTable {

    /** Number of stored private number rows, of every user. */
    public static int countAll(Context context) {
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        int result = 0;
        Cursor cursor = db.rawQuery("select count(*) from tb_private_number", null);
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        DatabaseHelper.closeCursor(db, cursor);
        return result;
    }
}
