/*
 * Opens a per-block SQLite file and, when SQLiteOpenHelper first creates it, builds one table,
 * block_table, from a statement assembled by string appends. createBlockTable writes its own
 * columns, each ending in a comma, and then passes the buffer to appendDataColumns, which adds
 * eight text columns and the closing parenthesis, so that call has to come last. getBlockDbName
 * gives the file name a caller passes to the constructor. onUpgrade is empty.
 */
package app.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import app.util.Logger;

public class BlockDbHelper extends SQLiteOpenHelper {
	/**
	 * Shared and non-final, and read at each construction, so a change affects only helpers built
	 * afterwards; with an empty onUpgrade, raising it changes no table.
	 */
	public static int version = 1;
	public BlockDbHelper(Context context,String dbName) {
		super(context, dbName, null, version);
	}
	public static final String[] dataColumns = { "data1", "data2", "data3"
		,"data4", "data5", "data6", "data7", "data8" };
	/**
	 * Appends data1 to data7 as "name text," and then "data8 text) ", which ends the column list,
	 * so the caller must leave a trailing comma before calling it.
	 */
	public static void appendDataColumns(StringBuffer dataSql) {
		for (int i = 0; i < dataColumns.length - 1; i++) {
			dataSql.append(dataColumns[i]).append(" text,");
		}
		dataSql.append(dataColumns[dataColumns.length - 1]).append(" text) ");
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// A failure is only printed, so onCreate returns normally and SQLiteOpenHelper still
		// records the version, and the table is not retried on later opens.
		try {
			createBlockTable(db,"block_table");
    	} catch (Exception e) {
    		e.printStackTrace();
		}
	}
    /**
     * The name is put into the SQL unquoted, and "if not exists" turns a repeat call into a no-op;
     * id has no key, so duplicate ids are accepted.
     */
    public static void createBlockTable(SQLiteDatabase db, String tableName) {
    	StringBuffer sqlBuilder = new StringBuffer();
    	sqlBuilder.append("create table if not exists " + tableName);
    	sqlBuilder.append(" (");
    	sqlBuilder.append("id");
    	sqlBuilder.append(" integer ,");
    	sqlBuilder.append("chatGroupId");
    	sqlBuilder.append(" integer,");//会话组id
    	sqlBuilder.append("jucoreMsgId");
    	sqlBuilder.append(" integer,");//jucore消息id
    	sqlBuilder.append("message");
    	sqlBuilder.append(" text,");//消息内容
    	sqlBuilder.append("subMessage");
    	sqlBuilder.append(" text,");
    	sqlBuilder.append("messageType");
    	sqlBuilder.append(" integer,");//消息类型
    	sqlBuilder.append("userId");
    	sqlBuilder.append(" text,");
    	sqlBuilder.append("isSelf");
    	sqlBuilder.append(" integer,");//是否为自己所发
    	sqlBuilder.append("kexinId");
    	sqlBuilder.append(" text,");//可信id
    	sqlBuilder.append("time");
    	sqlBuilder.append(" text,");
    	sqlBuilder.append("msgStatus");
    	sqlBuilder.append(" integer,");//消息状态
    	sqlBuilder.append("lockLevel");
    	sqlBuilder.append(" integer,");//安全等级
    	sqlBuilder.append("lockTime");
    	sqlBuilder.append(" text,");//锁定时间
    	sqlBuilder.append("lockBeginOrDeleteTime");
    	sqlBuilder.append(" text,");//锁定开始时间或者删除时间
    	sqlBuilder.append("msgSubStatus");
    	sqlBuilder.append(" integer,");//消息细分状态
    	sqlBuilder.append("readedCount");
    	sqlBuilder.append(" integer,");//已读的接收者数量
    	sqlBuilder.append("deleteCount");
    	sqlBuilder.append(" integer,");//删除该条消息的接收者数量
    	sqlBuilder.append("fileObjectId");
    	sqlBuilder.append(" integer,");
    	sqlBuilder.append("deliverConfirm");
    	sqlBuilder.append(" integer,");
    	sqlBuilder.append("senderReceivedReceiverReadTime");//发送者收到接收者已读回执的时间
    	sqlBuilder.append(" text,");
    	sqlBuilder.append("vcardIsHiddenContact");//名片是否为隐藏联系人
    	sqlBuilder.append(" integer,");
    	sqlBuilder.append("fileTimeDuration");
    	sqlBuilder.append(" integer,");
    	sqlBuilder.append("requestSaveFlag");//存储请求标记
    	sqlBuilder.append(" integer,");
    	sqlBuilder.append("fileDescribeInfo");
    	sqlBuilder.append(" text,");
    	sqlBuilder.append("giftType");//礼品类型
    	sqlBuilder.append(" integer,");
    	sqlBuilder.append("pwdId");//密码id
    	sqlBuilder.append(" integer,");
    	sqlBuilder.append("cloudBlock");
    	sqlBuilder.append(" integer,");
    	appendDataColumns(sqlBuilder);
    	db.execSQL(sqlBuilder.toString());
    	Logger.logInfo("createBlockTable", "createBlockTable:"+sqlBuilder.toString());
    }
	/**
	 * 获取block数据库名
	 * @param block:block id
	 */
	static public String getBlockDbName(int block){
		// For example, block 7 gives Block_7.db and block -3 gives Block_-3.db.
		return new StringBuffer("Block_").append(block).append(".db").toString();
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
