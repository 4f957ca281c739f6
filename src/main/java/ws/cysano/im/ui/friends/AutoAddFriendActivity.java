/*
 * Handles an incoming link whose query parameter k carries invite data, and processes invite lists
 * fetched from a server. Invite data lists fields in the fixed order userId:, *kexinId:,
 * *inviteId:, *circleId:, *pwId: and an optional *circleOwnerId:. Each field is cut out between
 * its own label and the next one. onCreate stores the parsed link fields in UserSession, and
 * onResume at once routes to the main, sign-in or welcome screen and finishes. The static
 * processInviteData works through a fetched list and, for each entry, adds and invites a friend,
 * sends a circle profile, or starts a user search.
 */
package ws.cysano.im.ui.friends;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import app.telvivex.db.FriendTable;
import app.telvivex.db.KexinUserTable;
import app.session.UserSession;
import app.circle.msg.GroupManager;
import app.circle.msg.MessageSender;
import app.friends.GroupRecordInfo;
import app.friends.InviteSender;
import app.util.Logger;
import app.util.TextUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * 此类为自动加好友
 */
public class AutoAddFriendActivity extends BaseActivity {

    /**
     * 自动添加好友数据，从Intent中获取
     */
    public String inviteData = null;

    /**
     * 打开连接抓取配置
     */
    public static String fetchInviteConfig() {
        // This is a blocking GET with a 3000 ms read timeout. The body is read in 1024-byte
        // chunks, decoded with the platform default charset and trimmed. A status other than 200,
        // or any Throwable, leaves the result as the empty string, so callers never receive null.
        String result = "";
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL("https://www.sampleapp.example/i/a/qsampleapp?q=sampleapp");
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(3000);
            conn.setRequestMethod("GET");
            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                is = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len;
                while ((len = is.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                }
                byte[] bytes = bos.toByteArray();
                result = new String(bytes).trim();
            }
        } catch (Throwable e) {
            Logger.logError("AutoAddFriendActivity", "accessServer error");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }

        }

        return result;
    }

    /**
     * Adds the friend to the session's friend list and its friend manager, and sends a subtype-66
     * message to the friend's user ID. It then passes a one-entry UserItem list to the Jucore
     * client's AddToFriendList, with the kID used as the public user ID.
     */
    public static void addFriendAndNotify(Friend friend, Context context) {

        UserSession userSession = UserSession.getInstance();

        userSession.getFriendList().add(friend);

        userSession.getFriendManager().addFriend(friend, context);

        MessageSender.sendSubType66Message(friend.userId);
        Vector<UserItem> userList = new Vector<UserItem>();
        UserItem userItem = new UserItem();

        userItem.displayName = friend.getName();
        userItem.userId = friend.userId;
        userItem.publicUserID = friend.kID;

        userList.add(userItem);
        Jucore.getInstance().getClientInstance().AddToFriendList(0, 0,
                userList);
    }

    /**
     * When the begin or end marker is missing, nothing happens. This includes the empty result of
     * a failed fetch.
     */
    public static void processInviteData(Context context) {
        String inviteString = AutoAddFriendActivity.fetchInviteConfig();
        if (inviteString == null || !inviteString.contains("#cysano begin#") || !inviteString.contains("#cysano end#")) {
            return;
        }
        // The start index skips the 14-character begin marker plus one more character. Entries are
        // split on semicolons, and empty entries are skipped.
        String inviteData = inviteString.substring(inviteString.indexOf("#cysano begin#") + 15, inviteString.indexOf("#cysano end#"));
        String[] inviteArray = inviteData.split(";");
        for (String invite : inviteArray) {
            if (TextUtil.isEmpty(invite))
                continue;
            String userId = "";
            String kexinId = "";
            String inviteId = "";
            String circleId = "";
            String pwId = "";
            // Example: userId:12*kexinId:34*inviteId:56*circleId:0*pwId:1 gives userId 12, kexinId
            // 34, inviteId 56, circleId 0 and pwId 1. A missing label pair leaves that field
            // empty.
            if (invite.contains("userId:") && invite.contains("*kexinId:")) {
                userId = invite.substring(invite.indexOf("userId:") + 7, invite.indexOf("*kexinId:", invite.indexOf("userId:")));
            }
            if (invite.contains("kexinId:") && invite.contains("*inviteId:")) {
                kexinId = invite.substring(invite.indexOf("kexinId:") + 8, invite.indexOf("*inviteId:", invite.indexOf("kexinId:")));
            }
            if (invite.contains("inviteId:") && invite.contains("*circleId:")) {
                inviteId = invite.substring(invite.indexOf("inviteId:") + 9, invite.indexOf("*circleId:", invite.indexOf("inviteId:")));
            }
            if (invite.contains("circleId:") && invite.contains("*pwId:")) {
                circleId = invite.substring(invite.indexOf("circleId:") + 9, invite.indexOf("*pwId:", invite.indexOf("circleId:")));
            }
            // pwId ends at *circleOwnerId: when that label is present; otherwise it runs to the
            // end of the entry.
            if (invite.contains("pwId:") && invite.contains("*circleOwnerId:")) {
                pwId = invite.substring(invite.indexOf("pwId:") + 5, invite.indexOf("*circleOwnerId:", invite.indexOf("pwId:")));
            } else if (invite.contains("pwId:")) {
                pwId = invite.substring(invite.indexOf("pwId:") + 5);
            }

            // A circleId that is neither empty nor 0 selects the circle path. The fields are
            // stored under other names: userId in createTime, kexinId in groupId, inviteId in
            // expireTime, circleId in updateTime and pwId in flag. Empty fields become 0, or -1
            // for flag. A non-numeric value throws NumberFormatException out of this method.
            if (!TextUtil.isEmpty(circleId) && !circleId.equals("0")) {// 圈子
                GroupRecordInfo groupRecordInfo = new GroupRecordInfo();
                groupRecordInfo.createTime = !TextUtil.isEmpty(userId) ? Long.parseLong(userId) : 0;
                groupRecordInfo.groupId = !TextUtil.isEmpty(kexinId) ? Long.parseLong(kexinId) : 0;
                groupRecordInfo.expireTime = !TextUtil.isEmpty(inviteId) ? Long.parseLong(inviteId) : 0;
                groupRecordInfo.updateTime = Long.parseLong(circleId);
                groupRecordInfo.flag = !TextUtil.isEmpty(pwId) ? Integer.parseInt(pwId) : -1;

                // 邀请好友
                Friend friend = FriendTable.getFriendByUserId(groupRecordInfo.createTime, context);
                // A friend is created and invited only when no friend with this user ID exists and
                // an inviteId is present. GroupManager.sendUserProfile runs in every case on this
                // path.
                if (friend == null && !TextUtil.isEmpty(inviteId)) {
                    friend = new Friend();
                    friend.nickName = "";
                    friend.userId = groupRecordInfo.createTime;
                    friend.kID = groupRecordInfo.groupId;
                    AutoAddFriendActivity.addFriendAndNotify(friend, context);
                    InviteSender.sendFriendInvite(groupRecordInfo.createTime, groupRecordInfo.expireTime, context);
                }

                GroupManager.sendUserProfile(groupRecordInfo, context);
            } else {
                // Without a userId, the kexinId is mapped to its inviteId in the session's extra
                // parameters. A user search by kexinId is then sent with fresh cookie and tag
                // values.
                if (TextUtil.isEmpty(userId)) {// 只有kexinId，根据kexinId查询userId
                    HashMap<String, String> map = UserSession.getInstance().getExtraParams();
                    map.put(kexinId, inviteId);
                    Jucore.getInstance().getClientInstance().SearchUser(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), 3, kexinId);
                } else {
                    // 邀请好友
                    Friend friend = FriendTable.getFriendByUserId(Long.parseLong(userId), context);
                    // This path also parses kexinId as a number, for the friend's kID.
                    if (friend == null && !TextUtil.isEmpty(inviteId)) {
                        friend = new Friend();
                        friend.nickName = "";
                        friend.userId = Long.parseLong(userId);
                        friend.kID = Long.parseLong(kexinId);
                        AutoAddFriendActivity.addFriendAndNotify(friend, context);
                        InviteSender.sendFriendInvite(Long.parseLong(userId), Long.parseLong(inviteId), context);
                    }
                }
            }
        }
    }

    /**
     * 解析Intent中的自动添加好友数据，解析完毕后存储在UserSession的map中
     *
     * @param inviteData 自动添加好友数据
     */
    public final void storeInviteData(String inviteData) {
        String userId = "";
        String kexinId = "";
        String inviteId = "";
        String circleId = "";
        String pwId = "";
        if (TextUtil.isEmpty(inviteData)) {
            return;
        }
        if (inviteData.contains("userId:") && inviteData.contains("*kexinId:")) {
            userId = inviteData.substring(inviteData.indexOf("userId:") + 7, inviteData.indexOf("*kexinId:", inviteData.indexOf("userId:")));
        }
        if (inviteData.contains("kexinId:") && inviteData.contains("*inviteId:")) {
            kexinId = inviteData.substring(inviteData.indexOf("kexinId:") + 8, inviteData.indexOf("*inviteId:", inviteData.indexOf("kexinId:")));
        }
        if (inviteData.contains("inviteId:") && inviteData.contains("*circleId:")) {
            inviteId = inviteData.substring(inviteData.indexOf("inviteId:") + 9, inviteData.indexOf("*circleId:", inviteData.indexOf("inviteId:")));
        }
        if (inviteData.contains("circleId:") && inviteData.contains("*pwId:")) {
            circleId = inviteData.substring(inviteData.indexOf("circleId:") + 9, inviteData.indexOf("*pwId:", inviteData.indexOf("circleId:")));
        }
        if (inviteData.contains("pwId:") && inviteData.contains("*circleOwnerId:")) {
            pwId = inviteData.substring(inviteData.indexOf("pwId:") + 5, inviteData.indexOf("*circleOwnerId:", inviteData.indexOf("pwId:")));
        } else if (inviteData.contains("pwId:")) {
            pwId = inviteData.substring(inviteData.indexOf("pwId:") + 5);
        }

        // The first key is UserSession.lastRegion, which onCreate has just set to the kexinId. So
        // this stores kexinId to inviteId, as processInviteData does. lastCountry receives the
        // circleId, and the fixed keys hold each raw field, empty when missing.
        HashMap<String, String> map = UserSession.getInstance().getExtraParams();
        map.put(UserSession.lastRegion, inviteId);
        UserSession.lastCountry = circleId;
        map.put("userID", userId);
        map.put("kexinID", kexinId);
        map.put("inviteID", inviteId);
        map.put("circleID", circleId);
        map.put("pwID", pwId);
    }

    /**
     * 获取kexinId
     */
    public final String extractKexinId(String inviteData) {
        // Uses the same cut as the kexinId field in storeInviteData. It logs and returns null when
        // the data is empty or either label is missing.
        if (!TextUtil.isEmpty(inviteData) && inviteData.contains("kexinId:") && inviteData.contains("*inviteId:")) {
            return inviteData.substring(inviteData.indexOf("kexinId:") + 8, inviteData.indexOf("*inviteId:", inviteData.indexOf("kexinId:")));
        } else {
            Logger.logDebug("AutoAddFriend", "getKexinId error!!!!!!!");
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The link is read before super.onCreate. lastRegion must be assigned before
        // storeInviteData uses it as a map key; a null from extractKexinId becomes a null key,
        // which HashMap accepts.
        Intent intent = getIntent();
        if (intent != null && intent.getData() != null) {
            // 从Intent的data中获取自动添加好友的数据，key值为k
            inviteData = intent.getData().getQueryParameter("k");
            if (inviteData != null) {
                UserSession.lastRegion = extractKexinId(inviteData);
                storeInviteData(inviteData);

                Logger.logDebug("AutoAddFriend", " KexinData.mInviteKexinId =" + UserSession.lastRegion);

            }
        }
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * 根据登录状态跳转到下一个页面
     */
    public void navigateNext() {
        Intent intent = new Intent();
        UserSession userSession = UserSession.getInstance();
        // The main or sign-in screen is chosen only when the registered flag is set and
        // KexinUserTable counts at least one row; otherwise the welcome screen opens with
        // NEW_TASK. A registered user who is not logged in goes to sign-in with CLEAR_TOP and
        // NEW_TASK.
        int userCount = KexinUserTable.countAll(this);
        if (userSession.registered && userCount != 0) {
            if (userSession.loggedIn) {

                Logger.logDebug("AutoAddFriend", " to MainActivity.class");
                intent.setClass(this, MainActivity.class);
            } else {// login

                Logger.logDebug("AutoAddFriend", " to SignInActivity.class");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(this, SignInActivity.class);
            }
        } else {
            Logger.logDebug("AutoAddFriend", " to WelcomeActivity.class");
            intent.setClass(this, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onResume() {
        // Routing from onResume means this content-less screen forwards as soon as it becomes
        // visible.
        super.onResume();
        navigateNext();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
