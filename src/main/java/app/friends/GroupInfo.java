/*
 * Models one group circle together with its notification settings and its photo, and wraps the
 * CircleDao and CircleMemberDao calls that store them. Every constructor starts from the same
 * notification defaults, which loadFromCursor can later overwrite from the data4 to data7 columns
 * of a circle row. buildNotificationData turns those settings into a PushRule and takes into
 * account whether the app is in the foreground. The member methods take the target group as an
 * argument and write member rows for each contact except the current user. The photo methods
 * record the path in the circle row.
 */
package app.friends;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import app.telvivex.db.CircleDao;
import app.telvivex.db.CircleMemberDao;
import app.telvivex.db.PreferenceStore;
import app.session.UserSession;
import j.a.a.g.crypto.CryptoFacade;
import app.config.PushRule;
import app.util.AppStateUtil;
import app.util.Logger;
import app.util.TextUtil;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;

public class GroupInfo {
    /**
     * Row id returned by CircleDao.insertCircle; GroupList indexes groups by it.
     */
    public long localId;

    /**
     * Server id of the circle; GroupList.findById and the member tables key on it.
     */
    public long circleId;

    /**
     * Zero or below counts as gone in isGroupGone; GroupList treats a non-zero owner other than
     * the current user as an invited group.
     */
    public long ownerId;

    public String groupName;

    public String displayName;

    public int status;

    public long lastActive;

    public String photoPath;

    /**
     * GroupList.hasPendingInvite counts a value of 1 on a group owned by someone else.
     */
    public int inviteState;

    public int role;

    /**
     * These four start as 0, 1, "default" and 0 in every constructor.
     */
    public int toneEnabled;
    public int alertGroupMsgNotification;
    public int groupMsgTone;
    public String alertGroupMessage;

    // circle row column isHidden (CircleDao); its authorityId column is kept in role
    public int isHidden;

    public GroupInfo() {
        alertGroupMsgNotification = 0;
        groupMsgTone = 1;
        alertGroupMessage = "default";
        toneEnabled = 0;
    }

    public GroupInfo(long circleId, long ownerId, String groupName,
                     int inviteState,
                     String photoPath,
                     long lastActive,
                     int role) {
        alertGroupMsgNotification = 0;
        groupMsgTone = 1;
        alertGroupMessage = "default";
        toneEnabled = 0;
        this.role = role;
        this.circleId = circleId;
        this.ownerId = ownerId;
        this.groupName = groupName;
        this.inviteState = inviteState;
        this.photoPath = photoPath;
        this.lastActive = lastActive;
    }

    public GroupInfo(long localId, long circleId, long ownerId, String groupName, int inviteState, String photoPath) {
        alertGroupMsgNotification = 0;
        groupMsgTone = 1;
        alertGroupMessage = "default";
        toneEnabled = 0;
        this.localId = localId;
        this.circleId = circleId;
        this.ownerId = ownerId;
        this.groupName = groupName;
        this.inviteState = inviteState;
        this.photoPath = photoPath;
    }

    public GroupInfo(long localId, long circleId, long ownerId, String groupName, int inviteState, String photoPath, long lastActive) {
        alertGroupMsgNotification = 0;
        groupMsgTone = 1;
        alertGroupMessage = "default";
        toneEnabled = 0;
        this.localId = localId;
        this.circleId = circleId;
        this.ownerId = ownerId;
        this.groupName = groupName;
        this.inviteState = inviteState;
        this.photoPath = photoPath;
        this.lastActive = lastActive;
    }

    public GroupInfo(long localId, String name) {
        alertGroupMsgNotification = 0;
        groupMsgTone = 1;
        alertGroupMessage = "default";
        toneEnabled = 0;
        this.localId = localId;
        this.groupName = name;
    }

    /** 1 while the circle has messages not yet seen */
    public int unreadFlag;

    /** a new head image for the circle, saved over the current photo, with its new name */
    public void updateHead(byte[] imageData, String name, Context context) {
        // The new name is kept in memory only until saveToDb. The image goes to the existing
        // photoPath, which must be non-empty for savePhoto to do anything.
        groupName = name;
        savePhoto(imageData, photoPath, context);
    }

    public Bitmap getPhoto() {
        Bitmap bmp = null;
        if (!TextUtil.isEmpty(photoPath)) {
            CryptoFacade facade = new CryptoFacade();
            bmp = facade.decodeBitmap(photoPath, 0, 0);
        }
        return bmp;
    }

    public PushRule buildNotificationData() {
        PushRule notificationData = new PushRule();
        Context context = UserSession.getInstance().getAppContext();
        // A toneEnabled of 0 sends no alert message at all, whatever alertGroupMessage holds.
        if (toneEnabled == 0) {
            notificationData.alertMessage = null;
        } else {
            notificationData.alertMessage = alertGroupMessage;
        }
        notificationData.alertNotification = alertGroupMsgNotification;

        // In the foreground the tone plays only if the in-app group sound flag is on; in the
        // background groupMsgTone is used as is. For example, groupMsgTone 2 gives tone 0 in the
        // foreground with the flag off, and tone 2 in the background.
        if (AppStateUtil.isAppInForeground(context)) {
            if (PreferenceStore.getFlag("notification_settings_in_app_group_sound", context)) {
                if (groupMsgTone != 0) {
                    notificationData.tone = groupMsgTone;
                } else {
                    notificationData.tone = 0;
                }
            } else {
                notificationData.tone = 0;
            }
        } else {
            notificationData.tone = groupMsgTone;
        }

        Logger.logInfo("cicle NotificationData", "circleId=" + circleId + " alertGroupMessage=" + alertGroupMessage + " alertGroupMsgNotification = "
                + alertGroupMsgNotification + " groupMsgTone = " + groupMsgTone);
        return notificationData;
    }

    /**
     * Looks up the given id, not this object's circleId; a missing row or an owner id of zero or
     * less counts as gone.
     */
    public boolean isGroupGone(long circleId2, Context context) {
        boolean isGone = true;
        GroupInfo groupInfo = CircleDao.getCircle(circleId2, context);
        if (null == groupInfo || groupInfo.ownerId <= 0) {
            isGone = true;
        } else {
            isGone = false;
        }
        return isGone;
    }

    public boolean loadFromCursor(Cursor c) {
        if (c == null) return false;

        // Missing values fall back to "default" for the message and 0 for tone and notification.
        // Non-numeric text in data4, data5 or data7 makes Integer.parseInt throw.
        String data6 = c.getString(c.getColumnIndex("data6"));
        if (data6 != null) {
            alertGroupMessage = data6;
        } else {
            alertGroupMessage = "default";
        }

        String data5 = c.getString(c.getColumnIndex("data5"));
        if (data5 != null) {
            groupMsgTone = Integer.parseInt(data5);
        } else {
            groupMsgTone = 0;
        }

        String data4 = c.getString(c.getColumnIndex("data4"));
        if (data4 != null) {
            alertGroupMsgNotification = Integer.parseInt(data4);
        } else {
            alertGroupMsgNotification = 0;
        }

        // Without data7, the tone state is inferred from the message: "default" means off and is
        // replaced by an empty message, and anything else means on. A row with data6 and data7
        // both null ends with toneEnabled 0 and an empty alertGroupMessage.
        String data7 = c.getString(c.getColumnIndex("data7"));
        if (data7 != null) {
            toneEnabled = Integer.parseInt(data7);
        } else {
            if (alertGroupMessage.equals("default")) {
                toneEnabled = 0;
                alertGroupMessage = "";
            } else {
                toneEnabled = 1;
            }
        }
        return true;
    }

    /**
     * Works on currentGroup rather than this. Returns false for a null group or member list, and
     * skips null entries and the current user's own user id.
     */
    public boolean addMembers(GroupInfo currentGroup, Vector<GroupContact> members, int selfID, Context context) {
        GroupInfo newGroup = currentGroup;
        long selfUserId = 0;
        if (newGroup == null || members == null) {
            return false;
        } else {
            selfUserId = UserSession.getInstance().getSettingsStore().userId;

            for (GroupContact item : members) {
                if (item != null && selfUserId != item.userID) {
                    CircleMemberDao.addMember(newGroup.circleId, item.publicUserId, item.userID, item.displayName, context);
                }
            }
            return true;
        }
    }

    /**
     * Null data or an empty path changes nothing; exceptions are printed and the result is false.
     */
    public boolean savePhoto(byte[] imageData, String photpPath, Context context) {
        try {
            if (imageData != null && !TextUtil.isEmpty(photpPath)) {
                CryptoFacade facade = new CryptoFacade();
                // On success the path is written to the circle row through setPhotoPath.
                facade.verifySignature(imageData, photpPath);
                setPhotoPath(photpPath, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The circle must already be in the session's GroupList, otherwise false is returned;
     * currentGroup must be non-null, since its circleId is read first.
     */
    public boolean updateMembers(GroupInfo currentGroup, Vector<GroupContact> members, int selfID, Context context) {

        GroupInfo oldGroup = UserSession.getInstance().getGroupList().findById(currentGroup.circleId);
        long selfUserId = UserSession.getInstance().getSettingsStore().userId;
        GroupInfo newGroup = currentGroup;
        if (oldGroup == null || members == null) {
            return false;
        }
        for (GroupContact item : members) {
            if (item != null && selfUserId != item.userID) {
                // An existing member row for this circle and user id gets its remark updated to
                // the display name; otherwise a new member row is added.
                if (CircleMemberDao.findByCircleAndData(newGroup.circleId, item.userID, context) != null) {

                    CircleMemberDao.updateRemark(newGroup.circleId, item.publicUserId, item.displayName, context);
                } else {
                    CircleMemberDao.addMember(newGroup.circleId, item.publicUserId, item.userID, item.displayName, context);

                }
            }
        }

        return true;
    }

    public boolean saveToDb(Context context) {
        return CircleDao.updateCircle(this, context);
    }

    /**
     * Keyed by circleId, so circleId must be set before the path is stored.
     */
    public final void setPhotoPath(String path, Context context) {
        this.photoPath = path;
        CircleDao.updateCircleData8(circleId, path, context);
    }
}
