/*
 * Routes a tap on a chat message to the screen that shows it, choosing by messageType in
 * onMessageClick. Each show* method first calls PermissionManager.checkAndRequest and returns when
 * it reports false. Its onAllowed callback calls the matching open* method, which simply calls the
 * show* method again, so the check repeats and then the screen launches. Denials are ignored. Most
 * screens receive the message as the "cgm" extra and start for result with request code 12. The
 * document screen starts without a result.
 */
package app.chat.message.click;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.chat.lock.LockMessageHandler;
import app.crypto2.LocalCrypto;
import app.permission.PermissionManager;
import app.util.PhoneCallUtil;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.ChatSinglePhotoActivity;
import ws.cysano.im.ui.chat.map.GoogleMapV2Activity;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.vcard.VcardContactShowActivity;
import ws.cysano.im.ui.note.DisplayNoteContentActivity;
import ws.cysano.im.ui.private_document.ChatPrivateDocInfoActivity;

/**
 * 点击消息处理器
 */
public class ChatMessageClickHandler {

    /**
     * Opens the single-photo viewer for srcFile. It needs read and write storage permission and is
     * requested under the "camera" group.
     */
    public static void showImage(Activity activity, String srcFile, ChatGroupMessage message) {
        //photo 查看图片
        String[] requiredStorage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // When checkAndRequest returns false, the method stops here. A later approval re-enters
        // through openImage.
        if (!PermissionManager.getInstance().checkAndRequest("ClickMsgImg", "camera", true, requiredStorage, new PermissionManager.ResultCallback() {
            @Override
            public void onAllowed(PermissionManager.RequestResult result) {
                openImage(activity, srcFile, message);
            }

            @Override
            public void onDenied(PermissionManager.RequestResult result, boolean permanentlyDenied) {
            }
        }, activity)) {
            return;
        }

        Intent intent = new Intent(activity, ChatSinglePhotoActivity.class);
        intent.putExtra("srcFile", srcFile);
        intent.putExtra("cgm", message);
        intent.putExtra("msgId", message.jucoreMsgId);
        activity.startActivityForResult(intent, 12);
    }

    /**
     * Video playback opens the same ChatSinglePhotoActivity as images, but it also requires the
     * CAMERA permission.
     */
    public static void showVideo(Activity activity, String srcFile, ChatGroupMessage message) {
        //photo 查看 视屏
        String[] requiredStorage = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!PermissionManager.getInstance().checkAndRequest("ClickMsgVideo", "camera", true, requiredStorage, new PermissionManager.ResultCallback() {
            @Override
            public void onAllowed(PermissionManager.RequestResult result) {
                openVideo(activity, srcFile, message);
            }

            @Override
            public void onDenied(PermissionManager.RequestResult result, boolean permanentlyDenied) {
            }
        }, activity)) {
            return;
        }
        Intent intent = new Intent(activity, ChatSinglePhotoActivity.class);
        intent.putExtra("srcFile", srcFile);
        intent.putExtra("cgm", message);
        intent.putExtra("msgId", message.jucoreMsgId);
        activity.startActivityForResult(intent, 12);
    }

    /**
     * Re-entry point used by the permission callback. Calling showImage again repeats the
     * permission check before launching.
     */
    public static void openImage(Activity activity, String srcFile, ChatGroupMessage message) {
        showImage(activity, srcFile, message);
    }

    public static void openVideo(Activity activity, String srcFile, ChatGroupMessage message) {
        showVideo(activity, srcFile, message);
    }

    public static void openContact(Activity activity, ChatGroupMessage message) {
        showContact(activity, message);
    }

    public static void openNote(Activity activity, ChatGroupMessage message) {
        showNote(activity, message);
    }

    public static void openDocument(Activity activity, ChatGroupMessage message) {
        showDocument(activity, message);
    }

    public static void openLocation(String location, Activity activity, ChatGroupMessage message, boolean isDecode) {
        showLocation(location, activity, message, isDecode);
    }

    /**
     * Needs READ_CONTACTS. The vcard path comes from message.message. "self" is true only when
     * isSelf equals 1, and "isHiddenContact" is true only when vcardIsHiddenContact equals 1. Any
     * other value gives false.
     */
    public static void showContact(final Activity activity, final ChatGroupMessage message) {
        //vcard  查看  通讯录权限
        String[] requiredStorage = {Manifest.permission.READ_CONTACTS};
        if (!PermissionManager.getInstance().checkAndRequest("ClickMsgContacts", "contact", true, requiredStorage, new PermissionManager.ResultCallback() {
            @Override
            public void onAllowed(PermissionManager.RequestResult result) {
                openContact(activity, message);
            }

            @Override
            public void onDenied(PermissionManager.RequestResult result, boolean permanentlyDenied) {
            }
        }, activity)) {
            return;
        }

        int isSelf = message.isSelf;
        Intent intent = new Intent(activity, VcardContactShowActivity.class);
        intent.putExtra("vcardPath",
                message.message);

        if (isSelf == 1) {
            intent.putExtra("self", true);
        } else {
            intent.putExtra("self", false);
        }

        intent.putExtra("cgm", message);
        intent.putExtra("msgId", message.jucoreMsgId);
        if(message.vcardIsHiddenContact == 1){
            intent.putExtra("isHiddenContact", true);
        }else{
            intent.putExtra("isHiddenContact", false);
        }
        activity.startActivityForResult(intent, 12);
    }

    /**
     * The document data is passed as message.message under "datas". The activity is started with
     * startActivity, so no result code 12 comes back.
     */
    public static void showDocument(Activity activity, final ChatGroupMessage message) {
        //私密文档 查看权限
        String[] requiredStorage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!PermissionManager.getInstance().checkAndRequest("ClickMsgDocument", "storage", true, requiredStorage, new PermissionManager.ResultCallback() {
            @Override
            public void onAllowed(PermissionManager.RequestResult result) {
                openDocument(activity, message);
            }

            @Override
            public void onDenied(PermissionManager.RequestResult result, boolean permanentlyDenied) {
            }
        }, activity)) {
            return;
        }

        Intent intent = new Intent(activity, ChatPrivateDocInfoActivity.class);
        intent.putExtra("cgm", message);
        intent.putExtra("datas", message.message);
        activity.startActivity(intent);
    }

    /**
     * Needs storage permission. Only the message object is passed to the note screen.
     */
    public static void showNote(Activity activity, final ChatGroupMessage message) {
        // 便签记录  存储权限点击
        String[] requiredStorage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!PermissionManager.getInstance().checkAndRequest("ClickMsgNote", "storage", true, requiredStorage, new PermissionManager.ResultCallback() {
            @Override
            public void onAllowed(PermissionManager.RequestResult result) {
                openNote(activity, message);
            }

            @Override
            public void onDenied(PermissionManager.RequestResult result, boolean permanentlyDenied) {
            }
        }, activity)) {
            return;
        }

        Intent intent = new Intent(activity, DisplayNoteContentActivity.class);
        intent.putExtra("cgm", message);
        activity.startActivityForResult(intent, 12);
    }

    /**
     * 显示位置
     *
     * @param location 位置内容
     * @param activity activity
     * @param message  消息实体类
     * @param isDecode true: 打开地图页面 | false: 用浏览器打开
     */
    public static void showLocation(final String location, final Activity activity, final ChatGroupMessage message, final boolean isDecode) {
        // 地理位置   显示
        String[] requiredStorage = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Needs ACCESS_FINE_LOCATION. On approval, openLocation re-enters with the same location
        // and isDecode values.
        if (!PermissionManager.getInstance().checkAndRequest("ClickMsgLocation", "location", true, requiredStorage, new PermissionManager.ResultCallback() {
            @Override
            public void onAllowed(PermissionManager.RequestResult result) {
                openLocation(location, activity, message, isDecode);
            }

            @Override
            public void onDenied(PermissionManager.RequestResult result, boolean permanentlyDenied) {
            }
        }, activity)) {
            return;
        }

        String from;
        // Keeps everything before the last comma. For example, "31.5,118.25,Some place" becomes
        // "31.5,118.25". A comma at index 0, or no comma at all, returns without opening anything.
        int index = location.lastIndexOf(",");
        if (index > 0) {
            from = location.substring(0, index);
        } else {
            return;
        }

        // Opens a map only when the SIM country is not "CN". For "CN" the method ends without any
        // action.
        String simCountry = PhoneCallUtil.detectSimCountry(activity).domainName;
        if (!"CN".equals(simCountry)) {
            // true opens the in-app map with the coordinates as "from". false builds a Google Maps
            // web URL with "from" appended as-is and hands it to any app that handles ACTION_VIEW.
            if (isDecode) {
                Intent intent = new Intent(activity, GoogleMapV2Activity.class);
                intent.putExtra("msgId", message.jucoreMsgId);
                intent.putExtra("from", from);
                intent.putExtra("cgm", message);
                intent.putExtra("fromActivity", "ClickMessage");
                activity.startActivityForResult(intent, 12);
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse("http://maps.google.com/maps?hl=zh&mrt=loc&q=" + from);
                intent.setData(uri);
                // If no app can handle the URL, the exception is swallowed and the tap does
                // nothing.
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                }
            }
        }
    }

    // 点击消息
    public static void onMessageClick(ChatGroupMessage message, Activity activity, boolean isAutoIncr, int position) {
        // Runs for every tap before dispatch, including types that match no branch below.
        LockMessageHandler.lockReadMessage(message, activity);
        String srcFile = message.message;
        int messagetype = message.messageType;
        String subPath = message.subPath;

        LocalCrypto crypto = new LocalCrypto();

        // Type 5 is video, types 3 and 103 are location, types 2 and 102 are images, type 4 is a
        // contact and type 60 is a note.
        if (messagetype == 5) {
            showVideo(activity, srcFile, message);
        } else if (messagetype == 3 || 103 == messagetype) {
            // Location text is read from subPath, not from message. A null subPath skips the tap,
            // and isAutoIncr is passed as isDecode.
            if (null != subPath)
                showLocation(subPath, activity, message, isAutoIncr);
        } else if (messagetype == 2 || 102 == messagetype) {
            // Only the first "scompress" is replaced. For example, ".../scompress/a.jpg" becomes
            // ".../fcompress/a.jpg", so the viewer opens the fcompress copy.
            srcFile = srcFile.replaceFirst("scompress", "fcompress");
            showImage(activity, srcFile, message);
        } else if (messagetype == 4) {
            showContact(activity, message);
        } else if (60 == messagetype) {
            showNote(activity, message);
        } else if (61 == messagetype) {
            // Type 61 opens a document. Type 18 plays voice only when the activity is a
            // ChatListViewActivity. In every other case nothing beyond the read lock happens.
            showDocument(activity, message);
        } else if (18 == messagetype && activity instanceof ChatListViewActivity) {
            // a voice message plays on the chat screen
            ((ChatListViewActivity) activity).playWalkieVoice(message.id, messagetype);
        }
    }
}
