/*
 * Moves call history between a per-user database and a backup database, both opened by key through
 * DatabaseManager. Private history in tb_private_history is saved and loaded as HistoryBean
 * objects, with phone numbers encrypted per authority id. loadFriendsFromHistory turns those beans
 * into Friend entries, naming each one from hidden contacts or device contacts. saveBriveToHistory
 * and loadBriveToHistory carry Friend history through KBriveToCallHistoryTable as text columns,
 * and saveCallHistory and loadCallHistory do the same for CallRecord rows through
 * callHistoryTable. saveCallLog and loadCallLogs store and read calllog rows, keeping only rows
 * that match a friend. Every method that opens a database releases it through a closeCursor
 * helper.
 */
package album.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.call.media.CallPlusManager;
import app.callhistory.CallRecord;
import app.contacts.Contact;
import app.friends.FriendList2;
import app.telvivex.db.DatabaseHelper;
import app.telvivex.db.HiddenContactDao2;
import app.session.UserSession;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.telvivex.bean.HistoryBean;

public class CallHistoryDb {

    /**
     * Returns null when the key is empty or no backup database is available. Otherwise it returns
     * a list, which is empty when the table has no rows. If reading throws partway, the beans
     * built up to that point are still returned.
     */
    public static List<HistoryBean> loadBriveToHistory(String key) {

        if (TextUtil.isEmpty(key)) {
            return null;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(key);
        if (db == null) {
            DatabaseManager.closeCursor(db, null);
            return null;
        }

        List<HistoryBean> historyBeans = null;
        Cursor cursor = null;

        try {
            historyBeans = new ArrayList<>();
            cursor = db.query("KBriveToCallHistoryTable",
                    null, null, null, null, null, null);

            if (cursor != null) {

                int authorityIdIdx = cursor
                        .getColumnIndex("BriveToHistory_field2");

                int myPhoneIdx = cursor
                        .getColumnIndex("BriveToHistory_field5");

                int friendPhoneIdx = cursor
                        .getColumnIndex("BriveToHistory_field6");

                cursor.getColumnIndex("BriveToHistory_field8");

                cursor.getColumnIndex("BriveToHistory_field9");

                int callTimeIdx = cursor
                        .getColumnIndex("BriveToHistory_field10");

                int callDurationIdx = cursor
                        .getColumnIndex("BriveToHistory_field11");

                cursor.getColumnIndex("CallHistory_field12");

                // The cursor starts before the first row, so moveToNext visits each row once, in
                // table order.
                while (cursor.moveToNext()) {

                    HistoryBean historyBean = new HistoryBean();
                    historyBean.authorityId = cursor.getInt(authorityIdIdx); // PrivatePhoneNumber
                    // Belong To
                    historyBean.rawNumber = cursor.getString(myPhoneIdx); // my phone
                    historyBean.normalizedNumber = cursor.getString(friendPhoneIdx); // friend phone
                    // field10 holds seconds as text and may have a fraction. For example,
                    // "1500000000.5" becomes 1500000000500 ms. saveBriveToHistory writes
                    // callTime / 1000, so sub-second parts do not survive a round trip.
                    historyBean.lastSeenTime = (long) (Double.valueOf(cursor.getString(callTimeIdx)) * 1000);

                    // the column holds either a status word or the call duration
                    String status = cursor.getString(callDurationIdx);
                    // Rows written by saveBriveToHistory come back with new types. Type 0
                    // ("missed") reads as -1, and type 4 ("Declined") reads as -2. Any text not
                    // listed here counts as an answered call and is parsed as a duration.
                    if(status.equals("Declined"))
                        historyBean.subType = -2;
                    else if(status.equals("missed"))
                        historyBean.subType = -1;
                    else if(status.equals("Unanswered"))
                        historyBean.subType = 2;
                    else if(status.equals("Declined"))
                        historyBean.subType = 4;
                    else {
                        // Any other text is treated as a duration. For example, "01:30" gives
                        // 90000 ms from parseDurationMillis, and dividing by 1000 stores 90 in
                        // firstSeenTime. Text without a colon, or with a non-numeric part, stores
                        // 0.
                        historyBean.subType = 1;
                        historyBean.firstSeenTime = parseDurationMillis(status) / 1000;
                    }

                    // A prefix check on rawNumber sets areaCodeLength to 86 or to 1. A null
                    // rawNumber throws here, and the catch then ends the load with the rows read
                    // so far.
                    if (historyBean.rawNumber.startsWith("+86") || historyBean.rawNumber.startsWith("86")) {
                        historyBean.areaCodeLength = 86;
                    } else {
                        historyBean.areaCodeLength = 1;
                    }

                    // The same check on normalizedNumber sets countryCodeLength. For example,
                    // "86123" gives 86 and "+1555" gives 1.
                    if (historyBean.normalizedNumber.startsWith("+86") || historyBean.normalizedNumber.startsWith("86")) {
                        historyBean.countryCodeLength = 86;
                    } else {
                        historyBean.countryCodeLength = 1;
                    }

                    historyBeans.add(historyBean);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, cursor);
        }
        return historyBeans;
    }

    /**
     * Returns one HistoryBean per row, newest call_time first, keeping only rows whose decoded
     * friend number passes the check below. It returns null when there is no database or the query
     * gives no cursor. If reading throws, it returns the list built so far.
     */
    public final static ArrayList<HistoryBean> loadPrivateHistory(String userId) {

        ArrayList<HistoryBean> list = new ArrayList<>();

        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(userId);
        if (db == null) {
            DatabaseManager.closeCursor(db, null);
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("tb_private_history",
                    null, null, null, null, null, "call_time desc");

            if (cursor != null) {
                // 用户对应私号id
                int authorityIdIdx = cursor
                        .getColumnIndex("userId");

                // 通话时长
                int callLengthIdx = cursor
                        .getColumnIndex("call_length");
                // 通话类型
                int callTypeIdx = cursor
                        .getColumnIndex("call_type");

                // 自己的本机号码
                int myPhoneIdx = cursor
                        .getColumnIndex("myPhone");
                // 对方的本机号码
                int friendPhoneIdx = cursor
                        .getColumnIndex("friendPhone");

                //呼叫时间
                int callTime = cursor.getColumnIndex("call_time");

                // These two columns fill countryCodeLength and areaCodeLength below. This is the
                // same pairing savePrivateHistory writes, so the fields keep their values across a
                // save and load.
                int friend_countrycode = cursor.getColumnIndex("friend_country_code");
                int my_country_code = cursor.getColumnIndex("my_country_code");

	            // Allows only digits and the characters p, w, #, + and *. Because of the ^ and $
	            // anchors, find() has to match the whole string, so "123a45" is rejected.
	            Pattern regex = Pattern.compile("^[0-9pw#+*]+$");

	            while (cursor.moveToNext()) {
                    HistoryBean historyBean = new HistoryBean();

                    historyBean.authorityId = cursor.getInt(authorityIdIdx); // PrivatePhoneNumber
                    // Belong To
                    String userID = historyBean.authorityId+"";
				    // savePrivateHistory encrypts both numbers with encryptPhoneForLocal, using
				    // the authority id as text. The same string is therefore the key that
				    // decodeNumber needs here.
				    historyBean.normalizedNumber = historyBean.decodeNumber(userID, cursor.getString(friendPhoneIdx));

					// skip rows whose friend number is not a dialable number
					if(TextUtil.isEmpty(historyBean.normalizedNumber) || historyBean.normalizedNumber.length() < 5
	                            || !regex.matcher(historyBean.normalizedNumber).find()){
						// Examples of dropped rows: "1234" is shorter than 5 characters, and
						// "12-345" contains a character outside the allowed set.
						continue;
					}

				    historyBean.subType = cursor.getInt(callTypeIdx);
	                // Types 0 and 4 count as incoming, the same pair saveBriveToHistory
	                // flags in field9. Each bean is one row, so this adds one per row.
	                if (historyBean.subType == 0
	                        || historyBean.subType == 4) {
		                historyBean.callCount++;
	                }

	                // call_length comes back as firstSeenTime, which is exactly the field
	                // savePrivateHistory writes into that column.
	                historyBean.firstSeenTime = cursor.getLong(callLengthIdx);
				    historyBean.rawNumber = historyBean.decodeNumber(userID, cursor.getString(myPhoneIdx));
                    historyBean.countryCodeLength = cursor.getInt(friend_countrycode);
                    historyBean.areaCodeLength = cursor.getInt(my_country_code);
                    // call_time is returned exactly as it was stored, because savePrivateHistory
                    // writes lastSeenTime without changing its unit.
                    historyBean.lastSeenTime = cursor.getLong(callTime);


                    list.add(historyBean);
                }
            } else {
                // Returning from inside try still runs the finally block, so the database is
                // released.
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, cursor);
        }

        return list;
    }

	/**
	 * "00:30" -> 30000 "01:59" -> 119000
	 */
	public static long parseDurationMillis(String duration) {

		// Seconds add up in an int. Any shape other than two or three colon-separated parts, any
		// non-integer part, or a null input leaves the count at 0. Example: "01:02:03" gives
		// (1*60+2)*60+3 = 3723 s, which is 3723000 ms.
		int second = 0;
		try {
			String[] array = duration.split(":");
			if (array.length == 2) {
				// 00:10
				second = Integer.parseInt(array[0]) * 60
						+ Integer.parseInt(array[1]);
			} else if (array.length == 3) {
				// 00:00:10
				second = (Integer.parseInt(array[0]) * 60
						+ Integer.parseInt(array[1])) * 60
						+ Integer.parseInt(array[2]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Multiplying by 1000L widens to long before the multiplication, so large second counts do
		// not wrap around as an int.
		long milliseconds = second * 1000L;

		return milliseconds;
	}

    /**
     * Returns null when private history yields no beans, for example when there is no database, no
     * cursor, or every row was filtered out. Otherwise it returns one Friend per bean, in the same
     * newest-first order.
     */
    public static final ArrayList<Friend> loadFriendsFromHistory(String userID) {

        ArrayList<HistoryBean> list = loadPrivateHistory(userID);
        if (list == null) {
            return null;
        }
        if (list.isEmpty()) {
            return null;
        }

        int size = list.size();
        ArrayList<Friend> friendsList = new ArrayList<>();
        Context context = UserSession.getInstance().getAppContext();
        for (int i = 0; i < size; i++) {

            HistoryBean historyBean = list.get(i);
            Friend friend = new Friend();

            // 查找数据库中是否存在，存在显示名字，不存在显示电话号码
            Contact contact = HiddenContactDao2.findContactByPhoneNumber(
                    historyBean.normalizedNumber, context);

            // Names are looked up in two steps: the hidden-contact lookup runs first, and device
            // contacts are searched only when it finds nothing. Only a device hit marks the bean
            // selected. With no hit at all, displayNumber and historyId keep whatever the bean
            // already had.
            if (contact == null) {
                // 再查找本机是否存在
                HistoryBean bean = TelviVexUtil.findContactByNumber(
                        context, historyBean.normalizedNumber);
                if (bean != null) {
                    historyBean.selected = true;
                    historyBean.displayNumber = bean.getShownNumber();
                    historyBean.historyId = bean.historyId;
                }
            } else {
                historyBean.displayNumber = contact.displayName;
                historyBean.historyId = contact.contactId;
            }

            friend.authorityId = historyBean.authorityId;
            // sortKey and nickName both get the getShownNumber() value, computed after any
            // displayNumber set above.
            friend.sortKey = friend.nickName = historyBean
                    .getShownNumber();
            friend.historyBean = historyBean;
            friendsList.add(friend);
        }
        return friendsList;
    }

    /**
     * Reads calllog rows that have isVoipCall = 1 and keeps those whose kId belongs to a friend in
     * the session's own friend list. Displayed fields come from that friend.
     */
    public static List<CallRecord> loadCallLogs(String key) {

        FriendList2 ownFriends = UserSession
                .getOrCreate(UserSession.getInstance().getAppContext())
                .getOwnFriends();

        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(key);
        if (db == null) {
            DatabaseManager.closeCursor(db, null);
            return null;
        }
        List<CallRecord> records = null;
        Cursor cursor = null;
        try {
            // The orderBy argument is null, so the ORDER BY travels inside the selection text. The
            // statement becomes "... WHERE isVoipCall = ? order by id desc", and newest ids come
            // first.
            records = new ArrayList<>();
            // 获取所有虚拟号码通话记录(isVoipCall=1)
            cursor = db
                    .query("calllog",
                            null,
                            "isVoipCall = ?  order by id desc ",
                            new String[]{String.valueOf(1)}, null, null, null);
            // 1: id
            int calllogIDIdx = cursor.getColumnIndex("id");
            int kIDIdx = cursor.getColumnIndex("kId");
            // 2: 通话日期
            int callDateIdx = cursor.getColumnIndex("callDate");
            // 3: 呼叫时间
            int callTimeIdx = cursor.getColumnIndex("callTime");
            // 4: 呼叫类型
            int callTypeIdx = cursor.getColumnIndex("callType");
            // 5: 是否漏接电话
            int isMissedCallIdx = cursor
                    .getColumnIndex("isMissedCall");
            // 6: 电话号码
            int phoneNumberIdx = cursor.getColumnIndex("phoneNumber");
            // 7: 是否是VOIP通话
            int isVoipCallIdx = cursor.getColumnIndex("isVoipCall");
            // 8: Contact ID
            int contactIdIdx = cursor.getColumnIndex("contactId");
            // 9: 所属虚号ID
            int authorityIdIdx = cursor
                    .getColumnIndex("authorityId");

            CallRecord record;
            while (cursor.moveToNext()) {
                record = new CallRecord();
                // The columns map to fields in the reverse of saveCallLog's mapping: callDate to
                // sortKey, callTime to status, callType to direction, isMissedCall to callType,
                // isVoipCall to state, contactId to groupId, and authorityId to mediaType.
                record.callId = cursor.getInt(calllogIDIdx);
                record.friendId = cursor.getLong(kIDIdx);
                record.sortKey = cursor.getString(callDateIdx);
                record.status = cursor.getString(callTimeIdx);
                record.direction = cursor.getInt(callTypeIdx);
                record.callType = cursor.getInt(isMissedCallIdx);
                record.phoneNumber = cursor.getString(phoneNumberIdx);
                record.state = cursor.getInt(isVoipCallIdx);
                record.groupId = cursor.getInt(contactIdIdx);
                record.mediaType = cursor.getInt(authorityIdIdx);
                // 查询好友，获取好友昵称
                Friend find = ownFriends.findByKid(record.friendId);
                // A row whose kId matches no friend is dropped entirely.
                if (find != null) {
                    record.displayName = find.getName();
                    record.startTime = find.phoId;
                    record.userId = find.userId;
                    records.add(record);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, cursor);
        }
        return records;
    }

    /**
     * 加载私号对应的历史记录
     */
    public static List<CallRecord> loadCallHistory(String dbKey,
                                                   String phoneNumber) {

        // Reads every row of callHistoryTable from the backup database chosen by dbKey. No filter
        // or ordering is applied.
        SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(dbKey);
        if (db == null) {
            DatabaseManager.closeCursor(db, null);
            return null;
        }
        List<CallRecord> records = null;
        Cursor cursor = null;
        try {
            records = new ArrayList<>();
            cursor = db.query("callHistoryTable", null, null, null, null, null, null);
            if (cursor != null) {
                // 私号id
                int telviVexIDIdx = cursor.getColumnIndex("CallHistory_field2");
                int userIdIdx = cursor.getColumnIndex("CallHistory_field3");
                // 通话类型
                int calllogTypeIdx = cursor.getColumnIndex("CallHistory_field4");
                int isMissedCallIdx = cursor.getColumnIndex("CallHistory_field5");
                // 通话日期
                int callDateIdx = cursor.getColumnIndex("CallHistory_field6");
                // 呼叫时间
                int callTimeIdx = cursor.getColumnIndex("CallHistory_field7");
                cursor.getColumnIndex("CallHistory_field8");
                while (cursor.moveToNext()) {
                    CallRecord record = new CallRecord();
                    // CallHistory_field3 holds the friend's user id as text. Null or non-numeric
                    // text makes parseLong throw, and the catch then ends the load with the
                    // records gathered so far.
                    long friendUserId = Long.parseLong(cursor.getString(userIdIdx));
                    Friend find = UserSession.getInstance().getOwnFriends().findByUserId(friendUserId);
                    if (find != null) {
                        record.friendId = find.kID;
                        record.sortKey = cursor.getString(callDateIdx);
                        record.status = cursor.getString(callTimeIdx);
                        int type = cursor.getInt(calllogTypeIdx);
                        // This reverses saveCallHistory's coding. Stored 1 becomes direction 2,
                        // and stored 0 becomes direction 1, so a saved direction of 4 comes back
                        // as 1. Any other stored value leaves direction unassigned here.
                        if (type == 1) {
                            record.direction = 2;
                        } else if (type == 0) {
                            record.direction = 1;
                        }
                        record.callType = cursor.getInt(isMissedCallIdx);
                        // Fixed values fill the fields that saveCallLog maps to isVoipCall and
                        // hasRead. Passing these records to saveCallLog therefore writes
                        // isVoipCall 1, the value loadCallLogs selects on, and hasRead 1.
                        record.state = 1;
                        // groupId and friendId come from the matched friend, not from the stored
                        // row.
                        record.groupId = find.contactsId;
                        record.mediaType = cursor.getInt(telviVexIDIdx);
                        record.retryCount = 1;
                        records.add(record);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, cursor);
        }
        return records;
    }

    /**
     * 备份虚拟号码通话历史记录
     */
    public static void saveBriveToHistory(List<Friend> records, String phoneNumber) {

        // A null or empty list writes nothing. Each Friend needs a non-null historyBean, otherwise
        // the catch stops the loop. field1 holds the list index, so it restarts at 0 on every
        // call.
        if (records == null) {
            return;
        }
        if (records.isEmpty()) {
            return;
        }
        SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(
                phoneNumber);
        if (db == null) {
            DatabaseManager.closeCursor(db, null);
            return;
        }
        try {
            for (int i = 0; i < records.size(); i++) {
                Friend record = records.get(i);
                ContentValues values = new ContentValues();
                values.put("BriveToHistory_field1", i);
                values.put("BriveToHistory_field2", record.historyBean.authorityId);

                values.put("BriveToHistory_field3", record.userId);
                values.put("BriveToHistory_field4", record.kID);

                values.put("BriveToHistory_field5", record.historyBean.rawNumber);
                values.put("BriveToHistory_field6", record.historyBean.normalizedNumber);
                values.put("BriveToHistory_field7",
                        record.historyBean.getShownNumber());

                // field8 is 1 only for subType 2. field9 is 1 for subTypes 0 and 4.
                if (record.historyBean.subType == 2) {
                    values.put("BriveToHistory_field8",
                            1);
                } else {
                    values.put("BriveToHistory_field8",
                            0);
                }

                if (record.historyBean.subType == 0
				        || record.historyBean.subType == 4) {
                    values.put("BriveToHistory_field9",
                            1);
                } else {
                    values.put("BriveToHistory_field9",
                            0);
                }

                // Milliseconds are stored as whole seconds. For example, 1500000000999 becomes
                // 1500000000, and loadBriveToHistory multiplies by 1000 to get 1500000000000.
                values.put("BriveToHistory_field10",
						record.historyBean.lastSeenTime / 1000);

				// Maps subType to the field11 text and a status flag. 0 gives "missed"/0; 1 and 3
				// give a formatted duration/1; 2 gives "Unanswered"/0; 4 gives "Declined"/0; -1
				// gives "missed"/1; -2 gives "Declined"/1. Any other subType writes "" and 0,
				// which loadBriveToHistory reads back as subType 1 with duration 0.
				int status = 0;
				String text = "";
				switch (record.historyBean.subType) {
					case 0:
						text = "missed";
						break;
					case 1:
						text = CallPlusManager
								.formatDuration(record.historyBean.firstSeenTime);
						status = 1;
						break;
					case 2:
						text = "Unanswered";
						status = 0;
						break;
					case 3:
						text = CallPlusManager
								.formatDuration(record.historyBean.firstSeenTime);
						status = 1;
						break;
					case 4:
						text = "Declined";
						break;
					case -1:
						text = "missed";
						status = 1;
						break;
					case -2:
						text = "Declined";
						status = 1;
						break;
				}

                // 判断通话状态
                values.put("BriveToHistory_field11", text);
                // This table's status column uses the CallHistory_field12 name, which is the name
                // loadBriveToHistory looks up.
                values.put("CallHistory_field12", status);

				// Rows are inserted one at a time, so an exception partway keeps the rows already
				// inserted and skips the rest.
				db.insert("KBriveToCallHistoryTable", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, null);
        }
    }

	/**
	 * Returns true only when the insert gives a positive row id. Null arguments, a failed insert
	 * (-1) or any exception return false, and that includes a missing database, which makes the
	 * insert call throw. Numbers are encrypted with the authority id as text, which is the key
	 * loadPrivateHistory decodes with.
	 */
	public static final boolean savePrivateHistory(HistoryBean bean, String userId) {

		if (userId == null || bean == null) {
			return false;
		}

		SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(userId);
		try {
			ContentValues values = new ContentValues();
			values.put("userId", bean.authorityId);

			values.put("myPhone", bean.encryptPhoneForLocal(bean.authorityId + "", bean.rawNumber));
			values.put("friendPhone", bean.encryptPhoneForLocal(bean.authorityId + "", bean.normalizedNumber));
			values.put("call_time", bean.lastSeenTime);

			values.put("call_type", bean.subType);
			values.put("call_length", bean.firstSeenTime);

			values.put("friend_country_code", bean.countryCodeLength);
			values.put("my_country_code", bean.areaCodeLength);

			long result = db.insert("tb_private_history", null, values);
			if (result > 0)
				return true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, null);
		}

		return false;
	}

    /**
     * 备份私号对应的历史记录
     */
    public static void saveCallHistory(List<CallRecord> records, String dbKey) {
        // A null or empty list writes nothing. field2 (mediaType) and field3 (userId) are what
        // loadCallHistory reads to set mediaType and to find the friend. field8 stores
        // displayName.
        if (records == null) {
            return;
        }
        if (records.isEmpty()) {
            return;
        }
        SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(dbKey);
        if (db == null) {
            DatabaseManager.closeCursor(db, null);
            return;
        }
        try {
            for (int i = 0; i < records.size(); i++) {
                CallRecord record = records.get(i);
                ContentValues values = new ContentValues();
                values.put("CallHistory_field1", i);
                values.put("CallHistory_field2", record.mediaType);

                values.put("CallHistory_field3", record.userId);

                // Directions 1 and 4 are coded 0, and direction 2 is coded 1. Any other direction
                // leaves CallHistory_field4 out of the row.
                if (record.direction == 1 || record.direction == 4) {
                    values.put("CallHistory_field4", 0);
                } else if (record.direction == 2) {
                    values.put("CallHistory_field4", 1);
                }
                values.put("CallHistory_field5", record.callType);

                values.put("CallHistory_field6", record.sortKey);
                values.put("CallHistory_field7", record.status);
                values.put("CallHistory_field8", record.displayName);

                db.insert("callHistoryTable", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, null);
        }
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert. It returns 0 for null arguments
     * or when an exception is thrown, for example when there is no database. state is stored in
     * isVoipCall, and loadCallLogs later lists only rows where it is 1.
     */
    public static long saveCallLog(CallRecord calllog, String dbKey) {
        long row = 0;
        if (calllog == null || dbKey == null) {
            return row;
        }
        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(dbKey);
        ContentValues values = new ContentValues();
        try {
            values.put("contactId", calllog.groupId);
            values.put("callDate", calllog.sortKey);
            values.put("callTime", calllog.status);
            values.put("kId", calllog.friendId);
            values.put("callType", calllog.direction);
            values.put("isMissedCall", calllog.callType);
            values.put("phoneNumber", calllog.phoneNumber);
            values.put("authorityId", calllog.mediaType);
            values.put("isVoipCall", calllog.state);
            values.put("hasRead", calllog.retryCount);
            row = db.insert("calllog", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, null);
        }
        return row;
    }

}
