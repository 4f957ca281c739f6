package app.db.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import app.config2.StoragePaths;
import app.session.UserSession;
import app.util.Logger;

/**
 * Builds the create statements for the tables of the message database and holds the single helper
 * that runs them.
 */
public class MsgDatabaseSchema {
	public static MsgOpenHelper instance = null;

	public static final String DATABASE_NAME = StoragePaths.baseDir
			+ "MSGCloud.db";
	public static final String[] fieldNames = { "FIELD100", "FIELD101",
			"FIELD102", "FIELD103", "FIELD104", "FIELD105", "FIELD106",
			"FIELD107", "FIELD108", "FIELD109", "FIELD110", "FIELD111",
			"FIELD112" };

	// Appends every name in fieldNames as a text column and closes the column list.
	public static void appendTextFields(StringBuffer paramStringBuffer) {
		// Every name but the last gets " text,", and the last one closes the list with " text) ".
		// The caller must therefore already have added a trailing comma after its own columns.
		// With the 13 names here, this adds 12 columns ending in commas and then "FIELD112 text)
		// ".
		for (int i = 0;; i++) {
			// fieldNames must hold at least one name. With an empty array, the last-index read
			// below would be fieldNames[-1] and throw.
			if (i >= fieldNames.length - 1) {
				paramStringBuffer.append(fieldNames[(-1 + fieldNames.length)]);
				paramStringBuffer.append(" text) ");
				return;
			}
			paramStringBuffer.append(fieldNames[i]);
			paramStringBuffer.append(" text,");
		}
	}

	public static void closeCursor(SQLiteDatabase paramSQLiteDatabase,
			Cursor paramCursor) {
		if (paramCursor != null)
			paramCursor.close();
	}

	public static void createAesKeyTable(SQLiteDatabase paramSQLiteDatabase) {
		StringBuffer localStringBuffer = new StringBuffer();
		// "if not exists" makes each create method a no-op on an existing table: calling it again
		// keeps the data and also leaves an older column layout as it was.
		localStringBuffer.append("create table if not exists aeskeytable");
		localStringBuffer.append(" (");
		localStringBuffer.append("AESKey_field1");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("AESKey_field2");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("AESKey_field3");
		localStringBuffer.append(" text,");
		localStringBuffer.append("AESKey_field4");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("AESKey_field5");
		// Rows inserted without AESKey_field5 get -1 rather than NULL. The '' defaults below
		// likewise give empty text instead of NULL, while columns without a default stay NULL.
		localStringBuffer.append(" integer default -1 ,");
		localStringBuffer.append("AESKey_field6");
		localStringBuffer.append(" double precision ,");
		localStringBuffer.append("AESKey_field7");
		localStringBuffer.append(" integer default 0,");
		localStringBuffer.append("AESKey_field8");
		localStringBuffer.append(" integer default 0,");
		localStringBuffer.append("AESKey_field9");
		localStringBuffer.append(" integer default 0,");
		localStringBuffer.append("AESKey_field10");
		localStringBuffer.append(" integer default 0,");
		localStringBuffer.append("AESKey_field11");
		localStringBuffer.append(" text default '' ,");
		localStringBuffer.append("AESKey_field12");
		localStringBuffer.append(" text default '' ,");
		localStringBuffer.append("AESKey_field13");
		localStringBuffer.append(" text default '' ,");
		localStringBuffer.append("AESKey_field14");
		localStringBuffer.append(" text default '' ,");
		localStringBuffer.append("AESKey_field15");
		localStringBuffer.append(" text default '' )");
		paramSQLiteDatabase.execSQL(localStringBuffer.toString());
		Logger.logInfo("MsgDatabaseManager", "createAesKeyTable:"
				+ localStringBuffer.toString());
	}

	public static void createCircleMemberTable(
			SQLiteDatabase paramSQLiteDatabase) {
		StringBuffer localStringBuffer = new StringBuffer();
		// This table has no primary key, so identical rows are all accepted.
		localStringBuffer.append("create table if not exists circledata");
		localStringBuffer.append(" (");
		localStringBuffer.append("Cirdata_field1");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("Cirdata_field2");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("Cirdata_field3");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("Cirdata_field4");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("Cirdata_field5");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("Cirdata_field6");
		localStringBuffer.append(" integer default 0,");
		localStringBuffer.append("Cirdata_field7");
		localStringBuffer.append(" integer default 0,");
		localStringBuffer.append("Cirdata_field8");
		localStringBuffer.append(" integer default 0,");
		localStringBuffer.append("Cirdata_field9");
		localStringBuffer.append(" integer default 0,");
		localStringBuffer.append("Cirdata_field10");
		localStringBuffer.append(" integer default 0,");
		localStringBuffer.append("Cirdata_field11");
		localStringBuffer.append(" text,");
		localStringBuffer.append("Cirdata_field12");
		localStringBuffer.append(" text,");
		localStringBuffer.append("Cirdata_field13");
		localStringBuffer.append(" text,");
		localStringBuffer.append("Cirdata_field14");
		localStringBuffer.append(" text,");
		localStringBuffer.append("Cirdata_field15");
		localStringBuffer.append(" text)");
		paramSQLiteDatabase.execSQL(localStringBuffer.toString());
		Logger.logInfo("MsgDatabaseManager", "createCircleMemberTable:"
				+ localStringBuffer.toString());
	}

	public static void createCircleTable(SQLiteDatabase paramSQLiteDatabase) {
		StringBuffer localStringBuffer = new StringBuffer();
		localStringBuffer.append("create table if not exists circlelist");
		localStringBuffer.append(" (");
		localStringBuffer.append("Cirlist_field1");
		// Cirlist_field1 is the rowid in the same way, so a duplicate value fails to insert.
		localStringBuffer.append(" integer primary key,");
		localStringBuffer.append("Cirlist_field2");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("Cirlist_field3");
		localStringBuffer.append(" text,");
		localStringBuffer.append("Cirlist_field4");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("Cirlist_field5");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("Cirlist_field6");
		localStringBuffer.append(" integer default 0,");
		localStringBuffer.append("Cirlist_field7");
		localStringBuffer.append(" integer default 0,");
		localStringBuffer.append("Cirlist_field8");
		localStringBuffer.append(" integer default 0,");
		localStringBuffer.append("Cirlist_field9");
		localStringBuffer.append(" integer default 0,");
		localStringBuffer.append("Cirlist_field10");
		localStringBuffer.append(" integer default 0,");
		localStringBuffer.append("Cirlist_field11");
		localStringBuffer.append(" text,");
		localStringBuffer.append("Cirlist_field12");
		localStringBuffer.append(" text,");
		localStringBuffer.append("Cirlist_field13");
		localStringBuffer.append(" text,");
		localStringBuffer.append("Cirlist_field14");
		localStringBuffer.append(" text,");
		localStringBuffer.append("Cirlist_field15");
		localStringBuffer.append(" text)");
		paramSQLiteDatabase.execSQL(localStringBuffer.toString());
		Logger.logInfo("MsgDatabaseManager", "createCircleTable:"
				+ localStringBuffer.toString());
	}

	public static void createChatMemberTable(
			SQLiteDatabase paramSQLiteDatabase) {
		StringBuffer localStringBuffer = new StringBuffer();
		// This table has no primary key, so identical rows are all accepted.
		localStringBuffer.append("create table if not exists chatmember");
		localStringBuffer.append(" (");
		localStringBuffer.append("CHAT_field1");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("CHAT_field2");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("CHAT_field3");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("CHAT_field4");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("CHAT_field5");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("CHAT_field6");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("CHAT_field7");
		localStringBuffer.append(" text,");
		localStringBuffer.append("CHAT_field8");
		localStringBuffer.append(" text,");
		localStringBuffer.append("CHAT_field9");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("CHAT_field10");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("CHAT_field11");
		localStringBuffer.append(" integer default 0 ,");
		localStringBuffer.append("CHAT_field12");
		localStringBuffer.append(" integer default 0 ,");
		localStringBuffer.append("CHAT_field13");
		localStringBuffer.append(" integer default 0 ,");
		localStringBuffer.append("CHAT_field14");
		localStringBuffer.append(" integer default 0 ,");
		localStringBuffer.append("CHAT_field15");
		localStringBuffer.append(" integer default 0 ,");
		localStringBuffer.append("CHAT_field16");
		localStringBuffer.append(" text default '' ,");
		localStringBuffer.append("CHAT_field17");
		localStringBuffer.append(" text default '' ,");
		localStringBuffer.append("CHAT_field18");
		localStringBuffer.append(" text default '' ,");
		localStringBuffer.append("CHAT_field19");
		localStringBuffer.append(" text default '' ,");
		localStringBuffer.append("CHAT_field20");
		localStringBuffer.append(" text default '' )");
		paramSQLiteDatabase.execSQL(localStringBuffer.toString());
		Logger.logInfo("MsgDatabaseManager", "createMsgSessionTable:"
				+ localStringBuffer.toString());
	}

	public static void createFriendTable(SQLiteDatabase paramSQLiteDatabase) {
		StringBuffer localStringBuffer = new StringBuffer();
		localStringBuffer.append("create table if not exists friend");
		localStringBuffer.append(" (");
		localStringBuffer.append("Friend_field1");
		// As an integer primary key, Friend_field1 is the rowid: inserting null assigns the next
		// free number, and inserting an existing value fails.
		localStringBuffer.append(" integer primary key,");
		localStringBuffer.append("Friend_field2");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("Friend_field3");
		localStringBuffer.append(" text,");
		localStringBuffer.append("Friend_field4");
		localStringBuffer.append(" text,");
		localStringBuffer.append("Friend_field5");
		localStringBuffer.append(" text,");
		localStringBuffer.append("Friend_field6");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("Friend_field7");
		localStringBuffer.append(" text,");
		localStringBuffer.append("Friend_field8");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("Friend_field9");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("Friend_field10");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("Friend_field11");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("Friend_field12");
		localStringBuffer.append(" text,");
		localStringBuffer.append("Friend_field13");
		localStringBuffer.append(" integer default 0,");
		localStringBuffer.append("Friend_field14");
		localStringBuffer.append(" integer default 0,");
		localStringBuffer.append("Friend_field15");
		localStringBuffer.append(" integer default 0,");
		localStringBuffer.append("Friend_field16");
		localStringBuffer.append(" integer default 0,");
		localStringBuffer.append("Friend_field17");
		localStringBuffer.append(" integer default 0,");
		localStringBuffer.append("Friend_field18");
		localStringBuffer.append(" text default '',");
		localStringBuffer.append("Friend_field19");
		localStringBuffer.append(" text default '',");
		localStringBuffer.append("Friend_field20");
		localStringBuffer.append(" text default '',");
		localStringBuffer.append("Friend_field21");
		localStringBuffer.append(" text default '',");
		localStringBuffer.append("Friend_field22");
		localStringBuffer.append(" text default '',");
		localStringBuffer.append("Friend_field23");
		localStringBuffer.append(" text default '',");
		localStringBuffer.append("Friend_field24");
		localStringBuffer.append(" text default '',");
		localStringBuffer.append("Friend_field25");
		localStringBuffer.append(" text default '') ");
		paramSQLiteDatabase.execSQL(localStringBuffer.toString());
		Logger.logInfo("createFriendTable", "createFriendTable:"
				+ localStringBuffer.toString());
	}

	/**
	 * Only delegates. Because the statement uses "if not exists", calling this on a database that
	 * already has the friend table changes nothing.
	 */
	public static void ensureFriendTable(SQLiteDatabase paramSQLiteDatabase) {
		createFriendTable(paramSQLiteDatabase);
	}

	public static void createMsgBclTable(SQLiteDatabase paramSQLiteDatabase) {
		StringBuffer localStringBuffer = new StringBuffer();
		localStringBuffer.append("create table if not exists msg_bcl");
		localStringBuffer.append(" (");
		localStringBuffer.append("BCL_I_ID");
		// With autoincrement, BCL_I_ID never reuses the id of a deleted row; each new id is larger
		// than any id this table has used.
		localStringBuffer.append(" integer primary key autoincrement,");
		localStringBuffer.append("BCL_T_LOCAL_PATH");
		localStringBuffer.append(" text,");
		localStringBuffer.append("BCL_T_CLOUD_PATH");
		localStringBuffer.append(" text,");
		localStringBuffer.append("BCL_L_SIZE");
		// SQLite has no long type. Under its affinity rules this name gives the column NUMERIC
		// affinity, while "double" below gives REAL.
		localStringBuffer.append(" long,");
		localStringBuffer.append("BCL_I_STATUS");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("BCL_I_OFFSET");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("BCL_T_VERSION");
		localStringBuffer.append(" text,");
		localStringBuffer.append("BCL_T_MODULE");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("BCL_I_DELETED");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("BCL_I_DOWNLOADED");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("BCL_T_METADATA");
		localStringBuffer.append(" text,");
		localStringBuffer.append("BCL_F_TIMESTAMP");
		localStringBuffer.append(" double,");
		localStringBuffer.append("BCL_T_UPLOADID");
		localStringBuffer.append(" text,");
		localStringBuffer.append("BCL_I_FIELD1");
		localStringBuffer.append(" integer default 0 ,");
		localStringBuffer.append("BCL_I_FIELD2");
		localStringBuffer.append(" integer default 0 ,");
		localStringBuffer.append("BCL_I_FIELD3");
		localStringBuffer.append(" integer default 0 ,");
		localStringBuffer.append("BCL_T_FIELD4");
		localStringBuffer.append(" text ,");
		localStringBuffer.append("BCL_T_FIELD5");
		localStringBuffer.append(" text ,");
		localStringBuffer.append("BCL_T_FIELD6");
		localStringBuffer.append(" text )");
		paramSQLiteDatabase.execSQL(localStringBuffer.toString());
		Logger.logInfo("MsgDatabaseManager", "createMsgBCLTable:"
				+ localStringBuffer.toString());
	}

	public static void createMsgBtlTable(SQLiteDatabase paramSQLiteDatabase) {
		StringBuffer localStringBuffer = new StringBuffer();
		localStringBuffer.append("create table if not exists msg_btl");
		localStringBuffer.append(" (");
		localStringBuffer.append("FIELD1");
		localStringBuffer.append(" integer primary key autoincrement,");
		localStringBuffer.append("FIELD2");
		localStringBuffer.append(" text,");
		localStringBuffer.append("FIELD3");
		localStringBuffer.append(" text,");
		localStringBuffer.append("FIELD4");
		localStringBuffer.append(" text,");
		localStringBuffer.append("FIELD5");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("FIELD6");
		localStringBuffer.append(" long,");
		localStringBuffer.append("FIELD7");
		localStringBuffer.append(" double,");
		localStringBuffer.append("FIELD8");
		localStringBuffer.append(" double,");
		localStringBuffer.append("FIELD9");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("FIELD10");
		localStringBuffer.append(" text,");
		// The comma after FIELD10 is required because appendTextFields starts straight with the
		// next column and adds the closing parenthesis itself.
		appendTextFields(localStringBuffer);
		paramSQLiteDatabase.execSQL(localStringBuffer.toString());
		Logger.logInfo("MsgDatabaseManager", "createMsgBTLTable:"
				+ localStringBuffer.toString());
	}

	public static void createTempCircleTable(
			SQLiteDatabase paramSQLiteDatabase) {
		StringBuffer localStringBuffer = new StringBuffer();
		localStringBuffer.append("create table if not exists chattempcircle");
		localStringBuffer.append(" (");
		localStringBuffer.append("Tmpcir_field1");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("Tmpcir_field2");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("Tmpcir_field3");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("Tmpcir_field4");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("Tmpcir_field5");
		localStringBuffer.append(" text,");
		localStringBuffer.append("Tmpcir_field6");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("Tmpcir_field7");
		localStringBuffer.append(" integer,");
		localStringBuffer.append("Tmpcir_field8");
		localStringBuffer.append(" integer default 0,");
		localStringBuffer.append("Tmpcir_field9");
		localStringBuffer.append(" integer default 0,");
		localStringBuffer.append("Tmpcir_field10");
		localStringBuffer.append(" integer default 0,");
		localStringBuffer.append("Tmpcir_field11");
		localStringBuffer.append(" integer default 0,");
		localStringBuffer.append("Tmpcir_field12");
		localStringBuffer.append(" integer default 0,");
		localStringBuffer.append("Tmpcir_field13");
		localStringBuffer.append(" integer default 0,");
		localStringBuffer.append("Tmpcir_field14");
		localStringBuffer.append(" text,");
		localStringBuffer.append("Tmpcir_field15");
		localStringBuffer.append(" text,");
		localStringBuffer.append("Tmpcir_field16");
		localStringBuffer.append(" text,");
		localStringBuffer.append("Tmpcir_field17");
		localStringBuffer.append(" text,");
		localStringBuffer.append("Tmpcir_field18");
		localStringBuffer.append(" text,");
		localStringBuffer.append("Tmpcir_field19");
		localStringBuffer.append(" text,");
		// The last column keeps its trailing comma because this table constraint follows it. The
		// pair Tmpcir_field1 and Tmpcir_field3 must be unique together: a second row with the same
		// pair fails to insert, while either value alone may repeat.
		localStringBuffer.append("primary key(");
		localStringBuffer.append("Tmpcir_field1");
		localStringBuffer.append(",");
		localStringBuffer.append("Tmpcir_field3");
		localStringBuffer.append("))");
		paramSQLiteDatabase.execSQL(localStringBuffer.toString());
		Logger.logInfo("MsgDatabaseManager", "createTempCircleTable:"
				+ localStringBuffer.toString());
	}

	/**
	 * Lazily builds one helper for the whole process. It is synchronized so that two threads
	 * making the first call cannot each create their own.
	 */
	public static synchronized MsgOpenHelper getInstance() {
		if (instance == null)
			instance = new MsgOpenHelper(UserSession.getInstance()
					.getAppContext());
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

	public static class MsgOpenHelper extends SQLiteOpenHelper {
		public Context context;
		public SQLiteDatabase database = null;

		/**
		 * Names the file "MSGCloud.db" at schema version 1. Nothing is opened or created until one
		 * of the getters is called.
		 */
		public MsgOpenHelper(Context context) {
			super(context, "MSGCloud.db", null, 1);
			this.context = context;
		}

		/**
		 * Unlike the writable getter, this always asks the superclass again and replaces the
		 * cached handle with whatever it returns.
		 */
		@Override
		public synchronized SQLiteDatabase getReadableDatabase() {
			this.database = super.getReadableDatabase();
			return this.database;
		}

		/**
		 * Once either getter has set database, this returns that same handle without opening
		 * again, so the first open decides which handle later callers share.
		 */
		@Override
		public synchronized SQLiteDatabase getWritableDatabase() {
			if (this.database == null)
				this.database = super.getWritableDatabase();
			return this.database;
		}

		/**
		 * Runs once, when the file has no schema version yet. SQLiteOpenHelper runs it inside a
		 * transaction, so if any statement throws, none of these tables are kept and creation runs
		 * again on the next open.
		 */
		@Override
		public void onCreate(SQLiteDatabase paramSQLiteDatabase) {
			Logger.logInfo("MsgDatabaseManager", "onCreate");
			MsgDatabaseSchema.createMsgBtlTable(paramSQLiteDatabase);
			MsgDatabaseSchema.createMsgBclTable(paramSQLiteDatabase);
			MsgDatabaseSchema.createChatMemberTable(paramSQLiteDatabase);
			MsgDatabaseSchema.createCircleTable(paramSQLiteDatabase);
			MsgDatabaseSchema.createCircleMemberTable(paramSQLiteDatabase);
			MsgDatabaseSchema.createTempCircleTable(paramSQLiteDatabase);
			MsgDatabaseSchema.ensureFriendTable(paramSQLiteDatabase);
			MsgDatabaseSchema.createAesKeyTable(paramSQLiteDatabase);
		}

		/**
		 * Only logs. The constructor passes version 1, so this runs only after that number is
		 * raised, and even then no table is changed here.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase paramSQLiteDatabase,
				int paramInt1, int paramInt2) {
			Logger.logInfo("MsgDatabaseManager", "onUpgrade");
		}
	}
}
