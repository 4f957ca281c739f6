/*
 * Writes a password-manager hierarchy into the per-user database that DatabaseManager opens for
 * currentUserID. insertManagerRows writes owner and category rows to tb_password_manager and
 * records their _id values in the static idMap. savePasswordItem replaces one item's row in
 * tb_password_child and rewrites every one of its rows in tb_password_details, passing title and
 * account text through SecureMediaStore first. updateData stores a joined path string in that
 * child row's data1, and clearAll empties all three tables in one transaction.
 */
package app.storage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.session.UserSession;
import app.crypto.file.SecureMediaStore;
import album.db.DatabaseManager;
import password.category.PasswordCategoryUtil;
import app.util.PathUtil;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class PasswordStore {
	/**
	 * Keyed by category + owner state * 1000 and valued by the _id written for that category row;
	 * nothing here clears it, so entries from earlier calls stay.
	 */
	public static Map<Integer, Integer> idMap = new HashMap<Integer, Integer>();

	public static final boolean clearAll(Context context, String currentUserID) {

		SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(
				currentUserID);

		db.beginTransaction();
		try {
			db.delete("tb_password_details", null, null);
			db.delete("tb_password_child", null, null);
			db.delete("tb_password_manager", null, null);
			db.setTransactionSuccessful();

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DatabaseManager.closeCursor(db, null);
		}
		return false;

	}

	public static final void savePasswordItem(
			TreeMap<Integer, ArrayList<PasswordItem>> listMap,
			PasswordItem itemBean, Context context, String currentUserID) {

		int id = itemBean.itemId;
		long createtime = itemBean.createTime;
		ContentValues cv = new ContentValues();

		SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(
				currentUserID);

		cv.clear();
		cv.put("id", id);
		cv.put("title", itemBean.title);
		cv.put("icon", itemBean.iconName);
		cv.put("default_array", itemBean.strength);

		long etime = System.currentTimeMillis();
		// A createTime of 0 marks a new item, which gets the current time as createTime and no
		// modifyTime. Otherwise the stored createTime is kept and modifyTime is set to now, on
		// both the row and itemBean.
		if (createtime == 0) {
			itemBean.createTime = etime;
			cv.put("createTime", etime);
		} else {
			cv.put("createTime", createtime);
			cv.put("modifyTime", etime);
			itemBean.modifyTime = etime;
		}
		cv.put("time", etime);
		cv.put("parent_id", itemBean.category);
		// This delete and the insert after it run outside the transaction below, so the replaced
		// child row stays even if writing the details fails. insert returns the new rowid, or -1
		// on failure, and that value becomes itemBean.itemId.
		db.delete("tb_password_child", "id=?",
				new String[] { String.valueOf(id) });
		// the details below stay keyed by the id the item came in with
		itemBean.itemId = Integer.parseInt(String.valueOf(db.insert("tb_password_child",
				null, cv)));

		db.beginTransaction();
		String.valueOf(UserSession.getInstance().getCurrentUserId());
		try {
			// Old details are removed first, so the loop writes the item's full set instead of
			// appending. Each map key becomes the group_id of every entry in its list.
			db.delete("tb_password_details", "did=?",
					new String[] { String.valueOf(id) });
			Set<Entry<Integer, ArrayList<PasswordItem>>> allSet = listMap
					.entrySet();
			for (Iterator<Entry<Integer, ArrayList<PasswordItem>>> it = allSet
					.iterator(); it.hasNext();) {
				Entry<Integer, ArrayList<PasswordItem>> item = it.next();
				int parent_id = item.getKey();

				ArrayList<PasswordItem> pwd_list = item
						.getValue();
				ContentValues values = new ContentValues();
				for (PasswordItem pi : pwd_list) {
					values.clear();
					// Trimming here and encryption below change pi in place, so the caller's lists
					// end up holding the trimmed, encrypted values.
					if (pi.title != null)
						pi.title = pi.title.trim();
					if (pi.account != null)
						pi.account = pi.account.trim();
					values.put("did", id);
					PasswordCategoryUtil.applyCategoryFlags(pi);
					values.put(
							"is_password",
							pi.saveFlag);
					values.put("is_date",
							pi.syncState);
					values.put("is_ID",
							pi.sortIndex);
					values.put(
							"is_website",
							pi.usageCount);
					values.put("parent_id", itemBean.category);
					// 類別
					values.put("group_id", parent_id);
					// 名稱索引

					values.put("name_index",
							pi.lockLevel);
					SecureMediaStore crypto = new SecureMediaStore();

					// 該算法加密 data
					pi.title = crypto.encryptTextByIndex(pi.title, itemBean.state);
					// The title is always passed through encryptTextByIndex with itemBean.state as
					// the index. The account is encrypted only when the group key is non-zero, so
					// group 0 stores its account trimmed but otherwise as given.
					if (parent_id != 0) {
						pi.account = crypto.encryptTextByIndex(pi.account, itemBean.state);

					}

					values.put("data1", pi.title);
					values.put("data2", pi.account);

					values.put(
							"emphasis_index",
							pi.emphasisIndex);
					db.insert("tb_password_details", null, values);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DatabaseManager.closeCursor(db, null);
		}
	}

	public static final void insertManagerRows(ArrayList<PasswordItem> listMap,
			Context context, String currentUserID) {
		SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(
				currentUserID);
		
		db.beginTransaction();
		try {
			long number = System.currentTimeMillis();
			int y = 1;
			int state = 0;
			// Each inserted row takes the next value of y as its _id. For items with states 1, 1,
			// 2 the rows get _id 1 (a header for state 1 with pid 1, named after the first item's
			// title), then 2 and 3, then 4 (a header for state 2), then 5. Because state starts at
			// 0, leading items with state 0 get no header. Input must be grouped by state, or a
			// state seen again gets a second header.
			for (PasswordItem cmObject : listMap) {
				ContentValues values = new ContentValues();
				// a header row is written whenever the owner changes
				if (cmObject.state != state) {
					state = cmObject.state;
					values.put("userID", state);
					values.put("pid", 1);
					values.put("name", cmObject.title);
					values.put("_id", y);
					values.put("createTime", number);
					db.insert("tb_password_manager", null, values);
					y++;
				}
				values.put("userID", cmObject.state);
				// Item rows use pid = parentIndex + 2. For category 5 and state 2 the idMap key is
				// 2005. Keys stay distinct only while category is between 0 and 999, and a
				// repeated key keeps the latest _id.
				values.put("pid", cmObject.parentIndex + 2);
				values.put("name", cmObject.title);
				// key: category + owner * 1000
				idMap.put((cmObject.category + ((cmObject.state) * (1000))), y);
				values.put("_id", y);
				values.put("createTime", number);
				db.insert("tb_password_manager", null, values);
				y++;
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DatabaseManager.closeCursor(db, null);
		}

	}

	public static final void updateData(int id, ArrayList<String> datas,
			Context context, String currentUserID) {
		if (id <= 0) {
			return;
		}
		if (datas == null || datas.size() < 1) {
			return;
		}
		// Starts from "=" and appends each path, made relative by PathUtil, followed by "=". Two
		// paths with relative forms a and b give "=a=b=". An id of 0 or less, or a null or empty
		// list, returns before the database is touched.
		String str = "=";
		for (int i = 0; i < datas.size(); i++) {
			str = str + PathUtil.toRelativePath(datas.get(i)) + "=";
		}

		updateChildData(id, str, context, currentUserID);
	}

	/**
	 * Overwrites only data1 of the child row with this id. Returns true once the update runs
	 * without throwing, even when no row has that id, and false if it throws.
	 */
	public static final boolean updateChildData(int id, String str,
			Context context, String currentUserID) {

		SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(
				currentUserID);

		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("data1", str);
			db.update("tb_password_child", values, "id=?",
					new String[] { String.valueOf(id) });
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DatabaseManager.closeCursor(db, null);
		}
		return false;

	}
}
