/*
 * Acts on the item chosen in a dialog about one chat message: item 0 asks to save it and item 1
 * deletes it. The save path may show an upgrade dialog instead; otherwise it shows a confirmation
 * whose apply button is an ApplySaveListener that reads this listener's message and activity. The
 * delete path removes the message from storage and then from the activity's list, decrements
 * messageCount and sends code 11 to uiHandler. Other items do nothing.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.DialogInterface;

import app.telvivex.db.ChatGroupMessageTableOperation;
import app.chat.message.click.MessageFileCleaner;
import app.chat.groupsend.SendMsgUtil;
import app.ui.dialog.MessageDialog;
import app.premium.util.PremiumFeatures;
import app.util.AppInstallUtil;
import app.util.PremiumDialogs;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class MessageDialogListener implements DialogInterface.OnClickListener {
    public final ChatGroupMessage message;

    public final ChatListViewActivity activity;

    public MessageDialogListener(ChatListViewActivity messageListActivity, ChatGroupMessage message) {
        this.activity = messageListActivity;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
            case 0: { // 申请保存
                // On that package without a premium purchase, the upgrade dialog is shown and no
                // save request is offered.
                if (AppInstallUtil.isExcmnPackage(activity)
                        && !PremiumFeatures.isPremiumPurchased()) {
                    PremiumDialogs.showVaultUpgradeDialog(activity);
                    return;
                }

                MessageDialog messageDialog = new MessageDialog(activity);
                messageDialog.setTitle(R.string.info);
                messageDialog.setMessage(R.string.chat_apply_save_tip);
                messageDialog.setPositiveButton(R.string.applysave, new ApplySaveListener(
                        this));
                messageDialog.setNegativeButton(R.string.cancel, null);
                messageDialog.show();
            }
                break;
            case 1: {
                int chatType = activity.chatType;
                // Chat types other than 9 and 10 cancel any download, delete the message with its
                // photo and, unless isDeleteFromRemote is 10 or 11, send a delete for it; types 9
                // and 10 delete the row by id and its files without sending anything.
                if (9 != chatType && 10 != chatType) {
                    // 正常cm
                    ChatListViewActivity.cancelDownloadFor(activity, message);

                    ChatGroupMessageTableOperation.deleteMessageAndPhoto(message, activity);
                    if (10 != message.isDeleteFromRemote
                            && 11 != message.isDeleteFromRemote) {
                        // 撤回消息
                        SendMsgUtil.sendDelete(Long.parseLong(message.kexinId),
                                message.jucoreMsgId);
                    }
                } else {
                    ChatGroupMessageTableOperation.deleteMessageById(message.id, activity);
                    MessageFileCleaner.deleteMessageFiles(message, activity);
                }

                ChatListViewActivity.removeMessage(activity, message);

                activity.messageCount--;
                activity.uiHandler.sendEmptyMessage(11);
            }
                break;

        }
    }

}
