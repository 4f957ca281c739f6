/*
 * Turns an incoming private-number message event into a saved chat message. handleIncomingSms acts
 * only on payload code 561. It decodes the gateway info, checks that the receiving number has an
 * owner and is usable, and builds the chat group. It then takes the body either from info.name as
 * MMS link JSON or from the message content as text; both go through Base64 and AES in
 * decodePayload. After lowering the text counter and saving, it notifies the callback only for the
 * signed-in owner and starts MMS downloads through saveSplitParts.
 */
package app.telvivex.sms.handler;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import app.analytics.DtAnalytics;
import app.billing.android.AndroidPaySubsManager;
import app.billing.android.CallPlanState;
import app.chat.groupsend.IncomingMsgHandler;
import app.config2.StoragePaths;
import app.mms.download.MmsDownloadTask;
import app.phone.number.PhoneNumberParser;
import app.plan.number.ActivateCodeChecker;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.gateway.GatewayInfo;
import app.telvivex.sms.payload.SmsPayload;
import app.session.UserSession;
import app.call.intercept.BroadcastSender;
import j.a.a.g.crypto.AesCipher;
import app.util.Logger;
import app.util.TextUtil;
import app.briveto.codec.BriveToDecoder;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.KexinApp;

public class IncomingSmsHandler {

    /**
     * Keeps only non-empty string values of "big" and "small" and drops every other key. Example:
     * {"big":"a","small":"","n":1} becomes {"big":"a"}. Input that is not JSON gives {}, because
     * both reads fall back to empty.
     */
    public static String trimPayload(String rawjsons)
    {
        String big = "";
        String small = "";

        JSONObject json = null;
        try {
            json = new JSONObject(rawjsons);
            big = json.getString("big");
        } catch (JSONException e) {
            big = "";
        }

        // json stays null only when parsing failed. A missing "big" key alone still leaves json
        // set, so "small" is still read.
        try{
            small = json == null ? "" : json.getString("small");
        } catch (JSONException e) {
            small = "";
        }



        json = new JSONObject();
        try {
            if(!TextUtil.isEmpty(big)){
                json.put("big",big);
            }
        } catch (JSONException e) {

        }


        try{
            if(!TextUtil.isEmpty(small)){
                json.put("small",small);
            }
        } catch (JSONException e) {

        }

        return json.toString();
    }

    /**
     * Flag 10 is Android Base64 URL_SAFE (8) combined with NO_WRAP (2). The AES key is the shared
     * KexinApp.keyCache. A null decryption result passes through trimTrailingNull unchanged, and
     * both callers return on null.
     */
    public static byte[] decodePayload(byte[] payload)
    {
        byte[] decoded = Base64.decode(payload,10);
        decoded = new AesCipher().decryptAes(decoded, KexinApp.keyCache);
        decoded = trimTrailingNull(decoded);
        return decoded;
    }

    /**
     * With no pending purchase, any verification SMS counts. With a pending one, it counts only
     * when lastError is a trial package according to AndroidPaySubsManager. Each match is also
     * tracked as an analytics event.
     */
    public static boolean isTrialCode(String text, String phonenumber)
    {
        CallPlanState state = CallPlanState.getInstance();
        if(!state.pending)
        {
            ActivateCodeChecker checker= ActivateCodeChecker.getInstance();
            if(checker.isVerificationSms(text))
            {
                DtAnalytics.trackLabeledEvent("purchase_number","code_trial_receive","");
                return true;
            }
        }
        else
        {
            if(AndroidPaySubsManager.isTrialPackage(CallPlanState.getInstance().lastError))
            {
                ActivateCodeChecker checker= ActivateCodeChecker.getInstance();
                if(checker.isVerificationSms(text))
                {
                    DtAnalytics.trackLabeledEvent("purchase_number","code_trial_receive","");
                    return true;
                }
            }
        }

        return false;
    }


    public static void handleIncomingSms(Context ctx, IncomingMessage incomingMessage, IJucoreServiceCallback mCallback) {
        SmsPayload smsPayload = new SmsPayload(incomingMessage.msg.pUTF8_Meta);
        // Any other code is ignored here, including 0 left by a payload that SmsPayload could not
        // parse.
        if (561 == smsPayload.code) {
            BriveToDecoder decoder = new BriveToDecoder();

            GatewayInfo info = decoder.decode(smsPayload.info);
            int currentUserId = UserSession.getInstance().getCurrentUserId();

            String groupNumber = info.getPhoneNumber();
            // The gateway's phoneNumber becomes the group id and targetNumber the group owner.
            // Both are parsed as longs, so a non-numeric value throws before anything is saved.
            long gid = Long.parseLong(groupNumber);
            String targetPhoneNumber = info.getTargetNumber();
            long groupowner = Long.parseLong(targetPhoneNumber);
            int phoneNumBelongsTo = 0;

            String _phoneNumBelongsTo = TelviVexTableOperation.getUserIdByPhone(targetPhoneNumber);
            // Returning here, or on an unusable number below, drops the message without saving it
            // or touching the text counter.
            if(_phoneNumBelongsTo ==null){
                Logger.logInfo("BriveToMsgInManage","TargetPhone authorityId  is Null . return .");
                return ;
            }
            PhoneNumberParser parser = new PhoneNumberParser();
            boolean phoneNumberAssigned = parser.isNumberUsable(targetPhoneNumber);
            if(!phoneNumberAssigned){
                Logger.logInfo("BriveToMsgInManage","phoneNumberAssigned not . return ."+"targetPhoneNumber = "+targetPhoneNumber);
                return;
            }

            phoneNumBelongsTo = Integer.parseInt(_phoneNumBelongsTo);

            ChatGroup chatGroup = IncomingMsgHandler.buildChatGroup(ctx, gid, 10, phoneNumBelongsTo, groupowner);
            String text="";
            String meta="";
            // message types: 102 MMS, 100 text, 107 trial activation code
            int mt=0;
            // Only smsCount 1 selects MMS. The MMS body comes from info.name, while the text body
            // comes from the message content.
            if (1 == info.getSmsCount()) {
                mt = 102;
                byte[] payload = decodePayload(info.getName().getBytes());
                if(payload==null)
                {
                    return ;
                }
                String rawjsons="";
                try {
                    rawjsons = new String(payload,"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                // text becomes JSON holding at most the big and small links. meta becomes a path
                // under the MMS root, named by the current time in milliseconds.
                text = trimPayload(rawjsons);
                if(TextUtil.isEmpty(text))
                {
                    return;
                }

                meta = MmsDownloadTask.concat(StoragePaths.mmsRootDir,""+new Date().getTime());

            } else {
                mt = 100;

                byte[] payload = decodePayload(incomingMessage.msg.pUTF8_Content);
                if(payload==null)
                {
                    return ;
                }
                try {
                    text = new String(payload,"utf-8");
                    meta=text;
                } catch (UnsupportedEncodingException e) {
                    Logger.logInfo("BriveToMsgInManage",e.getLocalizedMessage());
                    text="";
                }
                // A message recognised as an activation code is stored as type 107 instead of 100.
                if(isTrialCode(text, targetPhoneNumber))
                {
                    mt=107;
                }
            }

            // Runs for every message that passes the checks above, of either type.
            SmsStatusHandler.decrementTexts(targetPhoneNumber);

            // The result only decides whether the owner-update broadcast below is sent.
            boolean numberTimeReset = TelviVexTableOperation.resetGetNumberTime(""+chatGroup.authorityId, targetPhoneNumber);

            ChatGroupMessage item = ChatGroupMessage.getInstance(meta, mt, 0, groupNumber, -2, 3,
                                                                chatGroup.id, groupNumber, text, 0, "", "0", info.getId(),incomingMessage.msgTimestamp);

            ChatGroupMessageTableOperation.saveMessage(item, ctx, chatGroup.authorityId, chatGroup.groupType);
            // The callback and the owner broadcast happen only when the signed-in user owns the
            // group. Messages for other accounts are saved without them.
            if (currentUserId == chatGroup.authorityId) {
                mCallback.newMessage(item, chatGroup, null, incomingMessage);
                if (numberTimeReset) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("groupId", gid);
                    bundle.putLong("groupOwnerId", groupowner);
                    BroadcastSender.sendBroadcastWithBundle(BroadcastSender.ACTION_UPDATE_GROUP_OWNER, ctx, bundle);
                }
            }

            // Returns at once for types other than 102. The package-details broadcast after it is
            // sent for every saved message.
            saveSplitParts(mt, text, item.id, chatGroup.authorityId, item.message);
            BroadcastSender.sendBroadcast("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS", ctx);
        }
    }

    /**
     * Starts one download for each non-empty link: small with kind 2 and big with kind 1. Both get
     * the JSON's key count and a file name derived from meta. Example: {"small":"s","big":"b"}
     * gives len 2 and starts two downloads, small first.
     */
    public static void saveSplitParts(int mt, String text, long messageId, int authorityId, String meta)
    {
        if(102!=mt)
        {
            return;
        }
        JSONObject json = null;
        String small="";
        String big="";
        try {
            json= new JSONObject(text);
            small = json.getString("small");
        } catch (JSONException e) {

        }
        try {
            big = json.getString("big");
        } catch (JSONException e) {

        }
        int len = json.length();

        String rp = MmsDownloadTask.fileNameOf(meta);

        if(!TextUtil.isEmpty(small))
        {
            MmsDownloadTask task = new MmsDownloadTask(messageId, authorityId, small, 2, len, rp);
            task.runDownload();
        }

        if(!TextUtil.isEmpty(big))
        {
            MmsDownloadTask task = new MmsDownloadTask(messageId, authorityId, big, 1, len, rp);
            task.runDownload();
        }
    }
    /**
     * Removes at most one trailing zero byte: {65,66,0} becomes {65,66}, and {65,0,0} becomes
     * {65,0}. Null, empty arrays and arrays not ending in zero are returned as they are.
     */
    public static byte[] trimTrailingNull(byte[] b)
    {
        byte[] r=b;
        if(b!=null && b.length>0)
        {
            int len=b.length;
            if(b[len-1]==0)
            {
                r = new byte[len-1];
                System.arraycopy(b, 0, r, 0, len-1);
            }
        }
        return r;
    }
}
