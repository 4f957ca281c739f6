/*
 * Creates the schema of a standalone SQLite file, named by the caller, with three tables: message,
 * filetransfer and sms. SQLiteOpenHelper calls onCreate the first time the file is opened, and
 * onCreate builds the tables through the three public static create methods. Other code can call
 * those methods with another table name to add a table of the same layout. Each create method
 * builds a create table if not exists statement, runs it, and logs the full SQL text. Columns have
 * generated names made of a prefix and a number, and code must read and write them by those exact
 * names.
 */
package app.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.Logger;

public class SdCardTransferDbHelper extends SQLiteOpenHelper {
    /**
     * Schema version passed to SQLiteOpenHelper when a helper is built. The field is static and
     * not final, so a change affects only helpers constructed afterwards.
     */
    public static int version = 1;

    /**
     * name is the database file name. The null factory argument means SQLite uses its default
     * cursor factory.
     */
    public SdCardTransferDbHelper(Context context, String name) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables are created in this order, and a failure stops the later ones. The exception
        // is printed and rethrown, so the creation is rolled back and tried again on the next open.
        try {
            createMessageTable(db, "message");
            createFileTable(db, "filetransfer");
            createSmsTable(db, "sms");
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a 40-column table, MSG_field1 to MSG_field40. MSG_field16 comes first as an integer
     * primary key autoincrement, so SQLite assigns it when an insert leaves it out and never
     * reuses an id of a deleted row. MSG_field15 and MSG_field36 are double; fields 5, 11, 27 to
     * 30, 32 to 35 and 38 to 40 are text; the rest are integer. inTableName goes into the SQL text
     * as given, and because of if not exists, an existing table of that name keeps its old
     * columns.
     */
    public static void createMessageTable(SQLiteDatabase db, String inTableName) {
        StringBuffer sql = new StringBuffer();
        sql.append("create table if not exists " + inTableName + " (")
                .append("MSG_field16").append(" integer primary key autoincrement,")
                .append("MSG_field2").append(" integer ,")
                .append("MSG_field1").append(" integer,")
                .append("MSG_field3").append(" integer,")
                .append("MSG_field4").append(" integer,")
                .append("MSG_field5").append(" text,")
                .append("MSG_field6").append(" integer,")
                .append("MSG_field7").append(" integer,")
                .append("MSG_field8").append(" integer,")
                .append("MSG_field9").append(" integer,")
                .append("MSG_field10").append(" integer,")
                .append("MSG_field11").append(" text,")
                .append("MSG_field12").append(" integer,")
                .append("MSG_field13").append(" integer,")
                .append("MSG_field14").append(" integer,")
                .append("MSG_field15").append(" double,")
                .append("MSG_field17").append(" integer,")
                .append("MSG_field18").append(" integer,")
                .append("MSG_field19").append(" integer,")
                .append("MSG_field20").append(" integer,")
                .append("MSG_field21").append(" integer,")
                .append("MSG_field22").append(" integer,")
                .append("MSG_field23").append(" integer,")
                .append("MSG_field24").append(" integer,")
                .append("MSG_field25").append(" integer,")
                .append("MSG_field26").append(" integer,")
                .append("MSG_field27").append(" text,")
                .append("MSG_field28").append(" text,")
                .append("MSG_field29").append(" text,")
                .append("MSG_field30").append(" text,")
                .append("MSG_field31").append(" integer,")
                .append("MSG_field32").append(" text,")
                .append("MSG_field33").append(" text,")
                .append("MSG_field34").append(" text,")
                .append("MSG_field35").append(" text,")
                .append("MSG_field36").append(" double,")
                .append("MSG_field37").append(" integer,")
                .append("MSG_field38").append(" text,")
                .append("MSG_field39").append(" text,")
                .append("MSG_field40").append(" text)");
        db.execSQL(sql.toString());
        Logger.logInfo("SdCardMsgIosThreeTableDBHelper", "createIosMsgTable:" + sql.toString());
    }

    /**
     * Builds columns Transfer_field1 to Transfer_field30. i is incremented before each of the
     * first 29 names, reaching 29, and the last name uses i + 1 to get 30 without changing i.
     * Field 15 is float, 18 is double, 9, 10 and 26 to 30 are text, and the rest are integer. The
     * composite primary key on Transfer_field4 and Transfer_field6 rejects a second row with the
     * same pair. Its field numbers are fixed, so they must be changed by hand if columns move.
     */
    public static void createFileTable(SQLiteDatabase db, String inTableName) {
        StringBuffer sql = new StringBuffer();
        int i = 0;
        sql.append("create table if not exists " + inTableName + " (")
                .append("Transfer_field" + (i += 1)).append(" integer,")
                .append("Transfer_field" + (i += 1)).append(" integer,")
                .append("Transfer_field" + (i += 1)).append(" integer,")
                .append("Transfer_field" + (i += 1)).append(" integer,")
                .append("Transfer_field" + (i += 1)).append(" integer,")
                .append("Transfer_field" + (i += 1)).append(" integer,")
                .append("Transfer_field" + (i += 1)).append(" integer,")
                .append("Transfer_field" + (i += 1)).append(" integer,")
                .append("Transfer_field" + (i += 1)).append(" text,")
                .append("Transfer_field" + (i += 1)).append(" text,")
                .append("Transfer_field" + (i += 1)).append(" integer,")
                .append("Transfer_field" + (i += 1)).append(" integer,")
                .append("Transfer_field" + (i += 1)).append(" integer,")
                .append("Transfer_field" + (i += 1)).append(" integer,")
                .append("Transfer_field" + (i += 1)).append(" float,")
                .append("Transfer_field" + (i += 1)).append(" integer,")
                .append("Transfer_field" + (i += 1)).append(" integer,")
                .append("Transfer_field" + (i += 1)).append(" double,")
                .append("Transfer_field" + (i += 1)).append(" integer,")
                .append("Transfer_field" + (i += 1)).append(" integer,")
                .append("Transfer_field" + (i += 1)).append(" integer,")
                .append("Transfer_field" + (i += 1)).append(" integer,")
                .append("Transfer_field" + (i += 1)).append(" integer,")
                .append("Transfer_field" + (i += 1)).append(" integer,")
                .append("Transfer_field" + (i += 1)).append(" integer,")
                .append("Transfer_field" + (i += 1)).append(" text,")
                .append("Transfer_field" + (i += 1)).append(" text,")
                .append("Transfer_field" + (i += 1)).append(" text,")
                .append("Transfer_field" + (i += 1)).append(" text,")
                .append("Transfer_field" + (i + 1)).append(" text,")
                .append(" primary key ( ").append("Transfer_field" + 4).append(",")
                .append("Transfer_field" + 6).append(" ))");
        db.execSQL(sql.toString());
        Logger.logInfo("SdCardMsgIosThreeTableDBHelper", "createIosFileTable:" + sql.toString());
    }

    /**
     * Builds 31 columns, SMS_field0 to SMS_field30. The first name uses i while it is still 0, the
     * next 29 increment it first, and the last uses i + 1. Field 5 is double, 2 to 4 and 10 to 21
     * are text, and the rest are integer. The table has no primary key, so identical rows can be
     * stored more than once.
     */
    public static void createSmsTable(SQLiteDatabase db, String inTableName) {
        StringBuffer sql = new StringBuffer();
        int i = 0;
        sql.append("create table if not exists " + inTableName + " (")
                .append("SMS_field" + (i)).append(" integer,")
                .append("SMS_field" + (i += 1)).append(" integer,")
                .append("SMS_field" + (i += 1)).append(" text,")
                .append("SMS_field" + (i += 1)).append(" text,")
                .append("SMS_field" + (i += 1)).append(" text,")
                .append("SMS_field" + (i += 1)).append(" double,")
                .append("SMS_field" + (i += 1)).append(" integer,")
                .append("SMS_field" + (i += 1)).append(" integer,")
                .append("SMS_field" + (i += 1)).append(" integer,")
                .append("SMS_field" + (i += 1)).append(" integer,")
                .append("SMS_field" + (i += 1)).append(" text,")
                .append("SMS_field" + (i += 1)).append(" text,")
                .append("SMS_field" + (i += 1)).append(" text,")
                .append("SMS_field" + (i += 1)).append(" text,")
                .append("SMS_field" + (i += 1)).append(" text,")
                .append("SMS_field" + (i += 1)).append(" text,")
                .append("SMS_field" + (i += 1)).append(" text,")
                .append("SMS_field" + (i += 1)).append(" text,")
                .append("SMS_field" + (i += 1)).append(" text,")
                .append("SMS_field" + (i += 1)).append(" text,")
                .append("SMS_field" + (i += 1)).append(" text,")
                .append("SMS_field" + (i += 1)).append(" text,")
                .append("SMS_field" + (i += 1)).append(" integer,")
                .append("SMS_field" + (i += 1)).append(" integer,")
                .append("SMS_field" + (i += 1)).append(" integer,")
                .append("SMS_field" + (i += 1)).append(" integer,")
                .append("SMS_field" + (i += 1)).append(" integer,")
                .append("SMS_field" + (i += 1)).append(" integer,")
                .append("SMS_field" + (i += 1)).append(" integer,")
                .append("SMS_field" + (i += 1)).append(" integer,")
                .append("SMS_field" + (i + 1)).append(" integer)");
        db.execSQL(sql.toString());
        Logger.logInfo("SdCardMsgIosThreeTableDBHelper", "createIosSMSTable:" + sql.toString());
    }

    /**
     * Nothing runs when the stored version is lower than version, so a file created with an older
     * layout keeps it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
