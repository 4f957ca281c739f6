/*
 * Keeps purchase rows in one SQLite table and uses it as a retry queue for purchases that still
 * need checking. Both insert paths write the current millis into the long time column and into the
 * column1 stamp. The queue readers queryPendingPurchase and findRecoverablePurchase order rows by
 * column1 and take the first one. Once that row's wait has passed, they return it and restamp it
 * through consumeTicket or consumePayId, which moves it behind the other rows. The remaining
 * methods look up single rows as PurchaseRecord or ItemData, change check_state, or delete rows.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import j.a.a.g.model.IntPair;
import app.premium.ItemData;
import app.purchase.PurchaseRecord;
import app.util.AppInstallUtil;
import app.util.Logger;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers over the "purchase" table. Each call takes the writable database from
 * DatabaseHelper and passes it to closeCursor in finally. Most methods catch exceptions and return
 * a default instead of throwing. The channel is kept in column3, the last-query stamp in column1,
 * the payload id in column4, and apRef and the purchase token in column5 and column6.
 */
public class PurchaseTable {
	/**
	 * Tag for the Logger.logInfo calls; it is public and not final, so other code can reassign it,
	 * while the two Logger.logError calls pass the same text as a literal and ignore the field.
	 */
	public static String logTag = "PurchaseTableOperation";

	/**
	 * Sets check_state on every row that matches both pay_id and product_id. Returns true when at
	 * least one row changed; returns false when nothing matched or the update threw, because the
	 * catch resets the count to 0.
	 */
	public static boolean updateCheckStateByPayIdAndProduct(String payId, String productId, int checkState, Context context) {
		SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("check_state", checkState);
		int updateRow = 0;
		try {
			db.beginTransaction();
			updateRow = db.update("purchase", values, "pay_id = ? and product_id = ? ", new String[]{payId, productId});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			updateRow = 0;
		} finally {
			// endTransaction without setTransactionSuccessful rolls back, which is what happens
			// when the update throws.
			db.endTransaction();
			DatabaseHelper.closeCursor(db, null);
		}
		return updateRow > 0;
	}

	/**
	 * Same as updateCheckStateByPayIdAndProduct but matched on pay_id alone, so every product
	 * sharing that pay_id gets the new state.
	 */
	public static boolean updateCheckStateByPayId(String payId, int checkState, Context context) {
		SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("check_state", checkState);
		int updateRow = 0;
		try {
			db.beginTransaction();
			updateRow = db.update("purchase", values, "pay_id = ?  ", new String[]{payId});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			updateRow = 0;
		} finally {
			db.endTransaction();
			DatabaseHelper.closeCursor(db, null);
		}
		return updateRow > 0;
	}

	/**
	 * Deletes every row; returns true even when the delete threw, so the result tells the caller
	 * nothing about success.
	 */
	public static boolean clearAll(Context context) {
		SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
		try {
			db.delete("purchase", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, null);
		}
		return true;
	}

	/**
	 * Removes android pay rows for one product and pay_id whose state is the given checkState or
	 * 14. Always returns true; the deleted count only goes to the log.
	 */
	public static boolean deleteAndroidPayRows(Context context, String productId, String payId, int checkState) {
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		try {
			// With checkState 14 both alternatives are the same, so only state 14 rows go.
			int row = db.delete("purchase", "product_id = ? and pay_id = ? and ( check_state =? or check_state = ? ) and " + DatabaseHelper.DataColumnsLong.column3 + " = ? ", new String[]{productId, payId, "" + checkState, String.valueOf(14), "androidpay"});
			Logger.logInfo(logTag, "delete android pay delete rows = " + row);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, null);
		}
		return true;
	}

	/**
	 * Builds one ItemData from rows whose column4 equals payId and whose product_id equals
	 * productId. Each matching row overwrites the same item, so the last row the cursor yields
	 * wins. With no match, a null context or an empty payId, a new ItemData with untouched fields
	 * is returned.
	 */
	public static ItemData getGiftReceipt(Context context, String payId, String productId) {
		ItemData item = new ItemData();
		if (context == null || TextUtil.isEmpty(payId)) {
			return item;
		}
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			DatabaseHelper.getInstanceForContext(context);
			db = DatabaseHelper.instance.getWritableDatabase();
			c = db.query("purchase", null, DatabaseHelper.DataColumnsLong.column4 + " = ? and product_id = ? ", new String[]{payId, productId}, null, null, null);
			while (c != null && c.moveToNext()) {
				String appName = c.getString(c.getColumnIndex(DatabaseHelper.DataColumnsLong.column4));
				String packageName = c.getString(c.getColumnIndex("product_id"));
				int lastInstallVersion = c.getInt(c.getColumnIndex("check_state"));
				String path = c.getString(c.getColumnIndex("pay_id"));
				String channel = c.getString(c.getColumnIndex(DatabaseHelper.DataColumnsLong.column3));
				// Empty columns fall back: title to payId, subtitle to productId, url to the empty
				// string.
				if (!TextUtil.isEmpty(appName)) {
					item.title = appName;
				} else {
					item.title = payId;
				}
				if (!TextUtil.isEmpty(packageName)) {
					item.subtitle = packageName;
				} else {
					item.subtitle = productId;
				}
				item.version = lastInstallVersion;
				if (!TextUtil.isEmpty(path)) {
					item.url = path;
				} else {
					item.url = "";
				}
				// size is forced to 0 only for an empty channel; any other channel leaves it as it
				// was.
				if (TextUtil.isEmpty(channel)) {
					item.size = 0;
				}
			}
		} catch (Exception e) {
			Logger.logInfo(logTag, "query gift receipt by friendkexin id" + e.toString());
		} finally {
			// If getWritableDatabase threw, db stays null and closeCursor is skipped.
			if (db != null && c != null) {
				DatabaseHelper.closeCursor(db, c);
			}
		}
		return item;
	}

	/**
	 * Returns one ItemData per row whose column4 equals payId, in the order SQLite yields them.
	 * Unlike getGiftReceipt, subtitle and url are assigned as read, so a null column gives a null
	 * field.
	 */
	public static List<ItemData> getGiftReceipts(Context context, String payId) {
		List<ItemData> receipts = new ArrayList<ItemData>();
		if (context == null || TextUtil.isEmpty(payId)) {
			return receipts;
		}
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			DatabaseHelper.getInstanceForContext(context);
			db = DatabaseHelper.instance.getWritableDatabase();
			c = db.query("purchase", null, DatabaseHelper.DataColumnsLong.column4 + " = ? ", new String[]{payId}, null, null, null);
			// Any exception while reading is logged, and the items collected before it are still
			// returned.
			while (c.moveToNext()) {
				ItemData item = new ItemData();
				String appName = c.getString(c.getColumnIndex(DatabaseHelper.DataColumnsLong.column4));
				String packageName = c.getString(c.getColumnIndex("product_id"));
				int lastInstallVersion = c.getInt(c.getColumnIndex("check_state"));
				String path = c.getString(c.getColumnIndex("pay_id"));
				String channel = c.getString(c.getColumnIndex(DatabaseHelper.DataColumnsLong.column3));
				if (!TextUtil.isEmpty(appName)) {
					item.title = appName;
				} else {
					item.title = payId;
				}
				item.subtitle = packageName;
				item.version = lastInstallVersion;
				item.url = path;
				if (TextUtil.isEmpty(channel)) {
					item.size = 0;
				}
				receipts.add(item);
			}
		} catch (Exception e) {
			Logger.logInfo(logTag, "query gift receipt by friendkexin id" + e.toString());
		} finally {
			if (db != null && c != null) {
				DatabaseHelper.closeCursor(db, c);
			}
		}
		return receipts;
	}

	/**
	 * Returns check_state of the first row for productId, or -1 when no row matches or the
	 * arguments are empty. There is no try block here, so a query exception reaches the caller.
	 */
	public static int getCheckState(Context context, String productId) {
		int state = -1;
		if (context == null || TextUtil.isEmpty(productId)) {
			return state;
		}
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		final StringBuffer sb = new StringBuffer().append("select * from purchase where product_id = ? ");
		Cursor cursor = db.rawQuery(sb.toString(), new String[]{productId});
		if (cursor.moveToFirst()) {
			state = cursor.getInt(cursor.getColumnIndex("check_state"));
		}
		DatabaseHelper.closeCursor(db, cursor);
		return state;
	}

	/**
	 * Reads the first row for productId: first holds check_state and second holds a channel code.
	 * Both stay 0 when context is null, no row matches or the query throws.
	 */
	public static IntPair getPurchaseStatus(Context context, String productId) {
		IntPair statusPair = new IntPair();
		statusPair.first = 0;
		statusPair.second = 0;
		if (context == null) {
			return statusPair;
		}
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		Cursor cursor = null;
		StringBuffer sqlStr = new StringBuffer();
		// In the vault package any row of the product counts. Elsewhere only rows with null
		// column4 count, which are the rows inserted without an appPayloadId.
		if (AppInstallUtil.isVaultPackage(context)) {
			sqlStr.append("select * from purchase where product_id = ? ");
		} else {
			sqlStr.append("select * from purchase where product_id = ? and "
					+ DatabaseHelper.DataColumnsLong.column4 + " is null ");
		}
		try {
			cursor = db.rawQuery(sqlStr.toString(), new String[]{productId});
			if (cursor.moveToFirst()) {
				statusPair.first = cursor.getInt(cursor.getColumnIndex("check_state"));
				// channel code: 0 none, 4 "cb", 3 any other channel
				String channel = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column3));
				// Example: check_state 2 with channel "cb" gives (2, 4); channel "ap" gives (2,
				// 3); a null channel gives (2, 0).
				if (TextUtil.isEmpty(channel)) {
					statusPair.second = 0;
				} else {
					if (channel.equals("cb")) {
						statusPair.second = 4;
					} else {
						statusPair.second = 3;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}

		return statusPair;
	}


	/**
	 * Finds the newest android pay row, by descending id, whose product_id equals user, whose
	 * state is 13 or 96125487 and whose pay_id is set. Returns null when nothing matches or the
	 * query throws.
	 */
	public static PurchaseRecord findAndroidPayRecord(Context context, String user) {
		SQLiteDatabase db = null;
		PurchaseRecord purchaseRecord = null;
		Cursor cursor = null;
		try {
			DatabaseHelper.getInstanceForContext(context);
			db = DatabaseHelper.instance.getWritableDatabase();

			final StringBuffer sb = new StringBuffer().append("select * from purchase where " + DatabaseHelper.DataColumnsLong.column3 + " = ?  and product_id = ? and (check_state = ? or check_state = ? ) and pay_id is not null  order by id desc ");
			cursor = db.rawQuery(sb.toString(), new String[]{"androidpay", user, "13", String.valueOf(96125487)});
			if (cursor.moveToFirst()) {
				purchaseRecord = new PurchaseRecord();
				String channel = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column3));
				cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column1));
				purchaseRecord.channel = channel;
				purchaseRecord.checkState = cursor.getInt(cursor.getColumnIndex("check_state"));
				purchaseRecord.ticket = cursor.getString(cursor.getColumnIndex("ticket"));
				purchaseRecord.productId = cursor.getString(cursor.getColumnIndex("product_id"));
				purchaseRecord.payId = cursor.getString(cursor.getColumnIndex("pay_id"));
				purchaseRecord.extraInfo2 = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column6));
				purchaseRecord.extraInfo = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column5));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null && cursor != null) {
				DatabaseHelper.closeCursor(db, cursor);
			}
		}
		return purchaseRecord;
	}


	/**
	 * Takes the first ap or pp row, in column1 order, in state 96125487 or 7. Once its wait since
	 * the last stamp has passed, returns its ticket, product and channel-specific ids. Returns
	 * null only for a null context; otherwise a record comes back with empty strings when no row
	 * is ready, and channel is filled whenever a row is found, ready or not.
	 */
	public static PurchaseRecord queryPendingPurchase(Context context) {
		SQLiteDatabase db = null;
		String channel = "";
		String productId = "";
		String payId = "";
		String appPayId = "";

		String ppPayId = "";
		String ppPaymentId = "";
		if (context == null) {
			return null;
		}
		Cursor cursor = null;
		PurchaseRecord purchaseRecord = new PurchaseRecord();
		// 2 * 60 * 60 * 1000 = 7,200,000 ms, well within int range.
		final int twoHour = 2 * 60 * 60 * 1000;
		try {
			DatabaseHelper.getInstanceForContext(context);
			db = DatabaseHelper.instance.getWritableDatabase();
			// Ordering by the column1 text puts first the row whose stamp sorts lowest, and
			// consumeTicket rewrites that stamp each time a row is handed out.
			StringBuffer sb = new StringBuffer()
					.append("select * from purchase where ( check_state = ? or check_state = ? ) and ( " + DatabaseHelper.DataColumnsLong.column3 + " = ? or " + DatabaseHelper.DataColumnsLong.column3 + " = ? ) order by " + DatabaseHelper.DataColumnsLong.column1);
			cursor = db.rawQuery(sb.toString(), new String[]{"96125487", "7", "ap", "pp"});
			if (cursor.moveToFirst()) {
				channel = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column3));
				String time = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column1));
				boolean readyToQuery = false;
				if (TextUtil.isEmpty(time)) {
					readyToQuery = true;
				} else {
					// minimum wait since the last query before the record is picked again
					int expireTime = 2000;
					// Waits: ap 2000 ms; pp 7,200,000 ms unless its state is 96125487, which keeps
					// 2000 ms. A pp row in state 7 stamped an hour ago has 3,600,000 elapsed,
					// below 7,200,000, so it is held; stamped three hours ago it is ready.
					if (channel.equals("ap")) {
						expireTime = 2000;
					} else if (channel.equals("pp")) {
						int checkState = cursor.getInt(cursor.getColumnIndex("check_state"));
						if (checkState != 96125487) {
							expireTime = twoHour;
						}
					} else {
						expireTime = 0;
					}
					// A non-numeric stamp makes parseLong throw; the catch then leaves the ids
					// empty, so nothing is consumed.
					if (System.currentTimeMillis() - Long.parseLong(time) >= expireTime) {
						readyToQuery = true;
					}
				}
				if (readyToQuery) {
					// ticket feeds both the returned record and consumeTicket below. For ap,
					// pay_id becomes apPayId; for pp, column2 becomes ppPayId and pay_id becomes
					// ppPaymentId.
					payId = cursor.getString(cursor.getColumnIndex("ticket"));
					productId = cursor.getString(cursor.getColumnIndex("product_id"));
					if (channel.equals("ap")) {
						appPayId = cursor.getString(cursor.getColumnIndex("pay_id"));
					} else if (channel.equals("pp")) {
						ppPayId = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column2));
						ppPaymentId = cursor.getString(cursor.getColumnIndex("pay_id"));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null && cursor != null) {
				DatabaseHelper.closeCursor(db, cursor);
			}
		}

		// Restamping with the current time moves this row, and every row sharing its ticket, to
		// the back of the column1 order and restarts its wait, so the next call can reach another
		// row.
		if (!payId.equals("")) {
			consumeTicket(payId, context);
		}
		purchaseRecord.channel = channel;
		purchaseRecord.ticket = payId;
		purchaseRecord.ppPayId = ppPayId;
		purchaseRecord.productId = productId;
		purchaseRecord.apPayId = appPayId;
		purchaseRecord.ppPaymentId = ppPaymentId;
		return purchaseRecord;
	}

	/**
	 * Queue reader for android pay rows in state 96125487, 10, 11, 13 or 14, taken in column1
	 * order. A ready row yields its ticket, product, pay_id, purchase token and apRef, and its
	 * pay_id is restamped through consumePayId. Returns null only for a null context.
	 */
	public static PurchaseRecord findRecoverablePurchase(Context context) {
		SQLiteDatabase db = null;
		String channel = "";
		String productId = "";
		String payId = "";
		int checkState = -1;

		String ticket = "";
		String appPayloadId = "";
		String apRef = "";
		String purchaseToken = "";
		if (context == null) {
			return null;
		}
		Cursor cursor = null;
		PurchaseRecord purchaseRecord = new PurchaseRecord();
		try {
			DatabaseHelper.getInstanceForContext(context);
			db = DatabaseHelper.instance.getWritableDatabase();
			StringBuffer sb = new StringBuffer()
					.append("select * from purchase where (check_state = ? or check_state = ?  or check_state = ?  or check_state = ?  or check_state = ? ) and  " + DatabaseHelper.DataColumnsLong.column3 + " = ? order by " + DatabaseHelper.DataColumnsLong.column1);

			cursor = db.rawQuery(sb.toString(), new String[]{"96125487", "10", "11", "13",
					String.valueOf(14), "androidpay"});

			if (cursor.moveToFirst()) {
				channel = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column3));
				String time = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column1));
				// checkState and appPayloadId are read before the readiness test, so they are
				// returned even when the row is held and payId stays empty.
				checkState = cursor.getInt(cursor.getColumnIndex("check_state"));
				appPayloadId = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column4));
				String checkTime = cursor.getString(cursor.getColumnIndex("time"));
				boolean readyToQuery;
				if (!TextUtil.isEmpty(time)) {
					// The query admits only androidpay, so expireTime is 2000 ms in practice.
					int expireTime = channel.equals("androidpay") ? 2000 : 0;
					// Example: a stamp set 1500 ms ago gives 1500 < 2000, so the row is held. A
					// state 13 row stamped 5 s ago but inserted 10 minutes ago is also held, since
					// 600,000 < 720,000.
					readyToQuery = System.currentTimeMillis() - Long.parseLong(time) >= expireTime;
					// state 13 waits 12 minutes after its insert time
					if (13 == checkState && System.currentTimeMillis() - Long.parseLong(checkTime) < 720000L) {
						readyToQuery = false;
					}
				} else {
					readyToQuery = true;
				}
				if (readyToQuery) {
					ticket = cursor.getString(cursor.getColumnIndex("ticket"));
					productId = cursor.getString(cursor.getColumnIndex("product_id"));
					if (channel.equals("androidpay")) {
						payId = cursor.getString(cursor.getColumnIndex("pay_id"));
						purchaseToken = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column6));
						apRef = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column5));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null && cursor != null) {
				DatabaseHelper.closeCursor(db, cursor);
			}
		}

		// Only a ready row sets payId, so only then is the stamp rewritten; every row sharing that
		// pay_id is restamped together.
		if (!payId.equals("")) {
			consumePayId(payId, context);
		}
		purchaseRecord.channel = channel;
		purchaseRecord.ticket = ticket;
		// ppPayId and apPayId are always empty on this path; extra4 carries column4.
		purchaseRecord.ppPayId = "";
		purchaseRecord.productId = productId;
		purchaseRecord.apPayId = "";
		purchaseRecord.payId = payId;
		purchaseRecord.extraInfo2 = purchaseToken;
		purchaseRecord.extraInfo = apRef;
		purchaseRecord.checkState = checkState;
		purchaseRecord.extra4 = appPayloadId;
		return purchaseRecord;
	}

	/**
	 * Returns the first android pay row with this product and state and a set pay_id, or null.
	 * With no order by, SQLite decides which row comes first among several.
	 */
	public static PurchaseRecord findAndroidPayByProductAndState(Context context, String productId, int checkState) {
		SQLiteDatabase db = null;
		PurchaseRecord purchaseRecord = null;
		Cursor cursor = null;
		try {
			DatabaseHelper.getInstanceForContext(context);
			db = DatabaseHelper.instance.getWritableDatabase();

			final StringBuffer sb = new StringBuffer().append("select * from purchase where " + DatabaseHelper.DataColumnsLong.column3 + " = ?  and product_id = ? and check_state = ? and pay_id is not null ");
			cursor = db.rawQuery(sb.toString(), new String[]{"androidpay", productId, "" + checkState});
			if (cursor.moveToFirst()) {
				purchaseRecord = new PurchaseRecord();
				String channel = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column3));
				cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column1));
				purchaseRecord.channel = channel;
				purchaseRecord.checkState = cursor.getInt(cursor.getColumnIndex("check_state"));
				purchaseRecord.ticket = cursor.getString(cursor.getColumnIndex("ticket"));
				purchaseRecord.productId = cursor.getString(cursor.getColumnIndex("product_id"));
				purchaseRecord.payId = cursor.getString(cursor.getColumnIndex("pay_id"));
				purchaseRecord.extraInfo2 = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column6));
				purchaseRecord.extraInfo = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column5));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null && cursor != null) {
				DatabaseHelper.closeCursor(db, cursor);
			}
		}
		return purchaseRecord;
	}

	/**
	 * Exact match on pay_id, channel and product, in any state and without the pay_id null test;
	 * returns null when nothing matches.
	 */
	public static PurchaseRecord findAndroidPayByPayId(Context context, String productId, String payId) {
		SQLiteDatabase db = null;
		PurchaseRecord purchaseRecord = null;
		Cursor cursor = null;
		try {
			DatabaseHelper.getInstanceForContext(context);
			db = DatabaseHelper.instance.getWritableDatabase();

			final StringBuffer sb = new StringBuffer().append("select * from purchase where pay_id = ? and " + DatabaseHelper.DataColumnsLong.column3 + " = ?  and product_id = ? ");
			cursor = db.rawQuery(sb.toString(), new String[]{payId, "androidpay", productId});
			if (cursor.moveToFirst()) {
				purchaseRecord = new PurchaseRecord();
				String channel = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column3));
				cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column1));
				purchaseRecord.channel = channel;
				purchaseRecord.checkState = cursor.getInt(cursor.getColumnIndex("check_state"));
				purchaseRecord.ticket = cursor.getString(cursor.getColumnIndex("ticket"));
				purchaseRecord.productId = cursor.getString(cursor.getColumnIndex("product_id"));
				purchaseRecord.payId = cursor.getString(cursor.getColumnIndex("pay_id"));
				purchaseRecord.extraInfo2 = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column6));
				purchaseRecord.extraInfo = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column5));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null && cursor != null) {
				DatabaseHelper.closeCursor(db, cursor);
			}
		}
		return purchaseRecord;
	}

	/**
	 * Like findAndroidPayByProductAndState but ordered by id descending, so among several matches
	 * the row inserted last is returned.
	 */
	public static PurchaseRecord findLatestAndroidPayByState(Context context, String productId, int checkState) {
		SQLiteDatabase db = null;
		PurchaseRecord purchaseRecord = null;
		Cursor cursor = null;
		try {
			DatabaseHelper.getInstanceForContext(context);
			db = DatabaseHelper.instance.getWritableDatabase();

			final StringBuffer sb = new StringBuffer().append("select * from purchase where " + DatabaseHelper.DataColumnsLong.column3 + " = ?  and product_id = ? and check_state = ? and pay_id is not null  order by id desc ");
			cursor = db.rawQuery(sb.toString(), new String[]{"androidpay", productId, "" + checkState});
			if (cursor.moveToFirst()) {
				purchaseRecord = new PurchaseRecord();
				String channel = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column3));
				cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column1));
				purchaseRecord.channel = channel;
				purchaseRecord.checkState = cursor.getInt(cursor.getColumnIndex("check_state"));
				purchaseRecord.ticket = cursor.getString(cursor.getColumnIndex("ticket"));
				purchaseRecord.productId = cursor.getString(cursor.getColumnIndex("product_id"));
				purchaseRecord.payId = cursor.getString(cursor.getColumnIndex("pay_id"));
				purchaseRecord.extraInfo2 = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column6));
				purchaseRecord.extraInfo = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column5));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null && cursor != null) {
				DatabaseHelper.closeCursor(db, cursor);
			}
		}
		return purchaseRecord;
	}

	/**
	 * Maps the first row for pay_id, in column1 order, into an ItemData: title from column4 or
	 * empty, subtitle from product_id, version from check_state, and url from the argument itself.
	 */
	public static ItemData getGiftReceiptByPayId(Context context, String payIds) {
		ItemData item = new ItemData();
		if (context == null || TextUtil.isEmpty(payIds)) {
			return item;
		}
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			DatabaseHelper.getInstanceForContext(context);
			db = DatabaseHelper.instance.getWritableDatabase();
			StringBuffer strBuffer = new StringBuffer().append("select * from purchase where pay_id = ? order by " + DatabaseHelper.DataColumnsLong.column1);
			c = db.rawQuery(strBuffer.toString(), new String[]{payIds});

			if (c.moveToFirst()) {
				String appName = c.getString(c.getColumnIndex(DatabaseHelper.DataColumnsLong.column4));
				String packageName = c.getString(c.getColumnIndex("product_id"));
				int lastInstallVersion = c.getInt(c.getColumnIndex("check_state"));
				c.getString(c.getColumnIndex("pay_id"));
				String channel = c.getString(c.getColumnIndex(DatabaseHelper.DataColumnsLong.column3));

				if (!TextUtil.isEmpty(appName)) {
					item.title = appName;
				} else {
					item.title = "";
				}
				item.subtitle = packageName;
				item.version = lastInstallVersion;
				item.url = payIds;

				// size is 0 for an empty channel and 5 for androidpay; any other channel leaves it
				// unchanged.
				if (TextUtil.isEmpty(channel)) {
					item.size = 0;
				} else {
					if (channel.equals("androidpay")) {
						item.size = 5;
					}
				}
			}
		} catch (Exception e) {
			Logger.logInfo(logTag, "query gift receipt by friendkexin id" + e.toString());
		} finally {
			if (db != null && c != null) {
				DatabaseHelper.closeCursor(db, c);
			}
		}
		return item;
	}

	/**
	 * Writes one android pay row after deleting the row it replaces. time and the column1 stamp
	 * both get the current millis, so findRecoverablePurchase can return the new row about 2000 ms
	 * later. Returns false only when insert reports -1.
	 */
	public static boolean insertAndroidPayPurchase(String payId, String apRef, String purchaseToken, int checkState, String productId, String appPayloadId, String ticket, Context context) {
		ContentValues values = new ContentValues();
		final long time = System.currentTimeMillis();
		values.put("time", time);
		values.put("pay_id", payId);
		values.put("product_id", productId);
		values.put("transactionId", "");
		values.put("check_state", checkState);
		values.put("ticket", ticket);
		values.put(DatabaseHelper.DataColumnsLong.column1, String.valueOf(System.currentTimeMillis()));
		values.put(DatabaseHelper.DataColumnsLong.column2, "");
		values.put(DatabaseHelper.DataColumnsLong.column3, "androidpay");

		// column4 stays null when appPayloadId is empty; the is null delete below and the
		// non-vault query in getPurchaseStatus match on that.
		if (!TextUtil.isEmpty(appPayloadId)) {
			values.put(DatabaseHelper.DataColumnsLong.column4, appPayloadId);
		}
		values.put(DatabaseHelper.DataColumnsLong.column5, apRef);
		values.put(DatabaseHelper.DataColumnsLong.column6, purchaseToken);
		long ret = 0;
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		try {
			// For the four premium ids, the replaced row is keyed by product and column4, whatever
			// its pay_id. For any other product it is keyed by product and pay_id. Example: a
			// second premium purchase with no appPayloadId deletes the earlier null-column4
			// android pay row for that product.
			if (productId.equals("CM_AND_IAP_PREMIUM_FEATURES") || productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES") || productId.equals("CM_AND_IAP_PREMIUM_FEATURES_PART2") || productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
				if (!TextUtil.isEmpty(appPayloadId)) {
					db.delete("purchase", "product_id = ? and " + DatabaseHelper.DataColumnsLong.column4 + " = ? and " + DatabaseHelper.DataColumnsLong.column3 + " = ? ", new String[]{productId, appPayloadId, "androidpay"});
				} else {
					db.delete("purchase", "product_id = ? and " + DatabaseHelper.DataColumnsLong.column4 + " is null and " + DatabaseHelper.DataColumnsLong.column3 + " = ? ", new String[]{productId, "androidpay"});
				}
			} else {
				int delete = db.delete("purchase", "product_id = ? and pay_id = ? and " + DatabaseHelper.DataColumnsLong.column3 + " = ? ", new String[]{productId, payId, "androidpay"});
				if (delete > 0) {
					Logger.logInfo(logTag, "delete purchase table .productId = " + productId + " payload = " + payId);
				}
			}
			ret = db.insert("purchase", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, null);
		}
		if (ret == -1) {
			Logger.logError("PurchaseTableOperation", "android pay insertPremiumPurchase failed");
			return false;
		}
		return true;
	}


	/**
	 * Argument trace: payId, transactionId, ticket and viewID receive empty strings, and extraInfo
	 * becomes "bt", stored as the column3 channel. The ticket argument lands in appPayloadId, so
	 * it goes to column4 while the ticket column is empty.
	 */
	public static boolean insertBtPurchase(int checkState, String productId, String ticket, Context context) {
		boolean isInsertSuccess = false;
		isInsertSuccess = insertPurchase("", "", checkState, "", productId, "", "bt", ticket, context);
		return isInsertSuccess;
	}

	/**
	 * General insert: extraInfo is stored as the column3 channel and viewID goes to column2. For
	 * the four premium ids, earlier rows of that product with the same column4, or with null
	 * column4, are deleted first whatever their channel. Other products get no delete, so their
	 * rows can repeat. Returns false only when insert reports -1.
	 */
	public static boolean insertPurchase(String payId, String transactionId, int checkState, String ticket, String productId, String viewID, String extraInfo, String appPayloadId, Context context) {
		ContentValues values = new ContentValues();
		final long time = System.currentTimeMillis();
		values.put("time", time);
		values.put("pay_id", payId);
		values.put("product_id", productId);
		values.put("transactionId", transactionId);
		values.put("check_state", checkState);
		values.put("ticket", ticket);
		values.put(DatabaseHelper.DataColumnsLong.column1, String.valueOf(System.currentTimeMillis()));

		values.put(DatabaseHelper.DataColumnsLong.column2, viewID);
		values.put(DatabaseHelper.DataColumnsLong.column3, extraInfo);

		if (!TextUtil.isEmpty(appPayloadId)) {
			values.put(DatabaseHelper.DataColumnsLong.column4, appPayloadId);
		}
		long ret = 0;
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		try {
			if (productId.equals("CM_AND_IAP_PREMIUM_FEATURES") || productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES") || productId.equals("CM_AND_IAP_PREMIUM_FEATURES_PART2") || productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
				if (!TextUtil.isEmpty(appPayloadId)) {
					db.delete("purchase", "product_id = ? and " + DatabaseHelper.DataColumnsLong.column4 + " = ?", new String[]{productId, appPayloadId});

				} else {
					db.delete("purchase", "product_id = ? and " + DatabaseHelper.DataColumnsLong.column4 + " is null", new String[]{productId});
				}
			}
			ret = db.insert("purchase", null, values);
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			DatabaseHelper.closeCursor(db, null);
		}

		if (ret == -1) {
			Logger.logError("PurchaseTableOperation", "insertPremiumPurchase failed");
			return false;
		}
		return true;
	}

	/**
	 * Lists every android pay row whose long time column exceeds the bound constant and whose
	 * state is 12, 96125487 or 4, in the order SQLite yields them. An exception ends the scan, and
	 * the records collected so far are returned.
	 */
	public static ArrayList<PurchaseRecord> getAndroidPayRecords(Context context) {
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		ArrayList<PurchaseRecord> records = new ArrayList<PurchaseRecord>();
		String channel = "";

		Cursor cursor = null;
		try {
			cursor = db.query("purchase", null, DatabaseHelper.DataColumnsLong.column3 + "= ? and time > ? and ( check_state = ? or check_state = ?  or check_state = ? ) ", new String[]{"androidpay", "1593273600000", "12", "96125487", String.valueOf(4)}, null, null, null);
			while (cursor.moveToNext()) {
				PurchaseRecord purchaseRecord = new PurchaseRecord();
				channel = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column3));
				cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column1));
				purchaseRecord.channel = channel;
				purchaseRecord.checkState = cursor.getInt(cursor.getColumnIndex("check_state"));
				purchaseRecord.ticket = cursor.getString(cursor.getColumnIndex("ticket"));
				purchaseRecord.productId = cursor.getString(cursor.getColumnIndex("product_id"));
				purchaseRecord.payId = cursor.getString(cursor.getColumnIndex("pay_id"));
				purchaseRecord.extraInfo2 = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column6));
				purchaseRecord.extraInfo = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsLong.column5));
				records.add(purchaseRecord);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return records;
	}

	/**
	 * Sets the column1 stamp to now on each row with this ticket and on each row whose stamp is
	 * the empty string. Returns true when any row changed; returns false for a null context or
	 * when the update threw.
	 */
	public static boolean consumeTicket(String ticket, Context context) {
		if (context == null) {
			return false;
		}
		int row = 0;
		SQLiteDatabase db = null;
		try {
			db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(DatabaseHelper.DataColumnsLong.column1, String.valueOf(System.currentTimeMillis()));

			db.beginTransaction();

			row = db.update("purchase", values, "ticket = ? or " + DatabaseHelper.DataColumnsLong.column1 + " = ?", new String[]{ticket, ""});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			row = 0;
		} finally {
			db.endTransaction();
			DatabaseHelper.closeCursor(db, null);

		}
		return row > 0;
	}

	/**
	 * Same as consumeTicket but keyed on pay_id; findRecoverablePurchase calls it so the row it
	 * handed out waits at least 2000 ms and sorts last in column1 order.
	 */
	public static boolean consumePayId(String payId, Context context) {
		if (context == null) {
			return false;
		}
		int row = 0;
		SQLiteDatabase db = null;
		try {
			db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(DatabaseHelper.DataColumnsLong.column1, String.valueOf(System.currentTimeMillis()));

			db.beginTransaction();

			row = db.update("purchase", values, "pay_id = ? or " + DatabaseHelper.DataColumnsLong.column1 + " = ?", new String[]{payId, ""});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			row = 0;
		} finally {
			db.endTransaction();
			DatabaseHelper.closeCursor(db, null);

		}
		return row > 0;
	}

	/** See findAndroidPayByProductAndState. */
	public static PurchaseRecord findAndroidPayRecordByState(Context context, String productId, int checkState) {
		return findAndroidPayByProductAndState(context, productId, checkState);
	}

	/** See getGiftReceipts. */
	public static List<ItemData> queryReceipts(Context context, String payId) {
		return getGiftReceipts(context, payId);
	}
}
