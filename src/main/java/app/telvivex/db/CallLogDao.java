/*
 * Stores and reads call-history rows in the SQLite table calllog and converts each row to and from
 * a CallRecord. Every method is static, takes a Context to reach the shared DatabaseHelper, opens
 * a database, runs one delete, query, update or insert, and then passes the database and cursor to
 * DatabaseHelper.closeCursor in a finally block. Exceptions are caught and printed, so callers get
 * a default (false, 0, null, or an empty or partly filled list) instead of an error. Rows are
 * split by isVoipCall: rows with 0 are tied to contacts through contactId, and rows with 1 are
 * tied to friends through kId.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.session.UserSession;
import app.callhistory.CallRecord;
import app.contacts.Contact;
import app.contacts.ContactList;
import app.friends.FriendList2;
import app.guide.GuideManager;
import ws.cysano.im.model.friends.Friend;

/**
 * Column names and CallRecord field names do not match, and the same pairing is used throughout:
 * contactId↔groupId, callDate↔sortKey, callTime↔status, callType↔direction, isMissedCall↔callType,
 * isVoipCall↔state, kId↔friendId, authorityId↔mediaType, and hasRead is written from retryCount.
 * Any new column must be added to insertCallLog and to each reader that needs it.
 */
public class CallLogDao {

  /**
   * Removes every row for one authorityId, voip and non-voip alike, and returns true only if at
   * least one row was deleted.
   */
  public static boolean deleteByAuthorityId(Context context, int authorityId) {

    SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
    // The int is bound as its decimal text, so authorityId 3 becomes the argument "3".
    String[] where = new String[] { authorityId + "" };
    int count;
    try {
      count = db.delete("calllog", "authorityId = ?", where);
    } catch (Exception e) {
      e.printStackTrace();
      // A failed delete is reported the same way as a delete that matched nothing.
      count = 0;
    } finally {
      // There is no cursor for a delete, so null is passed alongside the database.
      DatabaseHelper.closeCursor(db, null);
    }
    return count > 0;
  }

  /**
   * Works like deleteByAuthorityId but keeps voip rows, because the second argument "0" binds
   * isVoipCall.
   */
  public static boolean deleteNonVoipByAuthorityId(Context context, int authorityId) {

    SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
    String[] where = new String[] { authorityId + "", "0" };
    int count;
    try {
      count = db.delete("calllog", "authorityId = ? and isVoipCall = ? ", where);
    } catch (Exception e) {
      e.printStackTrace();
      count = 0;
    } finally {
      DatabaseHelper.closeCursor(db, null);
    }

    return count > 0;
  }

  /**
   * Deletes every row of calllog in one transaction. It returns false only when context is null.
   * Once a context is given, the result is true even if the delete throws.
   */
  public static boolean clearAll(Context context) {
    boolean result = true;
    if(context == null) {
      return false;
    }
    // This call must come before reading DatabaseHelper.instance on the next line, because that
    // static field is read directly rather than taken from the return value.
    DatabaseHelper.getInstanceForContext(context);
    SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
    try {
      db.beginTransaction();
      db.delete("calllog", null, null);
      // Only a delete that completes marks the transaction successful. If delete throws,
      // endTransaction in finally ends the transaction without it being marked successful.
      db.setTransactionSuccessful();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      db.endTransaction();
      DatabaseHelper.closeCursor(db, null);
    }
    return result;
  }

  /**
   * Returns the raw number of deleted rows rather than a boolean. That is 0 when no row has this
   * id or the delete throws, and normally 1 for a primary-key match.
   */
  public static int deleteById(long id, Context context) {

    SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
    String[] where = new String[] { id + "" };
    int count = 0;
    try {
      count = db.delete("calllog", "id = ?", where);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DatabaseHelper.closeCursor(db, null);
    }
    return count;
  }

  /**
   * Deletes only the non-voip rows of one contact under one authority. The third argument "0"
   * fixes isVoipCall, so voip rows with the same contactId stay.
   */
  public static boolean deleteByContactAndAuthority(long contactId, int authorityId, Context context) {
    SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
    String[] where = new String[] { contactId + "", authorityId + "", "0" };
    int count;
    try {
      count = db.delete("calllog",
              "contactId = ? and authorityId = ? and isVoipCall = ? ", where);
    } catch (Exception e) {
      e.printStackTrace();
      count = 0;
    } finally {
      DatabaseHelper.closeCursor(db, null);
    }

    return count > 0;
  }

  /**
   * Removes the rows with this kId under one authority with no isVoipCall filter, so non-voip rows
   * that happen to carry the same kId are removed too.
   */
  public static boolean deleteByKIdAndAuthority(long kId, int authorityId, Context context) {

    SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
    String[] where = new String[] { kId + "", authorityId + "" };
    int count;
    try {
      count = db.delete("calllog", "kId = ? and authorityId = ? ", where);
    } catch (Exception e) {
      e.printStackTrace();
      count = 0;
    } finally {
      DatabaseHelper.closeCursor(db, null);
    }

    return count > 0;
  }

  /**
   * Narrows deletion to one contact's rows with a given phone number. phoneNumber is passed as a
   * bind argument, and a null there makes the bind fail inside the try, so the method returns
   * false.
   */
  public static boolean deleteByContactPhoneAndAuthority(long contactId, String phoneNumber, int authorityId, Context context) {
    SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
    String command = "contactId = ? and phoneNumber = ? and authorityId = ? ";
    String[] where = new String[] { contactId + "", phoneNumber, authorityId + "" };
    int count;
    try {
      count = db.delete("calllog", command, where);
    } catch (Exception e) {
      e.printStackTrace();
      count = 0;
    } finally {
      DatabaseHelper.closeCursor(db, null);
    }

    return count > 0;
  }

  /**
   * Builds the full call list for one authority, both voip and non-voip, and adds a display name
   * to each row from the session's contacts or friends. Rows come back in the order the query
   * returns them, with no ORDER BY.
   */
  public static LinkedList<CallRecord> getCallLogs(Context context, int authorityId) {
    // The contact and friend lists are fetched once before the query, so every row is matched
    // against the same snapshot.
    UserSession session = UserSession.getOrCreate(context);
    ContactList myContactList = session.getContacts();
    FriendList2 ownFriendList = session.getOwnFriends();

    LinkedList<CallRecord> callRecords = new LinkedList<CallRecord>();
    SQLiteDatabase db = null;
    Cursor cursor = null;
    try {
      DatabaseHelper.getInstanceForContext(context);
      db = DatabaseHelper.instance.getWritableDatabase();
      String sql = "select * from calllog where authorityId = ? ";
      cursor = db.rawQuery(sql, new String[] { authorityId + "" });
      if (cursor != null) {
        // Column indexes are looked up once outside the loop, because they stay the same for every
        // row of the cursor.
        int id = cursor.getColumnIndex("id");
        int contactId = cursor.getColumnIndex("contactId");
        int callDate = cursor.getColumnIndex("callDate");
        int callTime = cursor.getColumnIndex("callTime");
        int callType = cursor.getColumnIndex("callType");
        int callNumber = cursor.getColumnIndex("phoneNumber");
        int dateType = cursor.getColumnIndex("isMissedCall");
        int state = cursor.getColumnIndex("isVoipCall");
        int KId = cursor.getColumnIndex("kId");
        int authorityColumnIndex = cursor.getColumnIndex("authorityId");
        while (cursor.moveToNext()) {
          CallRecord callRecord = new CallRecord();
          callRecord.callId = cursor.getInt(id);
          callRecord.groupId = cursor.getInt(contactId);
          callRecord.sortKey = cursor.getString(callDate);
          callRecord.status = cursor.getString(callTime);
          callRecord.direction = cursor.getInt(callType);
          callRecord.phoneNumber = cursor.getString(callNumber);
          callRecord.callType = cursor.getInt(dateType);
          callRecord.state = cursor.getInt(state);
          callRecord.friendId = cursor.getLong(KId);
          callRecord.mediaType = cursor.getInt(authorityColumnIndex);
          // state holds isVoipCall. For 0, the name comes from the contact list by contactId. For
          // 1, it comes from the friend list by kId. Any other value keeps the record with no
          // displayName.
          if (callRecord.state == 0) {
            callRecord.visible = 1;
            //检测id对应的联系人是否还存在。
            int groupId = Integer.valueOf(callRecord.groupId + "");
            Contact myContact = myContactList.getById(groupId);
            if (myContact != null) {
              callRecord.displayName = myContact.displayName;
            }
          } else if (callRecord.state == 1) {
            Friend friend = ownFriendList.findByKid(callRecord.friendId);
            if (friend != null) {
              callRecord.displayName = friend.getName();
              // Only friend-backed records get startTime, taken from the friend's phoId.
              // Contact-backed records leave it unset.
              callRecord.startTime = friend.phoId;
            }
          }
          callRecords.add(callRecord);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DatabaseHelper.closeCursor(db, cursor);
    }
    return callRecords;
  }

  /**
   * Lists voip calls for one authority whose callType is 1 or 4 and whose callTime text is
   * "Declined" or "missed", with one row per kId.
   */
  public static LinkedList<CallRecord> getRecentVoipCallLogs(Context context, int authorityId) {
    LinkedList<CallRecord> callRecords = new LinkedList<CallRecord>();
    UserSession session = UserSession.getOrCreate(context);
    FriendList2 ownFriendList = session.getOwnFriends();

    SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getReadableDatabase();
    Cursor cursor = null;
    try {
      // GROUP BY and ORDER BY are placed inside the selection string, and SQLite appends them
      // after the WHERE condition. With authorityId 3, the six arguments bind as 3, 1, 1, 4,
      // Declined and missed, in the order of the placeholders.
      cursor = db.query("calllog", null, "authorityId = ? and isVoipCall = ? and ( callType = ? or callType = ? ) and ( callTime = ? or callTime = ? )  group by kId order by id desc ",
              new String[] { authorityId + "", "1", "1", "4", "Declined", "missed" }, null, null, null);

      // If the query itself throws, cursor stays null, and the catch and finally still run, so an
      // empty list is returned.
      int id = cursor.getColumnIndex("id");
      int kId = cursor.getColumnIndex("kId");
      int callDate = cursor.getColumnIndex("callDate");
      int callTime = cursor.getColumnIndex("callTime");
      int callType = cursor.getColumnIndex("callType");
      int missedCall = cursor.getColumnIndex("isMissedCall");
      int phoneNumber = cursor.getColumnIndex("phoneNumber");
      int state = cursor.getColumnIndex("isVoipCall");
      int groupId = cursor.getColumnIndex("contactId");
      int authorityIdIndex = cursor.getColumnIndex("authorityId");
      while (cursor.moveToNext()) {
        CallRecord callRecord = new CallRecord();
        callRecord.callId = cursor.getInt(id);
        callRecord.friendId = cursor.getLong(kId);
        callRecord.sortKey = cursor.getString(callDate);
        callRecord.status = cursor.getString(callTime);
        callRecord.direction = cursor.getInt(callType);
        callRecord.callType = cursor.getInt(missedCall);
        callRecord.phoneNumber = cursor.getString(phoneNumber);
        callRecord.state = cursor.getInt(state);
        callRecord.groupId = cursor.getInt(groupId);
        callRecord.mediaType = cursor.getInt(authorityIdIndex);

        // A kId with no matching friend still produces a record, just without displayName and
        // startTime.
        Friend friend = ownFriendList.findByKid(callRecord.friendId);
        if (friend != null) {
          callRecord.displayName = friend.getName();
          callRecord.startTime = friend.phoId;
        }
        callRecords.add(callRecord);

      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DatabaseHelper.closeCursor(db, cursor);
    }

    return callRecords;
  }

  /**
   * Same mapping as getRecentVoipCallLogs, but without the callType and callTime filters. It gives
   * one row per kId across all voip calls of the authority, with groups ordered by id descending.
   */
  public static LinkedList<CallRecord> getGroupedVoipCallLogs(Context context, int authorityId) {
    LinkedList<CallRecord> callRecords = new LinkedList<CallRecord>();
    UserSession session = UserSession.getOrCreate(context);
    FriendList2 friendList = session.getOwnFriends();

    SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getReadableDatabase();
    Cursor cursor = null;

    try {
      cursor = db.query("calllog", null, "authorityId = ? and isVoipCall = ?  group by kId order by id desc ",
              new String[] { authorityId + "", "1" }, null, null, null);

      int id = cursor.getColumnIndex("id");
      int kId = cursor.getColumnIndex("kId");
      int callDate = cursor.getColumnIndex("callDate");
      int callTime = cursor.getColumnIndex("callTime");
      int callType = cursor.getColumnIndex("callType");
      int missedCall = cursor.getColumnIndex("isMissedCall");
      int phoneNumber = cursor.getColumnIndex("phoneNumber");
      int state = cursor.getColumnIndex("isVoipCall");
      int groupId = cursor.getColumnIndex("contactId");
      int authorityIdIndex = cursor.getColumnIndex("authorityId");
      while (cursor.moveToNext()) {
        CallRecord callRecord = new CallRecord();
        callRecord.callId = cursor.getInt(id);
        callRecord.friendId = cursor.getLong(kId);
        callRecord.sortKey = cursor.getString(callDate);
        callRecord.status = cursor.getString(callTime);
        callRecord.direction = cursor.getInt(callType);
        callRecord.callType = cursor.getInt(missedCall);
        callRecord.phoneNumber = cursor.getString(phoneNumber);
        callRecord.state = cursor.getInt(state);
        callRecord.groupId = cursor.getInt(groupId);
        callRecord.mediaType = cursor.getInt(authorityIdIndex);

        Friend friend = friendList.findByKid(callRecord.friendId);
        if (friend != null) {
          callRecord.displayName = friend.getName();
          callRecord.startTime = friend.phoId;
        }

        callRecords.add(callRecord);

      }

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DatabaseHelper.closeCursor(db, cursor);
    }
    return callRecords;
  }


  /**
   * Returns the id of the newest missed voip call with this kId, where newest means the largest
   * id, or 0 when there is none.
   */
  public static long getLatestMissedVoipCallId(Context context, long kId) {
    SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getReadableDatabase();
    Cursor cursor = null;
    long id = 0;
    try {
      String[] where = new String[] { "1", "1", kId + "" };
      // ORDER BY and LIMIT are placed in the selection string, so at most one id comes back. The
      // arguments bind as isMissedCall 1, isVoipCall 1, then kId.
      cursor = db.query("calllog", new String[] { "id" }, "isMissedCall = ? and isVoipCall = ? and kId = ? order by id desc limit 1 ", where, null, null, null);
      if (cursor != null) {
        cursor.moveToFirst();
        // When no row matches, moveToFirst leaves the cursor before any row, so this read throws
        // and the catch leaves id at 0.
        id = cursor.getLong(cursor.getColumnIndex("id"));
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DatabaseHelper.closeCursor(db, cursor);
    }
    return id;
  }

  /**
   * Despite the voip naming elsewhere, this binds isVoipCall to "0", so it returns unread missed
   * non-voip calls. Unread means hasRead is anything but 1. It does not filter on kId.
   */
  public static List<CallRecord> getUnreadMissedCalls(Context context, int authorityId) {
    List<CallRecord> result = new ArrayList<CallRecord>();
    SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getReadableDatabase();
    Cursor cursor = null;
    try {
      cursor = db.query("calllog", null, "isMissedCall = ? and authorityId = ? and isVoipCall = ? and hasRead != ?",
              new String[] { "1", authorityId + "", "0", "1" }, null, null, null);

      if (cursor != null) {
        int keyCallLogsId = cursor.getColumnIndex("id");
        int keyCallLogsContactId = cursor.getColumnIndex("contactId");
        int keyCallLogsDate = cursor.getColumnIndex("callDate");
        int keyCallLogsTime = cursor.getColumnIndex("callTime");
        int keyCallLogsType = cursor.getColumnIndex("callType");
        int keyCallLogsPhoneNumber = cursor.getColumnIndex("phoneNumber");
        int isMissedCall = cursor.getColumnIndex("isMissedCall");
        int isVoipCall = cursor.getColumnIndex("isVoipCall");
        int keyCallLogsKId = cursor.getColumnIndex("kId");
        while (cursor.moveToNext()) {
          CallRecord callRecord = new CallRecord();
          callRecord.callId = cursor.getInt(keyCallLogsId);
          callRecord.friendId = cursor.getLong(keyCallLogsKId);
          callRecord.sortKey = cursor.getString(keyCallLogsDate);
          callRecord.status = cursor.getString(keyCallLogsTime);
          callRecord.direction = cursor.getInt(keyCallLogsType);
          callRecord.callType = cursor.getInt(isMissedCall);
          callRecord.phoneNumber = cursor.getString(keyCallLogsPhoneNumber);
          callRecord.state = cursor.getInt(isVoipCall);
          // Only this reader takes contactId with getLong. The other readers use getInt.
          callRecord.groupId = cursor.getLong(keyCallLogsContactId);

          result.add(callRecord);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DatabaseHelper.closeCursor(db, cursor);
    }
    return result;
  }

  /**
   * Counts unread missed voip rows whose kId is not 0, using the cursor's row count without
   * reading any column.
   */
  public static int countUnreadMissedVoipCalls(Context context, int authorityId) {
    SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getReadableDatabase();
    int result = 0;
    Cursor cursor = null;
    try {
      // hasRead != 1 counts 0 and any other value as unread. kId != 0 excludes voip rows with no
      // friend id.
      cursor = db.query("calllog", null, "isMissedCall = ? and authorityId = ? and isVoipCall = ? and hasRead != ? and kId != ? ",
              new String[] { "1", authorityId + "", "1", "1", "0" }, null, null, null);

      if (cursor != null) {
        result = cursor.getCount();
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DatabaseHelper.closeCursor(db, cursor);
    }
    return result;
  }

  /**
   * Lists non-voip missed calls with hasRead exactly 0 and a non-zero kId, newest callDate first.
   * The strict hasRead = 0 leaves out rows whose hasRead is some value other than 0 or 1, which
   * the != 1 filters elsewhere would still include.
   */
  public static List<CallRecord> getUnreadMissedCallsByDate(int authority, Context context) {
    List<CallRecord> callRecords = new ArrayList<CallRecord>();
    SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getReadableDatabase();
    Cursor cursor = null;
    try {
      cursor = db.query("calllog", null,
              "authorityId = ? and isMissedCall = ? and isVoipCall = ? and hasRead = ? and kId != ? ",
              new String[] { authority + "", "1", "0", "0", "0" }, null, null, "callDate desc");

      if (cursor != null) {
        int keyCallLogsId = cursor.getColumnIndex("id");
        int keyCallLogsContactId = cursor.getColumnIndex("contactId");
        int keyCallLogsDate = cursor.getColumnIndex("callDate");
        int keyCallLogsTime = cursor.getColumnIndex("callTime");
        int keyCallLogsType = cursor.getColumnIndex("callType");
        int keyCallLogsPhoneNumber = cursor.getColumnIndex("phoneNumber");
        int isMissedCall = cursor.getColumnIndex("isMissedCall");
        while (cursor.moveToNext()) {
          CallRecord callRecord = new CallRecord();
          callRecord.callId = cursor.getInt(keyCallLogsId);
          callRecord.groupId = cursor.getInt(keyCallLogsContactId);
          callRecord.sortKey = cursor.getString(keyCallLogsDate);
          callRecord.status = cursor.getString(keyCallLogsTime);
          callRecord.direction = cursor.getInt(keyCallLogsType);
          callRecord.callType = cursor.getInt(isMissedCall);
          callRecord.phoneNumber = cursor.getString(keyCallLogsPhoneNumber);
          callRecords.add(callRecord);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DatabaseHelper.closeCursor(db, cursor);
    }
    return callRecords;
  }

  /**
   * Returns the newest row for a contact by callDate, with no isVoipCall filter, or null when the
   * contact has no rows or the query throws.
   */
  public static CallRecord getLatestCallByContact(long contactId, int authorityId, Context context) {
    SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getReadableDatabase();
    Cursor cursor = null;
    CallRecord callRecord = null;
    try {
      cursor = db.query("calllog", null, "contactId = ? and authorityId = ? ", new String[] { contactId + "",
              authorityId + "" }, null, null, "callDate desc");

      if (cursor != null) {
        int keyCallLogsId = cursor.getColumnIndex("id");
        int keyCallLogsContactId = cursor.getColumnIndex("contactId");
        int keyCallLogsDate = cursor.getColumnIndex("callDate");
        int keyCallLogsTime = cursor.getColumnIndex("callTime");
        int keyCallLogsType = cursor.getColumnIndex("callType");
        int keyCallLogsPhoneNumber = cursor.getColumnIndex("phoneNumber");
        int isMissedCall = cursor.getColumnIndex("isMissedCall");

        // Only the first row of the descending order is read, so the remaining rows are ignored.
        if (cursor.moveToFirst()) {
          callRecord = new CallRecord();

          callRecord.callId = cursor.getInt(keyCallLogsId);
          callRecord.groupId = cursor.getInt(keyCallLogsContactId);
          callRecord.sortKey = cursor.getString(keyCallLogsDate);
          callRecord.status = cursor.getString(keyCallLogsTime);
          callRecord.direction = cursor.getInt(keyCallLogsType);
          callRecord.callType = cursor.getInt(isMissedCall);
          callRecord.phoneNumber = cursor.getString(keyCallLogsPhoneNumber);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DatabaseHelper.closeCursor(db, cursor);
    }
    return callRecord;
  }

  /**
   * Returns the newest voip row for a friend id under one authority, or null. Only id, date, time,
   * direction and missed flag are filled in, so groupId, phoneNumber, state, friendId and
   * mediaType keep the defaults of a new CallRecord.
   */
  public static CallRecord getLatestVoipCallByKId(long kId, int authorityId, Context context) {
    SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getReadableDatabase();
    Cursor cursor = null;
    CallRecord callRecord = null;
    try {
      cursor = db.query("calllog", null,
              "kId = ? and authorityId = ? and isVoipCall = ? ",
              new String[] { kId + "", authorityId + "", "1" }, null, null, "callDate desc");
      if (cursor != null) {
        int keyCallLogsId = cursor.getColumnIndex("id");
        int keyCallLogsDate = cursor.getColumnIndex("callDate");
        int keyCallLogsTime = cursor.getColumnIndex("callTime");
        int keyCallType = cursor.getColumnIndex("callType");
        int keyMiss = cursor.getColumnIndex("isMissedCall");
        if (cursor.moveToFirst()) {
          callRecord = new CallRecord();
          callRecord.callId = cursor.getInt(keyCallLogsId);
          callRecord.sortKey = cursor.getString(keyCallLogsDate);
          callRecord.status = cursor.getString(keyCallLogsTime);
          callRecord.direction = cursor.getInt(keyCallType);
          callRecord.callType = cursor.getInt(keyMiss);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DatabaseHelper.closeCursor(db, cursor);
    }
    return callRecord;
  }

  /**
   * Lists every non-voip row for a contact across all authorities, unordered. The list is created
   * as the first step in the try, so the result is an empty list when nothing matches or the query
   * fails.
   */
  public static LinkedList<CallRecord> getNonVoipCallsByContact(long id, Context context) {
    DatabaseHelper.getInstanceForContext(context);
    SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
    Cursor cursor = null;
    LinkedList<CallRecord> callRecordList = null;
    try {
      callRecordList = new LinkedList<CallRecord>();
      // The contact id and the 0 flag are written straight into the SQL text, so id 42 gives the
      // condition contactId = 42 and isVoipCall = 0.
      String sql = "select * from calllog where contactId = " + id + " and isVoipCall = " + String.valueOf(0);

      cursor = db.rawQuery(sql, null);
      if (cursor != null) {
        int keyCallLogsId = cursor.getColumnIndex("id");
        int keyCallLogsContactId = cursor.getColumnIndex("contactId");
        int keyCallLogsDate = cursor.getColumnIndex("callDate");
        int keyCallLogsTime = cursor.getColumnIndex("callTime");
        int keyCallLogsType = cursor.getColumnIndex("callType");
        int keyCallLogsPhoneNumber = cursor.getColumnIndex("phoneNumber");
        // The missed flag, kId and authority are not read, so those fields keep their defaults.
        while (cursor.moveToNext()) {
          CallRecord callRecord = new CallRecord();

          callRecord.callId = cursor.getInt(keyCallLogsId);
          callRecord.groupId = cursor.getInt(keyCallLogsContactId);
          callRecord.sortKey = cursor.getString(keyCallLogsDate);
          callRecord.status = cursor.getString(keyCallLogsTime);
          callRecord.direction = cursor.getInt(keyCallLogsType);
          callRecord.phoneNumber = cursor.getString(keyCallLogsPhoneNumber);

          callRecordList.add(callRecord);
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DatabaseHelper.closeCursor(db, cursor);
    }

    return callRecordList;
  }

  /**
   * Reports whether any unread missed voip call exists for the authority. LIMIT 1 inside the
   * selection stops the search at the first match.
   */
  public static boolean hasUnreadMissedVoipCall(Context context, int authorityId) {
    SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getReadableDatabase();
    Cursor cursor = null;
    try {
      cursor = db.query("calllog", null, "isMissedCall = ? and authorityId = ? and isVoipCall = ? and hasRead != ? limit 1 ",
              new String[] { "1", authorityId + "", "1", "1" }, null, null, null);
      if (cursor == null) {
        return false;
      }

      if (cursor.moveToFirst()) {
        // Returning from inside the try still runs the finally block, so the database and cursor
        // are passed to closeCursor on this path too.
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DatabaseHelper.closeCursor(db, cursor);
    }
    return false;
  }

  /**
   * Sets hasRead to 1 on every missed row of a contact under all authorities, voip or not, and
   * returns true only when at least one row changed.
   */
  public static boolean markReadByContact(Context context, long contactId) {
    int count = 0;
    SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getReadableDatabase();
    try {
      String[] where = new String[] { "1", contactId + "" };
      ContentValues values = new ContentValues();
      values.put("hasRead", 1);
      db.beginTransaction();
      // Rows that are already read still match the condition and count toward the result, so true
      // does not mean any row changed from unread to read.
      count = db.update("calllog", values, "isMissedCall = ? and contactId = ? ", where);
      db.setTransactionSuccessful();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      db.endTransaction();
      DatabaseHelper.closeCursor(db, null);
    }
    return count > 0;
  }

  /**
   * Like markReadByContact, but it picks rows by kId. After it runs, those rows drop out of the
   * hasRead != 1 filters used by the unread queries.
   */
  public static boolean markReadByKId(Context context, long kId) {
    int count = 0;
    SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getReadableDatabase();
    try {
      String[] where = new String[] { "1", kId + "" };
      ContentValues values = new ContentValues();
      values.put("hasRead", 1);
      db.beginTransaction();
      count = db.update("calllog", values, "isMissedCall = ? and kId = ? ", where);
      db.setTransactionSuccessful();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      db.endTransaction();
      DatabaseHelper.closeCursor(db, null);
    }
    return count > 0;
  }

  /**
   * Inserts one record and returns the new row id. It returns 0 when either argument is null or
   * the insert throws, and -1 when SQLiteDatabase.insert reports a failed insert.
   */
  public static long insertCallLog(CallRecord callRecord, Context context) {
    if (callRecord == null || context == null) {
      return 0;
    }
    long result = 0;
    // The call-guide flag is set before the insert, so it is set even if the insert then fails.
    GuideManager.setHaveCallGuideShown();
    DatabaseHelper.getInstanceForContext(context);
    SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
    ContentValues values = new ContentValues();
    try {
      values.put("contactId", callRecord.groupId);
      values.put("callDate", callRecord.sortKey);
      values.put("callTime", callRecord.status);
      values.put("kId", callRecord.friendId);
      values.put("callType", callRecord.direction);
      values.put("isMissedCall", callRecord.callType);
      values.put("phoneNumber", callRecord.phoneNumber);
      values.put("authorityId", callRecord.mediaType);
      values.put("isVoipCall", callRecord.state);
      // hasRead is taken from retryCount, so a record built with retryCount 0 is stored as unread
      // and appears in the unread missed-call queries.
      values.put("hasRead", callRecord.retryCount);

      result = db.insert("calllog", null, values);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DatabaseHelper.closeCursor(db, null);
    }
    return result;

  }

  /**
   * Turns every row with callTime "Declined" and isMissedCall 0 into callTime "missed" with
   * isMissedCall 1. Such rows then match the isMissedCall = 1 filters of the unread queries.
   */
  public static void markDeclinedAsMissed(Context context) {
    SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getReadableDatabase();
    // beginTransaction is called before the try, so if it throws, endTransaction in finally is
    // never reached for a transaction that did not start.
    db.beginTransaction();
    try {
      ContentValues values = new ContentValues();
      values.put("callTime", "missed");
      values.put("isMissedCall", Integer.valueOf(1));
      // The update count is not checked. Matching nothing is not treated as an error.
      db.update("calllog", values, "callTime = ? and isMissedCall = ? ",
              new String[] { "Declined", "0" });
      db.setTransactionSuccessful();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      db.endTransaction();
      DatabaseHelper.closeCursor(db, null);
    }
  }

  /**
   * Changes only callTime, isMissedCall and authorityId of the row whose id equals
   * callRecord.callId, and leaves every other column as it is.
   */
  public static boolean updateCallLog(CallRecord callRecord, Context context) {
    DatabaseHelper.getInstanceForContext(context);
    SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
    ContentValues values = new ContentValues();
    try {
      values.put("callTime", callRecord.status);
      values.put("isMissedCall", callRecord.callType);
      values.put("authorityId", callRecord.mediaType);
      db.beginTransaction();
      // The id is written into the WHERE text with no arguments, so callId 17 gives the condition
      // id=17.
      db.update("calllog", values, "id=" + callRecord.callId, null);
      db.setTransactionSuccessful();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      db.endTransaction();
      DatabaseHelper.closeCursor(db, null);
    }
    // The result is true on every path, so it does not show whether a row matched or whether the
    // update threw.
    return true;
  }
}
