package app.telvivex.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.data2.TextHolder;
import app.session.UserSession;
import app.util.Logger;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import ws.cysano.im.telvivex.bean.PhoneBean;

public class TelviVexTableOperation {

	/**
	 * Collects the positive trade numbers for userId from tb_private_number (status 1, payWay 1)
	 * and from the undeleted rows of tb_private_tradeno. The set removes numbers found in both
	 * tables, and the result follows set order, not row order.
	 */
	public static final List<Long> queryNotValidTradeNos(String userId) {
		List<Long> tradeNos = new ArrayList<Long>();

		Logger.logInfo("TelviVexTableOperation", "queryNotValidPhoneNumbers0, userId:" + userId);

		if (TextUtil.isEmpty(userId)) {
			return tradeNos;
		}

		Set<Long> tradeNosSet = new HashSet<Long>();

		Cursor cursor = null;
		SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
		try {
			cursor = db.query("tb_private_number",
			    new String[] {"tradeNo" },
			    "userId=? and status=? and payWay=?",
			    new String[] { userId, String.valueOf(1), String.valueOf(1) },
			    null, null, null);
			if (cursor != null) {
				int tradeNoIndex = cursor.getColumnIndex("tradeNo");
				while (cursor.moveToNext()) {
					long tradeNo = cursor.getLong(tradeNoIndex);

					Logger.logInfo("TelviVexTableOperation", "queryNotValidPhoneNumbers1, tradeNo:" + tradeNos.size());

					// Zero or negative trade numbers are skipped.
					if (tradeNo > 0L)
						tradeNosSet.add(Long.valueOf(tradeNo));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

			Logger.logInfo("TelviVexTableOperation", "queryNotValidPhoneNumbers1, Exception:" + e.getMessage());
		} finally {
			DatabaseTables.closeCursor(db, cursor);
		}
		// The second query opens its own handle, so it still runs when the first one threw.
		db =
		    openDatabase(UserSession.getInstance().getAppContext());
		try {
			cursor = db.rawQuery("select * from tb_private_tradeno where userId=? and is_delete = 0 ",
			    new String[] { userId });
			if (cursor != null) {
				int tradeNoIndex = cursor.getColumnIndex("tradeno");
				while (cursor.moveToNext()) {
					long tradeNo = cursor.getLong(tradeNoIndex);

					Logger.logInfo("TelviVexTableOperation", "queryNotValidPhoneNumbers2, tradeNo:" + tradeNos.size());

					if (tradeNo > 0L)
						tradeNosSet.add(Long.valueOf(tradeNo));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

			Logger.logInfo("TelviVexTableOperation", "queryNotValidPhoneNumbers2, Exception:" + e.getMessage());
		} finally {
			DatabaseTables.closeCursor(db, cursor);
		}

		tradeNos.addAll(tradeNosSet);

		Logger.logInfo("TelviVexTableOperation", "queryNotValidPhoneNumbers, userId:" + userId + ", tradeNos:" + tradeNos.size());

		return tradeNos;
	}

	/**
	 * Returns the notification settings for phoneNumber, creating or extending the stored set when
	 * it is short. Returns an empty list for an empty number or a null cursor; after an exception,
	 * whatever was read so far.
	 */
	public static final ArrayList<TextHolder> queryNotificationSettings(String phoneNumber) {
		ArrayList<TextHolder> notifications = new ArrayList<TextHolder>();

		if (TextUtil.isEmpty(phoneNumber)) {
			return notifications;
		}

		Cursor cursor = null;
		SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
		try {
			cursor = db.query("tb_private_infonotification", null,
			    "phoneNumber=?",
			    new String[] { phoneNumber },
			    null, null, null);
			if (cursor != null) {
				int typeIndex = cursor.getColumnIndex("notification_type");
				int resultIndex = cursor.getColumnIndex("result");
				while (cursor.moveToNext()) {
					TextHolder notification = new TextHolder();
					notification.key = cursor.getString(typeIndex);
					notification.value = cursor.getString(resultIndex);
					notifications.add(notification);
				}

				// Fewer than seven stored rows, including none, means every stored value is
				// discarded and the ten defaults below are returned and persisted. More than seven
				// rows are returned as stored.
				if (notifications.size() < 7) {
					// Incomplete settings: replace them with the defaults
					notifications.clear();

					TextHolder notification = new TextHolder();
					notification.key = "cm:private_sms";
					notification.value = "0";
					notifications.add(notification);

					notification = new TextHolder();
					notification.key = "cm:private_phone";
					notification.value = "0";
					notifications.add(notification);

					notification = new TextHolder();
					notification.key = "cm:private_sms_content";
					notification.value = null;
					notifications.add(notification);

					notification = new TextHolder();
					notification.key = "cm:private_phone_sms_choice";
					notification.value = "0";
					notifications.add(notification);

					notification = new TextHolder();
					notification.key = "cm:private_sms_voice";
					notification.value = "1";
					notifications.add(notification);

					notification = new TextHolder();
					notification.key = "cm:private_phone_call";
					notification.value = null;
					notifications.add(notification);

					notification = new TextHolder();
					notification.key = "cm:private_phone_call_choice";
					notification.value = "0";
					notifications.add(notification);

					notification = new TextHolder();
					notification.key = "private_phone_missed_call";
					notification.value = null;
					notifications.add(notification);

					notification = new TextHolder();
					notification.key = "cm:private_phone_missed_call_choice";
					notification.value = "0";
					notifications.add(notification);

					notification = new TextHolder();
					notification.key = "cm:private_phone_ring";
					notification.value = "default";
					notifications.add(notification);

					saveNotifications(phoneNumber, notifications);
				} else if (notifications.size() == 7) {
					// Older settings: add the matching choice entries
					ArrayList<TextHolder> notificationsClone = (ArrayList<TextHolder>) notifications.clone();

					// The loop walks a shallow clone because entries are appended to notifications
					// inside it. Since both lists hold the same objects, clearing a value here
					// also changes the entry returned.
					for (TextHolder notification : notificationsClone) {
						if (notification.key.equals("private_phone_missed_call")) {
							TextHolder missedCallNum = new TextHolder();
							missedCallNum.key = "cm:private_phone_missed_call_choice";
							// Each of the three matched entries gets a new choice entry: "default"
							// becomes choice "0" with its own value cleared, anything else becomes
							// choice "1". Seven stored entries plus three added gives the ten
							// entries of the full default set.
							if (notification.value.equals("default")) {
								missedCallNum.value = "0";
								notification.value = null;
							} else {
								missedCallNum.value = "1";
							}
							notifications.add(missedCallNum);
						} else if (notification.key.equals("cm:private_phone_call")) {
							TextHolder callNum = new TextHolder();
							callNum.key = "cm:private_phone_call_choice";
							if (notification.value.equals("default")) {
								callNum.value = "0";
								notification.value = null;
							} else {
								callNum.value = "1";
							}
							notifications.add(callNum);
						} else if (notification.key.equals("cm:private_sms_content")) {
							TextHolder smsNum = new TextHolder();
							smsNum.key = "cm:private_phone_sms_choice";
							if (notification.value.equals("default")) {
								smsNum.value = "0";
								notification.value = null;
							} else {
								smsNum.value = "1";
							}
							notifications.add(smsNum);
						}
					}

					saveNotifications(phoneNumber, notifications);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseTables.closeCursor(db, cursor);
		}

		return notifications;
	}

	/**
	 * Returns null for an empty phoneNumber; otherwise always a holder, with null key and value if
	 * the cursor is null.
	 */
	public static final TextHolder queryNotificationSetting(String phoneNumber, String notificationType) {
		TextHolder notification = new TextHolder();

		if (TextUtil.isEmpty(phoneNumber)) {
			return null;
		}

		Cursor cursor = null;
		SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
		try {
			cursor = db.query("tb_private_infonotification", null,
			    "phoneNumber=? and notification_type=?",
			    new String[] { phoneNumber, notificationType },
			    null, null, null);
			if (cursor != null) {
				int typeIndex = cursor.getColumnIndex("notification_type");
				int resultIndex = cursor.getColumnIndex("result");
				// With several matching rows, the last one read wins.
				while (cursor.moveToNext()) {
					notification.key = cursor.getString(typeIndex);
					notification.value = cursor.getString(resultIndex);
				}

				// These defaults match the ones written by queryNotificationSettings. Any type not
				// listed, such as cm:private_sms_voice, defaults to "1".
				if (cursor.getCount() == 0) {
					// No stored row: fall back to the default value for this type
					notification.key = notificationType;
					if ((notificationType.equals("cm:private_sms")) ||
					    (notificationType.equals("cm:private_phone"))) {
						notification.value = "0";
					} else if (notificationType.equals("cm:private_phone_ring")) {
						notification.value = "default";
					} else if ((notificationType.equals("cm:private_sms_content")) ||
					    (notificationType.equals("cm:private_phone_call")) ||
					    (notificationType.equals("private_phone_missed_call"))) {
						notification.value = null;
					} else if ((notificationType.equals("cm:private_phone_call_choice")) ||
					    (notificationType.equals("cm:private_phone_missed_call_choice")) ||
					    (notificationType.equals("cm:private_phone_sms_choice"))) {
						notification.value = "0";
					} else {
						notification.value = "1";
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseTables.closeCursor(db, cursor);
		}

		return notification;
	}

	/**
	 * payWay 1 looks up by tradeNo; payWay 2 or 5 looks up by productId and paymentId. Any other
	 * payWay returns null. Only the first matching row is read.
	 */
	public static final String queryPhoneNumberByTradeNo(String userId, long tradeNo, String productId,
	                                                        String paymentId, int payWay) {

		Logger.logInfo("TelviVexTableOperation", "queryPhoneNumberByTradeNo===, tradeNo:" + tradeNo + ", productId:" + productId +
		           ", paymentId:" + paymentId + ", payWay:" + payWay);

		String phoneNumber = null;

		if (payWay == 1) {
			SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
			Cursor cursor = null;
			try {
				cursor = db.query("tb_private_number", null,
				    "tradeNo=?",
				    new String[] { String.valueOf(tradeNo) },
				    null, null, null);
				if ((cursor != null) && (cursor.moveToFirst())) {
					phoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));

					Logger.logInfo("TelviVexTableOperation", "queryPhoneNumberByTradeNo23, phoneNumber:" + phoneNumber);
				}
			} catch (Exception e) {
				e.printStackTrace();

				Logger.logError("TelviVexTableOperation", "queryPhoneNumberByTradeNo23, e:" + e.getMessage());
			} finally {
				DatabaseTables.closeCursor(db, cursor);
			}
			// Falls back to tb_private_tradeno only when tb_private_number gave no number. That
			// table names the column phone_number rather than phoneNumber.
			if (TextUtil.isEmpty(phoneNumber)) {
				db = openDatabase(UserSession.getInstance().getAppContext());
				try {
					cursor = db.query("tb_private_tradeno", null,
					    "tradeno=?",
					    new String[] { String.valueOf(tradeNo) },
					    null, null, null);
					if ((cursor != null) && (cursor.moveToFirst())) {
						phoneNumber = cursor.getString(cursor
						    .getColumnIndex("phone_number"));

						Logger.logInfo("TelviVexTableOperation", "queryPhoneNumberByTradeNo23, phoneNumber:" + phoneNumber);
					}
				} catch (Exception e) {
					e.printStackTrace();

					Logger.logError("TelviVexTableOperation", "queryPhoneNumberByTradeNo23, e:" + e.getMessage());
				} finally {
					DatabaseTables.closeCursor(db, cursor);
				}
			}
		} else if ((payWay == 2) || (payWay == 5)) {
			SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
			Cursor cursor = null;
			try {
				cursor = db.query("tb_private_number", null,
				    "productId=? and paymentId=?",
				    new String[] { productId,
				        paymentId },
				    null, null, null);
				if ((cursor != null) && (cursor.moveToFirst())) {
					phoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));

					Logger.logInfo("TelviVexTableOperation", "queryPhoneNumberByTradeNo21, phoneNumber:" + phoneNumber);
				}
			} catch (Exception e) {
				e.printStackTrace();

				Logger.logError("TelviVexTableOperation", "queryPhoneNumberByTradeNo21, e:" + e.getMessage());
			} finally {
				DatabaseTables.closeCursor(db, cursor);
			}

			if (TextUtil.isEmpty(phoneNumber)) {
				db = openDatabase(UserSession.getInstance().getAppContext());
				try {
                    cursor = db.query("tb_private_tradeno", null,
                            "productId=? and paymentId=?",
                            new String[] { productId,
                                    paymentId },
                            null, null, null);
                    if ((cursor != null) && (cursor.moveToFirst())) {
                        phoneNumber = cursor.getString(cursor
                                .getColumnIndex("phone_number"));

                        Logger.logInfo("TelviVexTableOperation", "queryPhoneNumberByTradeNo22, phoneNumber:" + phoneNumber);
                    }
				} catch (Exception e) {
					e.printStackTrace();

					Logger.logError("TelviVexTableOperation", "queryPhoneNumberByTradeNo22, e:" + e.getMessage());
				} finally {
					DatabaseTables.closeCursor(db, cursor);
				}
			}
		}

		return phoneNumber;
	}

	/**
	 * Usable needs a bean that is primary or has a positive expireTime. The user must also own at
	 * least one number with status 0, 1 or 2, and a primary bean further needs a secondary number.
	 */
	public static final boolean isPhoneBeanUsable(String userId, PhoneBean phoneBean) {
		if ((phoneBean == null) ||
		    (((!phoneBean.primaryFlag) && (phoneBean.expireTime <= 0L)))) {
			return false;
		}
		if (countPrivateNumbers(userId) <= 0) {
			return false;
		}

		if ((phoneBean.primaryFlag) && (getSecondaryNumber(userId) == null)) {
			return false;
		}

		return true;
	}


	/**
	 * Returns the first bean from queryPhones, or null when there is none.
	 */
	public static final PhoneBean queryFirstPhoneBean(String userId, String uuid) {
		List<PhoneBean> phones = queryPhones(userId, uuid, 0);
		if (phones.isEmpty()) {
			return null;
		}

		return phones.isEmpty() ? null : (PhoneBean) phones.get(0);
	}

	/**
	 * Returns the first bean from queryPhoneNumbers, or null when there is none.
	 */
	public static final PhoneBean queryActivePhoneBean(String userId, String uuid) {
		List<PhoneBean> phones = queryPhoneNumbers(userId, uuid, 0);
		if (phones.isEmpty()) {
			return null;
		}

		return phones.isEmpty() ? null : (PhoneBean) phones.get(0);
	}

	/**
	 * Counts rows with status 0, 1 or 2. Returns 0 on a null cursor or an exception.
	 */
	public static final int countPrivateNumbers(String userId) {
		SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
		Cursor cursor = null;
		try {
			cursor = db.query("tb_private_number", null, "userId=? and status in (?, ?, ?)",
            new String[] { userId, String.valueOf(0), String.valueOf(1), String.valueOf(2) }, null, null, null);

			if (cursor != null) {
				int numRows = 0;
				// getCount gives the full row count; the move only tells an empty result (0) apart
				// from a non-empty one.
				if (cursor.moveToNext()) {
					numRows = cursor.getCount();
				}
				return numRows;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseTables.closeCursor(db, cursor);
		}

		return 0;
	}

	/**
	 * True only when at least one row was deleted. An exception leaves the count at 0 and returns
	 * false.
	 */
	public static final boolean deleteAllTrialCalls()
	{
		SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
		int numRows = 0;
		try {
			numRows += db.delete("tb_private_trialcall", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseTables.closeCursor(db, null);
		}

		return numRows > 0;
	}

	/**
	 * Does nothing for an empty userId. The delete commits only if it did not throw.
	 */
	public static final void deleteTrialCallByPlan(String userId, long planId)
	{
		if (TextUtil.isEmpty(userId)) {
			return;
		}

		SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
		db.beginTransaction();
		try {
			Logger.logInfo("TelviVexTableOperation", userId + ", delete plan id,: " + planId);
			db.delete("tb_private_trialcall", "userId = ? and planId=?", new String[] { userId, "" + planId });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();

			Logger.logError("TelviVexTableOperation", userId + ", delete plan id, e:" + e.getMessage());
		} finally {
			// The transaction is ended before the handle is passed to closeCursor.
			db.endTransaction();
			DatabaseTables.closeCursor(db, null);
		}
	}

}
