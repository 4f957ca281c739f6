/*
 * Builds an in-memory list of Friend entries from the current user's private chat history. Each
 * history row gets a display name and id from a hidden contact, or else from a phone contact, plus
 * its unread count. loadRecentHistory fills this list and the friendsById map through addFriend.
 * loadRecentHistoryIntoList rebuilds the separate recentFriends list from missed history and
 * leaves the map untouched. The constructor always runs the first and runs the second only when
 * asyncLoad is true, both on the calling thread with the session's application context.
 */
package app.friends;

import android.content.Context;

import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.HiddenContactDao2;
import app.telvivex.db.PrivateHistoryTableOperation;
import app.session.UserSession;
import app.contacts.Contact;
import app.util.TelviVexUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.telvivex.bean.HistoryBean;

/**
 * 好友列表类
 */
public class FriendList extends ArrayList<Friend> {

    private static final long serialVersionUID = 1L;

    /**
     * Filled only by loadRecentHistoryIntoList, which clears it first; its entries are never put
     * into friendsById.
     */
    public ArrayList<Friend> recentFriends;
    /**
     * Index over this list keyed by Friend.kID, kept in step with the list by addFriend and
     * removeFriend.
     */
    public HashMap<Long, Friend> friendsById;

    public FriendList(boolean asyncLoad) {
        super();

        recentFriends = new ArrayList<Friend>();
        friendsById = new HashMap<Long, Friend>();
        loadRecentHistory(UserSession.getInstance().getAppContext());
        if (asyncLoad) {
            loadRecentHistoryIntoList(UserSession.getInstance().getAppContext());
        }
    }

    public boolean addFriend(Friend friend, Context c) {
        if (friend == null) {
            return false;
        }
        this.add(friend);
        // A repeated kID replaces the earlier map entry, while both friends stay in the list.
        this.friendsById.put(friend.kID, friend);
        return true;
    }

    public boolean removeFriend(Friend friend, Context c) {
        // ArrayList.remove drops only the first equal element; the friend must be non-null because
        // its kID is read next.
        this.remove(friend);
        this.friendsById.remove(friend.kID);
        return true;
    }

    public Friend getFriendById(long serverId) {
        return friendsById.get(serverId);
    }

    /**
     * Appends to this list without clearing it, so each call adds one entry per history row.
     */
    public final void loadRecentHistory(Context context) {
        List<HistoryBean> recentHistoryList = PrivateHistoryTableOperation.getHistoryList(String.valueOf(UserSession.getInstance().getCurrentUserId()), 30);
        int length = recentHistoryList.size();
        HistoryBean contact = null;
        Contact hiddenContact = null;
        Friend item = null;
        HashMap<Long, Integer> unreadMap = ChatGroupMessageTableOperation.getUnreadCountByGroupId(context);
        for (int i = 0; i < length; i++) {

            contact = recentHistoryList.get(i);
            item = new Friend();
            // kIDs count down from the row count: with three rows, indices 0, 1 and 2 get kIDs 3,
            // 2 and 1, so they are unique within one load but not across loads.
            item.kID = length - i;
            hiddenContact = HiddenContactDao2.findContactByPhoneNumber(contact.normalizedNumber, context);
            // A hidden contact takes precedence. Without one, a matching phone contact marks the
            // row selected and supplies its name and id. With neither, the row keeps its own
            // values.
            if (hiddenContact == null) {
                HistoryBean contactBean = null;
                contactBean = TelviVexUtil.findContactByNumber(context, contact.normalizedNumber);
                if (contactBean != null) {
                    contact.selected = true;
                    contact.displayNumber = contactBean.displayNumber;
                    contact.historyId = contactBean.historyId;
                }
            } else {
                contact.displayNumber = hiddenContact.displayName;
                contact.historyId = hiddenContact.contactId;
            }

            // isNumeric is checked first so that Long.parseLong only sees numbers it accepts; for
            // example, number "1005" with an unread entry of 1005 to 4 puts 4 into
            // durationSeconds.
            if (TelviVexUtil.isNumeric(contact.normalizedNumber) && unreadMap.containsKey(Long.parseLong(contact.normalizedNumber))) {
                contact.durationSeconds = unreadMap.get(Long.parseLong(contact.normalizedNumber));
            }

            // The cast keeps only the low 32 bits of historyId.
            item.authorityId = (int) contact.historyId;
            item.nickName = contact.displayNumber;
            item.sortKey = contact.displayNumber;
            item.historyBean = contact;
            // Going through addFriend is what puts the entry into friendsById.
            addFriend(item, context);

        }
    }

    public final void loadRecentHistoryIntoList(Context context) {
        // Clearing first makes this a full rebuild of recentFriends on every call.
        recentFriends.clear();
        List<HistoryBean> recentHistoryList = PrivateHistoryTableOperation.getRecentMissedHistory(String.valueOf(UserSession.getInstance().getCurrentUserId()), 30);
        int length = recentHistoryList.size();
        HistoryBean contact = null;
        Contact hiddenContact = null;
        Friend item = null;
        HashMap<Long, Integer> unreadMap = ChatGroupMessageTableOperation.getUnreadCountByGroupId(context);
        for (int i = 0; i < length; i++) {

            contact = recentHistoryList.get(i);
            item = new Friend();
            item.kID = length - i;
            hiddenContact = HiddenContactDao2.findContactByPhoneNumber(contact.normalizedNumber, context);
            if (hiddenContact == null) {
                HistoryBean contactBean = null;
                contactBean = TelviVexUtil.findContactByNumber(context, contact.normalizedNumber);
                if (contactBean != null) {
                    contact.selected = true;
                    contact.displayNumber = contactBean.displayNumber;
                    contact.historyId = contactBean.historyId;
                }
            } else {
                contact.displayNumber = hiddenContact.displayName;
                contact.historyId = hiddenContact.contactId;
            }


            if (TelviVexUtil.isNumeric(contact.normalizedNumber) && unreadMap.containsKey(Long.parseLong(contact.normalizedNumber))) {
                contact.durationSeconds = unreadMap.get(Long.parseLong(contact.normalizedNumber));
            }
            item.authorityId = (int) contact.historyId;
            item.nickName = contact.displayNumber;
            item.sortKey = contact.displayNumber;
            item.historyBean = contact;
            recentFriends.add(item);
        }
    }
}
