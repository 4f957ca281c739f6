/*
 * Defines the schema of the local SQLite file kexin.db and the shared SQLiteOpenHelper that opens
 * it at schema version 18. Most create methods build one CREATE TABLE statement and let
 * appendDataColumns add eight spare text columns, data1 to data8, plus the closing parenthesis.
 * onCreate runs the builders for a new file, then the step helpers of versions 5 to 18. onUpgrade
 * runs, in ascending order, each step above the file's stored version. getInstance and
 * getInstanceForContext hand out one helper and also set openHelper; the helper caches a single
 * SQLiteDatabase that closeDatabase, closeAll and rebuildDatabase release or reopen.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.session.FileLog;
import app.session.UserSession;
import app.util.Logger;
import app.util.TextUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.applockmanager.LockAppData;
import ws.cysano.im.ui.chat.broadcast.AlarmReceiver;

/**
 * 数据库建表与升级帮助类。
 */
public class DatabaseHelper {

    /** 每张表末尾追加的预留字段 */
    public static final String[] defaultDataColumns = {"data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8"};

    /**
     * Opens kexin.db through SQLiteOpenHelper and keeps one handle in database, so repeated
     * getWritableDatabase calls return the same object. onCreate and onUpgrade decide the schema,
     * and the close and rebuild methods reset the cached handle.
     */
    public static class DatabaseManager extends SQLiteOpenHelper {

        /**
         * Kept as given: getInstanceForContext passes the application context or the session's,
         * and getInstance always passes the session's.
         */
        public Context context;
        /**
         * Null until the first getWritableDatabase or getReadableDatabase. closeDatabase sets it
         * back to null so that the next getWritableDatabase asks SQLiteOpenHelper again instead of
         * returning a closed handle.
         */
        public SQLiteDatabase database = null;

        /**
         * The version 18 passed to super must equal the last step in onUpgrade. Raising it needs a
         * new step block there and the same helper call at the end of onCreate, so that new and
         * upgraded files both get the change.
         */
        public DatabaseManager(Context context) {
            // 数据库的文件名为kexin.db
            super(context, "kexin.db", null, 18);
            this.context = context;
        }

        /**
         * Acts only on an open handle, so a second call, or a call before anything was opened,
         * does nothing. Otherwise it logs, records a stack trace through FileLog, closes the
         * handle and clears the field so that a later getWritableDatabase reopens the file.
         */
        public void closeDatabase() {
            if (database != null && database.isOpen()) {
                Logger.logInfo("DatabaseManager", "CloseDatabase");
                FileLog.logStackTrace();
                database.close();
                database = null;
            }
        }

        /**
         * Closes every handle before the database file is replaced (restore from backup): the
         * cached one and the helper's own.
         */
        public synchronized void closeAll() {
            // closeDatabase runs first so the cached field is cleared. close() then has
            // SQLiteOpenHelper drop its own reference, so the helper's next open starts from the
            // file on disk.
            closeDatabase();
            close();
        }

        /**
         * Drops every handle and opens the file anew, so that the helper creates a missing database
         * (onCreate) or brings an old one up to date (onUpgrade) before the caller retries.
         */
        public synchronized SQLiteDatabase rebuildDatabase() {
            closeAll();
            // The version check happens inside this open. If onCreate or onUpgrade throws, the
            // exception reaches the caller and database stays null, so a later call tries again.
            return getWritableDatabase();
        }

        @Override
        public synchronized SQLiteDatabase getReadableDatabase() {
            // Unlike getWritableDatabase, this overwrites the cache on every call with whatever
            // the helper returns. SQLiteOpenHelper hands back its already open handle when it has
            // one, and that handle may be writable.
            database = super.getReadableDatabase();
            return database;
        }

        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            // Once set, the cached handle is returned as it is, without an isOpen check. Only
            // closeDatabase, which closeAll and rebuildDatabase also call, clears it, so close the
            // handle through those methods.
            if (database == null) {
                database = super.getWritableDatabase();
            }
            return database;
        }

        /** 创建新表 */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.logInfo("DatabaseManager", "onCreate");

            // Runs only for a file with no stored version. Each builder here uses plain CREATE
            // TABLE, which fails if the table already exists. SQLiteOpenHelper runs onCreate
            // inside one transaction, so a failure leaves no half-built schema and no version
            // number.
            DatabaseHelper.createFriendTable(db);
            DatabaseHelper.createCircleTable(db);
            DatabaseHelper.createCircleMemberTable(db);
            DatabaseHelper.createKgroupTable(db);
            DatabaseHelper.createHiddenContactsTable(db);
            DatabaseHelper.createHiddenContactsDetailTable(db);

            DatabaseHelper.createChatGroupTable(db);
            DatabaseHelper.createChatGroupMessageTable(db);
            DatabaseHelper.createChatNormalSmsTable(db);
            DatabaseHelper.createChatGroupMemberTable(db);
            DatabaseHelper.createChatPersonalSetTable(db);

            DatabaseHelper.createAlbumTable(db);
            DatabaseHelper.createAlbumDataTable(db);

            // Creates lockscreen without the three preset rows that the version-3 upgrade step
            // inserts.
            DatabaseHelper.createLockScreenTable(db);

            DatabaseHelper.createKexinUserTable(db);
            DatabaseHelper.createFailedLoginLogsTable(db);
            DatabaseHelper.createSuccessLoginLogsTable(db);

            DatabaseHelper.createCallLogTable(db);
            DatabaseHelper.createSmsMessageTable(db);
            DatabaseHelper.createInviteFriendTable(db);
            DatabaseHelper.createMatchedFriendTable(db);
            DatabaseHelper.createFriendControlMsgTable(db);
            DatabaseHelper.createPhotoTable(db);
            DatabaseHelper.createFriendDetailTable(db);
            DatabaseHelper.createRsaKeychainTable(db);
            DatabaseHelper.createAesKeyChainTable(db);
            DatabaseHelper.createLocalAesKeyTable(db);
            DatabaseHelper.createMyProfileTable(db);
            DatabaseHelper.createTransferTaskTable(db);
            DatabaseHelper.createReSendMsgCacheTable(db);
            DatabaseHelper.createGroupMemberTable(db);
            // From here on, the step helpers of onUpgrade versions 5 to 18 run in the same order,
            // so a new file also gets the columns that those steps add by ALTER TABLE. Of the
            // version-15 step, only upgradeAppLockTable is called; upgradeLockData is not.
            DatabaseHelper.upgradeGroupRecommendTable(db);
            DatabaseHelper.createNoteAndAutoAddTables(db);
            DatabaseHelper.upgradeSaveRequestTable(db);
            DatabaseHelper.createPrivateDocTables(db);
            DatabaseHelper.createPurchaseAndPasswordTables(db);
            DatabaseHelper.createPrivateModuleTables(db);
            // Creates record, which upgradeSettingAndDropRecord drops again two calls later.
            // Upgrades that cross both version 11 and version 13 do the same.
            DatabaseHelper.upgradeRecordTable(db);
            DatabaseHelper.upgradeWhiteBlackListTable(db);
            DatabaseHelper.upgradeSettingAndDropRecord(db);
            // friend already has msgalerts, missedcall, incomecall and incomering from
            // createFriendTable. This call adds data9 to data16, which no CREATE statement
            // defines.
            DatabaseHelper.addFriendDataColumns(db);
            DatabaseHelper.upgradeAppLockTable(db);
            DatabaseHelper.upgradeRssTable(db);
            // Needs albumdata, friend and chatgroupmessage, all created above. Each ALTER TABLE
            // ADD COLUMN fails if the column already exists, so this must run only once per file.
            DatabaseHelper.addUpgradeColumns(db);
            DatabaseHelper.addCircleDataColumns(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A block runs when oldVersion < N <= newVersion, in ascending order. Example: a file
            // at version 12 opened at 18 runs steps 13 through 18. All steps share the helper's
            // single transaction, so a throwing step rolls back the whole upgrade and the stored
            // version keeps its old value.
            Logger.logInfo("DatabaseManager", "onUpgrade");

            if (newVersion >= 2) {
                if (oldVersion < 2) {
                    // IF NOT EXISTS lets this step succeed even when chatgroupmember is already
                    // present.
                    DatabaseHelper.createChatGroupMemberTableIfNotExists(db);
                }
            }

            if (newVersion >= 3) {
                if (oldVersion < 3) {
                    // Besides creating the table, this inserts the three preset lock screen rows,
                    // which onCreate does not add.
                    DatabaseHelper.createLockScreenTableWithDefaults(db);
                }
            }

            if (newVersion >= 4) {
                if (oldVersion < 4) {
                    // Gives older friend tables the four columns that createFriendTable now
                    // defines, and adds one chatpersonalset row for each kexinuser row.
                    DatabaseHelper.upgradeChatPersonalSetAndFriend(db);
                }
            }

            if (newVersion >= 5) {
                if (oldVersion < 5) {
                    DatabaseHelper.upgradeGroupRecommendTable(db);
                }
            }

            if (newVersion >= 6) {
                if (oldVersion < 6) {
                    DatabaseHelper.createNoteAndAutoAddTables(db);
                }
            }

            if (newVersion >= 7) {
                if (oldVersion < 7) {
                    DatabaseHelper.upgradeSaveRequestTable(db);
                }
            }

            if (newVersion >= 8) {
                if (oldVersion < 8) {
                    DatabaseHelper.createPrivateDocTables(db);
                }
            }

            if (newVersion >= 9) {
                if (oldVersion < 9) {
                    DatabaseHelper.createPurchaseAndPasswordTables(db);
                }
            }

            if (newVersion >= 10) {
                if (oldVersion < 10) {
                    DatabaseHelper.createPrivateModuleTables(db);
                }
            }

            if (newVersion >= 11) {
                if (oldVersion < 11) {
                    DatabaseHelper.upgradeRecordTable(db);
                }
            }

            if (newVersion >= 12) {
                if (oldVersion < 12) {
                    DatabaseHelper.upgradeWhiteBlackListTable(db);
                }
            }

            if (newVersion >= 13) {
                if (oldVersion < 13) {
                    // setting must exist before step 15 reads the old lock settings from it. A
                    // file older than 13 gets setting here, ahead of that read.
                    DatabaseHelper.upgradeSettingAndDropRecord(db);
                }
            }

            if (newVersion >= 14) {
                if (oldVersion < 14) {
                    DatabaseHelper.addFriendDataColumns(db);
                }
            }

            if (newVersion >= 15) {
                if (oldVersion < 15) {
                    // Order matters: appLock has to exist before upgradeLockData inserts the
                    // migrated rows into it.
                    DatabaseHelper.upgradeAppLockTable(db);
                    DatabaseHelper.upgradeLockData(db);
                }
            }

            if (newVersion >= 16) {
                if (oldVersion < 16) {
                    DatabaseHelper.upgradeRssTable(db);
                }
            }

            if (newVersion >= 17) {
                if (oldVersion < 17) {
                    // These ALTERs fail if the columns already exist. New files get the same
                    // columns from onCreate through the same method.
                    DatabaseHelper.addUpgradeColumns(db);
                }
            }

            if (newVersion >= 18) {
                if (oldVersion < 18) {
                    DatabaseHelper.addCircleDataColumns(db);
                }
            }
        }

    }

    /**
     * Builds the helper lazily on the session context. Later calls return the same object whatever
     * the session context is by then. The method is synchronized on the class, so two threads
     * cannot create two helpers.
     */
    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager(UserSession.getInstance().getContext());
        }
        // Reassigned on every call, so openHelper equals instance after any getter has run.
        openHelper = instance;

        return instance;
    }

    /** 获取单例, context为空时使用会话中的上下文 */
    public static synchronized DatabaseManager getInstanceForContext(
            Context context) {
        // Only the first call chooses the context. A later call with a different context still
        // gets the existing helper.
        if (instance == null) {
            if (context == null) {
                // A null context falls back to the session context, as in getInstance.
                instance = new DatabaseManager(UserSession.getInstance().getContext());
            } else {
                // The application context lives as long as the process, so the long-lived
                // singleton does not keep an activity alive.
                instance = new DatabaseManager(context.getApplicationContext());
            }
        }
        openHelper = instance;

        return instance;
    }

    /** Creates the shared helper for this context if needed, so that openHelper can be used. */
    public static void prepare(Context context) {
        // Goes through getInstanceForContext, so a null context uses the session context, and a
        // call after the helper exists changes nothing.
        getInstanceForContext(context);
    }

    /** Like prepare, with the session context. */
    public static void prepareDefault() {
        getInstance();
    }

    /** Like prepare: the shared helper exists afterwards, in instance and openHelper. */
    public static void ensureInstance(Context context) {
        getInstanceForContext(context);
    }

    /**
     * 关闭数据库的简单方法
     */
    public static void closeDatabase(Context context) {
        // Closes the shared connection if one is open and cancels the alarm if one was started. A
        // later getWritableDatabase reopens the file.
        getInstanceForContext(context).closeDatabase();
        // 取消闹钟广播
        AlarmReceiver.cancelAlarm();
    }

    /**
     * Context.deleteDatabase removes the file and its companion journal files and returns true
     * only if the database was deleted. It does not touch instance, so any handle cached there is
     * not closed by this call.
     */
    public static boolean deleteKexinDatabase(Context context) {
        return context.deleteDatabase("kexin.db");
    }


    /**
     * Accepts a null cursor, so a query that failed before assigning the cursor can still be
     * closed in a finally block.
     */
    public static void closeCursor(SQLiteDatabase db, Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /** 追加预留字段并结束建表语句 */
    public static void appendDataColumns(StringBuffer sb) {
        // Writes every name but the last with " text," and the last with " text) ". Example: after
        // "create table circle (... circle_name text," this adds "data1 text,data2 text, ... data7
        // text,data8 text) ". The column written just before the call must therefore end with a
        // comma. The array must not be empty, or index length - 1 is -1.
        for (int i = 0; i < defaultDataColumns.length - 1; i++) {
            sb.append(defaultDataColumns[i]);
            sb.append(" text,");
        }
        sb.append(defaultDataColumns[defaultDataColumns.length - 1]);
        sb.append(" text) ");
    }

    /**
     * Names for the first three spare columns. They are copied from defaultDataColumns when the
     * class is initialised, so reordering that array changes which column each name refers to.
     */
    public static class DataColumnsShort {
        public static final String column1 = defaultDataColumns[0];
        public static final String column2 = defaultDataColumns[1];
        public static final String column3 = defaultDataColumns[2];
        /** tb_private_trialcall keeps a plan's gift flag, gift sender and receipt in these three. */
        public static final String giftFlag = column1;
        public static final String giftSender = column2;
        public static final String subscriptionReceipt = column3;
    }

    /** The gift columns of tb_private_trialcall, as DataColumnsShort names them. */
    public static final class GiftColumns {
        /**
         * giftOwner is the same column as DataColumnsShort.giftSender, data2, and giftFlag is
         * data1.
         */
        public static final String giftFlag = DataColumnsShort.giftFlag;
        public static final String giftOwner = DataColumnsShort.giftSender;
    }

    /**
     * column1 to column6 stand for data1 to data6. data7 and data8 have no name in this class.
     */
    public final static class DataColumnsLong {
        public static final String column1 = defaultDataColumns[0];
        public static final String column2 = defaultDataColumns[1];
        public static final String column3 = defaultDataColumns[2];
        public static final String column4 = defaultDataColumns[3];
        public static final String column5 = defaultDataColumns[4];
        public static final String column6 = defaultDataColumns[5];
    }

    /**
     * Same pattern as most builders below: explicit columns, each ending with a comma, then
     * appendDataColumns for data1 to data8 and the closing parenthesis. Plain CREATE TABLE fails
     * if calllog already exists, so the builder runs once per file.
     */
    public static void createCallLogTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table calllog").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("contactId integer,");
        sb.append("callDate text,");
        sb.append("callTime text,");
        sb.append("callType integer,");
        sb.append("isMissedCall integer,");
        sb.append("phoneNumber text,");
        sb.append("authorityId integer,");
        sb.append("kId integer,");
        sb.append("hasRead integer,");
        sb.append("isVoipCall integer,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void createFailedLoginLogsTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table failedloginlogs").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("failedPassword text,");
        sb.append("userFaceImage text,");
        sb.append("loginTime text,");
        sb.append("location text,");
        sb.append("authorityId integer,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    /**
     * Column names such as _id, address, body, date, read, status and type are written out here as
     * plain text; nothing is copied from another table.
     */
    public static void createChatNormalSmsTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table chatnormalsms").append(" (");
        sb.append("_id integer primary key autoincrement,");
        sb.append("address text,");
        sb.append("body text,");
        sb.append("date text,");
        sb.append("read integer,");
        sb.append("status integer,");
        sb.append("type integer,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    /**
     * This table later gains block_modify, block and modify_flag through addUpgradeColumns, which
     * alters it by name.
     */
    public static void createChatGroupMessageTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table chatgroupmessage").append(
                " (");
        sb.append("_id"
                + " integer primary key autoincrement,");
        sb.append("chatGroupId integer,");
        sb.append("jucoreMsgId integer,");
        sb.append("message text,");
        // The column is spelled messgeType, and queries must use that exact spelling to reach it.
        sb.append("messgeType integer,");
        sb.append("messageHigh integer,");
        sb.append("kexinId text,");
        sb.append("isSelf integer,");
        sb.append("chatterName text,");
        sb.append("time text,");
        sb.append("isReadedFlag integer,");
        sb.append("subMessage text,");
        sb.append("faceIndex text,");
        sb.append("albumlevel integer,");
        sb.append("lockTime text,");
        sb.append("lockBeginTime text,");
        sb.append("isDeleteFromRemote integer,");
        sb.append("readedCount integer,");
        sb.append("deleteCount integer,");
        sb.append("fileProgress integer,");
        sb.append("fileObjectId integer,");
        sb.append("deliverConfirm integer,");
        sb.append("receiverReceivedFlag integer,");
        sb.append("senderReceivedTime text,");
        sb.append("senderReceivedReceiverReadTime"
                + " text,");
        sb.append("aeskeyDecryptFailed integer,");
        sb.append("lockLevel integer,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void createSuccessLoginLogsTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table successloginlogs").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("location text,");
        sb.append("loginTime text,");
        sb.append("messageSendNum integer,");
        sb.append("phoneCallTime integer,");
        sb.append("photoSendNum integer,");
        sb.append("photoReceiveNum integer,");
        sb.append("dataSend text,");
        sb.append("dataReceive text,");
        sb.append("isMainPassword integer,");
        sb.append("userFaceImage text,");
        sb.append("authorityId integer,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void createChatPersonalSetTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table chatpersonalset").append(" (");
        sb.append("_id integer primary key autoincrement,");
        sb.append("authorityId integer,");
        sb.append("bgimageid integer,");
        sb.append("bgimagePath text,");
        sb.append("fontsize integer,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void createChatGroupMemberTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table chatgroupmember").append(" (");
        sb.append("_id integer primary key autoincrement,");
        sb.append("chatGroupId integer,");
        sb.append("userId text,");
        sb.append("kexinId text,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    /**
     * Same columns as createChatGroupMemberTable. The two definitions have to stay identical, or
     * new files and files upgraded from version 1 would hold different chatgroupmember tables.
     */
    public static void createChatGroupMemberTableIfNotExists(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table if not exists ").append("chatgroupmember").append(" (");
        sb.append("_id integer primary key autoincrement,");
        sb.append("chatGroupId integer,");
        sb.append("userId text,");
        sb.append("kexinId text,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void createChatGroupTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table chatgroup").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("serverId integer,");
        sb.append("groupType integer,");
        sb.append("authorityId integer,");
        sb.append("groupId text,");
        sb.append("groupOwnerId text,");
        sb.append("lastLockLevel integer,");
        sb.append("lastLockTime integer,");
        sb.append("groupName text,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void createSmsMessageTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table smsmessage").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("contactId integer,");
        sb.append("senderNumber text,");
        sb.append("sendTime text,");
        sb.append("content text,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    /**
     * The version-4 step reads each row's id from this table and writes it as the authorityId of a
     * chatpersonalset row.
     */
    public static void createKexinUserTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table kexinuser").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("parentId integer,");
        sb.append("password text,");
        sb.append("isMainPassword integer,");
        sb.append("voicePassword text,");
        sb.append("question text,");
        // aeskey is a blob column, unlike aesKeyChain, rsaKeychain and localAesKey, which keep
        // their bytes in keyBytes.
        sb.append("aeskey blob,");
        sb.append("answer text,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    /**
     * Built as a single string without appendDataColumns, so this table has field1 to field4
     * instead of data1 to data8. addUpgradeColumns later adds backupState with default 0.
     */
    public static void createAlbumDataTable(SQLiteDatabase db) {
        db.execSQL(
                "create table albumdata" +
                        " (" +
                        "_id integer primary key autoincrement," +
                        "aId integer," +
                        "imageUrl text," +
                        "receiveTime text," +
                        "sendOtherFlag integer," +
                        "albumType integer," +
                        "deleteTimeFlag integer," +
                        "msgId integer," +
                        "videoFlag integer," +
                        "videoTime text," +
                        "videoUrl text," +
                        "authorityId integer," +
                        "field1 integer," +
                        "field2 integer," +
                        "field3 text," +
                        "field4 text)");
    }

    /**
     * Like albumdata, built without appendDataColumns, so its only spare columns are field1 to
     * field4.
     */
    public static void createAlbumTable(SQLiteDatabase db) {
        db.execSQL(
                "create table album" +
                        " (" +
                        "_id integer primary key autoincrement," +
                        "orderId integer," +
                        "albumName text," +
                        "albumType integer," +
                        "albumSubType integer," +
                        "authorityId integer," +
                        "defaultFlag integer," +
                        "field1 integer," +
                        "field2 integer," +
                        "field3 text," +
                        "field4 text)");
    }

    public static void createLockScreenTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table lockscreen").append(" (");
        sb.append("_id"
                + " integer primary key autoincrement,");
        sb.append("imageType integer,");
        sb.append("resId integer,");
        sb.append("imageName text,");
        sb.append("imagePath text,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    /**
     * 创建锁屏表并向表中插入数据
     */
    public static void createLockScreenTableWithDefaults(SQLiteDatabase db) {
        // Uses the plain CREATE, so this step fails if lockscreen already exists.
        createLockScreenTable(db);

        // 添加系统预置的锁屏图片
        ContentValues values = new ContentValues();
        // The same ContentValues is reused for all three inserts. Only imagePath changes between
        // them, so every row has imageType 1, and resId and imageName stay null.
        values.put("imageType", Integer.valueOf(1));
        // The drawable is stored by name as text, not as a resource id in resId.
        values.put("imagePath", "R.drawable.lockout_2");
        db.insert("lockscreen", null, values);
        values.put("imagePath", "R.drawable.lockout_3");
        db.insert("lockscreen", null, values);
        values.put("imagePath", "R.drawable.lockout_6");
        db.insert("lockscreen", null, values);
    }

    /**
     * The four columns with default 'default' are the ones the version-4 step adds to older friend
     * tables, so rows made on either path read 'default' when nothing is set.
     */
    public static void createFriendTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table friend").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("kId integer,");
        sb.append("userId text,");
        sb.append("nickname text,");
        sb.append("reserveName text,");
        sb.append("mobile text,");
        sb.append("photo_id integer,");
        sb.append("contactId integer,");
        sb.append("sort_key text,");
        sb.append("profileVersionCode integer,");
        sb.append("confirm integer,");
        sb.append("authorityId integer,");
        sb.append("ostype integer,");

        sb.append("msgalerts text default 'default',");
        sb.append("missedcall text default 'default',");
        sb.append("incomecall text default 'default',");
        sb.append("incomering text default 'default',");

        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    /**
     * addCircleDataColumns later extends this table with data9 to data16 after the appended data1
     * to data8.
     */
    public static void createCircleTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table circle").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("circleId integer,");
        sb.append("isHidden integer,");
        sb.append("authorityId integer,");
        sb.append("circle_name text,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void createCircleMemberTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table circlemember").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("cId integer,");
        sb.append("kId integer,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void createKgroupTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table kgroup").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("group_name text,");
        sb.append("authorityId integer,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void createHiddenContactsTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table hiddencontacts").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("firstName text,");
        sb.append("middleName text,");
        sb.append("lastName text,");
        sb.append("photoId integer,");
        sb.append("sort_key text,");
        sb.append("authorityId integer,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    /**
     * 设置项目表
     */
    public static void createSettingTable(SQLiteDatabase db) {
        // Holds key/value rows with no unique constraint on key. migrateLegacyLockData reads the
        // keys lockclosepasswd, lockscreen and lockapps and uses the first matching row of each.
        StringBuffer sb = new StringBuffer();
        sb.append("create table setting").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("key text,");
        sb.append("value text,");
        sb.append("time text,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void createHiddenContactsDetailTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table hiddencontactsdetail")
                .append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("hcId integer,");
        sb.append("type integer,");
        sb.append("subType integer,");
        sb.append("value text,");
        sb.append("md5Value text,");
        // photo is a blob in the row itself, unlike the photo table, which keeps image bytes in
        // data.
        sb.append("photo blob,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    /**
     * One key per chatId and authorityId pair is not enforced; the schema allows duplicates.
     */
    public static void createAesKeyChainTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table aesKeyChain").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("chatId text,");
        sb.append("authorityId integer,");
        sb.append("keyBytes blob,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void createRsaKeychainTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table rsaKeychain").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("userId text,");
        sb.append("authorityId integer,");
        sb.append("keyBytes blob,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    /**
     * targetId and type are plain integers with no foreign key, so deleting the owner row leaves
     * its photo rows in place.
     */
    public static void createPhotoTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table photo").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("type integer,");
        sb.append("targetId integer,");
        sb.append("data blob,");
        sb.append("authorityId integer,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void createMyProfileTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table myProfile").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("userId integer,");
        sb.append("kexinId integer,");
        sb.append("headPath text,");
        sb.append("fullName text,");
        sb.append("gender integer,");
        sb.append("birthday text,");
        sb.append("mobile text,");
        sb.append("email text,");
        sb.append("countryId integer,");
        sb.append("city text,");
        sb.append("state text,");
        sb.append("company text,");
        sb.append("versionCode integer,");
        sb.append("friendVersionCode integer,");
        sb.append("aboutme text,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void createFriendDetailTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table friendDetail").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("kId integer,");
        sb.append("countryId integer,");
        sb.append("city text,");
        sb.append("state text,");
        sb.append("gender integer,");
        sb.append("email text,");
        sb.append("birthday text,");
        sb.append("company text,");
        sb.append("aboutMe text,");
        sb.append("countryName text,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void createInviteFriendTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table invitefriend").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("kexinId integer,");
        sb.append("userId text,");
        sb.append("nickName text,");
        sb.append("authorityId integer,");
        sb.append("phoneNumber text,");
        sb.append("osType integer,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void createMatchedFriendTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table matchedfriend").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("kexinId integer,");
        sb.append("foundUserId text,");
        sb.append("localId integer,");
        sb.append("matchedPhoneNumber text,");
        sb.append("isHidden integer,");
        sb.append("matchedEmail text,");
        sb.append("contactName text,");
        sb.append("authorityId integer,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void createFriendControlMsgTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table FriendControlMsg").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("msgType integer,");
        sb.append("msgSubType integer,");
        sb.append("mateData blob,");
        sb.append("userId text,");
        sb.append("isReceive integer,");
        sb.append("authorityId integer,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    /**
     * Messages are kept as msgBytes blobs, with timeStamp stored as text rather than as a number.
     */
    public static void createReSendMsgCacheTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table ReSendMsgCache").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("timeStamp text,");
        sb.append("msgId text,");
        sb.append("authorityId integer,");
        sb.append("msgBytes blob,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void createTransferTaskTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table transferTask").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("type text,");
        sb.append("msgId text,");
        sb.append("authorityId integer,");
        sb.append("taskBytes blob,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    /**
     * ownerId and secondOwnerId are text; SQLite does not enforce uniqueness on them.
     */
    public static void createLocalAesKeyTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table localAesKey").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("ownerId text,");
        sb.append("secondOwnerId text,");
        sb.append("keyBytes blob,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void createGroupMemberTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table groupmember").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("gId integer,");
        sb.append("hvId integer,");
        sb.append("fromTable integer,");
        sb.append("authorityId integer,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    /**
     * 创建笔记表
     */
    public static void createNoteTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table note").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("timeStamp text,");
        sb.append("title text,");
        sb.append("content text,");
        sb.append("path text,");
        // Spelled authorityID here and authorityId elsewhere. SQLite column names are
        // case-insensitive, so either spelling reaches this column.
        sb.append("authorityID integer,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());

    }

    /**
     * 创建自动加好友表
     */
    public static void createAutoAddFriendTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table autoaddfriend").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("kexinId text,");
        sb.append("userId text,");
        sb.append("inviteId text,");
        sb.append("authorityId integer,");
        sb.append("circleId text,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void createPrivateHistoryTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table tb_private_history").append(" (");
        sb.append("_id integer primary key autoincrement,");
        sb.append("userId text,");
        sb.append("myPhone text,");
        sb.append("friendPhone text,");
        // long is not a SQLite type keyword. A column declared as long gets NUMERIC affinity,
        // which stores whole numbers as integers, so millisecond values keep their full precision.
        sb.append("call_time long,");
        sb.append("call_type integer,");
        sb.append("friend_country_code integer,");
        sb.append("my_country_code integer,");
        sb.append("call_length long,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    /**
     * Creates tb_private_number, whose columns plainly record a number's payment, voicemail,
     * forwarding and flag settings; the long columns get NUMERIC affinity.
     */
    public static void createTelviVexTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table tb_private_number").append(" (");
        sb.append("_id integer primary key autoincrement,");
        sb.append("userId text,");
        sb.append("displayName text,");
        sb.append("rewardTime long,");
        sb.append("countryCode integer,");
        sb.append("areaCode integer,");
        sb.append("voicemailExpireTime long,");
        sb.append("provision integer,");
        sb.append("phoneNumber text,");
        sb.append("defaultGreetings integer,");
        sb.append("voicemailStatus integer,");
        sb.append("useVoicemail integer,");
        sb.append("voicemailId text,");
        sb.append("autoSMSReply integer,");
        sb.append("autoSMSContent text,");
        sb.append("payType integer,");
        sb.append("status integer,");
        sb.append("tradeNo long,");
        sb.append("couponId text,");
        sb.append("productId text,");
        sb.append("paymentId text,");
        sb.append("payWay integer,");
        sb.append("getNumberTime long,");
        sb.append("gainTime long,");
        sb.append("payTime long,");
        sb.append("expireTime long,");
        sb.append("primaryFlag integer,");
        sb.append("silentFlag integer,");
        sb.append("suspendFlag integer,");
        sb.append("callForwardFlag integer,");
        sb.append("forwardCountryCode integer,");
        sb.append("forwardDestCode integer,");
        sb.append("readFlag integer,");
        sb.append("planId integer,");
        sb.append("forwardNumber long,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void createWhiteBlackListTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table pm_whiteblacklist").append(" (");
        sb.append("_id integer primary key autoincrement,");
        sb.append("phoneNumber text,");
        sb.append("specify_phoneNumber text,");
        sb.append("white_black_list_type integer,");
        sb.append("specify_phoneNumber_name text,");
        sb.append("specify_countryCode text,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    /**
     * Built as one string without appendDataColumns, so tb_private_tradeno has no spare data
     * columns.
     */
    public static void createPrivateTradeNoTable(SQLiteDatabase db) {
        db.execSQL("create table tb_private_tradeno"
                + " ("
                + "_id integer primary key autoincrement,"
                + "userId text,"
                + "phone_number text,"
                + "productId text,"
                + "paymentId text,"
                + "is_delete integer,"
                + "tradeno long)");
    }

    /**
     * No primary key column, so rows are told apart only by SQLite's hidden rowid. planId is text
     * and may repeat.
     */
    public static void createPrivateTrialCallTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table tb_private_trialcall").append(" (");
        sb.append("planId text,");
        sb.append("userId text,");
        sb.append("planType integer,");
        sb.append("productId text,");
        sb.append("phoneNumber text,");
        sb.append("planName text,");
        sb.append("usedMinutesIn long,");
        sb.append("usedMinutesOut long,");
        sb.append("maxTotalMinutes long,");
        sb.append("usedTextsIn long,");
        sb.append("usedTextsOut long,");
        sb.append("maxTotalTexts long,");
        sb.append("expiration text,");
        sb.append("startTime long,");
        sb.append("endTime long,");
        sb.append("callScope text,");
        sb.append("textScope text,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    /**
     * Like tb_private_trialcall, this table has no declared key, so the same number can appear in
     * several rows.
     */
    public static void createPrivateWhiteListTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table tb_private_whitelist").append(" (");
        sb.append("countryCode integer,");
        sb.append("areaCode integer,");
        sb.append("phoneNumber text,");
        sb.append("specify_countryCode integer,");
        sb.append("specify_areaCode integer,");
        sb.append("specify_phoneNumber text,");
        sb.append("tip_intercept integer,");
        sb.append("white_list_type integer,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    /**
     * notification_type and result are text with no declared key; rows are told apart only by
     * rowid.
     */
    public static void createPrivateInfoNotificationTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table tb_private_infonotification").append(" (");
        sb.append("countryCode integer,");
        sb.append("areaCode integer,");
        sb.append("phoneNumber text,");
        sb.append("notification_type text,");
        sb.append("result text,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void createRecordTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table record").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("recordname text,");
        sb.append("recordpath text,");
        sb.append("authorityId integer,");
        sb.append("audioTime text,");
        sb.append("aeskey text,");
        sb.append("createTime text,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void upgradeRecordTable(SQLiteDatabase db) {
        // Version-11 step. The plain CREATE fails if record exists, and the version-13 step drops
        // the table again.
        createRecordTable(db);
    }


    public static void upgradeWhiteBlackListTable(SQLiteDatabase db) {
        // Version-12 step: creates pm_whiteblacklist with the plain CREATE, so it must not run
        // twice on one file.
        createWhiteBlackListTable(db);
    }

    public static void upgradeSettingAndDropRecord(SQLiteDatabase db) {
        // setting is created first because the version-15 step reads old lock settings from it.
        createSettingTable(db);
        // IF EXISTS keeps this from failing when record was never created.
        db.execSQL(
                "DROP TABLE IF EXISTS " + "record"
        );
    }

    public static void upgradeChatPersonalSetAndFriend(SQLiteDatabase db) {
        createChatPersonalSetTable(db);

		/*添加默认背景*/
        StringBuffer sb_chatpersonal = new StringBuffer();
        sb_chatpersonal.append("select * from ").append("kexinuser");
        // Reads every kexinuser row. The cursor is closed only after the loop, through
        // closeCursor.
        Cursor cursor_chatpersonal = db.rawQuery(sb_chatpersonal.toString(), null);
        // One row is inserted per user. Example: kexinuser ids 1 and 3 give two chatpersonalset
        // rows with authorityId 1 and 3, the chat_background_01 resource id in bgimageid, and
        // fontsize 0.
        while(cursor_chatpersonal.moveToNext()) {
            int authorityId = cursor_chatpersonal.getInt(cursor_chatpersonal.getColumnIndex("id"));
            ContentValues values = new ContentValues();
            values.put("bgimageid", R.drawable.chat_background_01);
            values.put("authorityId", authorityId);
            values.put("fontsize", 0);
            db.insert("chatpersonalset", null, values);
        }
        closeCursor(db, cursor_chatpersonal);

        // Existing friend rows read 'default' in each added column. Each ALTER fails if the column
        // is already there, so this step runs only on friend tables made before version 4.
        db.execSQL(
                "alter table friend"
                        + " add column msgalerts text default 'default'"
        );

        db.execSQL(
                "alter table friend"
                        + " add column incomecall text default 'default'"
        );

        db.execSQL(
                "alter table friend"
                        + " add column missedcall text default 'default'"
        );

        db.execSQL(
                "alter table friend"
                        + " add column incomering text default 'default'"
        );
    }

    public static void createGroupRecommendTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table grouprecommend").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("groupid integer,");
        sb.append("groupownerId integer,");
        sb.append("recommenderId integer,");
        sb.append("recommenderpublicId integer,");
        sb.append("recommendedid integer,");
        sb.append("recommendedpublicid integer,");
        sb.append("recommendTime text,");
        sb.append("authorityId integer,");
        sb.append("status integer,");
        sb.append("gender integer,");
        sb.append("headPhoto text,");
        sb.append("name text,");
        sb.append("address_city text,");
        sb.append("address_state text,");
        sb.append("address_country text,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void upgradeGroupRecommendTable(SQLiteDatabase db) {
        // Version-5 step, also called from onCreate; the plain CREATE means it runs once per file.
        createGroupRecommendTable(db);
    }

    public static void createNoteAndAutoAddTables(SQLiteDatabase db) {
        // Version-6 step: note first, then autoaddfriend. Neither uses IF NOT EXISTS, so a failure
        // in the second rolls back the first only through the helper's transaction.
        createNoteTable(db);
        createAutoAddFriendTable(db);
    }

    public static void createSaveRequestTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table saverequest").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("entityId integer,");
        sb.append("type integer,");
        sb.append("status integer,");
        sb.append("other1 text,");
        sb.append("other2 text,");
        sb.append("other3 text,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void upgradeSaveRequestTable(SQLiteDatabase db) {
        // Version-7 step and part of onCreate; saverequest is created with the plain CREATE.
        createSaveRequestTable(db);
    }

    public static void createPrivateDocTransferLogTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table privatedoctransferlog").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("name text,");
        sb.append("authorityID text,");
        // When an insert leaves optTime out, SQLite fills in the current UTC time as text in the
        // form YYYY-MM-DD HH:MM:SS.
        sb.append("optTime datetime default current_timestamp,");
        // The column is spelled operataion; queries must use that spelling.
        sb.append("operataion integer,");
        sb.append("totalSize integer,");
        sb.append("handleSize integer,");
        sb.append("state integer,");

        sb.append("inputpath text,");
        sb.append("outputpath text,");
        sb.append("revision text,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void createPrivateDocTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table privatedoc").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("msgId integer,");
        sb.append("state integer,");
        sb.append("grade integer,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    /**
     * The version-8 step also creates secretary, so all three tables appear together on both
     * paths.
     */
    public static void createPrivateDocTables(SQLiteDatabase db) {
        createPrivateDocTransferLogTable(db);
        createPrivateDocTable(db);
        createSecretaryTable(db);
    }

    // 1. PurchaseHistory
    public static void createPurchaseTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table purchase").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("time integer,");
        sb.append("pay_id text,");
        sb.append("product_id text,");
        sb.append("transactionId text,");
        sb.append("check_state integer,");
        sb.append("ticket text,");
        sb.append("amount integer,");
        sb.append("quantity integer,");
        sb.append("couponId integer,");
        sb.append("couponType integer,");
        sb.append("couponBonus integer,");
        sb.append("couponResult integer,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    // 2. Password Manager
    public static void createPasswordManagerTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table tb_password_manager").append(" (");
        // AUTOINCREMENT is case-insensitive in SQLite, so this is the same as the lowercase form
        // in the other tables.
        sb.append("_id integer primary key AUTOINCREMENT,");
        sb.append("pid integer,");
        sb.append("userID text,");
        sb.append("icon text,");
        sb.append("name text,");
        sb.append("createTime long,");
        sb.append("modifyTime long,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    // 3. Password Child
    public static void createPasswordChildTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table tb_password_child").append(" (");
        // integer primary key without AUTOINCREMENT makes id an alias of rowid. SQLite may then
        // reuse the largest id after that row is deleted; the tables with AUTOINCREMENT never
        // reuse an id.
        sb.append("id integer primary key,");
        sb.append("title text,");
        sb.append("parent_id integer,");
        sb.append("default_array integer,");
        sb.append("icon text,");
        sb.append("time long,");
        sb.append("createTime long,");
        sb.append("modifyTime long,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    // 4. Password Details
    public static void createPasswordDetailsTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table tb_password_details").append(" (");
        sb.append("id integer primary key AUTOINCREMENT,");
        sb.append("did integer,");
        sb.append("value text,");
        sb.append("name text,");
        sb.append("name_index integer,");
        // The (2) after integer is ignored by SQLite; the column still has INTEGER affinity and
        // may hold any integer.
        sb.append("is_password integer(2),");
        sb.append("is_date integer(2),");
        sb.append("is_ID integer(2),");
        sb.append("is_website integer(2),");
        sb.append("emphasis_index integer,");
        sb.append("group_id integer,");
        sb.append("parent_id integer,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    // Purchase and password tables
    public static void createPurchaseAndPasswordTables(SQLiteDatabase db) {
        // Version-9 step: four plain CREATEs, in this order, on both the create and the upgrade
        // path.
        createPurchaseTable(db);
        createPasswordManagerTable(db);
        createPasswordChildTable(db);
        createPasswordDetailsTable(db);
    }

    // Private module tables
    public static void createPrivateModuleTables(SQLiteDatabase db) {
        // Version-10 step. The plain CREATEs mean that each of these tables must be absent
        // beforehand.
        createPrivateHistoryTable(db);
        createTelviVexTable(db);
        createPrivateTradeNoTable(db);
        createPrivateTrialCallTable(db);
        createPrivateWhiteListTable(db);
        createPrivateInfoNotificationTable(db);
        // briveToManagerInChat belongs to the version-10 step together with the tb_private
        // tables.
        createBriveToTable(db);
    }

    // Virtual number table
    public static void createBriveToTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table briveToManagerInChat").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("phoneNumber text,");
        sb.append("gatewayPrimary text,");
        sb.append("gatewayPrimaryPids text,");
        sb.append("gatewayBackup text,");
        sb.append("gatewayBackupPids text,");
        sb.append("briveToPreviousAlarmTime text,");
        sb.append("authorityId integer,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void upgradeAppLockTable (SQLiteDatabase db) {
        // Version-15 step. createAppLockTable uses IF NOT EXISTS, so running this again is
        // harmless.
        createAppLockTable (db);
    }

    /**
     * 将setting表中旧的应用锁配置迁移到appLock表中
     */
    public static void upgradeLockData (SQLiteDatabase db) {
        // Runs only on the upgrade path at version 15, after appLock exists; onCreate does not
        // call it.
        migrateLegacyLockData (db);
    }

    public static void migrateLegacyLockData (SQLiteDatabase db) {
        // The three reads of setting below share this variable. Each closes its cursor in its own
        // finally block before the next query reuses the variable.
        Cursor cursor = null;
        String password = "";
        boolean showPwdInput = false;
        int lockMode = 0;
        try {
            {   // 读取之前的密码输入开关数据
                try {
                    cursor = db.query(
                            "setting",
                            new String[] { "value" },
                            "key = ? ",
                            new String[] { "lockclosepasswd" },
                            null,
                            null,
                            null);
                    // moveToNext on a fresh cursor lands on the first row, so the value comes from
                    // the first matching row. With no matching row, password stays empty.
                    if (null != cursor && cursor.moveToNext()) {
                        cursor.moveToFirst();
                        password = cursor.getString(cursor.getColumnIndex("value"));
                    }
                } catch (Exception e) {
                    Logger.logInfo("ycy", e.toString());
                    e.printStackTrace();
                } finally {
                    closeCursor(db, cursor);
                }
            }

            Logger.logInfo("ycy", password);
            // Only the exact text true turns the password prompt on. Example: value true gives
            // showPwdInput 1 on every migrated row; an empty or missing value gives 0.
            showPwdInput = password.equals("true") ? true : false;

            {   // 读取之前的锁屏类型
                int showScreen = 0;
                String screenId = "";
                cursor = null;
                try {
                    cursor = db.query("setting", new String[] { "value" },
                            "key = ? ", new String[] { "lockscreen" },
                            null, null, null);
                    if (null != cursor && cursor.moveToNext()) {
                        cursor.moveToFirst();
                        screenId = cursor.getString(cursor.getColumnIndex("value"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    closeCursor(db, cursor);
                }
                // An empty or missing value gives lock mode 0. Otherwise the text must be a
                // decimal integer for parseInt; for example, "2" gives lockMode 2.
                showScreen = !TextUtil.isEmpty(screenId) ? Integer.parseInt(screenId) : 0;
                lockMode = showScreen;
            }

            {
                String lockapps = "";
                cursor = null;

                // 取出之前锁屏的应用
                try {
                    cursor = db.query("setting", new String[] { "value" },
                            "key = ? ", new String[] { "lockapps" }, null,
                            null, null);
                    if (null != cursor && cursor.moveToNext()) {
                        cursor.moveToFirst();
                        lockapps = cursor.getString(cursor.getColumnIndex("value"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    closeCursor(db, cursor);
                }
                // Nothing to migrate. The method returns before the deletes below, so the
                // lockscreen row also stays in setting.
                if (TextUtil.isEmpty(lockapps)) {
                    return;
                }
                // Expects JSON such as {"alldata":[{"userid":"2","packs":["a.b","c.d"]}]}, which
                // yields two appLock rows, a.b and c.d, both with authorityId 2. A missing key
                // throws JSONException, which is caught at the end.
                JSONObject jPackName = new JSONObject(lockapps);
                JSONArray array = jPackName.getJSONArray("alldata");

                for (int j = 0; j < array.length(); j++) {
                    JSONObject userObject = (JSONObject)array.opt(j);
                    String userId = userObject.getString("userid");
                    JSONArray packages = userObject.getJSONArray("packs");
                    for (int i = 0; i < packages.length(); i++) {
                        String packName = packages.getString(i);

                        // Empty package names are skipped, and no row is written for them.
                        if (!TextUtil.isEmpty(packName)) {
                            // The userid text becomes the row's authorityId, so it must parse as a
                            // decimal integer.
                            int position = Integer.valueOf(userId);
                            LockAppData data = new LockAppData();
                            data.setPosition(position);
                            data.setPackageName(packName);

                            if (showPwdInput) {
                                data.setFlags(1);
                            } else {
                                data.setFlags(0);
                            }

                            data.setLockMode(1);
                            data.setSortOrder(1);
                            // The old lock screen type is carried as text, for example "2", and
                            // ends up in the imgPath column.
                            data.setLabel("" + lockMode);
                            data.setClassName("");
                            data.setLockState(0);

                            // Columns are filled through LockAppData's getters: packageName from
                            // the package, appName from the empty class name, imgPath from the
                            // label, resId from lock state 0, imageType from lock mode 1, isLockOn
                            // from sort order 1, authorityId from the user and showPwdInput from
                            // the flags.
                            ContentValues values = new ContentValues();
                            values.put("packageName", data.getPackageName());
                            values.put("appName", data.getClassName());
                            values.put("imgPath", data.getLabel());
                            values.put("resId", data.getLockState());
                            values.put("imageType", data.getLockMode());
                            values.put("isLockOn", data.getSortOrder());
                            values.put("authorityId", data.getPosition());
                            values.put("showPwdInput", data.getFlags());

                            try {
                                // Each insert runs in its own transaction nested inside the
                                // upgrade's transaction. An exception is printed and the loop
                                // continues with the next package.
                                db.beginTransaction();
                                Logger.logInfo(
                                        "transfer data",
                                        "update applock data , packageName: "
                                                + data.getPackageName()
                                                + ", userId:"
                                                + data.getPosition()
                                                + " ,need insert");
                                db.insert("appLock", null, values);
                                db.setTransactionSuccessful();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                db.endTransaction();
                                closeCursor(db, null);
                            }
                        }
                    }
                }

                // Runs only after every user and package has been handled. The lockclosepasswd row
                // is not deleted and stays in setting.
                db.delete("setting", "key = ? ", new String[] { "lockscreen" });
                db.delete("setting", "key = ? ", new String[] { "lockapps" });
            }
        } catch (JSONException e) {
            // Malformed JSON lands here and skips the two deletes, so the old setting rows stay,
            // along with any appLock rows already inserted.
            Logger.logInfo("ycy", e.toString());
            e.printStackTrace();
        }
    }

    public static void createAppLockTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        // IF NOT EXISTS lets this builder run on a file that already has appLock without failing.
        sb.append("create table if not exists appLock").append(
                " (");
        sb.append("id"
                + " integer primary key autoincrement,");
        sb.append("packageName text,");
        sb.append("appName text,");
        sb.append("imgPath text,");
        sb.append("resId integer,");
        sb.append("imageType integer,");
        sb.append("isLockOn integer,");
        sb.append("showPwdInput integer,");
        sb.append("authorityId integer,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    /**
     * 创建秘书表
     * @param db
     */
    public static void createSecretaryTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table secretary").append(
                " (");
        sb.append("id"
                + " integer primary key autoincrement,");
        sb.append("content integer,");
        // datetime is not a SQLite storage type. The column gets NUMERIC affinity, so values keep
        // whatever form the writer gives them.
        sb.append("time datetime,");
        sb.append("sender integer,");
        sb.append("level integer,");
        sb.append("state integer,");
        sb.append("type integer,");
        sb.append("pre1 integer,");
        sb.append("pre2 integer,");
        sb.append("pre3 integer,");
        sb.append("pre4 integer,");
        sb.append("pre5 text,");
        sb.append("pre6 text,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());
    }

    public static void createRssTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer ();
        // Version-16 step, also run from onCreate; the plain CREATE fails if rss exists.
        sb.append("create table rss").append(" (");
        sb.append("id integer primary key autoincrement,");
        sb.append("name text,");
        sb.append("url text,");
        sb.append("systemProvide text,");
        sb.append("used text,");
        sb.append("countryCode text,");
        appendDataColumns(sb);
        db.execSQL(sb.toString());

        // Logs the exact statement only after execSQL has succeeded; a failing statement throws
        // before this line.
        Logger.logInfo("createRssSourceTable", "createRssSourceTable:" + sb.toString());
    }

    public static void upgradeRssTable(SQLiteDatabase db) {
        createRssTable(db);
    }

    /**
     * Add columns for version upgrade
     * @param db
     */
    public static void addUpgradeColumns(SQLiteDatabase db) {
        // Existing rows read the defaults: backupState 0 in albumdata, field5 to field8 'default'
        // in friend, and block_modify 1, block 0 and modify_flag 1 in chatgroupmessage. albumdata
        // has only field1 to field4, so field5 to field8 are added to friend alone.
        db.execSQL("alter table albumdata" +
                " add column backupState integer default 0");
        db.execSQL("alter table friend" +
                " add column field5 text default 'default'");
        db.execSQL("alter table friend" +
                " add column field6 text default 'default'");
        db.execSQL("alter table friend" +
                " add column field7 text default 'default'");
        db.execSQL("alter table friend" +
                " add column field8 text default 'default'");
        db.execSQL("alter table chatgroupmessage" +
                " add column block_modify integer default 1");
        db.execSQL("alter table chatgroupmessage" +
                " add column block integer default 0");
        db.execSQL("alter table chatgroupmessage" +
                " add column modify_flag integer default 1");
    }

    /**
     * 圈子表升级添加数据列
     */
    public static void addCircleDataColumns(SQLiteDatabase db) {
        // circle already ends at data8 through appendDataColumns. data9 to data12 read 0 on
        // existing rows, and data13 to data16 read null because they have no default.
        db.execSQL("alter table circle" +
                " add column data9 integer default 0");
        db.execSQL("alter table circle" +
                " add column data10 integer default 0");
        db.execSQL("alter table circle" +
                " add column data11 integer default 0");
        db.execSQL("alter table circle" +
                " add column data12 integer default 0");
        db.execSQL("alter table circle" +
                " add column data13 text");
        db.execSQL("alter table circle" +
                " add column data14 text");
        db.execSQL("alter table circle" +
                " add column data15 text");
        db.execSQL("alter table circle" +
                " add column data16 text");
    }

    /**
     * 好友表升级添加数据列
     */
    public static void addFriendDataColumns(SQLiteDatabase db) {
        // Version-14 step. data9 reads 1 on existing rows and data10 to data16 read 'default'.
        // These follow data1 to data8 from appendDataColumns, so the names must not overlap with
        // them.
        db.execSQL("alter table friend" +
                " add column data9 integer default 1");
        db.execSQL("alter table friend" +
                " add column data10 text default 'default'");
        db.execSQL("alter table friend" +
                " add column data11 text default 'default'");
        db.execSQL("alter table friend" +
                " add column data12 text default 'default'");
        db.execSQL("alter table friend" +
                " add column data13 text default 'default'");
        db.execSQL("alter table friend" +
                " add column data14 text default 'default'");
        db.execSQL("alter table friend" +
                " add column data15 text default 'default'");
        db.execSQL("alter table friend" +
                " add column data16 text default 'default'");
    }


    /**
     * Null until the first getInstance or getInstanceForContext call. No method in this class sets
     * it back to null, so closeAll keeps the same helper object for later reopening.
     */
    public static DatabaseManager instance;

    /** The same helper as instance, set by every getter above. */
    public static DatabaseManager openHelper;
}
