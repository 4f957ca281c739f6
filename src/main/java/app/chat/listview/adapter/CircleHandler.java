/*
 * Tears down circle state. deleteCircle first sends a circle-delete message to the given members,
 * then cancels the circle's notification, deletes its local group row and asks GroupManager to
 * remove it remotely. removeCircle does only the two local steps, and addUserToCircle clears
 * stored group messages for one recommended user in a circle.
 */
package app.chat.listview.adapter;

import android.content.Context;

import app.chat.groupsend.SendMsgUtil;
import app.circle.msg.GroupManager;
import app.notify.NotificationCanceller;
import app.telvivex.db.ChatGroupTable;
import app.util.Logger;

import org.json.JSONArray;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;

public class CircleHandler {
    public Context context;

    public CircleHandler(Context context) {
        this.context = context;
    }

    public final void removeCircleData(final long circleId) {
        NotificationCanceller canceller = new NotificationCanceller();
        canceller.cancelNotificationById(context, circleId);
    }

    public void deleteCircle(long[] allFriendInCircle, final long circleId) {
        // With a null member array no message is sent, but the local and remote cleanup below
        // still runs.
        if (allFriendInCircle != null) {
            Logger.logInfo("CircleHandler", "deleteCircle ++++++++ allFriendInCircle = "
                + allFriendInCircle + " +++++++++ circleId = " + circleId);

            DtMessage messageContent = new DtMessage();
            messageContent.msgId = Jucore.getInstance().getMessageInstance()
                .AllocMessageID();
            messageContent.enumMsgType = 17;
            messageContent.msgSubType = 40;
            // The meta is the circle id as a one-element JSON array; circleId 42 gives the bytes
            // of the string SendMsgUtil builds from [42]. msgMetaLen is that byte count, and there
            // is no content body.
            messageContent.pUTF8_Meta = buildCircleMetaJson(circleId);
            messageContent.msgContentLen = 0;
            messageContent.msgMetaLen = messageContent.pUTF8_Meta.length;

            int recipientCount = allFriendInCircle.length;
            Jucore.getInstance().getMessageInstance().SendMsgToUser(allFriendInCircle, recipientCount, messageContent, 0x300);
        }
        removeCircleData(circleId);
        ChatGroupTable.deleteByGroupId(circleId);
        GroupManager.deleteFriendsRemote(circleId);
    }

    public void removeCircle(long circleId) {
        removeCircleData(circleId);
        ChatGroupTable.deleteByGroupId(circleId);
    }

    public void addUserToCircle(long circleId,  long recommendId) {
        JSONArray array = new JSONArray();
        array.put(recommendId);
        // The array was just given one element, so this check always passes.
        if (array.length() > 0) {
            ChatGroupTable.deleteGroupMessages(context, circleId, array);
        }
    }

    public final byte[] buildCircleMetaJson(long circleId) {
        JSONArray array = new JSONArray();
        array.put(circleId);
        return SendMsgUtil.toNulTerminatedString(array).getBytes();
    }

    public void onCircleMembersChanged(long[] kexinId, long circleId) {

    }
}
