/*
 * Reads and writes the BackupContentList SQLite table, mapping the sixteen columns FIELD1 to
 * FIELD16 of each row onto the fields of a SyncEntry. Once a method passes its argument checks, it
 * reaches the shared static BackupContentTable.helper through BackupContentTable.getInstance and
 * takes a writable database from it. When done, it hands the database and any cursor to
 * BackupContentTable.closeCursor. Deletes and updates run in a transaction that is marked
 * successful only if the statement returned normally, so endTransaction in finally either commits
 * or rolls back. Exceptions are caught and printed rather than thrown to callers. FIELD1 is a row
 * id that insert assigns itself as the current maximum plus one, and updateOrInsert falls back to
 * insert when its update changes no row.
 */
package app.backup.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.helper.BackupContentTable;
import app.message.restore.SyncEntry;
import app.util.TextUtil;

import java.util.ArrayList;

/** BackupContentList 表的读写 */
public class BackupContentDao {
	
	/**
	 * 删除所有的数据
	 * @param param     Context参数
	 */
	public static boolean clearAll(Context param) {
		if (param == null) {
			return false;
		}
		// Called before BackupContentTable.helper is read; its return value is ignored and the
		// static helper field is used directly, here and in every other method.
		BackupContentTable.getInstance(param);
		SQLiteDatabase db = BackupContentTable.helper.getWritableDatabase();
		try {
			db.beginTransaction();
			// A null where clause deletes every row of the table.
			db.delete("BackupContentList", null,
					null);
			// Reached only if delete returned normally, so endTransaction in finally commits; if
			// delete threw, endTransaction rolls the transaction back.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.endTransaction();
			// Write methods pass null as the cursor because they ran no query; only the database
			// is given to the shared cleanup call.
			BackupContentTable.closeCursor(db, null);
		}
		// A delete that threw was rolled back and returns false above.
		return true;
	}
	
	/**
	 * 根据code删除数据
	 * @param param     Context参数
	 * @param dataCode         code
	 */
	public static boolean deleteByCode(Context param, int dataCode) {
		if(param == null) {
			return false;
		} else {
			BackupContentTable.getInstance(param);
			SQLiteDatabase db = BackupContentTable.helper.getWritableDatabase();
			try {
				db.beginTransaction();
				// FIELD8 is the column read into SyncEntry.type; the int is bound as its decimal
				// string, so dataCode 12 binds as "12".
				db.delete("BackupContentList", "FIELD8 = ? ",
						new String[]{"" + dataCode + ""});
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
				BackupContentTable.closeCursor(db, null);
			}
			return true;
		}
	}
	
	/**
	 * 根据dataKey和dataCode删除数据
	 * @param param     Context参数
	 * @param dataKey         dataKey
	 * @param dataCode         code
	 */
	public static boolean removeEntry(Context param, String dataKey, int dataCode) {
		BackupContentTable.getInstance(param);
		SQLiteDatabase db = BackupContentTable.helper.getWritableDatabase();
		// The transaction begins outside the try, so a failure here reaches the caller, while a
		// failure inside the try only leaves removed false.
		db.beginTransaction();
		boolean removed = false;
		try {
			// Both FIELD2 (read into relativePath) and FIELD8 (type) must match; dataKey "a/b.jpg"
			// with dataCode 3 deletes only rows holding exactly those two values.
			int count = db.delete("BackupContentList", "FIELD2 = ? and FIELD8  = ? ",
					new String[]{dataKey, ""
							+ dataCode});
			db.setTransactionSuccessful();
			// The transaction is already marked successful; removed becomes true only when at
			// least one row was deleted, so a key that is not present returns false.
			if (count > 0) {
				removed = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			BackupContentTable.closeCursor(db, null);
		}
		return removed;
	}
	/**
	 * 根据dataKey和dataCode删除数据
	 * @param param     Context参数
	 * @param dataKey         dataKey
	 * @param dataCode         code
	 */
	public static boolean removeEntryByName(Context param, String dataKey, int dataCode) {
		BackupContentTable.getInstance(param);
		SQLiteDatabase db = BackupContentTable.helper.getWritableDatabase();
		db.beginTransaction();
		boolean removed = false;
		try {
			// Runs the same delete as removeEntry, matching FIELD2 against dataKey and FIELD8
			// against dataCode.
			int count = db.delete("BackupContentList", "FIELD2 = ? and FIELD8  = ? ",
					new String[]{dataKey, ""
							+ dataCode});
			db.setTransactionSuccessful();
			// A count of zero, as when no row matches, leaves removed false.
			if (count > 0) {
				removed = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			BackupContentTable.closeCursor(db, null);
		}
		return removed;
	}
	
	/**
	 * 根据category删除数据
	 * @param param     Context参数
	 * @param category         category
	 */
	public static boolean deleteByCategory(Context param, int category) {
		if (param == null) {
			return false;
		} else {
			BackupContentTable.getInstance(param);
			SQLiteDatabase db = BackupContentTable.helper.getWritableDatabase();
			try {
				db.beginTransaction();
				// FIELD9 is the column read into workType; every row whose FIELD9 equals category
				// is deleted, with category bound as its decimal string.
				db.delete("BackupContentList", "FIELD9 = ? ",
						new String[]{"" + category + ""});
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
				BackupContentTable.closeCursor(db, null);
			}
			return true;
		}
	}
	
	/**
	 * 删除指定code下dataKey不在列表中的数据
	 * @param param     Context参数
	 * @param dataCode  code
	 * @param keys      要保留的dataKey列表
	 */
	public static boolean deleteMissing(Context param, int dataCode, ArrayList<String> keys) {
		// A null context, a null list and an empty list all return false before the database is
		// opened, so the NOT IN clause built below always has at least one placeholder.
		if (param != null) {
			if (keys == null) {
				return false;
			} else if (keys.size() <= 0) {
				return false;
			} else {
				BackupContentTable.getInstance(param);
				SQLiteDatabase db = BackupContentTable.helper.getWritableDatabase();
				try {
					StringBuffer buffer = new StringBuffer();
					// One bind argument per key, in list order, matching the placeholders appended
					// below; a null element binds as the text "null" because of the string
					// concatenation.
					Object[] bindArgs = new Object[keys.size()];
					buffer.append("(");
					for (int index = 0; index < keys.size(); ++index) {
						// 以参数绑定代替拼接,避免key中的引号破坏语句
						bindArgs[index] = "" + keys.get(index);
						// The last placeholder gets no trailing comma; for keys ["a","b","c"] the
						// buffer holds "(?,?,?" before the closing ");" is added.
						if (index == keys.size() - 1) {
							buffer.append("?");
						} else {
							buffer.append("?,");
						}
					}
					StringBuffer inClause = buffer.append(");");
					db.beginTransaction();
					// dataCode is written into the SQL as a quoted literal while the keys are
					// bound; with dataCode 5 and three keys this runs delete ... where FIELD8 =
					// '5' and FIELD2 not in (?,?,?); and removes the rows of code 5 whose FIELD2
					// is none of the keys.
					db.execSQL("delete from BackupContentList where FIELD8 = \'" + dataCode + "\' and FIELD2 not in "
							+ inClause.toString(), bindArgs);
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					db.endTransaction();
					BackupContentTable.closeCursor(db, null);
				}
				return true;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * 删除重复数据,每个dataKey只保留FIELD1最大的一条
	 */
	public static boolean removeDuplicates(Context param) {
		BackupContentTable.getInstance(param);
		SQLiteDatabase db = BackupContentTable.helper.getWritableDatabase();
		db.beginTransaction();
		try {
			// For each distinct FIELD2 the subquery keeps the row with the largest FIELD1 and
			// every other row is deleted; rows (1,"x"), (2,"x") and (3,"y") leave rows 2 and 3.
			db.execSQL("delete from BackupContentList where FIELD1 not in ( select max(FIELD1) as FIELD1 from BackupContentList group by FIELD2);");
			db.setTransactionSuccessful();
			// Returning here still runs finally, so the transaction is committed before the caller
			// sees true.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			BackupContentTable.closeCursor(db, null);
		}
		// Reached only when execSQL threw, after endTransaction has rolled the delete back.
		return false;
	}
	
	/**
	 * 根据code和dataSource查找一条记录
	 * @param param     Context参数
	 * @param dataCode         code
	 * @param dataSource         dataSource
	 */
	public static SyncEntry findByCodeAndSource(Context param, int dataCode, String dataSource) {
		if (param != null) {
			// When TextUtil.isEmpty reports the source empty, null is returned without a query.
			if (TextUtil.isEmpty(dataSource)) {
				return null;
			} else {
				BackupContentTable.getInstance(param);
				SQLiteDatabase db = BackupContentTable.helper.getWritableDatabase();
				Cursor cursor = null;
				SyncEntry entry = null;
				try {
					// Matches on FIELD8 (type) and FIELD3 (read into remotePath); if several rows
					// match, only the first row the cursor yields is mapped.
					cursor = db.rawQuery("select * from BackupContentList where FIELD8 = ? and FIELD3 = ? ",
							new String[]{"" + dataCode + "",
									dataSource});
					if (cursor != null && cursor.moveToNext()) {
						// Column indexes are looked up by name, so the mapping does not depend on
						// the column order that select * returns.
						int idIndex = cursor.getColumnIndex("FIELD1");
						int dataKeyIndex = cursor.getColumnIndex("FIELD2");
						int dataSourceIndex = cursor.getColumnIndex("FIELD3");
						int field4Index = cursor.getColumnIndex("FIELD4");
						int flagIndex = cursor.getColumnIndex("FIELD5");
						int field6Index = cursor.getColumnIndex("FIELD6");
						int field7Index = cursor.getColumnIndex("FIELD7");
						int dataCodeIndex = cursor.getColumnIndex("FIELD8");
						int categoryIndex = cursor.getColumnIndex("FIELD9");
						int field10Index = cursor.getColumnIndex("FIELD10");
						int stateIndex = cursor.getColumnIndex("FIELD11");
						int field12Index = cursor.getColumnIndex("FIELD12");
						int field13Index = cursor.getColumnIndex("FIELD13");
						int field14Index = cursor.getColumnIndex("FIELD14");
						int field15Index = cursor.getColumnIndex("FIELD15");
						int field16Index = cursor.getColumnIndex("FIELD16");
						entry = new SyncEntry();
						// Mapping shared by every reader here: FIELD1 id, FIELD2 relativePath,
						// FIELD3 remotePath, FIELD4 fileSize, FIELD5 uploadStatus, FIELD6
						// partIndex, FIELD7 uploadId, FIELD8 type, FIELD9 workType, FIELD10
						// retryCount, FIELD11 downloadStatus, FIELD12 metaJson, FIELD13
						// updateTime, FIELD14 fileHash, FIELD15 extra, FIELD16 indexData; insert
						// and updateOrInsert write the same pairs.
						entry.id = cursor.getInt(idIndex);
						entry.relativePath = cursor.getString(dataKeyIndex);
						entry.remotePath = cursor.getString(dataSourceIndex);
						entry.fileSize = cursor.getLong(field4Index);
						entry.uploadStatus = cursor.getInt(flagIndex);
						entry.partIndex = cursor.getInt(field6Index);
						entry.uploadId = cursor.getString(field7Index);
						entry.type = cursor.getInt(dataCodeIndex);
						entry.workType = cursor.getInt(categoryIndex);
						entry.retryCount = cursor.getInt(field10Index);
						entry.downloadStatus = cursor.getInt(stateIndex);
						entry.metaJson = cursor.getString(field12Index);
						// insert and updateOrInsert store updateTime as a Double, so it is read
						// back as a double and cast to long, which drops any fractional part.
						entry.updateTime = (long) cursor.getDouble(field13Index);
						entry.fileHash = cursor.getString(field14Index);
						entry.extra = cursor.getString(field15Index);
						entry.indexData = cursor.getString(field16Index);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The cursor goes to closeCursor in finally whether a row was found, none
					// matched or the query threw.
					BackupContentTable.closeCursor(db, cursor);
				}
				// null here means that no row matched or that the query failed.
				return entry;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * 通过code和key获取SyncEntry
	 * @param param     Context参数
	 * @param dataCode      code
	 * @param dataKey       key
	 */
	public static SyncEntry findByCodeAndKey(Context param, int dataCode, String dataKey) {
		if (param != null) {
			// An empty key returns null before any query is run.
			if (TextUtil.isEmpty(dataKey)) {
				return null;
			} else {
				BackupContentTable.getInstance(param);
				SQLiteDatabase db = BackupContentTable.helper.getWritableDatabase();
				Cursor cursor = null;
				SyncEntry entry = null;
				try {
					// db.query with null columns selects every column, like select *; a row must
					// match both FIELD8 and FIELD2, and only the first match is mapped.
					cursor = db.query("BackupContentList", (String[]) null,
							"FIELD8 = ? and FIELD2 = ? ",
							new String[]{"" + dataCode + "",
									dataKey}, (String) null, (String) null, (String) null);
					// With no matching row, entry stays null and null is returned.
					if (cursor != null && cursor.moveToNext()) {
						int idIndex = cursor.getColumnIndex("FIELD1");
						int dataKeyIndex = cursor.getColumnIndex("FIELD2");
						int dataSourceIndex = cursor.getColumnIndex("FIELD3");
						int field4Index = cursor.getColumnIndex("FIELD4");
						int flagIndex = cursor.getColumnIndex("FIELD5");
						int field6Index = cursor.getColumnIndex("FIELD6");
						int field7Index = cursor.getColumnIndex("FIELD7");
						int dataCodeIndex = cursor.getColumnIndex("FIELD8");
						int categoryIndex = cursor.getColumnIndex("FIELD9");
						int field10Index = cursor.getColumnIndex("FIELD10");
						int stateIndex = cursor.getColumnIndex("FIELD11");
						int field12Index = cursor.getColumnIndex("FIELD12");
						int field13Index = cursor.getColumnIndex("FIELD13");
						int field14Index = cursor.getColumnIndex("FIELD14");
						int field15Index = cursor.getColumnIndex("FIELD15");
						int field16Index = cursor.getColumnIndex("FIELD16");
						entry = new SyncEntry();
						entry.id = cursor.getInt(idIndex);
						entry.relativePath = cursor.getString(dataKeyIndex);
						entry.remotePath = cursor.getString(dataSourceIndex);
						entry.fileSize = cursor.getLong(field4Index);
						entry.uploadStatus = cursor.getInt(flagIndex);
						entry.partIndex = cursor.getInt(field6Index);
						entry.uploadId = cursor.getString(field7Index);
						entry.type = cursor.getInt(dataCodeIndex);
						entry.workType = cursor.getInt(categoryIndex);
						entry.retryCount = cursor.getInt(field10Index);
						entry.downloadStatus = cursor.getInt(stateIndex);
						entry.metaJson = cursor.getString(field12Index);
						entry.updateTime = (long) cursor.getDouble(field13Index);
						entry.fileHash = cursor.getString(field14Index);
						entry.extra = cursor.getString(field15Index);
						entry.indexData = cursor.getString(field16Index);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					BackupContentTable.closeCursor(db, cursor);
				}
				return entry;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * 通过分类查询
	 * @param param     Context参数
	 * @param category  分类
	 */
	public static ArrayList<SyncEntry> listByCategory(Context param, int category) {
		// A null context returns null rather than an empty list, so callers of these list methods
		// must handle both.
		if (param == null) {
			return null;
		} else {
			BackupContentTable.getInstance(param);
			SQLiteDatabase db = BackupContentTable.helper.getWritableDatabase();
			Cursor cursor = null;
			ArrayList<SyncEntry> list = null;
			
			try {
				// Selects every row whose FIELD9 (read into workType) equals category.
				cursor = db.rawQuery("select * from BackupContentList where FIELD9 = ? ",
						new String[]{category + ""});
				if (cursor == null) {
					return null;
				} else {
					// The list is created before the loop, so a category with no rows returns an
					// empty list rather than null.
					list = new ArrayList<>();
					
					// Indexes are resolved once per query, outside the row loop.
					int idIndex = cursor.getColumnIndex("FIELD1");
					int dataKeyIndex = cursor.getColumnIndex("FIELD2");
					int dataSourceIndex = cursor.getColumnIndex("FIELD3");
					int field4Index = cursor.getColumnIndex("FIELD4");
					int flagIndex = cursor.getColumnIndex("FIELD5");
					int field6Index = cursor.getColumnIndex("FIELD6");
					int field7Index = cursor.getColumnIndex("FIELD7");
					int dataCodeIndex = cursor.getColumnIndex("FIELD8");
					int categoryIndex = cursor.getColumnIndex("FIELD9");
					int field10Index = cursor.getColumnIndex("FIELD10");
					int stateIndex = cursor.getColumnIndex("FIELD11");
					int field12Index = cursor.getColumnIndex("FIELD12");
					int field13Index = cursor.getColumnIndex("FIELD13");
					int field14Index = cursor.getColumnIndex("FIELD14");
					int field15Index = cursor.getColumnIndex("FIELD15");
					int field16Index = cursor.getColumnIndex("FIELD16");
					
					while (cursor.moveToNext()) {
						SyncEntry entry = new SyncEntry();
						entry.id = cursor.getInt(idIndex);
						entry.relativePath = cursor.getString(dataKeyIndex);
						entry.remotePath = cursor.getString(dataSourceIndex);
						entry.fileSize = cursor.getLong(field4Index);
						entry.uploadStatus = cursor.getInt(flagIndex);
						entry.partIndex = cursor.getInt(field6Index);
						entry.uploadId = cursor.getString(field7Index);
						entry.type = cursor.getInt(dataCodeIndex);
						entry.workType = cursor.getInt(categoryIndex);
						entry.retryCount = cursor.getInt(field10Index);
						entry.downloadStatus = cursor.getInt(stateIndex);
						entry.metaJson = cursor.getString(field12Index);
						entry.updateTime = (long) cursor.getDouble(field13Index);
						entry.fileHash = cursor.getString(field14Index);
						entry.extra = cursor.getString(field15Index);
						entry.indexData = cursor.getString(field16Index);
						// Rows are appended in the order the cursor returns them; the query has no
						// ORDER BY.
						list.add(entry);
					}
					// Returning from inside try still runs finally, which passes the cursor to
					// closeCursor.
					return list;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				BackupContentTable.closeCursor(db, cursor);
			}
			// Reached only after an exception: list is null if the failure came before it was
			// created, otherwise it holds the rows added so far.
			return list;
		}
	}
	
	/**
	 * 通过dataCode查询
	 * @param param     Context参数
	 * @param dataCode  code
	 */
	public static ArrayList<SyncEntry> listByCode(Context param, int dataCode) {
		if (param == null) {
			return null;
		} else {
			BackupContentTable.getInstance(param);
			SQLiteDatabase db = BackupContentTable.helper.getWritableDatabase();
			Cursor cursor = null;
			ArrayList<SyncEntry> list = null;
			
			try {
				// Uses the same mapping as listByCategory but filters on FIELD8, the type column,
				// instead of FIELD9.
				cursor = db.rawQuery("select * from BackupContentList where FIELD8 = ? ",
						new String[]{dataCode + ""});
				if (cursor == null) {
					return null;
				} else {
					// A code with no rows yields an empty list.
					list = new ArrayList<>();
					
					int idIndex = cursor.getColumnIndex("FIELD1");
					int dataKeyIndex = cursor.getColumnIndex("FIELD2");
					int dataSourceIndex = cursor.getColumnIndex("FIELD3");
					int field4Index = cursor.getColumnIndex("FIELD4");
					int flagIndex = cursor.getColumnIndex("FIELD5");
					int field6Index = cursor.getColumnIndex("FIELD6");
					int field7Index = cursor.getColumnIndex("FIELD7");
					int dataCodeIndex = cursor.getColumnIndex("FIELD8");
					int categoryIndex = cursor.getColumnIndex("FIELD9");
					int field10Index = cursor.getColumnIndex("FIELD10");
					int stateIndex = cursor.getColumnIndex("FIELD11");
					int field12Index = cursor.getColumnIndex("FIELD12");
					int field13Index = cursor.getColumnIndex("FIELD13");
					int field14Index = cursor.getColumnIndex("FIELD14");
					int field15Index = cursor.getColumnIndex("FIELD15");
					int field16Index = cursor.getColumnIndex("FIELD16");
					
					while (cursor.moveToNext()) {
						SyncEntry entry = new SyncEntry();
						entry.id = cursor.getInt(idIndex);
						entry.relativePath = cursor.getString(dataKeyIndex);
						entry.remotePath = cursor.getString(dataSourceIndex);
						entry.fileSize = cursor.getLong(field4Index);
						entry.uploadStatus = cursor.getInt(flagIndex);
						entry.partIndex = cursor.getInt(field6Index);
						entry.uploadId = cursor.getString(field7Index);
						entry.type = cursor.getInt(dataCodeIndex);
						entry.workType = cursor.getInt(categoryIndex);
						entry.retryCount = cursor.getInt(field10Index);
						entry.downloadStatus = cursor.getInt(stateIndex);
						entry.metaJson = cursor.getString(field12Index);
						entry.updateTime = (long) cursor.getDouble(field13Index);
						entry.fileHash = cursor.getString(field14Index);
						entry.extra = cursor.getString(field15Index);
						entry.indexData = cursor.getString(field16Index);
						list.add(entry);
					}
					return list;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				BackupContentTable.closeCursor(db, cursor);
			}
			// After a caught exception, the partly filled list, or null, is returned.
			return list;
		}
	}
	/**
	 * 通过分类和flag查询
	 * @param param     Context参数
	 * @param category  分类
	 * @param flag      flag
	 */
	public static ArrayList<SyncEntry> listByCategoryAndFlag(Context param, int category, int flag) {
		if (param == null) {
			return null;
		} else {
			BackupContentTable.getInstance(param);
			SQLiteDatabase db = BackupContentTable.helper.getWritableDatabase();
			Cursor cursor = null;
			ArrayList<SyncEntry> list = null;
			
			try {
				// Both conditions must hold: FIELD9 equals category and FIELD5 (read into
				// uploadStatus) equals flag, so category 2 with flag 0 returns only rows holding 2
				// and 0 in those columns.
				cursor = db.rawQuery("select * from BackupContentList where FIELD9 = ?  and FIELD5 = ? ",
						new String[]{category + "", flag + ""});
				if (cursor == null) {
					return null;
				} else {
					list = new ArrayList<>();
					
					int idIndex = cursor.getColumnIndex("FIELD1");
					int dataKeyIndex = cursor.getColumnIndex("FIELD2");
					int dataSourceIndex = cursor.getColumnIndex("FIELD3");
					int field4Index = cursor.getColumnIndex("FIELD4");
					int flagIndex = cursor.getColumnIndex("FIELD5");
					int field6Index = cursor.getColumnIndex("FIELD6");
					int field7Index = cursor.getColumnIndex("FIELD7");
					int dataCodeIndex = cursor.getColumnIndex("FIELD8");
					int categoryIndex = cursor.getColumnIndex("FIELD9");
					int field10Index = cursor.getColumnIndex("FIELD10");
					int stateIndex = cursor.getColumnIndex("FIELD11");
					int field12Index = cursor.getColumnIndex("FIELD12");
					int field13Index = cursor.getColumnIndex("FIELD13");
					int field14Index = cursor.getColumnIndex("FIELD14");
					int field15Index = cursor.getColumnIndex("FIELD15");
					int field16Index = cursor.getColumnIndex("FIELD16");
					
					while (cursor.moveToNext()) {
						SyncEntry entry = new SyncEntry();
						entry.id = cursor.getInt(idIndex);
						entry.relativePath = cursor.getString(dataKeyIndex);
						entry.remotePath = cursor.getString(dataSourceIndex);
						entry.fileSize = cursor.getLong(field4Index);
						entry.uploadStatus = cursor.getInt(flagIndex);
						entry.partIndex = cursor.getInt(field6Index);
						entry.uploadId = cursor.getString(field7Index);
						entry.type = cursor.getInt(dataCodeIndex);
						entry.workType = cursor.getInt(categoryIndex);
						entry.retryCount = cursor.getInt(field10Index);
						entry.downloadStatus = cursor.getInt(stateIndex);
						entry.metaJson = cursor.getString(field12Index);
						entry.updateTime = (long) cursor.getDouble(field13Index);
						entry.fileHash = cursor.getString(field14Index);
						entry.extra = cursor.getString(field15Index);
						entry.indexData = cursor.getString(field16Index);
						list.add(entry);
					}
					return list;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				BackupContentTable.closeCursor(db, cursor);
			}
			// As in the other list methods, this return is only reached after a caught exception.
			return list;
		}
	}
	
	/** 获取最大的FIELD1 */
	public static long getMaxId(Context param) {
		if (param == null) {
			// A null context returns 0, the same value as an empty table.
			return 0L;
		} else {
			BackupContentTable.getInstance(param);
			SQLiteDatabase db = BackupContentTable.helper.getWritableDatabase();
			long maxId = 0L;
			Cursor cursor = null;
			
			try {
				// Sorting FIELD1 descending with limit 1 leaves the row with the largest FIELD1,
				// so ids 4, 9 and 7 give 9.
				cursor = db.rawQuery("select * from BackupContentList order by FIELD1 desc limit 1 ",
						(String[]) null);
				if (cursor != null) {
					int idIndex = cursor.getColumnIndex("FIELD1");
					// On an empty table moveToNext is false and maxId stays 0, so insert numbers
					// its first row 1.
					if (cursor.moveToNext()) {
						// FIELD1 is read as an int and then widened to long.
						maxId = (long) cursor.getInt(idIndex);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				BackupContentTable.closeCursor(db, cursor);
			}
			return maxId;
		}
	}
	
	/** 得到所有记录 */
	public static ArrayList<SyncEntry> listAll(Context param) {
		if (param == null) {
			return null;
		} else {
			BackupContentTable.getInstance(param);
			SQLiteDatabase db = BackupContentTable.helper.getWritableDatabase();
			Cursor cursor = null;
			ArrayList<SyncEntry> list = null;
			
			try {
				// No filter: every row in the table is mapped into the list.
				cursor = db.rawQuery("select * from BackupContentList", (String[]) null);
				if (cursor == null) {
					return null;
				} else {
					// An empty table yields an empty list, not null.
					list = new ArrayList<>();
					
					int idIndex = cursor.getColumnIndex("FIELD1");
					int dataKeyIndex = cursor.getColumnIndex("FIELD2");
					int dataSourceIndex = cursor.getColumnIndex("FIELD3");
					int field4Index = cursor.getColumnIndex("FIELD4");
					int flagIndex = cursor.getColumnIndex("FIELD5");
					int field6Index = cursor.getColumnIndex("FIELD6");
					int field7Index = cursor.getColumnIndex("FIELD7");
					int dataCodeIndex = cursor.getColumnIndex("FIELD8");
					int categoryIndex = cursor.getColumnIndex("FIELD9");
					int field10Index = cursor.getColumnIndex("FIELD10");
					int stateIndex = cursor.getColumnIndex("FIELD11");
					int field12Index = cursor.getColumnIndex("FIELD12");
					int field13Index = cursor.getColumnIndex("FIELD13");
					int field14Index = cursor.getColumnIndex("FIELD14");
					int field15Index = cursor.getColumnIndex("FIELD15");
					int field16Index = cursor.getColumnIndex("FIELD16");
					
					while (cursor.moveToNext()) {
						SyncEntry entry = new SyncEntry();
						entry.id = cursor.getInt(idIndex);
						entry.relativePath = cursor.getString(dataKeyIndex);
						entry.remotePath = cursor.getString(dataSourceIndex);
						entry.fileSize = cursor.getLong(field4Index);
						entry.uploadStatus = cursor.getInt(flagIndex);
						entry.partIndex = cursor.getInt(field6Index);
						entry.uploadId = cursor.getString(field7Index);
						entry.type = cursor.getInt(dataCodeIndex);
						entry.workType = cursor.getInt(categoryIndex);
						entry.retryCount = cursor.getInt(field10Index);
						entry.downloadStatus = cursor.getInt(stateIndex);
						entry.metaJson = cursor.getString(field12Index);
						entry.updateTime = (long) cursor.getDouble(field13Index);
						entry.fileHash = cursor.getString(field14Index);
						entry.extra = cursor.getString(field15Index);
						entry.indexData = cursor.getString(field16Index);
						list.add(entry);
					}
					return list;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				BackupContentTable.closeCursor(db, cursor);
			}
			return list;
		}
	}
	
	/** 获取FIELD11为0的记录 */
	public static ArrayList<SyncEntry> listUnprocessed(Context param) {
		if (param == null) {
			return null;
		} else {
			BackupContentTable.getInstance(param);
			SQLiteDatabase db = BackupContentTable.helper.getWritableDatabase();
			Cursor cursor = null;
			ArrayList<SyncEntry> list = null;
			
			try {
				// Selects rows whose FIELD11 (read into downloadStatus) equals "0", the value
				// resetFlags writes into every row.
				cursor = db.rawQuery("select * from BackupContentList where FIELD11 = ? ",
						new String[]{"0"});
				if (cursor == null) {
					return null;
				} else {
					list = new ArrayList<>();
					
					int idIndex = cursor.getColumnIndex("FIELD1");
					int dataKeyIndex = cursor.getColumnIndex("FIELD2");
					int dataSourceIndex = cursor.getColumnIndex("FIELD3");
					int field4Index = cursor.getColumnIndex("FIELD4");
					int flagIndex = cursor.getColumnIndex("FIELD5");
					int field6Index = cursor.getColumnIndex("FIELD6");
					int field7Index = cursor.getColumnIndex("FIELD7");
					int dataCodeIndex = cursor.getColumnIndex("FIELD8");
					int categoryIndex = cursor.getColumnIndex("FIELD9");
					int field10Index = cursor.getColumnIndex("FIELD10");
					int stateIndex = cursor.getColumnIndex("FIELD11");
					int field12Index = cursor.getColumnIndex("FIELD12");
					int field13Index = cursor.getColumnIndex("FIELD13");
					int field14Index = cursor.getColumnIndex("FIELD14");
					int field15Index = cursor.getColumnIndex("FIELD15");
					int field16Index = cursor.getColumnIndex("FIELD16");
					
					while (cursor.moveToNext()) {
						SyncEntry entry = new SyncEntry();
						entry.id = cursor.getInt(idIndex);
						entry.relativePath = cursor.getString(dataKeyIndex);
						entry.remotePath = cursor.getString(dataSourceIndex);
						entry.fileSize = cursor.getLong(field4Index);
						entry.uploadStatus = cursor.getInt(flagIndex);
						entry.partIndex = cursor.getInt(field6Index);
						entry.uploadId = cursor.getString(field7Index);
						entry.type = cursor.getInt(dataCodeIndex);
						entry.workType = cursor.getInt(categoryIndex);
						entry.retryCount = cursor.getInt(field10Index);
						entry.downloadStatus = cursor.getInt(stateIndex);
						entry.metaJson = cursor.getString(field12Index);
						entry.updateTime = (long) cursor.getDouble(field13Index);
						entry.fileHash = cursor.getString(field14Index);
						entry.extra = cursor.getString(field15Index);
						entry.indexData = cursor.getString(field16Index);
						list.add(entry);
					}
					return list;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				BackupContentTable.closeCursor(db, cursor);
			}
			return list;
		}
	}
	
	/**
	 * 插入一条记录,FIELD1取当前最大值加1
	 * @param param  Context参数
	 * @param syncEntry  SyncEntry参数
	 */
	public static long insert(Context param, SyncEntry syncEntry) {
		if (param == null) {
			return 0L;
		}
		// A null entry returns 0, which callers such as updateOrInsert treat the same as a failed
		// insert.
		if (syncEntry == null) {
			return 0L;
		}
		// The new FIELD1 comes from a separate query run before this insert and outside any
		// transaction: the largest existing FIELD1 plus one, so with ids 1 to 5 the new row gets
		// 6.
		long maxId = getMaxId(param);
		BackupContentTable.getInstance(param);
		SQLiteDatabase db = BackupContentTable.helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		try {
			values.put("FIELD1", Long.valueOf(maxId + 1L));
			values.put("FIELD2", syncEntry.relativePath);
			values.put("FIELD3", syncEntry.remotePath);
			values.put("FIELD4", Long.valueOf(syncEntry.fileSize));
			values.put("FIELD5", Integer.valueOf(syncEntry.uploadStatus));
			values.put("FIELD6", Integer.valueOf(syncEntry.partIndex));
			values.put("FIELD7", syncEntry.uploadId);
			values.put("FIELD8", Integer.valueOf(syncEntry.type));
			values.put("FIELD9", Integer.valueOf(syncEntry.workType));
			values.put("FIELD10", Integer.valueOf(syncEntry.retryCount));
			values.put("FIELD11", Integer.valueOf(syncEntry.downloadStatus));
			values.put("FIELD12", syncEntry.metaJson);
			// updateTime is stored as a Double, which is why the readers fetch it with getDouble.
			values.put("FIELD13", Double.valueOf(syncEntry.updateTime));
			values.put("FIELD14", syncEntry.fileHash);
			values.put("FIELD15", syncEntry.extra);
			values.put("FIELD16", syncEntry.indexData);
			// SQLiteDatabase.insert returns the new row id, or -1 when it fails without throwing.
			long rowId = db.insert("BackupContentList", null, values);
			return rowId;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BackupContentTable.closeCursor(db, null);
		}
		// Reached only when filling values or inserting threw.
		return 0L;
	}
	
	/** 把所有记录的FIELD11重置为 0 */
	public static boolean resetFlags(Context param) {
		if (param == null) {
			return false;
		} else {
			BackupContentTable.getInstance(param);
			SQLiteDatabase db = BackupContentTable.helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			long count = 0L;
			
			try {
				// With a null where clause the update below sets FIELD11 to 0 in every row, so all
				// rows become visible to listUnprocessed.
				values.put("FIELD11", Integer.valueOf(0));
				db.beginTransaction();
				count = (long) db.update("BackupContentList", values, (String) null,
						(String[]) null);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
				BackupContentTable.closeCursor(db, null);
			}
			// true only when at least one row was updated; an empty table or a failed update gives
			// false.
			return count > 0L;
		}
	}
	
	/**
	 * 更新或插入一条记录
	 * @param param  Context参数
	 * @param entry  SyncEntry参数
	 * @param id     要更新记录的FIELD1
	 */
	public static boolean updateOrInsert(Context param, SyncEntry entry, int id) {
		if (param == null) {
			return false;
		} else if (entry == null) {
			return false;
		} else {
			BackupContentTable.getInstance(param);
			SQLiteDatabase db = BackupContentTable.helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			
			long result = 0L;
			try {
				// FIELD1 is left out of values, so the update keeps the id of the row it changes.
				values.put("FIELD2", entry.relativePath);
				values.put("FIELD3", entry.remotePath);
				values.put("FIELD4", Long.valueOf(entry.fileSize));
				values.put("FIELD5", Integer.valueOf(entry.uploadStatus));
				values.put("FIELD6", Integer.valueOf(entry.partIndex));
				values.put("FIELD7", entry.uploadId);
				values.put("FIELD8", Integer.valueOf(entry.type));
				values.put("FIELD9", Integer.valueOf(entry.workType));
				values.put("FIELD10", Integer.valueOf(entry.retryCount));
				values.put("FIELD11", Integer.valueOf(entry.downloadStatus));
				values.put("FIELD12", entry.metaJson);
				values.put("FIELD13", Double.valueOf(entry.updateTime));
				values.put("FIELD14", entry.fileHash);
				values.put("FIELD15", entry.extra);
				values.put("FIELD16", entry.indexData);


				db.beginTransaction();
				// id is bound as its decimal string, so 7 binds as "7" and only the row with that
				// FIELD1 is changed.
				String[] whereArgs = new String[]{"" + id};
				// update returns the number of rows changed; result stays 0 if no row has this
				// FIELD1 or if the statement threw.
				result = (long) db.update("BackupContentList", values,"FIELD1 = ? ", whereArgs);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
				BackupContentTable.closeCursor(db, null);
			}
			
			// When nothing was updated the entry is inserted instead, after this transaction has
			// ended; insert assigns FIELD1 as the current maximum plus one, not the id passed in.
			if(result <=0) {
				result = insert(param, entry);
			}
			
			// Succeeds when the update changed a row or the insert returned a positive row id; an
			// insert result of -1 or 0 counts as failure.
			return result > 0L;
		}
	}
}
