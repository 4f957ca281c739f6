/*
 * Defines and opens a SQLite store holding one 23-column table named BackupContentList, reached
 * through a lazily created shared helper. getInstance builds the helper once, the framework calls
 * onCreate on first open, and onCreate runs createTable. createTable relies on appendColumns to
 * emit the trailing text columns and close the column list.
 */
package app.db.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.session.UserSession;
import app.util.Logger;

public class BackupContentTable {

    /**
     * Shared helper, set once by getInstance and reused by every later caller.
     */
    public static BackupContentHelper helper = null;

    /**
     * Each name here becomes a text column, and the array must stay non-empty because
     * appendColumns indexes its last element.
     */
    public final static String[] CONTENT_FIELDS = { "FIELD17", "FIELD18", "FIELD19", "FIELD20",
            "FIELD21", "FIELD22", "FIELD23" };

    /**
     * Writes each name as "NAME text," and the last one as "NAME text) ", so with these seven
     * entries the output ends "FIELD23 text) ".
     */
    public static void appendColumns(StringBuffer sbbuffer) {
        for (int i = 0; i < CONTENT_FIELDS.length - 1; i++) {
            sbbuffer.append(CONTENT_FIELDS[i]).append(" text,");
        }
        sbbuffer.append(CONTENT_FIELDS[CONTENT_FIELDS.length - 1]).append(" text) ");
    }

    /**
     * Synchronized so two first callers cannot build two helpers; with a null context it falls
     * back to the session's application context.
     */
    public static synchronized BackupContentHelper getInstance(Context context) {
        if (helper == null) {
            if (context == null) {
                helper = new BackupContentHelper(UserSession.getInstance().getAppContext());
            } else {
                helper = new BackupContentHelper(context.getApplicationContext());
            }
        }
        return helper;
    }

    /**
     * Closes only the cursor; the database handle passed in is left open.
     */
    public static void closeCursor(SQLiteDatabase db, Cursor cursor) {
        if (null != cursor) {
            cursor.close();
        }
    }

    public static void createTable(SQLiteDatabase db, String tableName) {
        StringBuffer sbbuffer = new StringBuffer();
        // The table name is appended as given, and "if not exists" turns a repeat call into a
        // no-op.
        sbbuffer.append("create table if not exists " + tableName);
        sbbuffer.append(" (");
        sbbuffer.append("FIELD1").append(" integer,");
        sbbuffer.append("FIELD2").append(" text,");
        sbbuffer.append("FIELD3").append(" text,");
        sbbuffer.append("FIELD4").append(" bigint,");
        sbbuffer.append("FIELD5").append(" integer,");
        sbbuffer.append("FIELD6").append(" integer,");
        sbbuffer.append("FIELD7").append(" text,");
        sbbuffer.append("FIELD8").append(" integer,");
        sbbuffer.append("FIELD9").append(" integer,");
        sbbuffer.append("FIELD10").append(" integer,");
        sbbuffer.append("FIELD11").append(" integer,");

        sbbuffer.append("FIELD12").append(" text,");

        sbbuffer.append("FIELD13").append(" double,");
        sbbuffer.append("FIELD14").append(" text,");
        sbbuffer.append("FIELD15").append(" text,");
        sbbuffer.append("FIELD16").append(" text,");
        // Adds FIELD17 to FIELD23, giving 23 columns in all; the statement is only complete once
        // this call closes the parenthesis.
        appendColumns(sbbuffer);

        db.execSQL(sbbuffer.toString());
    }

    public static class BackupContentHelper extends SQLiteOpenHelper {

        public Context context;
        public SQLiteDatabase database = null;

        public BackupContentHelper(Context context) {
            // Version 1 with no cursor factory; a higher version would route through onUpgrade,
            // which only logs.
            super(context, "BCL.db", null, 1);
            this.context = context;
        }

        @Override
        public synchronized SQLiteDatabase getReadableDatabase() {
            // Fetches a handle on every call and overwrites the shared field, so a later
            // getWritableDatabase returns this same handle.
            database = super.getReadableDatabase();
            return database;
        }

        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            // The first writable handle is opened once and reused afterwards.
            if (null == database) {
                database = super.getWritableDatabase();
            }
            return database;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.logInfo("BCLDatabaseManager", "onCreate");
            BackupContentTable.createTable(db, "BackupContentList");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.logInfo("BCLDatabaseManager", "onUpgrade");
        }
    }
}
