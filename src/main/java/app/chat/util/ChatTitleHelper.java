package app.chat.util;

import app.friends.GroupInfo;
import app.friends.GroupList;
import app.session.UserSession;

/**
 * The title of a group chat: the circle's name, or null when the circle is not in the account's
 * group list.
 */
public class ChatTitleHelper {

    public static String getGroupName(UserSession session, long groupId) {
        if (null == session) {
            return null;
        }
        GroupList groups = session.getGroupList();
        if (null == groups) {
            return null;
        }
        GroupInfo group = groups.findById(groupId);
        return null == group ? null : group.groupName;
    }
}
