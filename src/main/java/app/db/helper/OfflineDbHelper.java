/*
 * Opens the fixed file named by dbName and, when SQLiteOpenHelper first creates it, builds twelve
 * tables one after another from onCreate. Each create method concatenates column definitions into
 * one CREATE TABLE statement in a StringBuffer and runs it with execSQL, and all but the contact
 * method then log that SQL. The contact and note tables end by calling appendDataColumns, which
 * adds eight shared text columns and the closing parenthesis. The others close the statement
 * themselves, with their last column or a primary key clause. Four builders are static and eight
 * are final instance methods, and onUpgrade is empty.
 */
package app.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import app.util.Logger;

public class OfflineDbHelper extends SQLiteOpenHelper {
    /**
     * Shared and non-final, and read by the constructor; with an empty onUpgrade, raising it only
     * raises the stored version and changes no table.
     */
    public static int version = 1;
    /**
     * The eight generic text column names that appendDataColumns adds; only the contact and note
     * tables receive them.
     */
    public static final String[] dataColumns = {"data1", "data2", "data3",
            "data4", "data5", "data6", "data7", "data8"};

    /**
     * Always opens dbName, which as a static field is already set when this runs even though it is
     * declared further down.
     */
    public OfflineDbHelper(Context context) {
        super(context, dbName, null, version);
    }

    /**
     * Adds seven "name text," pieces and a final "data8 text) ", so the result ends "data7
     * text,data8 text) " and closes the column list; the caller must end its last column with a
     * comma and call this last.
     */
    public static void appendDataColumns(StringBuffer columns) {
        for (int i = 0; i < dataColumns.length - 1; i++) {
            columns.append(dataColumns[i]).append(" text,");
        }
        columns.append(dataColumns[dataColumns.length - 1]).append(" text) ");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Logged at error level on the normal path as well, so this line appears on every first
        // creation.
        Log.e("SdCardDBHelper", "开始创建数据库表");
        // One try covers every call, so the first failure skips all later tables. The exception
        // is thrown on after logging, so the file is not marked with version and creation runs
        // again on the next open.
        try {
            // SQLiteOpenHelper runs onCreate inside a transaction, so the rethrow below also rolls
            // back the tables made by earlier steps in this list.
            createPwdTable(db, "pwdTable");
            createKeyChainTable(db, "KeyChain");
            createNoteTable(db, "noteTable");
            createSimpleContactTable(db, "simplecontacts");
            // The contact table is the only one built with plain create table, so this is the one
            // call here that throws when its table already exists.
            createContactTable(db, "contacts");
            createPasswordFolderTable(db, "PasswordFolder");
            createPasswordTable(db, "password");
            createPasswordGroupTable(db, "passwordGroup");
            createPasswordPhotoTable(db, "passwordPhoto");
            createPasswordPropertyTable(db, "passwordProperty");
            createVoipCallHistoryTable(db, "callHistoryTable");
            createPstnCallHistoryTable(db,
                    "KBriveToCallHistoryTable");
            Log.e("SdCardDBHelper", "创建离线所需数据库表成功");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SdCardDBHelper", "创建离线所需数据库表失败");
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Public, static and non-final, so reassigning it before construction points helpers created
     * afterwards at a different file.
     */
    public static String dbName = "miliao.db";

    // 创建通讯录列表
    public static void createContactTable(SQLiteDatabase db, String tableName) {
        // Builds 19 columns: eleven Contact_ fields with no key, then the eight data columns.
        // Fields 6 to 8 default to 0 and fields 9 to 11 default to the empty string. Field 11 ends
        // in the comma that appendDataColumns relies on, and this method logs nothing.
        StringBuffer sqlBuilder = new StringBuffer();
        sqlBuilder.append("create table " + tableName);
        sqlBuilder.append(" (");
        sqlBuilder.append("Contact_field1");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("Contact_field2");
        sqlBuilder.append(" text,");
        sqlBuilder.append("Contact_field3");
        sqlBuilder.append(" text,");
        sqlBuilder.append("Contact_field4");
        sqlBuilder.append(" text,");
        sqlBuilder.append("Contact_field5");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("Contact_field6");
        sqlBuilder.append(" integer default 0,");
        sqlBuilder.append("Contact_field7");
        sqlBuilder.append(" integer default 0,");
        sqlBuilder.append("Contact_field8");
        sqlBuilder.append(" integer default 0,");
        sqlBuilder.append("Contact_field9");
        sqlBuilder.append(" text default '',");
        sqlBuilder.append("Contact_field10");
        sqlBuilder.append(" text default '',");
        sqlBuilder.append("Contact_field11");
        sqlBuilder.append(" text default '',");

        appendDataColumns(sqlBuilder);
        db.execSQL(sqlBuilder.toString());
    }

    // 创建钥匙扣列表
    public static void createKeyChainTable(SQLiteDatabase db, String tableName) {
        // Ten columns with a composite key on fields 1 and 3, so a second row with the same pair
        // is rejected unless the insert asks for another conflict action.
        StringBuffer sqlBuilder = new StringBuffer();
        sqlBuilder.append("create table if not exists " + tableName);
        sqlBuilder.append(" (");

        sqlBuilder.append("Keychain_field1");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("Keychain_field2");
        // A BLOB column with a numeric default, so a row inserted without it stores the integer 0
        // rather than an empty blob.
        sqlBuilder.append(" BLOB  default 0,");
        sqlBuilder.append("Keychain_field3");
        sqlBuilder.append(" text ,");
        sqlBuilder.append("Keychain_field4");
        sqlBuilder.append(" text,");
        sqlBuilder.append("Keychain_field5");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("Keychain_field6");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("Keychain_field7");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("Keychain_field8");
        sqlBuilder.append(" text,");
        sqlBuilder.append("Keychain_field9");
        sqlBuilder.append(" text,");
        sqlBuilder.append("Keychain_field10");
        sqlBuilder.append(" text,");

        // The key clause also closes the column list, which is why field 10 ends with a comma.
        sqlBuilder.append("primary key(Keychain_field1,Keychain_field3))");
        db.execSQL(sqlBuilder.toString());
        Logger.logInfo("createKeyChainTable", "createKeyChainTable:"
                + sqlBuilder.toString());
    }

    // 创建密账本表
    public static void createNoteTable(SQLiteDatabase db, String tableName) {
        // Fourteen Note_ columns plus the eight data columns, 22 in all.
        StringBuffer sqlBuilder = new StringBuffer();
        sqlBuilder.append("create table if not exists " + tableName);
        sqlBuilder.append(" (");

        sqlBuilder.append("Note_field1");
        // As an integer primary key with autoincrement, field 1 is the rowid. SQLite fills it when
        // an insert leaves it out and never reuses a value from a deleted row.
        sqlBuilder.append(" integer primary key autoincrement,");
        sqlBuilder.append("Note_field2");
        sqlBuilder.append(" text,");
        sqlBuilder.append("Note_field3");
        // Declared double, which gives the column real affinity, so a numeric value stored here
        // comes back as a floating-point number.
        sqlBuilder.append(" double ,");
        sqlBuilder.append("Note_field4");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("Note_field5");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("Note_field6");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("Note_field7");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("Note_field8");
        sqlBuilder.append(" text,");
        sqlBuilder.append("Note_field9");
        sqlBuilder.append(" text,");
        sqlBuilder.append("Note_field10");
        sqlBuilder.append(" text,");
        sqlBuilder.append("Note_field11");
        sqlBuilder.append(" text,");
        sqlBuilder.append("Note_field12");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("Note_field13");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("Note_field14");
        sqlBuilder.append(" text ,");
        appendDataColumns(sqlBuilder);
        db.execSQL(sqlBuilder.toString());
        Logger.logInfo("createNoteTable", "createNoteTable:" + sqlBuilder.toString());
    }

    // 创建密码本表
    public static void createPwdTable(SQLiteDatabase db, String tableName) {
        // Eighteen PWD_ columns and no data columns; the last column closes the statement instead
        // of appendDataColumns.
        StringBuffer sqlBuilder = new StringBuffer();
        sqlBuilder.append("create table if not exists " + tableName);
        sqlBuilder.append(" (");

        sqlBuilder.append("PWD_field1");
        // The same autoincrement key as the note table, so an insert can leave it out and take the
        // new id from the insert result.
        sqlBuilder.append(" integer primary key autoincrement,");
        sqlBuilder.append("PWD_field2");
        sqlBuilder.append(" text,");
        sqlBuilder.append("PWD_field3");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("PWD_field4");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("PWD_field5");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("PWD_field6");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("PWD_field7");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("PWD_field8");
        sqlBuilder.append(" text,");
        sqlBuilder.append("PWD_field9");
        sqlBuilder.append(" text,");
        sqlBuilder.append("PWD_field10");
        sqlBuilder.append(" text,");
        sqlBuilder.append("PWD_field11");
        sqlBuilder.append(" text,");
        sqlBuilder.append("PWD_field12");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("PWD_field13");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("PWD_field14");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("PWD_field15");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("PWD_field16");
        sqlBuilder.append(" text,");
        sqlBuilder.append("PWD_field17");
        sqlBuilder.append(" text,");
        sqlBuilder.append("PWD_field18");
        sqlBuilder.append(" text) ");
        db.execSQL(sqlBuilder.toString());
        Logger.logInfo("createPWDTable", "createPWDTable:"
                + sqlBuilder.toString());
    }

    // 创建简单联系人
    public final void createSimpleContactTable(SQLiteDatabase db, String tableName) {
        // A final instance method, unlike the static builders above, so a call outside onCreate
        // needs a helper instance. It builds fifteen columns, with field 1 autoincrement and
        // fields 6 to 10 defaulting to 0.
        StringBuffer sqlBuilder = new StringBuffer();
        sqlBuilder.append("create table if not exists " + tableName);
        sqlBuilder.append(" (");
        sqlBuilder.append("SimpleContact_field1");
        sqlBuilder.append(" integer primary key autoincrement,");
        sqlBuilder.append("SimpleContact_field2");
        sqlBuilder.append(" text,");
        sqlBuilder.append("SimpleContact_field3");
        sqlBuilder.append(" text,");
        sqlBuilder.append("SimpleContact_field4");
        sqlBuilder.append(" text,");
        sqlBuilder.append("SimpleContact_field5");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("SimpleContact_field6");
        sqlBuilder.append(" integer default 0,");
        sqlBuilder.append("SimpleContact_field7");
        sqlBuilder.append(" integer default 0,");
        sqlBuilder.append("SimpleContact_field8");
        sqlBuilder.append(" integer default 0,");
        sqlBuilder.append("SimpleContact_field9");
        sqlBuilder.append(" integer default 0,");
        sqlBuilder.append("SimpleContact_field10");
        sqlBuilder.append(" integer default 0,");
        sqlBuilder.append("SimpleContact_field11");
        sqlBuilder.append(" text,");
        sqlBuilder.append("SimpleContact_field12");
        sqlBuilder.append(" text,");
        sqlBuilder.append("SimpleContact_field13");
        sqlBuilder.append(" text,");
        sqlBuilder.append("SimpleContact_field14");
        sqlBuilder.append(" text,");
        sqlBuilder.append("SimpleContact_field15");
        sqlBuilder.append(" text) ");
        db.execSQL(sqlBuilder.toString());
        // The log tag differs from both the method name and the table name, so find these entries
        // by this tag.
        Logger.logInfo("createHiddenContactTable",
                "createHiddenContactTable:" + sqlBuilder.toString());
    }

    /**
     * 创建pstn通话记录表
     */
    public final void createPstnCallHistoryTable(SQLiteDatabase db, String tableName) {
        // Builds twenty columns with no key. Fields 12 to 15 carry the CallHistory_ prefix rather
        // than BriveToHistory_, so statements on this table must use those names as written.
        StringBuffer sqlBuilder = new StringBuffer();
        sqlBuilder.append("create table if not exists " + tableName);
        sqlBuilder.append(" (");
        sqlBuilder.append("BriveToHistory_field1");
        sqlBuilder.append(" integer ,");
        sqlBuilder.append("BriveToHistory_field2");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("BriveToHistory_field3");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("BriveToHistory_field4");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("BriveToHistory_field5");
        sqlBuilder.append(" text,");
        sqlBuilder.append("BriveToHistory_field6");
        sqlBuilder.append(" text,");
        sqlBuilder.append("BriveToHistory_field7");
        sqlBuilder.append(" text,");
        sqlBuilder.append("BriveToHistory_field8");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("BriveToHistory_field9");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("BriveToHistory_field10");
        sqlBuilder.append(" text,");
        sqlBuilder.append("BriveToHistory_field11");
        sqlBuilder.append(" text,");
        sqlBuilder.append("CallHistory_field12");
        // These four integer columns share their names with the text columns 12 to 15 built by
        // createVoipCallHistoryTable, so the same name has a different type and default in each
        // table.
        sqlBuilder.append(" integer default 0 ,");
        sqlBuilder.append("CallHistory_field13");
        sqlBuilder.append(" integer default 0 ,");
        sqlBuilder.append("CallHistory_field14");
        sqlBuilder.append(" integer default 0 ,");
        sqlBuilder.append("CallHistory_field15");
        sqlBuilder.append(" integer default 0 ,");
        sqlBuilder.append("BriveToHistory_field16");
        // Text columns here default to the empty string, so a row inserted without them reads back
        // an empty string rather than null.
        sqlBuilder.append(" text default '' ,");
        sqlBuilder.append("BriveToHistory_field17");
        sqlBuilder.append(" text default '' ,");
        sqlBuilder.append("BriveToHistory_field18");
        sqlBuilder.append(" text default '' ,");
        sqlBuilder.append("BriveToHistory_field19");
        sqlBuilder.append(" text default '' ,");
        sqlBuilder.append("BriveToHistory_field20");
        sqlBuilder.append(" text default '' )");
        db.execSQL(sqlBuilder.toString());

        Logger.logInfo("createPSTNCallHisttoryTable",
                "createPSTNCallHisttoryTable:" + sqlBuilder.toString());
    }

    /*** begin password manager */
    public final void createPasswordFolderTable(SQLiteDatabase db, String tableName) {
        // Fifteen columns under the passworGroup_ prefix, spelled exactly as written, with the key
        // clause closing the list.
        StringBuffer sqlBuilder = new StringBuffer();
        sqlBuilder.append("create table if not exists " + tableName);
        sqlBuilder.append(" (");
        sqlBuilder.append("passworGroup_field1");
        sqlBuilder.append(" integer ,");
        sqlBuilder.append("passworGroup_field2");
        sqlBuilder.append(" text,");
        sqlBuilder.append("passworGroup_field3");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("passworGroup_field4");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("passworGroup_field5");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("passworGroup_field6");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("passworGroup_field7");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("passworGroup_field8");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("passworGroup_field9");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("passworGroup_field10");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("passworGroup_field11");
        sqlBuilder.append(" text,");
        sqlBuilder.append("passworGroup_field12");
        sqlBuilder.append(" text,");
        sqlBuilder.append("passworGroup_field13");
        sqlBuilder.append(" text,");
        sqlBuilder.append("passworGroup_field14");
        sqlBuilder.append(" text,");
        sqlBuilder.append("passworGroup_field15");
        sqlBuilder.append(" text,");
        // A row is identified by the pair of field 1 and field 4. For example, (5, 2) and (5, 3)
        // can coexist, but a second (5, 2) is rejected by default.
        sqlBuilder.append("primary key(passworGroup_field1,passworGroup_field4))");
        db.execSQL(sqlBuilder.toString());
        Logger.logInfo("createPasswordManagerFolderTable",
                "createPasswordManagerFolderTable:" + sqlBuilder.toString());
    }

    public final void createPasswordTable(SQLiteDatabase db, String tableName) {
        // The columns run from password_field1 to 4 and then from 8 to 17, fourteen in all with no
        // key, so there are no columns numbered 5 to 7 and any statement naming them fails.
        StringBuffer sqlBuilder = new StringBuffer();
        sqlBuilder.append("create table if not exists " + tableName);
        sqlBuilder.append(" (");

        sqlBuilder.append("password_field1");
        sqlBuilder.append(" integer ,");
        sqlBuilder.append("password_field2");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("password_field3");
        sqlBuilder.append(" text,");
        sqlBuilder.append("password_field4");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("password_field8");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("password_field9");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("password_field10");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("password_field11");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("password_field12");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("password_field13");
        sqlBuilder.append(" text,");
        sqlBuilder.append("password_field14");
        sqlBuilder.append(" text,");
        sqlBuilder.append("password_field15");
        sqlBuilder.append(" text,");
        sqlBuilder.append("password_field16");
        sqlBuilder.append(" text,");
        sqlBuilder.append("password_field17");
        sqlBuilder.append(" text ) ");
        db.execSQL(sqlBuilder.toString());
        // This tag is shared with the folder, group, photo and property builders, so only the SQL
        // text tells these log entries apart.
        Logger.logInfo("createPasswordManagerFolderTable",
                "createPasswordManagerFolderTable:" + sqlBuilder.toString());
    }

    // 密码本记录实体
    public final void createPasswordGroupTable(SQLiteDatabase db, String tableName) {
        // Fourteen passwordGroup_ columns keyed on fields 1 and 4. The key has the same shape as
        // the folder table's, but this is a separate table with its own prefix.
        StringBuffer sqlBuilder = new StringBuffer();
        sqlBuilder.append("create table if not exists " + tableName);
        sqlBuilder.append(" (");

        sqlBuilder.append("passwordGroup_field1");
        sqlBuilder.append(" integer ,");
        sqlBuilder.append("passwordGroup_field2");
        sqlBuilder.append(" text,");
        sqlBuilder.append("passwordGroup_field3");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("passwordGroup_field4");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("passwordGroup_field5");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("passwordGroup_field6");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("passwordGroup_field7");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("passwordGroup_field8");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("passwordGroup_field9");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("passwordGroup_field10");
        sqlBuilder.append(" text,");
        sqlBuilder.append("passwordGroup_field11");
        sqlBuilder.append(" text,");
        sqlBuilder.append("passwordGroup_field12");
        sqlBuilder.append(" text,");
        sqlBuilder.append("passwordGroup_field13");
        sqlBuilder.append(" text,");
        sqlBuilder.append("passwordGroup_field14");
        sqlBuilder.append(" text,");
        sqlBuilder.append("primary key(passwordGroup_field1,passwordGroup_field4))");
        db.execSQL(sqlBuilder.toString());
        Logger.logInfo("createPasswordManagerFolderTable",
                "createPasswordManagerFolderTable:" + sqlBuilder.toString());
    }

    // 创建密码照片表
    public final void createPasswordPhotoTable(SQLiteDatabase db, String tableName) {
        // Twelve columns, each with a default: 0 for the six integers and the empty string for the
        // six texts.
        StringBuffer sqlBuilder = new StringBuffer();
        sqlBuilder.append("create table if not exists " + tableName);
        sqlBuilder.append(" (");

        sqlBuilder.append("passwordPhoto_field1");
        sqlBuilder.append(" integer default 0 ,");
        sqlBuilder.append("passwordPhoto_field2");
        sqlBuilder.append(" integer default 0 ,");
        sqlBuilder.append("passwordPhoto_field3");
        sqlBuilder.append(" integer default 0 ,");
        sqlBuilder.append("passwordPhoto_field4");
        sqlBuilder.append(" integer default 0 ,");
        sqlBuilder.append("passwordPhoto_field5");
        sqlBuilder.append(" integer default 0 ,");
        sqlBuilder.append("passwordPhoto_field6");
        sqlBuilder.append(" integer default 0 ,");
        sqlBuilder.append("passwordPhoto_field7");
        sqlBuilder.append(" text default '',");
        sqlBuilder.append("passwordPhoto_field8");
        sqlBuilder.append(" text default '',");
        sqlBuilder.append("passwordPhoto_field9");
        sqlBuilder.append(" text default '',");
        sqlBuilder.append("passwordPhoto_field10");
        sqlBuilder.append(" text default '',");
        sqlBuilder.append("passwordPhoto_field11");
        sqlBuilder.append(" text default '',");
        sqlBuilder.append("passwordPhoto_field12");
        sqlBuilder.append(" text default '',");
        // Both key columns default to 0, so an insert that leaves them out gets the pair (0, 0),
        // and a second such insert conflicts with the first.
        sqlBuilder.append("primary key(passwordPhoto_field1,passwordPhoto_field2))");
        db.execSQL(sqlBuilder.toString());
        Logger.logInfo("createPasswordManagerFolderTable",
                "createPasswordManagerFolderTable:" + sqlBuilder.toString());
    }

    // 创建密码属性表
    public final void createPasswordPropertyTable(SQLiteDatabase db, String tableName) {
        // Seventeen columns keyed on fields 1 and 3, none with a default. Fields 5, 6 and 13 to 17
        // are text and the rest are integers.
        StringBuffer sqlBuilder = new StringBuffer();
        sqlBuilder.append("create table if not exists " + tableName);
        sqlBuilder.append(" (");

        sqlBuilder.append("passwordProperty_field1");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("passwordProperty_field2");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("passwordProperty_field3");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("passwordProperty_field4");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("passwordProperty_field5");
        sqlBuilder.append(" text,");
        sqlBuilder.append("passwordProperty_field6");
        sqlBuilder.append(" text,");
        sqlBuilder.append("passwordProperty_field7");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("passwordProperty_field8");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("passwordProperty_field9");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("passwordProperty_field10");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("passwordProperty_field11");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("passwordProperty_field12");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("passwordProperty_field13");
        sqlBuilder.append(" text,");
        sqlBuilder.append("passwordProperty_field14");
        sqlBuilder.append(" text,");
        sqlBuilder.append("passwordProperty_field15");
        sqlBuilder.append(" text,");
        sqlBuilder.append("passwordProperty_field16");
        sqlBuilder.append(" text,");
        sqlBuilder.append("passwordProperty_field17");
        sqlBuilder.append(" text,");
        sqlBuilder.append("primary key(passwordProperty_field1,passwordProperty_field3))");
        db.execSQL(sqlBuilder.toString());
        Logger.logInfo("createPasswordManagerFolderTable",
                "createPasswordManagerFolderTable:" + sqlBuilder.toString());

    }

    public final void createVoipCallHistoryTable(SQLiteDatabase db, String tableName) {
        // Fifteen CallHistory_ columns with no key, so identical rows can be stored twice. Fields
        // 9 to 11 default to 0 and fields 12 to 15 to the empty string.
        StringBuffer sqlBuilder = new StringBuffer();
        sqlBuilder.append("create table if not exists " + tableName);
        sqlBuilder.append(" (");
        sqlBuilder.append("CallHistory_field1");
        sqlBuilder.append(" integer ,");
        sqlBuilder.append("CallHistory_field2");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("CallHistory_field3");
        sqlBuilder.append(" text,");
        sqlBuilder.append("CallHistory_field4");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("CallHistory_field5");
        sqlBuilder.append(" integer,");
        sqlBuilder.append("CallHistory_field6");
        sqlBuilder.append(" text,");
        sqlBuilder.append("CallHistory_field7");
        sqlBuilder.append(" text,");
        sqlBuilder.append("CallHistory_field8");
        sqlBuilder.append(" text,");
        sqlBuilder.append("CallHistory_field9");
        sqlBuilder.append(" integer default 0 ,");
        sqlBuilder.append("CallHistory_field10");
        sqlBuilder.append(" integer default 0 ,");
        sqlBuilder.append("CallHistory_field11");
        sqlBuilder.append(" integer default 0 ,");
        sqlBuilder.append("CallHistory_field12");
        sqlBuilder.append(" text default '' ,");
        sqlBuilder.append("CallHistory_field13");
        sqlBuilder.append(" text default '' ,");
        sqlBuilder.append("CallHistory_field14");
        sqlBuilder.append(" text default '' ,");
        sqlBuilder.append("CallHistory_field15");
        sqlBuilder.append(" text default '' )");
        db.execSQL(sqlBuilder.toString());
        Logger.logInfo("createVOIPCallHisttoryTable",
                "createVOIPCallHisttoryTable:" + sqlBuilder.toString());
    }
}
