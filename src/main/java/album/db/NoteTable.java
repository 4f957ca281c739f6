/*
 * Copies notes between the user database's note table and the backup database's noteTable.
 * insertNote writes a backup row with its text as given. loadNotes reads backup rows back and
 * re-encodes the text for the user database. insertExternalNote writes such a record into the user
 * database after existsNote rules out a note with the same content. In the backup, dates travel as
 * a timestamp number and are turned back into text through FileSyncUtils on import.
 */
package album.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.backup.sync.FileSyncUtils;
import app.crypto.file.SecureMediaStore;
import j.a.a.g.model.RecordInfo;
import app.util.Logger;

import java.util.ArrayList;

public class NoteTable {
    /**
     * True when any user-database note has exactly this content; a null cursor counts as no match.
     * The text is bound as a query argument, and "" + content turns a null content into the text
     * "null".
     */
    public static boolean existsNote(Context context, String content, String keyString) {
        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(keyString);
        String[] args = new String[1];
        args[0] = "" + content;

        StringBuffer buffer = new StringBuffer("content");
        buffer.append("  = ? ");
        Cursor cursor = db.query("note", null, buffer.toString(), args, null, null, null);

        if (cursor != null && cursor.getCount() >= 1) {
            DatabaseManager.closeCursor(db, cursor);
            return true;
        }
        DatabaseManager.closeCursor(db, cursor);
        return false;
    }

    /**
     * Reads every backup note and turns its content into the local form with its own authority
     * id. An empty table gives an empty list.
     */
    public static ArrayList<RecordInfo> loadNotes(Context context, String keyString) {
        SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(keyString);
        ArrayList<RecordInfo> infos = new ArrayList<RecordInfo>();
        Cursor cursor = db.rawQuery("select * from noteTable ", null);
        while (cursor.moveToNext()) {
            SecureMediaStore s = new SecureMediaStore();
            RecordInfo info = new RecordInfo();
            info.recordId = cursor.getInt(cursor.getColumnIndex("Note_field1"));
            // Note_field3 is read as a double and turned into text, so a stored timestamp
            // 1600000000000 becomes "1.6E12". insertExternalNote later passes this text to
            // FileSyncUtils.formatTimestamp.
            info.title = String.valueOf(cursor.getDouble(cursor.getColumnIndex("Note_field3")));
            info.detail = cursor.getString(cursor.getColumnIndex("Note_field2"));

            info.flags = cursor.getInt(cursor.getColumnIndex("Note_field4"));

            info.detail = s.encryptTextByIndex(info.detail, info.flags);
            infos.add(info);
        }
        DatabaseManager.closeCursor(db, cursor);
        return infos;
    }

    public static boolean insertExternalNote(Context context, RecordInfo info, String keyString) {
        if ((info == null) || (context == null))
            return false;

        boolean isExist = false;
        // Duplicates are matched on detail, the same value later stored in the content column.
        // Importing the same note twice stores it once, and the second call returns false.
        isExist = NoteTable.existsNote(context, info.detail, keyString);
        if (isExist) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("timeStamp", FileSyncUtils.formatTimestamp(info.title));
        // The title column takes info.content, while info.title feeds the timestamp.
        values.put("title", info.content);

        values.put("content", info.detail);
        values.put("path", info.tag);
        values.put("authorityID", info.flags);
        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(keyString);

        if (db == null) {
            return false;
        }
        try {
            // SQLiteDatabase.insert returns -1 on failure. That value is only logged and the
            // method still returns true; only a thrown exception returns false.
            long res = db.insert("note", null, values);
            Logger.logInfo("ExternalNoteTableOperation", "insert note result :" + res);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            DatabaseManager.closeCursor(db, null);
        }

        return true;
    }


    /**
     * Backup counterpart of insertExternalNote, with no duplicate check. Content is stored
     * unchanged; loadNotes later turns it back into the local form (encryptTextByIndex) with the
     * same authority id.
     */
    public static boolean insertNote(Context context, RecordInfo info, String keyString) {
        if ((info == null) || (context == null))
            return false;

        ContentValues values = new ContentValues();
        values.put("Note_field1", info.recordId);
        // The text date is turned into a timestamp for Note_field3, the column loadNotes reads as
        // a double.
        values.put("Note_field3", FileSyncUtils.parseDateToTimestamp(info.title));

        values.put("Note_field2", info.detail);
        values.put("Note_field4", info.flags);
        SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(keyString);

        if (db == null) {
            return false;
        }
        try {
            db.insert("noteTable", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            DatabaseManager.closeCursor(db, null);
        }

        return true;
    }

    /** Copies a note into the backup database; see insertNote. */
    public static boolean exportRecord(Context context, RecordInfo info, String keyString) {
        return insertNote(context, info, keyString);
    }

    /** Copies a backup note into the user database; see insertExternalNote. */
    public static boolean importRecord(Context context, RecordInfo info, String keyString) {
        return insertExternalNote(context, info, keyString);
    }

    /** See loadNotes. */
    public static ArrayList<RecordInfo> queryRecords(Context context, String keyString) {
        return loadNotes(context, keyString);
    }
}
