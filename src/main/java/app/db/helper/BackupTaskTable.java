/*
 * Defines and opens a SQLite store with one 23-column table, BackupTaskList, through a lazily
 * created shared helper. getInstance builds the helper once, the framework calls onCreate on first
 * open, and createTable depends on appendColumns to add the text columns and close the statement.
 */
package app.db.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.session.UserSession;
import app.util.Logger;

public class BackupTaskTable {

    /**
     * Shared helper, created once in getInstance.
     */
    public static BackupTaskHelper helper = null;

    /**
     * Each name becomes a text column after FIELD1 to FIELD10; the array must not be empty because
     * appendColumns reads its last element.
     */
    public final static String[] CONTENT_FIELDS = { "FIELD11", "FIELD12", "FIELD13", "FIELD14",
            "FIELD15", "FIELD16", "FIELD17", "FIELD18", "FIELD19", "FIELD20", "FIELD21",
            "FIELD22", "FIELD23" };

    /**
     * With these thirteen names the output runs from "FIELD11 text," through "FIELD23 text) ".
     */
    public static void appendColumns(StringBuffer sbbuffer) {
        for (int i = 0; i < CONTENT_FIELDS.length - 1; i++) {
            sbbuffer.append(CONTENT_FIELDS[i]).append(" text,");
        }
        sbbuffer.append(CONTENT_FIELDS[CONTENT_FIELDS.length - 1]).append(" text) ");
    }

    /**
     * Synchronized lazy creation; a null context falls back to the session's application context.
     */
    public static synchronized BackupTaskHelper getInstance(Context context) {
        if (helper == null) {
            if (context == null) {
                helper = new BackupTaskHelper(UserSession.getInstance().getAppContext());
            } else {
                helper = new BackupTaskHelper(context.getApplicationContext());
            }
        }
        return helper;
    }

    /**
     * Only the cursor is closed; the database passed in is not touched.
     */
    public static void closeCursor(SQLiteDatabase db, Cursor cursor) {
        if (null != cursor) {
            cursor.close();
        }
    }

    public static void createTable(SQLiteDatabase db) {
        StringBuffer sbbuffer = new StringBuffer();
        // "if not exists" lets this run again without error when the table already exists.
        sbbuffer.append("create table if not exists BackupTaskList");
        sbbuffer.append(" (");
        sbbuffer.append("FIELD1").append(" integer,");
        sbbuffer.append("FIELD2").append(" text,");
        sbbuffer.append("FIELD3").append(" text,");
        sbbuffer.append("FIELD4").append(" text,");
        sbbuffer.append("FIELD5").append(" integer,");
        sbbuffer.append("FIELD6").append(" bigint,");
        sbbuffer.append("FIELD7").append(" double,");
        sbbuffer.append("FIELD8").append(" double,");
        sbbuffer.append("FIELD9").append(" integer,");
        sbbuffer.append("FIELD10").append(" text,");
        appendColumns(sbbuffer);
        db.execSQL(sbbuffer.toString());
    }

    public static class BackupTaskHelper extends SQLiteOpenHelper {
        public Context context;
        public SQLiteDatabase database = null;

        public BackupTaskHelper(Context context) {
            // Version 1; onUpgrade only logs, so raising the version changes no schema.
            super(context, "BTL_2015.db", null, 1);
            this.context = context;
        }

        @Override
        public synchronized SQLiteDatabase getReadableDatabase() {
            // Replaces the shared handle on every call, and the writable getter then returns that
            // handle.
            database = super.getReadableDatabase();
            return database;
        }

        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            // The first writable handle is kept and returned on later calls.
            if (null == database) {
                database = super.getWritableDatabase();
            }
            return database;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.logInfo("BTLDatabaseManager", "onCreate");
            BackupTaskTable.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.logInfo("BTLDatabaseManager", "onUpgrade");
        }
    }
}
