/*
 * Keeps the chat input's draft saved for the chat group. A save is either scheduled as message 33
 * on the activity's uiHandler ten seconds ahead, or done at once when the input loses focus, which
 * also cancels any pending save. draft holds the last text written, so unchanged text is not
 * written again. After detach, each method that needs the activity does nothing.
 */
package app.chat.util;

import android.util.Log;
import android.view.View;

import app.telvivex.db.ChatGroupTable;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public class InputAutoSaver implements View.OnFocusChangeListener {
    public String draft = "";
    public ChatListViewActivity activity;

    public InputAutoSaver(ChatListViewActivity activity) {
        this.activity = activity;
    }

    public void detach() {
        this.activity = null;
    }

    public boolean isDraftChanged(String inputDraft){
        if (!inputDraft.equals(this.draft)) {
            return true;
        }
        return false;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public void cancelScheduledSave() {
        if (activity != null && activity.uiHandler != null
                && (!activity.isFinishing())
                && (activity.uiHandler.hasMessages(33))) {
            activity.uiHandler.removeMessages(33);
        }
    }

    public void scheduleSave() {
        if (activity != null && activity.uiHandler != null && (!activity.isFinishing())
                && (!activity.uiHandler.hasMessages(33))) {
            activity.uiHandler.sendEmptyMessageDelayed(33, 10 * 1000); // 10 SECONDS
        }
    }

    public void saveDraft(int chatMode, int chatGroupId2) {
        String inputDraft = "";
        if (activity != null && activity.inputEditText != null) {
            inputDraft = activity.inputEditText.getText().toString();
            if (isDraftChanged(inputDraft)) {
                // Writes only when the text differs from the last saved draft, and updates the
                // stored draft after the write.
                ChatGroupTable.updateEncryptedData(chatGroupId2, inputDraft, chatMode);
                setDraft(inputDraft);
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean focus) {
        if (focus) { // 当获取焦点的时候
            Log.i("ChatInputBoxAutoSave", "focus");
        } else { // 当失去焦点的时候
            // 刚要执行的存草稿cancel掉
            cancelScheduledSave();

            if (activity != null) {
                saveDraft(activity.chatMode, activity.chatGroupId2);
            }
        }
    }
}
