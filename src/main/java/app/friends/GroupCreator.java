/*
 * Creates a server-side group from a list of friends and mirrors it locally as a hidden circle.
 * createGroup swaps the Jucore instance callback for one that forwards to this object's handler.
 * It then sends an AddGroupCmd named after the current time, listing the friends plus the current
 * user as members. When message 12 brings the new group id, the handler stores the circle and its
 * members, reports the id and tag to the listener, and restores the callback saved by initClient;
 * message 16 reports success.
 */
package app.friends;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.telvivex.db.CircleDao;
import app.telvivex.db.CircleMemberDao;
import app.session.FileLog;
import app.session.UserSession;
import user.profile.UserProfile;
import app.crypto.CryptoManager;

import java.util.List;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.model.friends.Friend;

/**
 * 群创建器
 */
public class GroupCreator {
    public interface GroupCreateCallback {
        public void onCreateSuccess();

        public void onGroupIdReceived(long id);

        public void onTagReceived(String tag);
    }

    public List<Friend> friends;

    public Context context;
    public GroupCreateCallback listener;

    /**
     * The callback Jucore held when this creator was built; it is put back once the group id
     * arrives.
     */
    public IClientInstCallback clientCallback;
    public MyClientInstCallback myCallback;

    public UserSession app;
    public Jucore jucore;

    /**
     * Current time in milliseconds as text, used both as the group name and as the value reported
     * to onTagReceived.
     */
    public String groupTag;

    public GroupCreator(Context c) {
        this.context = c;
        initClient();
    }

    public void createGroup(List<Friend> friends, GroupCreateCallback callback) {
        // Registered before the command goes out, so that myCallback, which forwards to handler,
        // is the active callback when replies arrive.
        jucore.registInstCallback(myCallback);
        listener = callback;
        this.friends = friends;
        AddGroupCmd cmd = new AddGroupCmd();
        groupTag = "" + System.currentTimeMillis();
        cmd.enum_group_type = 1;
        cmd.groupName = groupTag;
        cmd.publicKey = new CryptoManager().getMyPubKeyString();
        cmd.bAddtoFriendList = true;
        cmd.userToAdd = buildContacts(friends);
        // The log line rebuilds the contact vector only to print its size.
        FileLog.write("cmd.enum_group_type = " + cmd.enum_group_type + ";;;" +
                "cmd.groupName = " + cmd.groupName + ";;;" +
                "cmd.publicKey = " + cmd.publicKey + ";;;" +
                "cmd.bAddtoFriendList = " + cmd.bAddtoFriendList + ";;;" +
                "cmd.userToAdd size = " + buildContacts(friends).size() + ";;;");

        jucore.getClientInstance().AddGroup(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), cmd);
    }

    /**
     * Returns one entry per friend followed by the current user from the settings store, so three
     * friends give four contacts. app must be set, which initClient does.
     */
    public final Vector<GroupContact> buildContacts(List<Friend> members) {
        Vector<GroupContact> contacts = new Vector<GroupContact>();

        for (Friend friend : members) {
            GroupContact p2p = new GroupContact();
            p2p.displayName = friend.nickName;
            p2p.publicUserId = friend.kID;
            p2p.userID = friend.userId;
            contacts.add(p2p);
        }
        UserProfile info = app.getSettingsStore();
        GroupContact p2p = new GroupContact();
        p2p.displayName = info.nickName;
        p2p.publicUserId = info.publicUserId;
        p2p.userID = info.userId;
        contacts.add(p2p);
        return contacts;
    }

    /**
     * Runs from the constructor; the handler field is already initialised by then, because field
     * initialisers run before the constructor body.
     */
    public final void initClient() {
        app = UserSession.getInstance();
        jucore = Jucore.getInstance();
        clientCallback = jucore.getInstCallback();
        myCallback = new MyClientInstCallback(context);
        myCallback.registHandler(handler);
    }

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 12 carries the new group's server id, 16 reports that creation finished
            switch (msg.what) {
                // listener must have been set by createGroup. The saved callback is restored last,
                // after local storage and both listener calls.
                case 12: {
                    long id = msg.getData().getLong("groupUserID");
                    onGroupReady(id);
                    listener.onGroupIdReceived(id);
                    listener.onTagReceived(groupTag);
                    jucore.registInstCallback(clientCallback);
                    break;
                }
                case 16:
                    listener.onCreateSuccess();
                    break;
            }
        }
    };

    /**
     * Only the friends are stored as members, not the current user that buildContacts adds; an
     * empty or null list stores just the circle.
     */
    public final void onGroupReady(long id) {
        CircleDao.insertHiddenCircle(id, context);
        if (friends != null && friends.size() > 0) {
            for(Friend item : friends) {
                CircleMemberDao.addMember(id,item.kID,item.userId,item.getName(),context);
            }
        }
    }
}
