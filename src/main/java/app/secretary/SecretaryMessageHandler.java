/*
 * Turns batches of server web messages with JSON payloads into secretary entries and alarms.
 * collectItems appends a SecretaryItem to items when a type 181 payload yields both display text
 * and an action. processSubscriptionMessages handles type 181 payloads by schema, raising
 * secretary alarms for schema 2 push keys and a notification for schema 1 bodies, then asks Jucore
 * to delete offline web messages up to the newest timestamp it handled. A JSON error in one
 * message is logged and the batch goes on.
 */
package app.secretary;

import android.content.Context;

import app.briveto.codec.PhoneNumberUtils;
import app.chat.secretary.SecretaryAlarms;
import app.util.Logger;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtWebMessage;

public class SecretaryMessageHandler {
    private static final String serverSecretaryMetaTag = "ServerSecretaryMeta";

    /**
     * Accumulates across collectItems calls; nothing here clears it.
     */
    public ArrayList<SecretaryItem> items = new ArrayList<SecretaryItem>();

    public void collectItems(Vector<DtWebMessage> msgs) {
        Iterator<DtWebMessage> it = msgs.iterator();
        while (it.hasNext()) {
            DtWebMessage msg = it.next();
            String jsonContent = msg.msgContent;
            Logger.logInfo(serverSecretaryMetaTag, "jsonContent = " + jsonContent + " msgMeta = "
                    + msg.msgMeta + " type = " + msg.msgType + " title = " + msg.msgTitle
                    + " msgTimeStamp = " + msg.msgTimeStamp);
            long msgId = msg.msgId;
            long type = msg.msgType;
            long timeStamp = msg.msgTimeStamp;
            String display = null;
            String action = null;
            String pushLocKey = "";

            int schemaType = 0;
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(jsonContent);
                // A missing schemaType throws JSONException, so display stays null and the message
                // adds no item.
                schemaType = jsonObject.getInt("schemaType");

                // Any other type leaves display and action null, so no item is made. For schema 2
                // a missing pushLocKey throws before display is read, which also drops the
                // message.
                if (181 == type) {
                    if (2 == schemaType) {
                        pushLocKey = jsonObject.getString("pushLocKey");

                    }
                    JSONObject body = jsonObject.getJSONObject("body");
                    display = body.getString("display");
                    JSONObject inapplink = body.getJSONObject("inapplink");
                    action = inapplink.getString("action");
                }
            } catch (JSONException jsonException) {
                Logger.logInfo(serverSecretaryMetaTag, " exception = " + jsonException.getLocalizedMessage());
            }

            if (!TextUtil.isEmpty(display) && !TextUtil.isEmpty(action)) {
                items.add(new SecretaryItem(display, action, timeStamp, schemaType, pushLocKey, msgId));
            }  
        }
    }

    public void processSubscriptionMessages(Vector<DtWebMessage> msgs, Context context) {
        String notificationContent;
        // Set by whichever renew success or renew failure comes first; later renew messages in
        // this batch then use insertNumberMessage instead of scheduleImmediate.
        boolean renewFailAdded = false;
        // Tracks the newest timestamp among handled schema 1 and 2 messages; it stays 0 when none
        // is handled, which skips the final deletion.
        long maxTime = 0;
        Iterator<DtWebMessage> it = msgs.iterator();
        while (it.hasNext()) {
            DtWebMessage msg = it.next();
            String jsonContent = msg.msgContent;
            Logger.logInfo(serverSecretaryMetaTag, "Subs jsonContent = " + jsonContent + " msgMeta = "
                    + msg.msgMeta + " type = " + msg.msgType + " title = " + msg.msgTitle
                    + " msgTimeStamp = " + msg.msgTimeStamp);

            int schemaType = 0;
            JSONObject jsonObject;
            try {
                long type = msg.msgType;
                long timeStamp = msg.msgTimeStamp;
                jsonObject = new JSONObject(jsonContent);
                // schemaType is parsed before the type check, so a non-181 message without
                // schemaType is logged as an exception.
                schemaType = jsonObject.getInt("schemaType");

                if (181 != type)
                    continue;

                String pushLocKey = "";
                String pushLocArg = "";
                if (2 == schemaType) {
                    pushLocKey = jsonObject.getString("pushLocKey");

                    // pushLocArg is optional and only its first element is used: ["A", "B"] gives
                    // "A", which is later passed through PhoneNumberUtils.formatDisplay.
                    if (jsonObject.has("pushLocArg")) {
                        JSONArray locArgs = jsonObject.getJSONArray("pushLocArg");
                        if (locArgs.length() > 0) {
                            pushLocArg = locArgs.getString(0);
                        }
                    }

                    // Entries with an empty push key are skipped before maxTime is updated, so
                    // they never raise it.
                    if (TextUtil.isEmpty(pushLocKey)) {
                        continue;
                    }

                    if (TextUtil.isEmpty(pushLocArg)) {
                        pushLocArg = "";
                    }
                    
                    if (timeStamp > maxTime) {
                        maxTime = timeStamp;
                    }
                    
                    // For a batch of renew success then renew fail, the success goes through
                    // scheduleImmediate with 130 and the fail through insertNumberMessage with
                    // 131; a cancel-service key always uses insertNumberMessage with 132.
                    if ("Key_call_renew_success".equals(pushLocKey)) {
                        if (renewFailAdded) {
                            SecretaryAlarms.insertNumberMessage(context, 130,  PhoneNumberUtils.formatDisplay(pushLocArg));
                        } else {
                            SecretaryAlarms.scheduleImmediate(130, PhoneNumberUtils.formatDisplay(pushLocArg), context);
                        }
                        renewFailAdded = true;
                    } else if ("Key_call_renew_fail".equals(pushLocKey)) {
                        if (renewFailAdded) {
                            SecretaryAlarms.insertNumberMessage(context, 131, PhoneNumberUtils.formatDisplay(pushLocArg));
                        } else {
                            SecretaryAlarms.scheduleImmediate(131, PhoneNumberUtils.formatDisplay(pushLocArg), context);
                        }
                        renewFailAdded = true;
                    } else if ("Key_call_cancel_service".equals(pushLocKey)) {
                        SecretaryAlarms.insertNumberMessage(context, 132, PhoneNumberUtils.formatDisplay(pushLocArg));
                    }
                } else if(1 == schemaType) {
                    JSONObject body = jsonObject.getJSONObject("body");
                    String display = body.getString("display");
                    if (TextUtil.isEmpty(display))
                        continue;
                    
                    if (timeStamp > maxTime) {
                        maxTime = timeStamp;
                    }

                    // The text is "title : display" when both are present, so title "News" and
                    // display "Hi" give "News : Hi"; an empty title still sends an empty string to
                    // notifySecretaryUpdate.
                    notificationContent = "";
                    if (!TextUtil.isEmpty(msg.msgTitle) && !TextUtil.isEmpty(display)) {
                        notificationContent = msg.msgTitle + " : " + display;
                    }

                    SecretaryAlarms.notifySecretaryUpdate(context, notificationContent);
                }
            } catch (JSONException jsonException) {
                Logger.logInfo(serverSecretaryMetaTag, " exception = "
                                + jsonException.getLocalizedMessage());
            }
        }
        
        // Calls DelWebOfflineMessageByTime with maxTime only when at least one schema 1 or 2
        // message raised it.
        if (0 != maxTime) {
            Jucore.getInstance().getMessageInstance().DelWebOfflineMessageByTime(0, 0, maxTime, true);
        }
    }
}
