/*
 * Models one call-history entry that is stored through CallLogDao, with a package-scoped broadcast
 * sent after a successful insert and after every deleteRecord call. The parameterised constructor
 * fills default state, group, retry and visibility values, and records sort by sortKey in
 * descending order.
 */
package app.callhistory;

import android.content.Context;
import android.content.Intent;

import app.telvivex.db.CallLogDao;
import app.session.UserSession;
import app.util.TextUtil;

import java.io.Serializable;

import ws.cysano.im.model.friends.Friend;

public class CallRecord implements Comparable<CallRecord>, Serializable {

    private static final long serialVersionUID = 1L;

    public long callId;
    public long friendId;
    public int direction;
    public long startTime;
    public long duration;

    public int callType;
    public String status;
    public String displayName;
    public String phoneNumber;
    public long groupId;
    public int visible;

    public int state;

    public int retryCount;
    public String sortKey;
    public int mediaType;
    /** The friend's userId, kept with the record in the backup table. */
    public long userId;

    public boolean selected = false;

    public CallRecord() {
    }

    /**
     * A row id above zero counts as success and is copied into callId before the broadcast; an id
     * of zero or below leaves callId unchanged, sends nothing and returns false.
     */
    public boolean saveToDatabase(Context context) {
        long id = CallLogDao.insertCallLog(this, context);
        if (id > 0) {
            callId = id;
            broadcastUpdate(context);
            return true;
        }
        return false;
    }

    @Override
    public int compareTo(CallRecord another) {
        // Compares the other key against this one, so sorting puts larger keys first: "200" comes
        // before "100". A null sortKey on either side throws.
        return another.sortKey.compareTo(this.sortKey);
    }

    public final void broadcastUpdate(Context context) {
        Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_UPDATE_VOIP_CALL_HISTORY");
        intent.setPackage(context.getPackageName());
        Context appContext = UserSession.getInstance().getAppContext();
        appContext.sendBroadcast(intent);
    }


    public CallRecord(long friendId, int direction, String status, String sortKey, int callType, int mediaType) {
        this.friendId = friendId;
        this.direction = direction;
        this.status = status;
        this.sortKey = sortKey;
        this.callType = callType;
        this.mediaType = mediaType;
        this.state = 1;
        this.groupId = 0;
        this.retryCount = 0;
        this.visible = 1;
    }

    public boolean deleteRecord(Context context) {
        CallLogDao.updateCallLog(this, context);
        Friend friend = UserSession.getInstance().getOwnFriends().getFriendById(friendId);

        // Unless this is a callType 1 call whose status equals "missed", the friend's entries go
        // through markReadByKId when the friend exists and has a positive unConCall; the method
        // returns true regardless.
        if (!(callType == 1
                && !TextUtil.isEmpty(status)
                && status.equals("missed"))) {
            if (friend != null && friend.unConCall > 0) {
                CallLogDao.markReadByKId(context, friendId);
            }
        }
        broadcastUpdate(context);
        return true;
    }
}
