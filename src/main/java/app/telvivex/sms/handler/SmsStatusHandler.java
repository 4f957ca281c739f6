/*
 * Applies send-status reports for private-number messages and updates the shared remaining-text
 * count. handleSmsStatus acts only on payload code 562, and only for message ids still in
 * SmsTimeoutTask.pendingMsgIds. It branches on the report status to update the sent message,
 * report the limit, or reset the gateway for the message's group. Claiming the id from
 * pendingMsgIds is what stops a success report and the timeout task from both acting on one
 * message.
 */
package app.telvivex.sms.handler;

import android.content.Context;

import app.analytics.AnalyticsReporter;
import app.analytics.DtAnalytics;
import app.billing.android.CallPlanState;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.ChatGroupTable;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.gateway.TelviVexGateway;
import app.telvivex.gateway.SmsStatusReport;
import app.telvivex.sms.payload.SmsPayload;
import app.telvivex.sms.timeout.SmsTimeoutTask;
import app.util.Logger;
import app.briveto.codec.BriveToDecoder;

import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.service.IJucoreServiceCallback;

public class SmsStatusHandler {

    /**
     * Only a number whose call plan has maxTotalTexts of zero or more lowers the count, by 100 on
     * each call. A missing plan or a negative limit leaves it unchanged. The count lives in the
     * single CallPlanState instance, not per number.
     */
    public static void decrementTexts(String phoneNumber)
    {
        Callplan plan = TelviVexTableOperation.findCallPlan(phoneNumber);

        if(plan!=null && plan.maxTotalTexts >=0)
        {
            CallPlanState state = CallPlanState.getInstance();
            state.setRemainingTexts(state.getRemainingTexts()-100);
        }
    }

    public static void handleSmsStatus(Context context, IncomingMessage mIncomingMsg, IJucoreServiceCallback mCallback)
    {
        SmsPayload payload = new SmsPayload(mIncomingMsg.msg.pUTF8_Meta);
        if (562 == payload.code) {
            BriveToDecoder decoder = new BriveToDecoder();
            SmsStatusReport statusReport2 = decoder.decodeNumberInfo(payload.info);
            // Reports that fail to decode, or whose ids are unknown or already claimed, are
            // dropped before any logging or tracking.
            if (statusReport2==null || !SmsTimeoutTask.pendingMsgIds.contains(statusReport2.getMsgId()))
            {
                return;
            }

            Logger.logInfo("BriveToSmsStatusManage", "result = " + statusReport2.getStatus() + " msgId = " + statusReport2.getMsgId());

            // Every status that gets past the check is tracked, failures included, with its value
            // as the label.
            DtAnalytics.trackValuedEvent("category_message","message_private_number_send_result", String.valueOf(statusReport2.getStatus()), 0L);

            // Removing the id first stops SmsTimeoutTask from later marking this message as
            // failed; when the task removed it first, the report changes nothing.
            if (0 == statusReport2.getStatus() || 2 == statusReport2.getStatus())
            {
                long msgId= statusReport2.getMsgId();

                if (!SmsTimeoutTask.pendingMsgIds.remove(msgId)) {
                    return; // SmsTimeoutTask took it first and marked it failed
                }
                ChatGroupMessage message = ChatGroupMessageTableOperation.getSelfMessageByMsgId(context, msgId);
                if(message!=null)
                {
                    // 102 is the MMS message type
                    if (102 == message.messageType) {
                        // Both branches write flag value 4. MMS rows go through
                        // updateReadedFlagBySelfOrReceived and all other rows through
                        // markReadedSelf10.
                        ChatGroupMessageTableOperation.updateReadedFlagBySelfOrReceived(context, msgId, 4);
                    } else {
                        ChatGroupMessageTableOperation.markReadedSelf10(context, msgId, 4);
                    }
                    // The group's owner number is the one decrementTexts charges, so a missing
                    // group skips the count.
                    ChatGroup group = ChatGroupTable.getById(context, message.chatGroupId);
                    if (group != null) {
                        decrementTexts(group.groupOwnerId);
                    }

                    // The callback receives the raw status, either 0 or 2.
                    boolean updateView = mCallback.briveToSendSmsReturnStatus(statusReport2.getStatus(), msgId);
                    Logger.logInfo("BriveToSmsStatusManage", "updateView = "
                                                                          +updateView);
                }

                // Tracked even when no matching message row was found.
                DtAnalytics.trackEventNoLabel("category_message",
                        "chat_phone_send_text_success");

            }
            else if (4 == statusReport2.getStatus()) {

                // This branch leaves the id in pendingMsgIds, so SmsTimeoutTask can still run its
                // own failure handling for this message later. The gateway is reset only when the
                // group's owner number has an active record.
                ChatGroupMessage chatGroupMessage = ChatGroupMessageTableOperation.getSelfMessageByMsgId(context, statusReport2.getMsgId());
                if(chatGroupMessage!=null)
                {
                    ChatGroup chatGroup = ChatGroupTable.getById(context, chatGroupMessage.chatGroupId);
                    if (chatGroup != null) {
                        PhoneBean phoneBean = TelviVexTableOperation.queryActivePhoneBean(chatGroup.authorityId + "", chatGroup.groupOwnerId);
                        if (phoneBean != null) {
                            Logger.logInfo("BriveToSmsStatusManage", "4,tpn = " + chatGroup.groupId + " pn = " + chatGroup.groupOwnerId);
                            // groupId goes in as the target number and groupOwnerId as the own
                            // number.
                            TelviVexGateway.resetGateway(chatGroup.groupId, chatGroup.groupOwnerId);
                            AnalyticsReporter.sendLogEvent(context, "Messages Private Number", "message_private_number_getSmsGateWay", phoneBean.getCountryAndNumber(), 0L);
                        }
                    }
                }

                DtAnalytics.trackLabeledEvent("message","chat_phone_send_text_fail","4");
            } else if (1 == statusReport2.getStatus())
            {
                DtAnalytics.trackLabeledEvent("message","chat_phone_send_text_fail","1");
                // Reports the limit through the callback with value 1. The id also stays pending
                // in this branch.
                if(mCallback!=null){
                    // status 1 means max
                    mCallback.briveToSendSmsExtentMax((byte) 1);
                }

            } else {

                // Every status other than 0, 1, 2 and 4 resets the gateway, without checking for
                // an active number record.
                ChatGroupMessage chatGroupMessage = ChatGroupMessageTableOperation.getSelfMessageByMsgId(context, statusReport2.getMsgId());
                if(chatGroupMessage!=null)
                {
                    ChatGroup group = ChatGroupTable.getById(context, chatGroupMessage.chatGroupId);
                    if (group != null) {
                        TelviVexGateway.resetGateway(group.groupId, group.groupOwnerId);
                    }
                }

                DtAnalytics.trackLabeledEvent("message","chat_phone_send_text_fail",String.valueOf(statusReport2.getStatus()));
            }
        }
    }

}
