/*
 * Reads and writes a password manager's SQLite data through static methods over three tables.
 * tb_password_manager holds per-user category rows, tb_password_child holds one row per entry id,
 * and tb_password_details holds that entry's field rows, keyed by did and grouped by group_id.
 * insertPasswordDetails saves an entry by rewriting its detail rows and child row in one
 * transaction, passing the current user id to PasswordItem.encrypt, while queryDecryptedDetails
 * and queryChildPassword decrypt with a user id on the way back. New pid and did values come from
 * max-plus-one queries. Methods that touch the database get their handle from getWritableDatabase
 * and release it through DatabaseHelper in a finally block; most catch exceptions, log them and
 * return a default such as -1, 0, false or an empty list.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.session.UserSession;
import app.util.BurnerlinePathUtil;
import app.util.Logger;
import app.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

/**
 * Password manage database operation class
 */
public class PasswordTableOperation {

	public static Map<Integer, Integer> idMap = new HashMap<Integer, Integer>();

	// Insert password details
	public static final void insertPasswordDetails(
			TreeMap<Integer, ArrayList<PasswordItem>> details,
			PasswordItem passwordItem, Context context) {
		// An itemId of -1 marks a new entry; any other value names an existing did whose rows are
		// replaced.
		int id = passwordItem.itemId;
		long createTime = 0;
		int items = 0;

		if (id == -1) {
			// A new entry takes max(did)+1 from tb_password_details; if that lookup fails it
			// returns -1 and nothing is written.
			id = queryPasswordDetailsMaxId(context);
			if (id == -1) {
				return;
			}
		}

		// Read before the transaction starts: 0 means no child row exists yet, which decides below
		// whether createTime or modifyTime is stamped.
		createTime = queryPasswordDetailsCreateTime(id, context);

		SQLiteDatabase db = getWritableDatabase(context);
		db.beginTransaction();
		
		// The current user id string is the value handed to encrypt for data1 and data2;
		// queryDecryptedDetails and queryChildPassword decrypt with a user id, so both sides must
		// use the same id for stored text to read back.
		String password = String.valueOf(UserSession.getInstance()
				.getCurrentUserId());
		try {
			// Deleting every row of this did and then reinserting makes the call an upsert; inside
			// the transaction a failure rolls back both the delete and the inserts.
			db.delete("tb_password_details", "did=?",
					new String[] { String.valueOf(id) });

			// details is a TreeMap, so groups are visited in ascending group_id, which fixes the
			// running position counted in items.
			for (Map.Entry<Integer, ArrayList<PasswordItem>> entry : details
					.entrySet()) {
				int group_id = entry.getKey();
				ArrayList<PasswordItem> e = entry.getValue();

				ContentValues values = new ContentValues();
				for (PasswordItem item : e) {
					// One ContentValues is reused for every row, so it is cleared to keep
					// emphasis_index from carrying over into later rows.
					values.clear();
					if (item.title != null) {
						// Trimming writes back into the caller's item objects, not only into the
						// stored values.
						item.title = item.title.trim();
					}
					if (item.account != null) {
						item.account = item.account.trim();
					}
					values.put("did", id);
					values.put("is_password", item.saveFlag); // is password
					values.put("is_date", item.syncState); // is date
					values.put("is_ID", item.sortIndex); // is ID
					values.put("is_website", item.usageCount);// is website
					values.put("parent_id", passwordItem.category);
					values.put("group_id", group_id);// group_id
					values.put("name_index", item.lockLevel);// name index
					values.put("data1", item.encrypt(password, item.title));
					values.put("data2", item.encrypt(password, item.account));
					// items counts rows across every group, so emphasisIndex is a position in the
					// flattened order; e.g. group 0 with 2 rows, group 1 with 3 rows and
					// emphasisIndex 3 flag the second row of group 1. Only that row gets
					// emphasis_index 1, and the list queries join on emphasis_index>0, so an entry
					// with no flagged row is absent from them.
					if (items == passwordItem.emphasisIndex) {
						values.put("emphasis_index", 1);// 强调量
					}
					db.insert("tb_password_details", null, values);
					items++;
				}
			}

			ContentValues child = new ContentValues();
			child.clear();
			child.put("id", id);

			// The child title is the account of the first row of group 0; if group 0 is absent or
			// empty this throws, and the catch rolls the whole save back.
			child.put("title", details.get(0).get(0).account);
			child.put("icon", passwordItem.iconName);
			child.put("default_array", passwordItem.strength);

			long current = System.currentTimeMillis();
			// createTime 0 means a first save: only createTime is set and passwordItem gets the
			// new stamp; otherwise the old createTime is kept and modifyTime is refreshed.
			if (createTime == 0) {
				passwordItem.createTime = current;
				child.put("createTime", current);
			} else {
				child.put("createTime", createTime);
				child.put("modifyTime", current);
				passwordItem.modifyTime = current;
			}

			// time is written on every save and is the column the child queries sort on, newest
			// first.
			child.put("time", current);
			child.put("parent_id", passwordItem.category);
			// Delete-then-insert replaces the child row under the same id rather than updating it.
			db.delete("tb_password_child", "id=?",
					new String[] { String.valueOf(id) });
			db.insert("tb_password_child", null, child);

			db.setTransactionSuccessful();
			// The caller's item learns its did only after the transaction is marked successful, so
			// on failure itemId keeps its previous value such as -1.
			passwordItem.itemId = id;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PasswordTableOperation", " insertPasswordDetails == "+e.getMessage());
		} finally {
			db.endTransaction();
			// The cursor argument is null here; only the database handle is released.
			DatabaseHelper.closeCursor(db, null);
		}
	}

	/**
	 * Makes sure DatabaseHelper is set up for this context before openHelper is used.
	 */
	public static final SQLiteDatabase getWritableDatabase(Context context) {
		// Called for its side effect; the returned instance is ignored and the static openHelper
		// is used next.
		DatabaseHelper.getInstanceForContext(context);
		return DatabaseHelper.openHelper.getWritableDatabase();
	}

	// Insert Password Items
	public static final void insertPasswordItems(ArrayList<PasswordItem> items,
			String userID, Context context) {
		SQLiteDatabase db = getWritableDatabase(context);
		db.beginTransaction();

		try {
			ContentValues values = null;
			// One timestamp is shared by every row of the batch.
			long current = System.currentTimeMillis();
			for (PasswordItem item : items) {
				// Only userID, pid, name and createTime are written here; icon and modifyTime are
				// not set, unlike insertPasswordItem.
				values = new ContentValues();
				values.put("userID", userID);
				values.put("pid", item.category);
				values.put("name", item.title);
				values.put("createTime", current);
				db.insert("tb_password_manager", null, values);
			}
			// The rows commit together; an exception in any insert rolls back the whole batch.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PasswordTableOperation", "insertPasswordItems == "+e.getMessage());
		} finally {
			db.endTransaction();
			DatabaseHelper.closeCursor(db, null);
		}
	}

	public static final int insertPasswordItem(PasswordItem item, String userID,
			Context context) {
		// The next pid is this user's max(pid)+1, or -1 when the lookup fails, in which case
		// nothing is inserted.
		int id = queryPasswordItemMaxId(userID, context);
		if (id == -1) {
			return -1;
		}

		// The new pid is written back into the caller's item before the insert.
		item.category = id;
		SQLiteDatabase db = getWritableDatabase(context);
		// Starts as the pid so that, if the insert throws, that pid is what is returned; otherwise
		// the value from SQLiteDatabase.insert replaces it, which is the new row id or -1 for a
		// failed insert that did not throw.
		int insertID = id;
		try {
			long current = System.currentTimeMillis();
			ContentValues values = new ContentValues();
			values.put("icon", item.iconName);
			values.put("userID", userID);
			values.put("name", item.title);
			values.put("pid", item.category);
			values.put("createTime", current);
			values.put("modifyTime", current);
			// The long row id is narrowed to int.
			insertID = (int) db.insert("tb_password_manager", null, values);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PasswordTableOperation", " insertPasswordItem == "+e.getMessage());
		} finally {
			DatabaseHelper.closeCursor(db, null);
		}
		return insertID;
	}

	// Init default items
	public static final void initDefaultItems(String userID, Context context) {
		// Defaults are seeded only once per user; a user with any manager row, or a null userID,
		// is skipped.
		if (queryIsInitPassword(userID, context))
			return;
		// Only the length of the resource array is used; each default row gets pid i+1, so pids
		// run 1..count and pid 1 is the one queryPasswordItems treats as favorites.
		int count = context.getResources()
				.getStringArray(R.array.password_manager).length;
		ArrayList<PasswordItem> items = new ArrayList<PasswordItem>();
		for (int i = 0; i < count; i++) {
			PasswordItem item = new PasswordItem();
			item.category = i + 1;
			items.add(item);
		}
		insertPasswordItems(items, userID, context);
	}

	// Update Password Items name
	public static final void updatePasswordItems(ArrayList<PasswordItem> items,
			String userID, Context context) {
		// A null or empty list does nothing and is not cleared.
		if (items == null || items.isEmpty())
			return;
		SQLiteDatabase db = getWritableDatabase(context);
		db.beginTransaction();

		try {
			ContentValues values = null;
			int id = 0;
			for (PasswordItem item : items) {
				values = new ContentValues();
				values.put("name", item.title);

				// Here itemId is the manager row's _id; items with 0 or a negative id are skipped,
				// and the userID clause limits each update to this user's rows.
				id = item.itemId;
				if (id > 0) {
					db.update("tb_password_manager", values, "userID=? and _id=?",
							new String[] { userID, String.valueOf(id) });
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PasswordTableOperation", " updatePasswordItems == "+e.getMessage());
		} finally {
			db.endTransaction();
			DatabaseHelper.closeCursor(db, null);
		}
		// The caller's list is emptied after the write whether or not it succeeded.
		items.clear();
	}

	// Delete Password Items
	public static final boolean deletePasswordItem(PasswordItem passwordItem,
			String userID, Context context) {
		SQLiteDatabase db = getWritableDatabase(context);
		db.beginTransaction();
		try {
			// Detail and child rows hang off a category through parent_id holding the manager's
			// _id, so they are removed first, then the category itself, all in one transaction.
			db.delete("tb_password_details", "parent_id=?",
					new String[] { String.valueOf(passwordItem.itemId) });
			db.delete("tb_password_child", "parent_id=?",
					new String[] { String.valueOf(passwordItem.itemId) });
			
			db.delete("tb_password_manager", "userID=? and _id=?",
					new String[] { userID, String.valueOf(passwordItem.itemId) });

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PasswordTableOperation", " deletePasswordItem == "+e.getMessage());
			// Returning from catch still runs finally, so the transaction ends without being
			// marked successful and rolls back.
			return false;
		} finally {
			db.endTransaction();
			DatabaseHelper.closeCursor(db, null);
		}
		return true;
	}

	// Delete Password Details
	public static final boolean deletePasswordDetails(int id, Context context) {
		// -1 is the unsaved-entry marker, so there is nothing to delete.
		if (id == -1)
			return false;
		SQLiteDatabase db = getWritableDatabase(context);
		db.beginTransaction();
		try {
			// A did in tb_password_details and an id in tb_password_child name the same entry, so
			// both are removed together.
			db.delete("tb_password_details", "did=?",
					new String[] { String.valueOf(id) });
			db.delete("tb_password_child", "id=?",
					new String[] { String.valueOf(id) });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PasswordTableOperation", " deletePasswordDetails == "+e.getMessage());
			return false;
		} finally {
			db.endTransaction();
			DatabaseHelper.closeCursor(db, null);
		}
		return true;
	}

	// update passwordChild time
	public static final void updatePasswordChildTime(int id, Context context) {
		if (id == -1)
			return;
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			long current = System.currentTimeMillis();
			ContentValues values = new ContentValues();
			values.put("modifyTime", current);
			// time is the sort key for the child lists, so a touched entry moves to the top;
			// modifyTime gets the same instant.
			values.put("time", current);
			int ups = db.update("tb_password_child", values, "id=?",
					new String[] { String.valueOf(id) });
			System.out.println(ups);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PasswordTableOperation", " updatePasswordChildTime == "+e.getMessage());
		} finally {
			DatabaseHelper.closeCursor(db, null);
		}
	}

	public static final void updateChildPasswordParentId(int id, Context context, int parent_id) {
		if (id == -1)
			return;
		long current = System.currentTimeMillis();
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			ContentValues values = new ContentValues();
			// Moves the entry to another category by rewriting only the child row's parent_id and
			// time; the entry's tb_password_details rows keep the parent_id written at save time.
			values.put("parent_id", parent_id);
			values.put("time", current);
			int update = db.update("tb_password_child", values, "id=?", new String[]{String.valueOf(id)});
			Logger.logDebug("updateChildPasswordparentId",update+"");
		} catch (Exception e){
			e.printStackTrace();
			Logger.logError("PasswordTableOperation", " updateChildPasswordparentId == "+e.getMessage());
		} finally {
			DatabaseHelper.closeCursor(db, null);
		}
	}

	
	/**
	 * query whether uncrypted password information at present
	 * */
	public static final boolean queryHasNotEncryptDetails(Context context) {
		// Returns true when the count row is above zero, and false when it is zero, the cursor is
		// null or the query throws.
		boolean has = false;
		
		String userID = String.valueOf(UserSession.getInstance()
				.getCurrentUserId());
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		StringBuilder builder = new StringBuilder();
		builder.append("select count(*) counts from tb_password_details where parent_id in ");
		builder.append("( select _id from tb_password_manager");
		builder.append(" where" + " userID=?)");
		builder.append(" and (name not null and data1) is null or (value not null and data2 is null)");
		try {
			cursor = db.rawQuery(builder.toString(),
					new String[] { userID });
			if (null == cursor) {
				return false;
			}
			
			// A count(*) query yields one row, so the loop reads at most that row.
			while (cursor.moveToNext()) {
				int index = cursor.getColumnIndex("counts");
				int counts = cursor.getInt(index);
				if (counts > 0) {
					has = true;
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PasswordTableOperation", "queryHasNotEncryptDetails == "+e.getMessage());
			return false;
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return has;
	}
	
	// Judge whether init
	public static final boolean queryIsInitPassword(String userID,
			Context context) {
		// A null user reports as initialized, so initDefaultItems does nothing for it.
		if (userID == null) {
			return true;
		}
		boolean result = true;
		SQLiteDatabase db = getWritableDatabase(context);
		String sql = "select count(*) from tb_password_manager where userID=?";
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, new String[] { userID });
			if (cursor == null) {
				return true;
			}
			if (cursor.moveToFirst()) {
				// True when the user owns at least one manager row.
				result = cursor.getInt(0) > 0;
			}else{
                result = false;
            }
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PasswordTableOperation", " queryIsInitPassword == "+e.getMessage());
			// A failed query reports not initialized, so initDefaultItems would go on to insert
			// the defaults.
			result = false;
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return result;
	}

	// query all emphasized child passwords without decrypt
	public static final ArrayList<PasswordItem> queryAllChildPassword(
			Context context) {
		ArrayList<PasswordItem> items = new ArrayList<PasswordItem>();
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		// No userID filter: emphasized detail rows of every user's entries are returned, one per
		// flagged row, newest time first, with data1 and data2 still encrypted in title and
		// account.
		String sql = "select pc.*, pd.data1 pname, pd.name_index pnindex, pd.is_website pwebsite, pd.data2 pvalue"
				+ " from tb_password_child pc, tb_password_details pd where pc.id=pd.did"
				+ " and pd.emphasis_index>0 and pd.parent_id in ( select _id from tb_password_manager) order by pc.time desc";
		try {
			cursor = db.rawQuery(sql, null);
			if (cursor == null) {
				return items;
			}

			// Only the child table is selected with *, so id is the child row's id, which is the
			// entry's did.
			int id = cursor.getColumnIndex("id");
			int pname = cursor.getColumnIndex("pname");
			int pvalue = cursor.getColumnIndex("pvalue");
			int title = cursor.getColumnIndex("title");
			int icon = cursor.getColumnIndex("icon");
			int default_array = cursor.getColumnIndex("default_array");
			int createTime = cursor.getColumnIndex("createTime");
			int modifyTime = cursor.getColumnIndex("modifyTime");
			int parent_id = cursor.getColumnIndex("parent_id");
			int nameIndex = cursor.getColumnIndex("pnindex");
			int isWebsite = cursor.getColumnIndex("pwebsite");
			while (cursor.moveToNext()) {
				PasswordItem item = new PasswordItem();
				item.itemId = cursor.getInt(id);
				item.title = cursor.getString(pname);
				item.account = cursor.getString(pvalue);
				item.remark = cursor.getString(title); // the entry title, backed up by PasswordTable.insertPassword
				item.iconName = cursor.getString(icon);
				item.category = cursor.getInt(parent_id);
				item.strength = cursor.getInt(default_array);
				item.createTime = cursor.getLong(createTime);
				item.modifyTime = cursor.getLong(modifyTime);
				item.lockLevel = cursor.getInt(nameIndex);
				item.usageCount = cursor.getInt(isWebsite);
				items.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PasswordTableOperation", sql + " queryAllChildPassword == " + e.getMessage());
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return items;
	}

	// query password from child table
	public static final TreeMap<Integer, ArrayList<PasswordItem>> queryPasswordDetails(
			int id, Context context) {
		TreeMap<Integer, ArrayList<PasswordItem>> result = new TreeMap<Integer, ArrayList<PasswordItem>>();
		if (id == -1) {
			return result;
		}
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			// Rows come back in id order, so within each group items keep their insertion order.
			cursor = db.query("tb_password_details", null, "did=?",
					new String[] { String.valueOf(id) }, null, null, "id asc");
			if (cursor == null) {
				return result;
			}
			int idi = cursor.getColumnIndex("id");
			int isDate = cursor.getColumnIndex("is_date");
			int isPassword = cursor.getColumnIndex("is_password");
			int isID = cursor.getColumnIndex("is_ID");
			int isWebsite = cursor.getColumnIndex("is_website");
			int nameIndex = cursor.getColumnIndex("name_index");
			int group_id = cursor.getColumnIndex("group_id");
			int emphasis = cursor.getColumnIndex("emphasis_index");

			int data1 = cursor.getColumnIndex("data1");
			int data2 = cursor.getColumnIndex("data2");

			String userID = String.valueOf(UserSession.getInstance()
					.getCurrentUserId());
			while (cursor.moveToNext()) {
				PasswordItem item = new PasswordItem();
				item.itemId = cursor.getInt(idi);
				item.syncState = cursor.getInt(isDate);
				item.saveFlag = cursor.getInt(isPassword);
				item.sortIndex = cursor.getInt(isID);
				item.usageCount = cursor.getInt(isWebsite);
				// data1 and data2 are copied as stored, still encrypted; queryDecryptedDetails is
				// the decrypting counterpart.
				item.title = cursor.getString(data1);

				item.lockLevel = cursor.getInt(nameIndex);
				item.account = cursor.getString(data2);
				// Here emphasisIndex is the per-row flag (1 on the flagged row), not the flattened
				// position insertPasswordDetails reads from its passwordItem argument.
				item.emphasisIndex = cursor.getInt(emphasis);
				item.groupId = cursor.getInt(group_id);
				// Rows are bucketed by group_id; the TreeMap keeps groups in ascending key order,
				// the shape insertPasswordDetails takes as input.
				if (result.containsKey( cursor.getInt(group_id))) {
					result.get(item.groupId).add(item);
				} else {
					ArrayList<PasswordItem> temp = new ArrayList<PasswordItem>();
					temp.add(item);
					result.put(item.groupId, temp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PasswordTableOperation", "queryPasswordDetails == "+e.getMessage());
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return result;
	}

	// query password from child table with decrypt
	public static final TreeMap<Integer, ArrayList<PasswordItem>> queryDecryptedDetails(
			int id, Context context) {
		TreeMap<Integer, ArrayList<PasswordItem>> result = new TreeMap<Integer, ArrayList<PasswordItem>>();
		if (id == -1) {
			return result;
		}
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			cursor = db.query("tb_password_details", null, "did=?",
					new String[] { String.valueOf(id) }, null, null, "id asc");
			if (cursor == null) {
				return result;
			}
			int idi = cursor.getColumnIndex("id");
			int isDate = cursor.getColumnIndex("is_date");
			int isPassword = cursor.getColumnIndex("is_password");
			int isID = cursor.getColumnIndex("is_ID");
			int isWebsite = cursor.getColumnIndex("is_website");
			int nameIndex = cursor.getColumnIndex("name_index");
			int group_id = cursor.getColumnIndex("group_id");

			int data1 = cursor.getColumnIndex("data1");
			int data2 = cursor.getColumnIndex("data2");

			String userID = String.valueOf(UserSession.getInstance()
					.getCurrentUserId());
			while (cursor.moveToNext()) {
				PasswordItem item = new PasswordItem();
				item.itemId = cursor.getInt(idi);
				item.syncState = cursor.getInt(isDate);
				item.saveFlag = cursor.getInt(isPassword);
				item.sortIndex = cursor.getInt(isID);
				item.usageCount = cursor.getInt(isWebsite);

				// Decrypts with the current session user id, the same id insertPasswordDetails
				// encrypts with; emphasisIndex and groupId are not filled on these items.
				item.title = item.decrypt(userID, cursor.getString(data1));
				item.lockLevel = cursor.getInt(nameIndex);
				item.account = item.decrypt(userID, cursor.getString(data2));
				int groupid = cursor.getInt(group_id);

				if (result.containsKey( cursor.getInt(group_id))) {
					result.get(groupid).add(item);
				} else {
					ArrayList<PasswordItem> temp = new ArrayList<PasswordItem>();
					temp.add(item);
					result.put(groupid, temp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PasswordTableOperation", "queryPasswordDetails == "+e.getMessage());
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return result;
	}
	
	// query password count
	public static final int queryPasswordCount(String userID, Context context) {
		// Counts entries (child rows) under any of this user's categories; the result is 0 for a
		// null user, a null cursor or a failure.
		int result = 0;
		if (userID == null) {
			return result;
		}
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;

		String sql = "select count(*) from tb_password_child where parent_id in ( select _id from tb_password_manager where userID=?)";
		try {
			cursor = db.rawQuery(sql, new String[] { userID });

			if (cursor == null) {
				return result;
			}
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PasswordTableOperation", " queryPasswordCount == "+e.getMessage());
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return result;
	}

	//update all encrypt password details
	public static final boolean updateAllDetails(Context context) {
		String userID = String.valueOf(UserSession.getInstance()
				.getCurrentUserId());
		ArrayList<PasswordItem> itemList = new ArrayList<PasswordItem>();
		SQLiteDatabase db = getWritableDatabase(context);
		// 1. query
		Cursor cursor = null;
		String sql = "select * from tb_password_details where parent_id in ( select _id from tb_password_manager where userID=?) and ((name not null and data1) is null or (value not null and data2 is null))";
		try {
			cursor = db.rawQuery(sql, new String[] { userID });
			if (cursor == null) {
				return false;
			}
			int idx = cursor.getColumnIndex("id");
			int nam = cursor.getColumnIndex("name");
			int val = cursor.getColumnIndex("value");

			while (cursor.moveToNext()) {
				PasswordItem item = new PasswordItem();
				item.title = cursor.getString(nam);
				// A row whose plain name is the empty string is left out of the rewrite.
				if ("".equals(item.title))
					continue;
				item.account = cursor.getString(val);
				item.itemId = cursor.getInt(idx);
				itemList.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PasswordTableOperation", "updateAllDetails1 == "+e.getMessage());
			return false;
		} finally {
			// Reading finishes and the handle is released before the write pass gets its own
			// handle and transaction.
			DatabaseHelper.closeCursor(db, cursor);
		}
		Logger.logInfo("PasswordTableOperation", "updateAllDetails, items.size:"+itemList.size());
		
		// Nothing to convert counts as success.
		if (itemList.isEmpty()){
			return true;
		}
		
		// 2. update
		db = getWritableDatabase(context);
		db.beginTransaction();

		try {
			for (PasswordItem item : itemList) {
				ContentValues values = new ContentValues();
				// The plain name and value columns are blanked and their text moves into data1 and
				// data2, encrypted with the current user id; all rows commit in one transaction or
				// none do.
				values.put("name", "");
				values.put("value", "");
				values.put("data1", item.encrypt(userID, item.title));
				values.put("data2", item.encrypt(userID, item.account));

				db.update("tb_password_details", values, "id=?",
						new String[] { String.valueOf(item.itemId) });

			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PasswordTableOperation", "updateAllDetails2 == "+e.getMessage());
			return false;
		} finally {
			db.endTransaction();
			DatabaseHelper.closeCursor(db, cursor);
		}

		return true;
	}

	// query details create time
	public static final long queryPasswordDetailsCreateTime(int id,
			Context context) {
		long result = 0;
		if (id == -1) {
			return result;
		}
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			cursor = db.query("tb_password_child",
					new String[] { "createTime" }, "id=?",
					new String[] { String.valueOf(id) }, null, null, null);
			if (cursor == null) {
				return result;
			}
			// 0 when no child row exists for this id, which insertPasswordDetails reads as a first
			// save.
			if (cursor.moveToNext()) {
				result = cursor.getLong(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PasswordTableOperation", " queryPasswordDetailsCreateTime == "+e.getMessage());
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return result;
	}

	/**
	 * query userID by the data1 of a password child
	 * */
	public static final long queryUserIdByDetail(String detail,
			Context context) {
		long result = -1;
		if (detail == null) {
			return result;
		}
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			// Matches detail as a substring of the child's data1, the '='-separated photo path
			// list written by updatePhotoPaths; any % or _ inside detail acts as a LIKE wildcard.
			// The first match's owner userID is returned, or -1.
			String sql = "select pm.userID from tb_password_child pc, tb_password_manager pm where pc.parent_id=pm._id and pc.data1 like ?";
			cursor = db.rawQuery(sql, new String[] { "%" + detail + "%" });
			if (cursor == null) {
				return result;
			}
			
			if (cursor.moveToNext()) {
				result = cursor.getLong(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PasswordTableOperation", " queryPasswordDetailsCreateTime == "+e.getMessage());
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return result;
	}
	
	// query details max id
	public static final int queryPasswordDetailsMaxId(Context context) {
		int result = -1;
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			// Dids are global across users: the next one is the largest did in tb_password_details
			// plus one, or -1 if the query fails.
			cursor = db.rawQuery("select max(did) from tb_password_details",
					null);
			if (cursor == null) {
				return result;
			}
			if (cursor.moveToNext()) {
				result = cursor.getInt(0) + 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PasswordTableOperation", " queryPasswordDetailsMaxId == "+e.getMessage());
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return result;
	}

	// query passwordItem maxID
	public static final int queryPasswordItemMaxId(String userID,
			Context context) {
		int result = -1;
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			// Pids are counted per user, so two users can hold the same pid.
			cursor = db.rawQuery(
					"select max(pid) from tb_password_manager where userID=?",
					new String[] { userID });
			if (cursor == null) {
				return result;
			}
			if (cursor.moveToNext()) {
				result = cursor.getInt(0) + 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PasswordTableOperation", " queryPasswordItemMaxId == "+e.getMessage());
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return result;
	}

	// query passwordItem by userID
	public static final ArrayList<PasswordItem> queryPasswordItems(
			String userID, Context context) {
		ArrayList<PasswordItem> items = new ArrayList<PasswordItem>();
		PasswordItem favorites = null;
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		int allCount = 0;
		// The LEFT JOIN adds a per-category count of child rows; categories with no entries still
		// appear, with a NULL count.
		String sql = "select * from tb_password_manager pm LEFT JOIN (select parent_id pcid, count(id) counts from "
				+ "tb_password_child where parent_id in ( select _id from tb_password_manager where userID=?)"
				+ "  group by parent_id) pc ON pc.pcid=pm._id where pm.userID=? ORDER BY pm.pid DESC";
		try {
			cursor = db.rawQuery(sql, new String[] { userID ,userID});
			if (cursor == null) {
				return items;
			}
			int pid = cursor.getColumnIndex("pid");
			int id = cursor.getColumnIndex("_id");
			int icon = cursor.getColumnIndex("icon");
			int name = cursor.getColumnIndex("name");
			// The count column is taken by position: the joined subquery's columns follow pm.*, so
			// counts is last.
			int count_index = cursor.getColumnCount() - 1;

			while (cursor.moveToNext()) {
				PasswordItem item = new PasswordItem();
				item.itemId = cursor.getInt(id);
				item.category = cursor.getInt(pid);
				item.iconName = cursor.getString(icon);
				item.title = cursor.getString(name);
				item.subType = cursor.getInt(count_index);
				// Counts are summed only while the total is under 10, then capped below; e.g.
				// counts 4, 5, 3 in pid DESC order give 4, 9, 12, and favorites gets 10.
				if (allCount < 10) {
					allCount += item.subType;
				}
				// pid 1 is held aside as favorites and is added back below only when the summed
				// count is above zero.
				if (item.category == 1) {// Favorites item
					favorites = item;
				} else {
					items.add(item);
				}
			}
			if (allCount > 0) {
				// the favorites count is capped at 10
				favorites.subType = allCount > 10 ? 10 : allCount;
				items.add(favorites);
			}
			// The final order is by manager _id ascending, not the pid DESC order of the query.
			Collections.sort(items, new Comparator<PasswordItem>() {
				@Override
				public int compare(PasswordItem o1, PasswordItem o2) {
					return o1.itemId - o2.itemId;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PasswordTableOperation", sql+" queryPasswordItems== "+e.getMessage());
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return items;
	}

	// query password manager
	public static final ArrayList<PasswordItem> queryPasswordManager(
			Context context) {
		ArrayList<PasswordItem> passwordItems = new ArrayList<PasswordItem>();
		PasswordItem item = new PasswordItem();
		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;
		try {
			// Reads every user's manager rows; a null cursor returns null, while a failed query
			// returns the list built so far.
			cursor = db.rawQuery("select * from tb_password_manager", null);
			if (cursor == null) {
				return null;
			}
			int pid = cursor.getColumnIndex("pid");
			int _id = cursor.getColumnIndex("_id");
			int userID = cursor.getColumnIndex("userID");
			int icon = cursor.getColumnIndex("icon");
			int name = cursor.getColumnIndex("name");
			while (cursor.moveToNext()) {
				item = new PasswordItem();
				item.itemId = cursor.getInt(_id);
				item.category = cursor.getInt(pid);
				item.iconName = cursor.getString(icon);
				item.title = cursor.getString(name);
				item.userId = cursor.getInt(userID);
				passwordItems.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PasswordTableOperation","select * from tb_password_manager queryPasswordManager Item== "+e.getMessage());
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return passwordItems;
	}

	// query passwordChild table
	public static final ArrayList<PasswordItem> queryChildPassword(
			String userID, int pid, int parent, Context context) {
		ArrayList<PasswordItem> items = new ArrayList<PasswordItem>();
		if (pid == -1) {
			return items;
		}

		SQLiteDatabase db = getWritableDatabase(context);
		Cursor cursor = null;

		String sql = "";
		// pid 1 is favorites: the emphasized entries across all of this user's categories, newest
		// 10 by time; any other pid lists one category's entries, with parent inlined into the SQL
		// as an int.
		if (pid == 1) {
			sql = "select pc.*, pd.data1 pname, pd.name_index pnindex, pd.is_website pwebsite, pd.data2 pvalue"
					+ " from tb_password_child pc, tb_password_details pd where pc.id=pd.did"
					+ " and pd.emphasis_index>0 and pd.parent_id in ( select _id from tb_password_manager where userID=?"
					+ ") order by pc.time desc LIMIT 0,10";
		} else {
			sql = "select pc.*, pd.data1 pname, pd.name_index pnindex, pd.is_website pwebsite, pd.data2 pvalue"
					+ " from tb_password_child pc, tb_password_details pd where pc.id=pd.did"
					+ " and pd.emphasis_index>0 and pc.parent_id="
					+ parent
					+ " and pd.parent_id in ( select _id from tb_password_manager where userID=?"
					+ ") order by pc.time desc";
		}

		try {
			cursor = db.rawQuery(sql, new String[] { String.valueOf(userID) });
			if (cursor == null) {
				return items;
			}

			int id = cursor.getColumnIndex("id");
			int pname = cursor.getColumnIndex("pname");
			int pvalue = cursor.getColumnIndex("pvalue");
			int title = cursor.getColumnIndex("title");
			int icon = cursor.getColumnIndex("icon");
			int default_array = cursor.getColumnIndex("default_array");
			int createTime = cursor.getColumnIndex("createTime");
			int modifyTime = cursor.getColumnIndex("modifyTime");
			int parent_id = cursor.getColumnIndex("parent_id");
			int nameIndex = cursor.getColumnIndex("pnindex");
			int isWebsite = cursor.getColumnIndex("pwebsite");
			int count = 0;
			while (cursor.moveToNext()) {
				PasswordItem item = new PasswordItem();
				item.itemId = cursor.getInt(id);
				// Decrypts with the userID argument, so it must be the same id the entry was saved
				// under.
				item.title = item.decrypt(userID, cursor.getString(pname));
				item.account = item.decrypt(userID, cursor.getString(pvalue));
				item.remark = cursor.getString(title);
				item.iconName = cursor.getString(icon);
				item.category = cursor.getInt(parent_id);
				item.strength = cursor.getInt(default_array);
				item.createTime = cursor.getLong(createTime);
				item.modifyTime = cursor.getLong(modifyTime);
				item.lockLevel = cursor.getInt(nameIndex);
				item.usageCount = cursor.getInt(isWebsite);
				items.add(item);

				// The SQL LIMIT already caps favorites at 10; the counter stops the loop at the
				// same bound.
				if (pid == 1) {
					count++;
					if (count == 10) {// We just get 10 items
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PasswordTableOperation",sql+" queryChildPassword == "+e.getMessage());
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return items;
	}

	// query passwordChild Photos
	public static final ArrayList<String> queryPasswordPhotos(int id,
			Context context) {
		// Ids of 0 or below, like a null cursor, return null rather than an empty list.
		if (id <= 0) {
			return null;
		}
		Cursor cursor = null;
		ArrayList<String> photos = new ArrayList<String>();
		String value = "";
		SQLiteDatabase db = getWritableDatabase(context);
		try {
			cursor = db.query("tb_password_child", new String[] { "data1" },
					"id=?", new String[] { String.valueOf(id) }, null, null,
					null);
			if (cursor == null) {
				return null;
			}
			int data = cursor.getColumnIndex("data1");
			while (cursor.moveToNext()) {
				value = cursor.getString(data);

				// An empty stored value ends the scan.
				if (TextUtil.isEmpty(value)) {
					break;
				}

				// The stored form is =p1=p2=, so splitting gives an empty first element and then
				// each path; e.g. =a.jpg=b.jpg= yields an empty string, a.jpg and b.jpg, since
				// split drops trailing empties.
				String[] strs = value.split("=");

				for (int i = 0; i < strs.length; i++) {
					String photo = BurnerlinePathUtil
							.toBurnerlinePath(strs[i]);

					File file = new File(photo);
					// Only paths that resolve to an existing regular file are returned, so files
					// removed from disk are skipped without error.
					if (file.exists() && file.isFile()) {
						photos.add(photo);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PasswordTableOperation", "queryPasswordPhotos == "+e.getMessage());
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return photos;
	}

	// Update Photo path
	/**
	 * @param id
	 *            password child id
	 * @param photoPaths
	 *            photos
	 * @param context
	 */
	public static final void updatePhotoPaths(int id,
			ArrayList<String> photoPaths, Context context) {
		String newValue = "";

		if (id <= 0) {
			return;
		}
		// An empty list returns early, so this method cannot clear a stored photo list.
		if (photoPaths == null || photoPaths.size() < 1) {
			return;
		}

		// Builds =p1=p2=…=, with a leading '=' and one after each relative path, the form
		// queryPasswordPhotos splits; e.g. paths a and b give =a=b=.
		newValue = "=";
		for (int i = 0; i < photoPaths.size(); i++) {
			String photo = BurnerlinePathUtil.toRelativePath(photoPaths.get(i));
			newValue += photo;
			newValue += "=";
		}
		updatePasswordPhotos(id, newValue, context);
	}

	/**
	 * @param id
	 *            password child id
	 * @param value
	 *            photo paths separated by "="
	 * @param context
	 */
	public static final boolean updatePasswordPhotos(int id, String value,
			Context context) {
		SQLiteDatabase db = getWritableDatabase(context);
		db = getWritableDatabase(context);
		db.beginTransaction();
		boolean result = false;
		try {
			ContentValues values = new ContentValues();
			values.put("data1", value);
			// The number of matched rows is not checked, so true is returned even when no child
			// row has this id.
			db.update("tb_password_child", values, "id=?",
					new String[] { String.valueOf(id) });

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("PasswordTableOperation", "updatePasswordPhotos == "+e.getMessage());
			result = false;
			return result;
		} finally {
			db.endTransaction();
			// Unlike the other methods, this one releases through closeDatabase(context) rather
			// than closeCursor.
			DatabaseHelper.closeDatabase(context);
		}
		result = true;
		return result;
	}

}
