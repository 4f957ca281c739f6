/*
 * Keeps an in-memory list of call records in step with CallLogDao. Each deletion calls the store
 * first and removes matching entries from this list only when the store reports success. The
 * loaders append fetched rows without clearing entries already held, and findRecord reads straight
 * from the store.
 */
package app.callhistory;

import android.content.Context;

import app.telvivex.db.CallLogDao;
import app.session.UserSession;

import java.util.LinkedList;

public class CallRecordList extends LinkedList<CallRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Both clear methods empty the whole list on success; they differ only in the DAO call,
     * deleteByAuthorityId here and deleteNonVoipByAuthorityId in clearUserRecords.
     */
    public boolean clearAllRecords(Context context) {
        int userId = UserSession.getOrCreate(context).getCurrentUserId();
        boolean result = CallLogDao.deleteByAuthorityId(context, userId);
        if (result)
            clear();
        return result;
    }

    public boolean clearUserRecords(Context context) {
        int userId = UserSession.getOrCreate(context).getCurrentUserId();
        boolean result = CallLogDao.deleteNonVoipByAuthorityId(context, userId);
        if (result)
            clear();
        return result;
    }

    /**
     * The store returns how many rows it deleted; with a count of zero the list is left as is.
     */
    public void removeById(long callId, Context context) {
        int c = CallLogDao.deleteById(callId, context);
        if (c > 0) {
            for (int i = 0; i < this.size(); i++) {
                CallRecord record = this.get(i);
                if (callId == record.callId) {
                    this.remove(record);
                    // Stepping the index back after a removal re-checks slot i, which now holds
                    // the element that followed; without it, the second of two adjacent matches
                    // would be skipped.
                    i--;
                }
            }
        }
    }

    public boolean removeByGroup(long groupId, Context context) {
        int userId = UserSession.getOrCreate(context).getCurrentUserId();
        boolean result = CallLogDao.deleteByContactAndAuthority(groupId, userId, context);
        if (result) {
            for (int i = 0; i < this.size(); i++) {
                CallRecord record = this.get(i);
                if (record.groupId == groupId) {
                    this.remove(record);
                    i--;
                }
            }
        }
        return result;
    }

    public boolean removeByFriend(long friendId, Context context) {
        int userId = UserSession.getOrCreate(context).getCurrentUserId();
        boolean result = CallLogDao.deleteByKIdAndAuthority(friendId, userId, context);
        if (result) {
            for (int i = 0; i < this.size(); i++) {
                CallRecord record = this.get(i);
                if (record.friendId == friendId) {
                    this.remove(record);
                    i--;
                }
            }
        }
        return result;
    }

    public boolean removeByGroupAndNumber(long groupId, String number, Context context) {
        int userId = UserSession.getOrCreate(context).getCurrentUserId();
        boolean result = CallLogDao.deleteByContactPhoneAndAuthority(groupId, number, userId, context);
        if (result) {
            for (int i = 0; i < this.size(); i++) {
                CallRecord record = this.get(i);
                if (record.groupId == groupId && record.phoneNumber.equals(number)) {
                    this.remove(record);
                    i--;
                }
            }
        }

        return result;
    }

    /**
     * Reads the latest call for the group and current user from the store; this list is neither
     * searched nor changed.
     */
    public CallRecord findRecord(long groupId, Context context) {
        int userId = UserSession.getOrCreate(context).getCurrentUserId();
        CallRecord callLog = CallLogDao.getLatestCallByContact(groupId, userId, context);
        return callLog;
    }


    /**
     * Grouped VoIP logs are appended to this list, while the recent VoIP logs are returned to the
     * caller and not added; a null or empty grouped result adds nothing.
     */
    public LinkedList<CallRecord> loadRecords(Context context) {
        int userId = UserSession.getOrCreate(context).getCurrentUserId();
        LinkedList<CallRecord> groupLogs = CallLogDao.getGroupedVoipCallLogs(context, userId);
        if (groupLogs != null && !groupLogs.isEmpty()) {
            this.addAll(groupLogs);
        }
        LinkedList<CallRecord> logs = CallLogDao.getRecentVoipCallLogs(context, userId);
        return logs;
    }

    /**
     * Passes the current user id to getCallLogs and appends every returned row.
     */
    public void appendRecords(Context context) {
        int offset = UserSession.getOrCreate(context).getCurrentUserId();
        LinkedList<CallRecord> newdata = CallLogDao.getCallLogs(context, offset);
        if (newdata != null && newdata.size() > 0) {
            this.addAll(newdata);
        }
    }

    public void loadNewRecords(Context context, boolean readLatest) {
        int userId = UserSession.getOrCreate(context).getCurrentUserId();
        LinkedList<CallRecord> newdata = CallLogDao.getCallLogs(context, userId);
        if (newdata != null && !newdata.isEmpty()) {
            // With readLatest set, only rows whose state is not 1 are added, each flagged selected
            // first; otherwise all rows are appended as returned.
            if (readLatest) {
                for (CallRecord item : newdata) {
                    if (item.state != 1) {
                        item.selected = true;
                        this.add(item);
                    }
                }
            } else {
                this.addAll(newdata);
            }
        }
    }


}
