/*
 * Sends privacy-mode commands to contacts and clears local data for a contact. Both static senders
 * fill an InviteFriendResult from the current user's profile and public key, serialise it to JSON
 * with a trailing NUL, and send it as a type 10 message. The subtype is 66 when privacy mode is on
 * and 67 when it is off. The senders differ only in recipient and share-url code. handleKidChanged
 * deletes a contact's group and messages, then broadcasts the deletion.
 */
package app.chat.listview.adapter;

import android.content.Context;

import app.call.intercept.BroadcastSender;
import app.crypto.CryptoManager;
import app.invite.InviteFriendResult;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.ChatGroupTable;
import app.session.UserSession;
import app.util.Logger;
import user.profile.UserProfile;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Message.IMessageInstance;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.model.friends.Friend;

public class FriendHandler {

    public Context context;

    public FriendHandler(Context context) {
        this.context = context;
    }



    /**
     * The current user's profile and key are fetched on each call, so profile changes are
     * reflected in the next command sent.
     */
    public static void sendPrivacyToUser(boolean isPrivacyMode, long userId) {
        UserProfile userProfile = UserSession.getInstance().getSettingsStore();
        IMessageInstance imessageInstance = Jucore.getInstance().getMessageInstance();
        CryptoManager cryptoManager = new CryptoManager();
        String publicKeyString = cryptoManager.getMyPubKeyString();

        InviteFriendResult inviteFriendResult = new InviteFriendResult();
        // The payload's fields carry profile data: publicUserId via setSentTime, userId via
        // setReceivedTime, gender via setRemark and the public key via setAvatarUrl.
        inviteFriendResult.setSentTime(userProfile.publicUserId);
        inviteFriendResult.setReceivedTime(userProfile.userId);
        inviteFriendResult.setRemark(userProfile.gender);
        inviteFriendResult.setNickname(userProfile.nickName);
        inviteFriendResult.setInviteCode("");
        inviteFriendResult.setSelected(isPrivacyMode);
        inviteFriendResult.setAvatarUrl(publicKeyString);
        inviteFriendResult.setCountry("1_3_1");
        inviteFriendResult.setShareUrl("1_4_2");
        inviteFriendResult.setStatus(0);

        // The display-name code and the message subtype both follow isPrivacyMode, so the two must
        // be changed together.
        if (isPrivacyMode) {
            inviteFriendResult.setDisplayName("1_5_1");
        } else {
            inviteFriendResult.setDisplayName("1_5_2");
        }

        DtMessage dtMessage = new DtMessage();
        dtMessage.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMessage.enumMsgType = 10;
        if (isPrivacyMode) {
            dtMessage.msgSubType = 66;// 私密模式
        } else {
            dtMessage.msgSubType = 67;// 非私密模式
        }
        dtMessage.msgContentLen = 0;
        // Appending '\0' puts a zero byte at the end of the encoded meta, and msgMetaLen counts
        // it.
        dtMessage.pUTF8_Meta = (inviteFriendResult.toJson() + '\0').getBytes();
        dtMessage.msgMetaLen = dtMessage.pUTF8_Meta.length;
        // 768 is 0x300, the same flag value CircleHandler passes when sending.
        imessageInstance.SendMsgToUser(userId, dtMessage, 768);
    }

    /**
     * 向单个的朋友在线发送私密模式的命令
     */
    public static void sendPrivacyToFriend(boolean isPrivacyMode, Friend friend) {
        UserProfile userProfile = UserSession.getInstance().getSettingsStore();
        IMessageInstance imessageInstance = Jucore.getInstance().getMessageInstance();
        CryptoManager cryptoManager = new CryptoManager();
        String publicKeyString = cryptoManager.getMyPubKeyString();

        InviteFriendResult inviteFriendResult = new InviteFriendResult();
        inviteFriendResult.setSentTime(userProfile.publicUserId);
        inviteFriendResult.setReceivedTime(userProfile.userId);
        inviteFriendResult.setRemark(userProfile.gender);
        inviteFriendResult.setNickname(userProfile.nickName);
        inviteFriendResult.setInviteCode("");
        inviteFriendResult.setSelected(isPrivacyMode);
        inviteFriendResult.setAvatarUrl(publicKeyString);
        inviteFriendResult.setCountry("1_3_1");
        // This share-url code, and taking the recipient id from the Friend, are the only
        // differences from sendPrivacyToUser.
        inviteFriendResult.setShareUrl("1_4_0");
        inviteFriendResult.setStatus(0);

        if (isPrivacyMode) {
            inviteFriendResult.setDisplayName("1_5_1");
        } else {
            inviteFriendResult.setDisplayName("1_5_2");
        }

        DtMessage dtMessage = new DtMessage();
        dtMessage.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMessage.enumMsgType = 10;
        if (isPrivacyMode) {
            dtMessage.msgSubType = 66;// 私密模式
        } else {
            dtMessage.msgSubType = 67;// 非私密模式
        }
        dtMessage.msgContentLen = 0;
        dtMessage.pUTF8_Meta = (inviteFriendResult.toJson() + '\0').getBytes();
        dtMessage.msgMetaLen = dtMessage.pUTF8_Meta.length;
        imessageInstance.SendMsgToUser(friend.userId, dtMessage, 768);
    }

    /**
     * The database deletions run before the broadcast, so any receiver that reloads sees them
     * already applied.
     */
    public void handleKidChanged(long kid) {
        Logger.logInfo("FriendHandler","kid = " + kid);
        ChatGroupTable.deleteGroupWithMembers(context,kid);
        ChatGroupMessageTableOperation.deleteMsgByKexinIdAndNoSelf(kid,context);
        BroadcastSender.sendBroadcast(BroadcastSender.ACTION_CHAT_DELETE_FRIEND,context);
    }

}
