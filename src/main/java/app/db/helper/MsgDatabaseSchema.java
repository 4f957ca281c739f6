/*
 * Defines the SQLite schema of the message database and a shared open helper that creates it.
 * getInstance builds one MsgOpenHelper the first time it is called, using the session's
 * application context, stores it in both instance and dbHelper, and returns it; prepare and init
 * only call it. When the database file is first created, the helper's onCreate runs the eight
 * table builders in turn. Each builder assembles a create-table statement in a StringBuffer,
 * executes it and logs the SQL. Every statement uses if not exists, so a builder can run again on
 * a database that already has its table, but it never changes an existing table's columns.
 */
package app.db.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import app.config2.StoragePaths;
import app.session.UserSession;
import app.util.Logger;

public class MsgDatabaseSchema {
	/**
	 * Null until the first getInstance call; after that it holds the one helper that all callers
	 * share.
	 */
	public static MsgOpenHelper instance = null;

	public static final String DATABASE_NAME = StoragePaths.baseDir
			+ "MSGCloud.db";
	/**
	 * Thirteen extra columns that appendTextFields adds to msg_btl as text; their order here is
	 * their column order in the table.
	 */
	public static final String[] fieldNames = { "FIELD100", "FIELD101",
			"FIELD102", "FIELD103", "FIELD104", "FIELD105", "FIELD106",
			"FIELD107", "FIELD108", "FIELD109", "FIELD110", "FIELD111",
			"FIELD112" };

	// Appends every name in fieldNames as a text column and closes the column list.
	public static void appendTextFields(StringBuffer sql) {
		// The caller must already have written the opening parenthesis and a trailing comma after
		// its last column, because this loop starts straight with a column name.
		for (int i = 0;; i++) {
			// Stops at the last index: with 13 names, i runs 0 to 11 writing "FIELD100 text," to
			// "FIELD111 text,", then at i = 12 writes "FIELD112 text) " and returns.
			if (i >= fieldNames.length - 1) {
				sql.append(fieldNames[(-1 + fieldNames.length)]);
				sql.append(" text) ");
				return;
			}
			sql.append(fieldNames[i]);
			sql.append(" text,");
		}
	}

	/**
	 * Closes the cursor only when one is given, so callers need not check for null first.
	 */
	public static void closeCursor(SQLiteDatabase db,
			Cursor cursor) {
		if (cursor != null)
			cursor.close();
	}

	/**
	 * No primary key is declared, so duplicate rows are accepted. AESKey_field5 defaults to -1
	 * while the other defaulted integers default to 0, and text fields 11 to 15 default to the
	 * empty string.
	 */
	public static void createAesKeyTable(SQLiteDatabase db) {
		StringBuffer sql = new StringBuffer();
		sql.append("create table if not exists aeskeytable");
		sql.append(" (");
		sql.append("AESKey_field1");
		sql.append(" integer,");
		sql.append("AESKey_field2");
		sql.append(" integer,");
		sql.append("AESKey_field3");
		sql.append(" text,");
		sql.append("AESKey_field4");
		sql.append(" integer,");
		sql.append("AESKey_field5");
		sql.append(" integer default -1 ,");
		sql.append("AESKey_field6");
		sql.append(" double precision ,");
		sql.append("AESKey_field7");
		sql.append(" integer default 0,");
		sql.append("AESKey_field8");
		sql.append(" integer default 0,");
		sql.append("AESKey_field9");
		sql.append(" integer default 0,");
		sql.append("AESKey_field10");
		sql.append(" integer default 0,");
		sql.append("AESKey_field11");
		sql.append(" text default '' ,");
		sql.append("AESKey_field12");
		sql.append(" text default '' ,");
		sql.append("AESKey_field13");
		sql.append(" text default '' ,");
		sql.append("AESKey_field14");
		sql.append(" text default '' ,");
		sql.append("AESKey_field15");
		sql.append(" text default '' )");
		// execSQL throws an SQLException on a bad statement, so the log line after it is reached
		// only when the table was created or already existed.
		db.execSQL(sql.toString());
		Logger.logInfo("MsgDatabaseManager", "createAesKeyTable:"
				+ sql.toString());
	}

	/**
	 * No column is a key, so rows with identical values are stored as separate rows.
	 */
	public static void createCircleMemberTable(
			SQLiteDatabase db) {
		StringBuffer sql = new StringBuffer();
		sql.append("create table if not exists circledata");
		sql.append(" (");
		sql.append("Cirdata_field1");
		sql.append(" integer,");
		sql.append("Cirdata_field2");
		sql.append(" integer,");
		sql.append("Cirdata_field3");
		sql.append(" integer,");
		sql.append("Cirdata_field4");
		sql.append(" integer,");
		sql.append("Cirdata_field5");
		sql.append(" integer,");
		sql.append("Cirdata_field6");
		sql.append(" integer default 0,");
		sql.append("Cirdata_field7");
		sql.append(" integer default 0,");
		sql.append("Cirdata_field8");
		sql.append(" integer default 0,");
		sql.append("Cirdata_field9");
		sql.append(" integer default 0,");
		sql.append("Cirdata_field10");
		sql.append(" integer default 0,");
		sql.append("Cirdata_field11");
		sql.append(" text,");
		sql.append("Cirdata_field12");
		sql.append(" text,");
		sql.append("Cirdata_field13");
		sql.append(" text,");
		sql.append("Cirdata_field14");
		sql.append(" text,");
		sql.append("Cirdata_field15");
		sql.append(" text)");
		db.execSQL(sql.toString());
		Logger.logInfo("MsgDatabaseManager", "createCircleMemberTable:"
				+ sql.toString());
	}

	/**
	 * Cirlist_field1 is an integer primary key, which SQLite makes the rowid: inserting an
	 * existing value fails, and inserting null assigns a new id.
	 */
	public static void createCircleTable(SQLiteDatabase db) {
		StringBuffer sql = new StringBuffer();
		sql.append("create table if not exists circlelist");
		sql.append(" (");
		sql.append("Cirlist_field1");
		sql.append(" integer primary key,");
		sql.append("Cirlist_field2");
		sql.append(" integer,");
		sql.append("Cirlist_field3");
		sql.append(" text,");
		sql.append("Cirlist_field4");
		sql.append(" integer,");
		sql.append("Cirlist_field5");
		sql.append(" integer,");
		sql.append("Cirlist_field6");
		sql.append(" integer default 0,");
		sql.append("Cirlist_field7");
		sql.append(" integer default 0,");
		sql.append("Cirlist_field8");
		sql.append(" integer default 0,");
		sql.append("Cirlist_field9");
		sql.append(" integer default 0,");
		sql.append("Cirlist_field10");
		sql.append(" integer default 0,");
		sql.append("Cirlist_field11");
		sql.append(" text,");
		sql.append("Cirlist_field12");
		sql.append(" text,");
		sql.append("Cirlist_field13");
		sql.append(" text,");
		sql.append("Cirlist_field14");
		sql.append(" text,");
		sql.append("Cirlist_field15");
		sql.append(" text)");
		db.execSQL(sql.toString());
		Logger.logInfo("MsgDatabaseManager", "createCircleTable:"
				+ sql.toString());
	}

	/**
	 * No primary key. Integer columns 11 to 15 default to 0 and text columns 16 to 20 to the empty
	 * string, so inserts that omit them store those values instead of null.
	 */
	public static void createChatMemberTable(
			SQLiteDatabase db) {
		StringBuffer sql = new StringBuffer();
		sql.append("create table if not exists chatmember");
		sql.append(" (");
		sql.append("CHAT_field1");
		sql.append(" integer,");
		sql.append("CHAT_field2");
		sql.append(" integer,");
		sql.append("CHAT_field3");
		sql.append(" integer,");
		sql.append("CHAT_field4");
		sql.append(" integer,");
		sql.append("CHAT_field5");
		sql.append(" integer,");
		sql.append("CHAT_field6");
		sql.append(" integer,");
		sql.append("CHAT_field7");
		sql.append(" text,");
		sql.append("CHAT_field8");
		sql.append(" text,");
		sql.append("CHAT_field9");
		sql.append(" integer,");
		sql.append("CHAT_field10");
		sql.append(" integer,");
		sql.append("CHAT_field11");
		sql.append(" integer default 0 ,");
		sql.append("CHAT_field12");
		sql.append(" integer default 0 ,");
		sql.append("CHAT_field13");
		sql.append(" integer default 0 ,");
		sql.append("CHAT_field14");
		sql.append(" integer default 0 ,");
		sql.append("CHAT_field15");
		sql.append(" integer default 0 ,");
		sql.append("CHAT_field16");
		sql.append(" text default '' ,");
		sql.append("CHAT_field17");
		sql.append(" text default '' ,");
		sql.append("CHAT_field18");
		sql.append(" text default '' ,");
		sql.append("CHAT_field19");
		sql.append(" text default '' ,");
		sql.append("CHAT_field20");
		sql.append(" text default '' )");
		db.execSQL(sql.toString());
		Logger.logInfo("MsgDatabaseManager", "createMsgSessionTable:"
				+ sql.toString());
	}

	/**
	 * Friend_field1 is the rowid-backed key. Columns 13 to 17 default to 0 and columns 18 to 25 to
	 * the empty string.
	 */
	public static void createFriendTable(SQLiteDatabase db) {
		StringBuffer sql = new StringBuffer();
		sql.append("create table if not exists friend");
		sql.append(" (");
		sql.append("Friend_field1");
		sql.append(" integer primary key,");
		sql.append("Friend_field2");
		sql.append(" integer,");
		sql.append("Friend_field3");
		sql.append(" text,");
		sql.append("Friend_field4");
		sql.append(" text,");
		sql.append("Friend_field5");
		sql.append(" text,");
		sql.append("Friend_field6");
		sql.append(" integer,");
		sql.append("Friend_field7");
		sql.append(" text,");
		sql.append("Friend_field8");
		sql.append(" integer,");
		sql.append("Friend_field9");
		sql.append(" integer,");
		sql.append("Friend_field10");
		sql.append(" integer,");
		sql.append("Friend_field11");
		sql.append(" integer,");
		sql.append("Friend_field12");
		sql.append(" text,");
		sql.append("Friend_field13");
		sql.append(" integer default 0,");
		sql.append("Friend_field14");
		sql.append(" integer default 0,");
		sql.append("Friend_field15");
		sql.append(" integer default 0,");
		sql.append("Friend_field16");
		sql.append(" integer default 0,");
		sql.append("Friend_field17");
		sql.append(" integer default 0,");
		sql.append("Friend_field18");
		sql.append(" text default '',");
		sql.append("Friend_field19");
		sql.append(" text default '',");
		sql.append("Friend_field20");
		sql.append(" text default '',");
		sql.append("Friend_field21");
		sql.append(" text default '',");
		sql.append("Friend_field22");
		sql.append(" text default '',");
		sql.append("Friend_field23");
		sql.append(" text default '',");
		sql.append("Friend_field24");
		sql.append(" text default '',");
		sql.append("Friend_field25");
		sql.append(" text default '') ");
		db.execSQL(sql.toString());
		Logger.logInfo("createFriendTable", "createFriendTable:"
				+ sql.toString());
	}

	/**
	 * Delegates to createFriendTable; because that statement uses if not exists, on an existing
	 * database it adds the friend table only when it is absent.
	 */
	public static void ensureFriendTable(SQLiteDatabase db) {
		createFriendTable(db);
	}

	/**
	 * BCL_I_ID uses autoincrement, so SQLite never reuses an id, even after the row with the
	 * highest id is deleted.
	 */
	public static void createMsgBclTable(SQLiteDatabase db) {
		StringBuffer sql = new StringBuffer();
		sql.append("create table if not exists msg_bcl");
		sql.append(" (");
		sql.append("BCL_I_ID");
		sql.append(" integer primary key autoincrement,");
		sql.append("BCL_T_LOCAL_PATH");
		sql.append(" text,");
		sql.append("BCL_T_CLOUD_PATH");
		sql.append(" text,");
		sql.append("BCL_L_SIZE");
		// Under SQLite's affinity rules the type name long matches none of the INT, TEXT, BLOB or
		// REAL patterns, so the column gets NUMERIC affinity.
		sql.append(" long,");
		sql.append("BCL_I_STATUS");
		sql.append(" integer,");
		sql.append("BCL_I_OFFSET");
		sql.append(" integer,");
		sql.append("BCL_T_VERSION");
		sql.append(" text,");
		sql.append("BCL_T_MODULE");
		sql.append(" integer,");
		sql.append("BCL_I_DELETED");
		sql.append(" integer,");
		sql.append("BCL_I_DOWNLOADED");
		sql.append(" integer,");
		sql.append("BCL_T_METADATA");
		sql.append(" text,");
		sql.append("BCL_F_TIMESTAMP");
		sql.append(" double,");
		sql.append("BCL_T_UPLOADID");
		sql.append(" text,");
		sql.append("BCL_I_FIELD1");
		sql.append(" integer default 0 ,");
		sql.append("BCL_I_FIELD2");
		sql.append(" integer default 0 ,");
		sql.append("BCL_I_FIELD3");
		sql.append(" integer default 0 ,");
		sql.append("BCL_T_FIELD4");
		sql.append(" text ,");
		sql.append("BCL_T_FIELD5");
		sql.append(" text ,");
		sql.append("BCL_T_FIELD6");
		sql.append(" text )");
		db.execSQL(sql.toString());
		Logger.logInfo("MsgDatabaseManager", "createMsgBCLTable:"
				+ sql.toString());
	}

	/**
	 * Writes ten fixed columns and leaves the list open after FIELD10 with a comma.
	 * appendTextFields then adds FIELD100 to FIELD112 and the closing parenthesis, giving 23
	 * columns in total.
	 */
	public static void createMsgBtlTable(SQLiteDatabase db) {
		StringBuffer sql = new StringBuffer();
		sql.append("create table if not exists msg_btl");
		sql.append(" (");
		sql.append("FIELD1");
		sql.append(" integer primary key autoincrement,");
		sql.append("FIELD2");
		sql.append(" text,");
		sql.append("FIELD3");
		sql.append(" text,");
		sql.append("FIELD4");
		sql.append(" text,");
		sql.append("FIELD5");
		sql.append(" integer,");
		sql.append("FIELD6");
		sql.append(" long,");
		sql.append("FIELD7");
		sql.append(" double,");
		sql.append("FIELD8");
		sql.append(" double,");
		sql.append("FIELD9");
		sql.append(" integer,");
		sql.append("FIELD10");
		sql.append(" text,");
		// Must stay last, because it writes the closing parenthesis; any column appended after it
		// would make the statement invalid.
		appendTextFields(sql);
		db.execSQL(sql.toString());
		Logger.logInfo("MsgDatabaseManager", "createMsgBTLTable:"
				+ sql.toString());
	}

	/**
	 * Declares a composite primary key on Tmpcir_field1 and Tmpcir_field3 after the column list. A
	 * second row with the same pair of values is rejected, while either value on its own may
	 * repeat.
	 */
	public static void createTempCircleTable(
			SQLiteDatabase db) {
		StringBuffer sql = new StringBuffer();
		sql.append("create table if not exists chattempcircle");
		sql.append(" (");
		sql.append("Tmpcir_field1");
		sql.append(" integer,");
		sql.append("Tmpcir_field2");
		sql.append(" integer,");
		sql.append("Tmpcir_field3");
		sql.append(" integer,");
		sql.append("Tmpcir_field4");
		sql.append(" integer,");
		sql.append("Tmpcir_field5");
		sql.append(" text,");
		sql.append("Tmpcir_field6");
		sql.append(" integer,");
		sql.append("Tmpcir_field7");
		sql.append(" integer,");
		sql.append("Tmpcir_field8");
		sql.append(" integer default 0,");
		sql.append("Tmpcir_field9");
		sql.append(" integer default 0,");
		sql.append("Tmpcir_field10");
		sql.append(" integer default 0,");
		sql.append("Tmpcir_field11");
		sql.append(" integer default 0,");
		sql.append("Tmpcir_field12");
		sql.append(" integer default 0,");
		sql.append("Tmpcir_field13");
		sql.append(" integer default 0,");
		sql.append("Tmpcir_field14");
		sql.append(" text,");
		sql.append("Tmpcir_field15");
		sql.append(" text,");
		sql.append("Tmpcir_field16");
		sql.append(" text,");
		sql.append("Tmpcir_field17");
		sql.append(" text,");
		sql.append("Tmpcir_field18");
		sql.append(" text,");
		sql.append("Tmpcir_field19");
		sql.append(" text,");
		sql.append("primary key(");
		sql.append("Tmpcir_field1");
		sql.append(",");
		sql.append("Tmpcir_field3");
		sql.append("))");
		db.execSQL(sql.toString());
		Logger.logInfo("MsgDatabaseManager", "createTempCircleTable:"
				+ sql.toString());
	}

	/**
	 * Synchronized so that concurrent first calls build only one helper; later calls return the
	 * existing helper. The context is read from UserSession only when the helper is first built.
	 */
	public static synchronized MsgOpenHelper getInstance() {
		if (instance == null)
			instance = new MsgOpenHelper(UserSession.getInstance()
					.getAppContext());
		// Copying the helper into dbHelper here means code that reads dbHelper directly sees it
		// after any getInstance, prepare or init call.
		dbHelper = instance;
		return instance;
	}

	/** The same helper as instance, set by getInstance; prepare or init first. */
	public static MsgOpenHelper dbHelper = null;

	/** Creates the shared helper if needed, so that dbHelper can be used. */
	public static void prepare() {
		getInstance();
	}

	/** Like prepare. */
	public static void init() {
		getInstance();
	}

	/**
	 * Opens MSGCloud.db at schema version 1 and keeps the last opened handle in database so it can
	 * be reused.
	 */
	public static class MsgOpenHelper extends SQLiteOpenHelper {
		public Context context;
		public SQLiteDatabase database = null;

		public MsgOpenHelper(Context context) {
			// A bare file name makes SQLiteOpenHelper place the file in the app's default database
			// directory; null selects the default cursor factory.
			super(context, "MSGCloud.db", null, 1);
			this.context = context;
		}

		@Override
		public synchronized SQLiteDatabase getReadableDatabase() {
			// Always asks the framework again and overwrites the cached handle with the result,
			// which getWritableDatabase then returns as well.
			this.database = super.getReadableDatabase();
			return this.database;
		}

		@Override
		public synchronized SQLiteDatabase getWritableDatabase() {
			// Opens a database only when nothing is cached. Otherwise it returns the stored
			// handle, whether that came from an earlier call here or from getReadableDatabase.
			if (this.database == null)
				this.database = super.getWritableDatabase();
			return this.database;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// SQLiteOpenHelper calls this only when the database file is first created; the
			// builders run in this order on the same db.
			Logger.logInfo("MsgDatabaseManager", "onCreate");
			MsgDatabaseSchema.createMsgBtlTable(db);
			MsgDatabaseSchema.createMsgBclTable(db);
			MsgDatabaseSchema.createChatMemberTable(db);
			MsgDatabaseSchema.createCircleTable(db);
			MsgDatabaseSchema.createCircleMemberTable(db);
			MsgDatabaseSchema.createTempCircleTable(db);
			MsgDatabaseSchema.ensureFriendTable(db);
			MsgDatabaseSchema.createAesKeyTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db,
				int oldVersion, int newVersion) {
			// Makes no schema change, so tables created by onCreate keep their original columns.
			Logger.logInfo("MsgDatabaseManager", "onUpgrade");
		}
	}
}
