package app.chatgroup;

import android.database.Cursor;

import app.telvivex.db.ChatGroupMemberDao;
import app.session.UserSession;
import user.profile.UserProfile;

import ws.cysano.im.model.messages.ChatGroup;

/**
 * Group chat session members
 * 
 * @see ChatGroupMemberDao
 */
public class ChatGroupMember {
    public long id;
    public int chatGroupId;
    public long kexinId;
    public long userId;

    public ChatGroupMember() {
    }

    public ChatGroupMember(Cursor cursor) {
        this.id = cursor.getLong(cursor.getColumnIndex("_id"));
        this.chatGroupId = cursor.getInt(cursor.getColumnIndex("chatGroupId"));
        this.userId = cursor.getLong(cursor.getColumnIndex("userId"));
        this.kexinId = cursor.getLong(cursor.getColumnIndex("kexinId"));
    }

    public ChatGroupMember(int chatGroupId, long id, long kexinId) {
        this.chatGroupId = chatGroupId;
        this.userId = id;
        this.kexinId = kexinId;
    }

    public void recordInvite(ChatGroup chatGroup, long invitedId, long invitedKexinId) {
        UserSession userSession = UserSession.getInstance();
        if (userSession == null) {
            return;
        }
        UserProfile userProfile = userSession.getSettingsStore();
        if (userProfile == null) {
            return;
        }
        long chatGroupOwnerId = Long.parseLong(chatGroup.groupOwnerId);
        /**
         * If the current user is not the group owner then the invited member
         * is recorded in the group member table
         */
        if (userProfile.userId != chatGroupOwnerId) {// not group owner
            // check if group (session) member is exist
            ChatGroupMember member = ChatGroupMemberDao.findMember(invitedId, chatGroup.id);
            if (member == null) {
                // if not exist invite new member into group member table
                member = new ChatGroupMember(chatGroup.id, invitedId, invitedKexinId);
                ChatGroupMemberDao.insert(member);
            }
        }
    }



}
