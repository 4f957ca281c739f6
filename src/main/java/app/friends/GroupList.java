/*
 * Keeps the current user's group circles in memory, as a list searched linearly by circleId and as
 * a map by localId, and passes changes on to the database, CircleHandler, GroupManager and
 * MessageSender. indexGroup must follow every add for findByLocalId to see the group, and the
 * removal methods drop a group from both the list and the map. updateGroup merges a server
 * description of a group into the circle table, adds it to memory only when its role equals the
 * current user id, and then writes its member rows.
 */
package app.friends;

import android.content.Context;

import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.CircleDao;
import app.telvivex.db.CircleMemberDao;
import app.telvivex.db.GroupRecommendDao;
import app.session.UserSession;
import app.circle.msg.GroupManager;
import app.circle.msg.MessageSender;
import app.chat.listview.adapter.CircleHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.model.friends.Friend;

/**
 * 表示一个群组列表
 */
public class GroupList extends ArrayList<GroupInfo> {
    private static final long serialVersionUID = 1L;


    /**
     * Keyed by GroupInfo.localId; a later group with the same localId replaces the earlier entry.
     */
    public HashMap<Long, GroupInfo> groupsByLocalId;

    public Context context;

    public GroupList(Context c) {
        super();
        this.groupsByLocalId = new HashMap<Long, GroupInfo>();
        context = c;
    }

    /**
     * The new group has only localId and name; its circleId stays 0 until set elsewhere.
     */
    public long createGroup(String name) {
        long id = CircleDao.insertCircle(name, 0, context);
        GroupInfo group = new GroupInfo(id, name);
        this.add(group);
        indexGroup(group);
        return id;
    }

    /**
     * A null or empty list does nothing. Otherwise CircleHandler is told about the ids, and
     * addMemberContacts writes a member row for each id that matches one of the user's own
     * friends.
     */
    public void removeMembers(GroupInfo group, List<Long> members) {
        long[] userIds = toLongArray(members);

        if (userIds != null && userIds.length > 0) {
            CircleHandler handler = new CircleHandler(context);
            handler.onCircleMembersChanged(userIds, group.circleId);
            addMemberContacts(group, members);
        }

    }

    public void addMemberContacts(GroupInfo group, List<Long> members) {
        if (members != null && members.size() > 0) {
            Friend item = null;
            FriendList2 friendList = UserSession.getInstance().getOwnFriends();
            for (Long id : members) {
                if ((item = friendList.findByUserId(id)) != null) {
                    CircleMemberDao.addMember(group.circleId, item.kID, item.userId, item.getName(), context);
                }
            }
        }

    }

    public boolean indexGroup(GroupInfo group) {
        this.groupsByLocalId.put(group.localId, group);
        return true;
    }

    /**
     * An owner id of 0 skips all messaging. If the current user owns the group,
     * CircleHandler.deleteCircle gets the member ids; otherwise a leave message is sent, the
     * circle is removed in CircleHandler, and each member id gets a sendSubType41Message. Albums,
     * rows and the in-memory entry are removed in every case, and the result is false on every
     * path.
     */
    public boolean deleteGroup(GroupInfo group) {
        long selfId = UserSession.getInstance().getSettingsStore().userId;
        if (group.ownerId != 0) {
            if (group.ownerId == selfId) {
                long[] array = CircleMemberDao.getDataIdsByCircle(group.circleId, context);
                CircleHandler handler = new CircleHandler(context);
                handler.deleteCircle(array, group.circleId);
            } else {
                GroupManager.sendGroupLeaveMessage(group.circleId);
                long[] friendArray = CircleMemberDao.getDataIdsByCircle(group.circleId, context);
                CircleHandler handler = new CircleHandler(context);
                handler.removeCircle(group.circleId);
                if (friendArray != null) {
                    for (int i = 0; i < friendArray.length; i++) {
                        MessageSender.sendSubType41Message(friendArray[i]);
                    }
                }

            }
        }
        AlbumDataTableOperation.deleteAlbumOfType2(group.circleId, context);
        AlbumDataTableOperation.deleteAlbumOfType5(group.circleId, context);
        CircleDao.deleteCircleWithMembers(group, context);


        this.remove(group);
        this.groupsByLocalId.remove(group.localId);
        return false;
    }

    public boolean clearGroups(int nGroupType) {
        // On success the member rows of every group in this list are deleted, not only those of
        // the given type, and the list and map are emptied. The result is false either way.
        boolean result = CircleDao.deleteByAuthority(nGroupType, context);
        if (result) {
            List<Long> groupIds = new ArrayList<Long>();
            for (GroupInfo info : this) {
                groupIds.add(info.circleId);
            }
            CircleMemberDao.deleteByIds(groupIds, context);
            this.clear();
            groupsByLocalId.clear();
        }
        return false;
    }


    public boolean removeGroupById(long circleId) {

        GroupInfo info = findById(circleId);
        if (null != info) {
            this.remove(info);
            this.groupsByLocalId.remove(info.localId);
        }

        // Runs even when the group was not in memory, so a circle known only to the database is
        // still deleted, and CircleHandler and GroupManager are told in every case.
        if (CircleDao.getCircle(circleId, context) != null) {
            CircleDao.deleteCircle(circleId, context);
        }
        CircleHandler handler = new CircleHandler(context);
        handler.removeCircle(circleId);
        GroupManager.deleteFriendsRemote(circleId);
        return false;
    }

    public void removeMember(long u_circleID, long groupMemberId) {
        long[] friendServerIds = new long[1];
        friendServerIds[0] = groupMemberId;
        // Read before the member row is deleted below, so the list sent to GroupManager still
        // contains the removed member.
        long[] friendArray = CircleMemberDao.getDataIdsByCircle(u_circleID, context);

        CircleHandler handler = new CircleHandler(context);
        GroupManager.sendGroupMembers(u_circleID, friendArray, friendServerIds, null);
        handler.addUserToCircle(u_circleID, groupMemberId);
        //delete db
        CircleMemberDao.deleteByCircleAndData(u_circleID, groupMemberId, context);

        //delete recommended data.
        GroupRecommendDao.deleteByGroupAndRecommender(u_circleID, groupMemberId, context);

    }

    public boolean updateGroup(String groupName, long circleId, long lastActive, long ownerId, int role, Vector<GroupContact> users) {
        // role is compared with this current user id to decide whether the group belongs in this
        // in-memory list.
        int selfID = UserSession.getInstance().getCurrentUserId();
        GroupInfo group = CircleDao.getCircle(circleId, context);
        // For a known circle, the row is updated, the in-memory copy is added or refreshed, and
        // then member rows are updated. updateMembers returns false without writing if the circle
        // is not in the session's GroupList.
        if (group != null) {
            group.groupName = groupName;
            group.circleId = circleId;
            group.ownerId = ownerId;
            group.role = role;
            group.lastActive = lastActive;
            CircleDao.updateCircle(group, context);
            if (selfID == role) {
                GroupInfo newGroup = findById(circleId);
                if (newGroup == null) {
                    group.groupName = groupName;
                    group.circleId = circleId;
                    group.ownerId = ownerId;
                    group.role = role;
                    group.lastActive = lastActive;
                    this.add(group);
                    indexGroup(group);
                } else {
                    newGroup.groupName = groupName;
                    newGroup.circleId = circleId;
                    newGroup.ownerId = ownerId;
                    newGroup.role = role;
                    newGroup.lastActive = lastActive;
                }
            }
            group.updateMembers(group, users, selfID, context);
        } else {
            int nGroupState = 0;
            long selfUserId = UserSession.getInstance().getSettingsStore().userId;
            // A group owned by someone else starts as an invite: owner 500 with user id 300 gives
            // state 1, while owner 0 or the user's own id gives 0.
            if (ownerId != 0 && ownerId != selfUserId) {
                nGroupState = 1;
            }
            // updateCircle below writes the server fields onto the row that insertCircle has just
            // created.
            long localId = CircleDao.insertCircle(groupName, nGroupState, context);
            GroupInfo newGroup = new GroupInfo(localId, groupName);
            newGroup.groupName = groupName;
            newGroup.circleId = circleId;
            newGroup.ownerId = ownerId;
            newGroup.role = role;
            newGroup.inviteState = nGroupState;
            newGroup.lastActive = lastActive;
            CircleDao.updateCircle(newGroup, context);
            if (selfID == role) {
                this.add(newGroup);
                indexGroup(newGroup);
            }
            newGroup.addMembers(newGroup, users, selfID, context);
        }
        return true;
    }


    /**
     * Compares circleId, not localId; with two groups of the same circleId, the first in list
     * order wins.
     */
    public GroupInfo findById(long id) {
        for (GroupInfo item : this) {
            if (item.circleId == id) return item;
        }
        return null;
    }

    public GroupInfo getGroupInfo(long circleId) {
        return findById(circleId);
    }

    /** a circle with unread messages or an invite waiting for an answer */
    public boolean hasNewContent() {
        for (GroupInfo group : this) {
            if (group.unreadFlag == 1) return true;
        }
        return hasPendingInvite();
    }

    public GroupInfo findByLocalId(long id) {
        return groupsByLocalId.get(id);
    }

    public final long[] toLongArray(List<Long> members) {
        UserSession.getInstance().getOwnFriends();
        long[] userIds = null;
        // Returns null, not an empty array, for a null or empty list; a null element fails on
        // unboxing.
        if (members != null && members.size() > 0) {
            userIds = new long[members.size()];
            for (int i = 0; i < members.size(); i++) {
                userIds[i] = members.get(i);
            }

        }
        return userIds;
    }

    public boolean hasPendingInvite() {
        long selfUserId = UserSession.getInstance().getSettingsStore().userId;
        for (GroupInfo group : this) {
            if (group.ownerId != 0 && group.ownerId != selfUserId) {
                if (group.inviteState == 1) return true;
            }
        }
        return false;
    }

    public boolean reload(FriendList2 rosterList) {
        // Every group now in the list is then indexed by localId.
        CircleDao.fillHiddenCircles(this, context);
        for (GroupInfo item : this) {
            indexGroup(item);
        }
        return true;
    }

    public boolean refreshGroup(GroupInfo group) {
        // A null group gives false; otherwise the result is true whatever saveToDb reports.
        if (group == null) {
            return false;
        }
        group.saveToDb(context);
        return true;
    }
}
