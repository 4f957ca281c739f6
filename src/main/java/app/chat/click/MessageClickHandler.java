/*
 * Opens a chat message after it is tapped. It first passes the message to
 * LockMessageHandler.lockReadMessage, then picks a screen by messageType and starts it with the
 * message and its jucoreMsgId as intent extras. Types 5, 2 and 102 go to the photo viewer, 4 to
 * the vcard viewer, 60 to the note viewer and 61 to the private document screen. Types 3 and 103
 * need the fine-location permission and open a map. Any other type starts nothing, so only the
 * lock call takes effect.
 */
package app.chat.click;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.chat.lock.LockMessageHandler;
import app.crypto2.LocalCrypto;
import app.permission.PermissionManager;
import app.util.FileUtils;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.ChatSinglePhotoActivity;
import ws.cysano.im.ui.chat.map.GoogleMapV2Activity;
import ws.cysano.im.ui.chat.vcard.VcardContactShowActivity;
import ws.cysano.im.ui.note.DisplayNoteContentActivity;
import ws.cysano.im.ui.private_document.ChatPrivateDocInfoActivity;

public class MessageClickHandler {

    public static void openMessage(ChatGroupMessage cgm, Activity activity, boolean isBaiDu, int wgsFlag){
        // Runs before the type check, so it happens for every type. It runs a second time when the
        // location branch reruns this method after the permission is granted.
        LockMessageHandler.lockReadMessage(cgm, activity);
        String message = cgm.message;
        int messageType = cgm.messageType;
        String absolutePath = cgm.subPath;

        LocalCrypto mCrypto = new LocalCrypto();
        if (messageType == 5) {
            Intent intent = new Intent(activity,
                    ChatSinglePhotoActivity.class);
            // Type 5 passes the stored path on unchanged, while types 2 and 102 below rewrite it
            // first.
            intent.putExtra("srcFile", message);
            intent.putExtra("cgm", cgm);
            intent.putExtra("msgId",cgm.jucoreMsgId);
            intent.putExtra("fromActivity", "ChatListViewActivityUnreadMsg");
            activity.startActivity(intent);

        } else if (messageType == 3 || 103 == messageType) {
            // With no subPath there is nothing to locate, and returning here also skips the
            // permission request.
            if (absolutePath == null) {
                return;
            }
            String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            // once the permission is granted, the message is opened again
            if (!PermissionManager.getInstance().checkAndRequest("ClickMsgLocation",
                    "location", true, permissions, new PermissionManager.ResultCallback() {
                @Override
                public void onAllowed(PermissionManager.RequestResult result) {
                    openMessage(cgm, activity, isBaiDu, wgsFlag);
                }

                @Override
                public void onDenied(PermissionManager.RequestResult result, boolean isGranted) {

                }
            }, activity)) {
                // A false result ends this call. The rerun from onAllowed repeats the null check
                // and the lock call, and onDenied opens nothing.
                return;
            }
            // Keeps everything before the last comma: subPath "a,b,c" gives tag 3 and loc "a,b".
            // With no comma, tag is -1; with a comma only at index 0, tag is 0. Both cases open
            // nothing.
            int tag = absolutePath.lastIndexOf(",");
            if (tag >0) {
                String loc = absolutePath.substring(0,tag);
                // Both map routes sit inside this check, so when FileUtils reports the country
                // code CN no map is opened.
                if (!"CN".equals(FileUtils.getCountryCode(activity))) {
                    // When isBaiDu is true, this starts GoogleMapV2Activity with the message
                    // attached and caller tag "ClickMessage". When it is false, an ACTION_VIEW
                    // intent goes to whatever app handles the maps.google.com URL with loc as its
                    // query.
                    if (isBaiDu) {
                        Intent it = new Intent(
                                activity,
                                GoogleMapV2Activity.class);
                        it.putExtra("msgId", cgm.jucoreMsgId);
                        it.putExtra("from",loc);
                        it.putExtra("cgm",cgm);
                        it.putExtra("fromActivity", "ClickMessage");
                        activity.startActivity(it);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri
                                .parse("http://maps.google.com/maps?hl=zh&mrt=loc&q="+loc));
                        activity.startActivity(intent);
                    }
                }
            }
        } else if (messageType == 4) {
            int isSelf = cgm.isSelf;
            Intent intent = new Intent( activity, VcardContactShowActivity.class);
            intent.putExtra("vcardPath", message);

            // Only isSelf == 1 counts as sent by this user; any other value gives false.
            if (isSelf == 1) {
                intent.putExtra("self", true); // from myself
            } else {
                intent.putExtra("self", false); // from others
            }
            intent.putExtra("cgm", cgm);
            intent.putExtra("msgId",cgm.jucoreMsgId);
            // Same rule as for self: only 1 sets the extra to true.
            if (cgm.vcardIsHiddenContact == 1) // hidden contact
            {
                intent.putExtra("isHiddenContact", true);
            } else {
                intent.putExtra("isHiddenContact", false);
            }
            intent.putExtra("fromActivity", "ChatListViewActivityUnreadMsg");
            activity.startActivity(intent);
        } else if (2 == messageType
                || 102 == messageType) {
            // replaceFirst takes a regex, but "scompress" has no special characters, so it matches
            // literally and only the first occurrence changes: ".../scompress/x.jpg" becomes
            // ".../fcompress/x.jpg".
            String fromFile = message.replaceFirst("scompress", "fcompress");
            Intent intent = new Intent(activity,
                    ChatSinglePhotoActivity.class);
            intent.putExtra("srcFile", fromFile);
            intent.putExtra("cgm", cgm);
            intent.putExtra("msgId", cgm.jucoreMsgId);
            intent.putExtra("fromActivity", "ChatListViewActivityUnreadMsg");
            activity.startActivity(intent);
        } else if (60 == messageType) {
            Intent intent = new Intent(activity,
                    DisplayNoteContentActivity.class);
            intent.putExtra("cgm", cgm);

            intent.putExtra("fromActivity", "ChatListViewActivityUnreadMsg");
            activity.startActivity(intent);
        } else if (61 == messageType){
            Intent intent = new Intent(activity, ChatPrivateDocInfoActivity.class);
            intent.putExtra("cgm", cgm);
            // Type 61 passes the raw message text under "datas" alongside the message itself.
            intent.putExtra("datas", message);
            intent.putExtra("fromActivity", "ChatListViewActivityUnreadMsg");
            activity.startActivity(intent);
        }
    }
}
