/*
 * Opens a private-number chat with a destination number and can send a queued first message into
 * it. routeDial and routeDialByNumber first run TelviVexDialogs.checkNumberAndPrompt. They then
 * show a pick dialog when the session holds phones, or a renew dialog when it holds none. In the
 * pick dialog, the confirm button opens the chat at once for a single phone, or launches a
 * selection activity for several. openChat and openChatMcNumber parse both numbers to longs,
 * create and save a group with a header message, send the static pendingMessage once if set, and
 * start ChatListViewActivity.
 */
package app.chat.dial;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import app.session.UserSession;
import app.chat.groupsend.IncomingMsgHandler;
import app.briveto.codec.ChatGroupNotifier;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Date;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberSelectToUseActivity;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.phone.TelviVexDialogs;
import app.util.dialog.CustomDialog;
import app.briveto.codec.PhoneNumberUtils;

public class CallRouter {

    /**
     * Shared static text that is set outside these methods. The next openChat or openChatMcNumber
     * call that gets a non-null group sends it and resets it to empty, so it goes out at most
     * once; an empty value means nothing is sent.
     */
    public static String pendingMessage = "";

    /**
     * IncomingMsgHandler builds the group with group type 10 for the current session user. A
     * header message holding conversationHead and the current time (message type 105) is then
     * saved under the group's authorityId and groupType. The callers null-check the returned group
     * before sending anything into it.
     */
    public static ChatGroup createGroup(long groupId, long vhNum, String conversationHead, Context ctx) {
        ChatGroup group = IncomingMsgHandler.buildChatGroup(ctx, groupId, 10, UserSession.getInstance().getCurrentUserId(), vhNum);
        ChatGroupMessage msg = new ChatGroupMessage();
        msg.compositeReceiveBriveToRefillNotificationMsg(conversationHead, "" + groupId, group, new Date().getTime(), 105);
        ChatGroupMessageTableOperation.saveMessage(msg, ctx, group.authorityId, group.groupType);
        return group;
    }

    public static void routeDial(int dialType, PhoneBean pb, final String mainUserNumberTag, final String goodsId, final Context context) {
        // When the check fails, no dialog or activity is shown.
        if (!TelviVexDialogs.checkNumberAndPrompt(context)) {
            return;
        }
        final ArrayList<PhoneBean> phones = UserSession.getInstance().getPhones();
        // A null list and an empty list both lead to the renew dialog.
        if (phones != null && !phones.isEmpty()) {
            showPickDialog(phones, mainUserNumberTag, context);
        } else {
            TelviVexDialogs.showRenewDialog(context);
        }
    }

    /**
     * Same flow as routeDial, except phoneNumber rather than mainUserNumberTag is the tag handed
     * to showPickDialog and on to the chat.
     */
    public static void routeDialByNumber(int dialType, String countryNumber, final String mainUserNumberTag, final Context context, final String phoneNumber) {
        if (!TelviVexDialogs.checkNumberAndPrompt(context)) {
            return;
        }
        final ArrayList<PhoneBean> phones = UserSession.getInstance().getPhones();
        if (phones != null && !phones.isEmpty()) {
            showPickDialog(phones, phoneNumber, context);
        } else {
            TelviVexDialogs.showRenewDialog(context);
        }
    }

    public static ChatGroupMessage createMessage(String mMyselfUserNum, int isRead, String content, String preText, int time, int msgType, String fromUserId, String groupId, ChatGroup group) {
        // The Jucore id is allocated before the insert, so the stored row and the later network
        // send share one jucoreMsgId, the key MessageStatusUi matches rows by. The database row id
        // returned by insertMessage is kept in msg.id.
        long jucore_mid = Jucore.getInstance().getMessageInstance().AllocMessageID();
        ChatGroupMessage msg = ChatGroupMessage.getInstance(mMyselfUserNum, isRead, 1, groupId, 10, msgType, group.id, null, content, time, preText, fromUserId, jucore_mid);
        msg.id = ChatGroupMessageTableOperation.insertMessage(msg, UserSession.getInstance().getAppContext(), group.authorityId);
        return msg;
    }

    public static void showPickDialog(final ArrayList<PhoneBean> phones, final String mainUserNumberTag, final Context context) {
        CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(context);
        builder.setMessage(context.getString(R.string.key_bl_number_no_exist)).setPositiveButton(context.getString(R.string.private_number_other_dial), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With exactly one phone the selection screen is skipped; that phone's formatted
                // number arrives in openChat's goodsId parameter and becomes the conversation
                // header.
                if (1 == phones.size()) {
                    PhoneBean pb = phones.get(0);
                    openChat(context, mainUserNumberTag, pb.phoneNumber, pb.getFormattedPhoneNumber());
                } else {
                    // With several phones, the selection activity gets the whole list, and the tag
                    // under both "phone_number" and "extra_dest_phone_number".
                    Intent intent = new Intent(context, PrivatePhoneNumberSelectToUseActivity.class);
                    intent.putExtra("from", "ChatListViewActivity");
                    intent.putExtra("title", "query_text");
                    intent.putParcelableArrayListExtra("phone_list", phones);
                    intent.putExtra("phone_number", mainUserNumberTag);
                    intent.putExtra("extra_dest_phone_number", mainUserNumberTag);
                    context.startActivity(intent);
                }
                // Dismissed on both paths, after the chat or selection activity has been started.
                dialog.dismiss();
            }
        }).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    public static void openChat(Context context, String mainUserNumberTag, String phoneNumber, String goodsId) {
        // phoneNumber passes through PhoneNumberUtils.keepDigits before parsing. If it or
        // mainUserNumberTag fails Long.parseLong (for example a tag "555 0100" containing a
        // space), the method returns with no group, no message and no activity.
        String myBriveToReal = PhoneNumberUtils.keepDigits(phoneNumber);
        long vhNum;
        long groupId;
        try {
            vhNum = Long.parseLong(myBriveToReal);
            groupId = Long.parseLong(mainUserNumberTag);
        } catch (NumberFormatException ex) {
            return;
        }

        ChatGroup group = createGroup(groupId, vhNum, goodsId, context);

        // The queued text is stored as a row first, then sent through ChatGroupNotifier with that
        // row's jucoreMsgId and the sender number vhNum. It is cleared only after the send call.
        if(!TextUtil.isEmpty(pendingMessage) && group != null) {
            ChatGroupMessage msg = createMessage(pendingMessage, 100, pendingMessage, "", 0, 3, "0", groupId+"", group);
            ChatGroupNotifier.sendMessage("" + groupId, pendingMessage, msg.jucoreMsgId, "" + vhNum, 0, "", UserSession.getInstance().getAppContext());
            pendingMessage = "";
        }

        Intent intent = new Intent(context, ChatListViewActivity.class);
        intent.putExtra("from", false);
        intent.putExtra("groupType", 10);
        intent.putExtra("groupId", mainUserNumberTag);
        intent.putExtra("myBriveTo", vhNum);
        intent.putExtra("contactBriveToName", PhoneNumberUtils.formatDisplay(mainUserNumberTag));
        // NEW_TASK lets this start from a non-activity context. CLEAR_TOP removes activities above
        // an existing ChatListViewActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Same steps as openChat, but the group id is the getCountryCodeAndNumber form of the tag.
     * That string, not the raw tag, goes into the intent as groupId; the display name is
     * getCountryCodeAndNumber applied again, and the intent carries mcNumber=true.
     */
    public static void openChatMcNumber(Context context, String mainUserNumberTag, String phoneNumber, String goodsId) {
        String myBriveToReal = PhoneNumberUtils.keepDigits(phoneNumber);
        long vhNum, groupId;
        String hasCodeMcNumber = "";
        try {
            vhNum = Long.parseLong(myBriveToReal);
            hasCodeMcNumber = app.phone.PhoneNumberUtils.getCountryCodeAndNumber(mainUserNumberTag);
            groupId = Long.parseLong(hasCodeMcNumber);
        } catch (NumberFormatException ex) {
            return;
        }

        ChatGroup group = createGroup(groupId, vhNum, goodsId, context);

        if(!TextUtil.isEmpty(pendingMessage) && group != null) {
            ChatGroupMessage msg = createMessage(pendingMessage, 100, pendingMessage, "", 0, 3, "0", groupId+"", group);
            ChatGroupNotifier.sendMessage("" + groupId, pendingMessage, msg.jucoreMsgId, "" + vhNum, 0, "", UserSession.getInstance().getAppContext());
            pendingMessage = "";
        }

        Intent intent = new Intent(context, ChatListViewActivity.class);
        intent.putExtra("from", false);
        intent.putExtra("groupType", 10);
        intent.putExtra("groupId", hasCodeMcNumber);
        intent.putExtra("myBriveTo", vhNum);
        intent.putExtra("contactBriveToName", app.phone.PhoneNumberUtils.getCountryCodeAndNumber(hasCodeMcNumber));
        intent.putExtra("mcNumber",true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
