package app.chat.bottombar;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * 聊天底部按钮状态切换工具类
 *
 * 封装发送按钮、剪切按钮、表情按钮的状态切换逻辑，
 * 包括 drawable 资源、布局参数、tag 值和可点击状态的联动更新。
 *
 * <p>所有公开方法均为静态方法。</p>
 *
 * @see ChatListViewActivity 宿主 Activity
 */
public class ChatButtonStyler {

    // ── 复合切换 ───────────────────────────────────────────────────────

    /**
     * 将 tag 为 FLAG_ENABLED 的剪切按钮和发送按钮恢复为正常图标
     *
     * @param clipBtn      剪切按钮
     * @param sendBtn      发送按钮
     * @param inputEditText 消息输入框，用于判断是否为空来决定发送按钮图标
     * @param keyCode      为 9 或 10 时发送按钮不显示录音图标
     * @param activity     聊天列表 Activity
     */
    public static void updateClipAndSendButtons(Button clipBtn, Button sendBtn,
            TextView inputEditText, int keyCode, ChatListViewActivity activity) {
        // getTag() must hold an Integer, normally written by the setters below. A tag of
        // FLAG_ENABLED marks a button that shows the keyboard icon. Only those buttons are
        // restored.
        if ((Integer) clipBtn.getTag() == ChatListViewActivity.FLAG_ENABLED) {
            setClipButtonState(clipBtn, true, activity);
        }
        if ((Integer) sendBtn.getTag() == ChatListViewActivity.FLAG_ENABLED) {
            setSendButtonState(sendBtn, true, inputEditText, keyCode, activity);
        }
    }

    /**
     * 将 tag 为 FLAG_ENABLED 的剪切按钮和表情按钮恢复为正常图标
     *
     * @param faceBtn  表情按钮
     * @param clipBtn  剪切按钮
     * @param activity 聊天列表 Activity
     */
    public static void updateClipAndFaceButtons(Button faceBtn, Button clipBtn,
            ChatListViewActivity activity) {
        if ((Integer) clipBtn.getTag() == ChatListViewActivity.FLAG_ENABLED) {
            setClipButtonState(clipBtn, true, activity);
        }
        if ((Integer) faceBtn.getTag() == ChatListViewActivity.FLAG_ENABLED) {
            setFaceButtonState(faceBtn, true, activity);
        }
    }

    /**
     * 将 tag 为 FLAG_ENABLED 的表情按钮和发送按钮恢复为正常图标
     *
     * @param faceBtn      表情按钮
     * @param sendBtn      发送按钮
     * @param inputEditText 消息输入框，用于判断是否为空来决定发送按钮图标
     * @param keyCode      为 9 或 10 时发送按钮不显示录音图标
     * @param activity     聊天列表 Activity
     */
    public static void updateFaceAndSendButtons(Button faceBtn, Button sendBtn,
            TextView inputEditText, int keyCode, ChatListViewActivity activity) {
        if ((Integer) faceBtn.getTag() == ChatListViewActivity.FLAG_ENABLED) {
            setFaceButtonState(faceBtn, true, activity);
        }
        if ((Integer) sendBtn.getTag() == ChatListViewActivity.FLAG_ENABLED) {
            setSendButtonState(sendBtn, true, inputEditText, keyCode, activity);
        }
    }

    // ── 原子状态设置 ───────────────────────────────────────────────────

    /**
     * 设置剪切按钮状态
     * <p>selected=true 时显示剪切图标（恢复正常），false 时显示键盘图标（输入模式）。
     * 同时更新布局参数和 tag 值。</p>
     *
     * @param button   剪切按钮
     * @param selected 是否选中状态（true=剪切图标，false=键盘图标）
     * @param activity 聊天列表 Activity
     */
    public static void setClipButtonState(Button button, boolean selected,
            ChatListViewActivity activity) {
        // Both branches use the same space_26 square; only the icon and the tag differ. The tag is
        // the inverse of selected: true writes FLAG_DISABLED, false writes FLAG_ENABLED, which is
        // the value the update methods test. Restoring therefore clears the flag, and a second
        // update call leaves the button alone.
        int width = activity.getResources().getDimensionPixelSize(R.dimen.space_26);
        LinearLayout.LayoutParams params;
        if (selected) {
            button.setBackgroundResource(R.drawable.chat_bottom_clip);
            params = new LinearLayout.LayoutParams(width, width);
            button.setTag(ChatListViewActivity.FLAG_DISABLED);
        } else {
            button.setBackgroundResource(R.drawable.chat_bottom_keyboard);
            params = new LinearLayout.LayoutParams(width, width);
            button.setTag(ChatListViewActivity.FLAG_ENABLED);
        }
        button.setLayoutParams(params);
    }

    /**
     * 设置表情按钮状态
     * <p>selected=true 时显示表情图标（恢复正常），false 时显示键盘图标（输入模式）。
     * 同时更新布局参数和 tag 值。</p>
     *
     * @param button   表情按钮
     * @param selected 是否选中状态（true=表情图标，false=键盘图标）
     * @param activity 聊天列表 Activity
     */
    public static void setFaceButtonState(Button button, boolean selected,
            ChatListViewActivity activity) {
        // Same tag rule as setClipButtonState.
        int width = activity.getResources().getDimensionPixelSize(R.dimen.space_26);
        LinearLayout.LayoutParams params;
        if (selected) {
            button.setBackgroundResource(R.drawable.chat_bottom_face);
            params = new LinearLayout.LayoutParams(width, width);
            button.setTag(ChatListViewActivity.FLAG_DISABLED);
        } else {
            button.setBackgroundResource(R.drawable.chat_bottom_keyboard);
            params = new LinearLayout.LayoutParams(width, width);
            button.setTag(ChatListViewActivity.FLAG_ENABLED);
        }
        button.setLayoutParams(params);
    }

    /**
     * 设置发送按钮状态
     * <p>selected=true 时根据当前上下文显示不同图标：
     * - 输入框为空且 keyCode 不为 9 或 10 → 录音按钮（chat_bottom_microphone），可点击
     * - 否则输入框为空 → chat_send_no_click，不可点击
     * - 其余情况 → 发送按钮（button_send），可点击
     * selected=false 时显示键盘图标（输入模式）。
     * 同时更新布局参数和 tag 值。</p>
     *
     * @param button       发送按钮
     * @param selected     是否恢复正常图标（false 时进入输入模式）
     * @param inputEditText 消息输入框，用于判断是否为空来决定发送按钮图标
     * @param keyCode      为 9 或 10 时不显示录音图标
     * @param activity     聊天列表 Activity
     */
    public static void setSendButtonState(Button button, boolean selected,
            TextView inputEditText, int keyCode, ChatListViewActivity activity) {
        int width = activity.getResources().getDimensionPixelSize(R.dimen.space_26);
        LinearLayout.LayoutParams params;
        if (selected) {
            // A null inputEditText never counts as empty, so it falls through to the clickable
            // send icon. Empty text with keyCode 9 or 10 shows the unclickable icon instead of the
            // microphone.
            if ((inputEditText != null && "".equals(inputEditText.getText().toString()))
                    && (10 != keyCode && 9 != keyCode)) {
                button.setBackgroundResource(R.drawable.chat_bottom_microphone);
                button.setClickable(true);
                params = new LinearLayout.LayoutParams(width, width);
                // The microphone state is tagged FLAG_DISABLED and the send states MODE_SELECT.
                // The update methods restore only FLAG_ENABLED.
                button.setTag(ChatListViewActivity.FLAG_DISABLED);
            } else {
                if (inputEditText != null && "".equals(inputEditText.getText().toString())) {
                    button.setBackgroundResource(R.drawable.chat_send_no_click);
                    button.setClickable(false);
                } else {
                    button.setBackgroundResource(R.drawable.button_send);
                    button.setClickable(true);
                }
                params = new LinearLayout.LayoutParams(width, width);
                button.setTag(ChatListViewActivity.MODE_SELECT);
            }
        } else {
            button.setBackgroundResource(R.drawable.chat_bottom_keyboard);
            // Clickability is reset here because a no-click state may have cleared it.
            button.setClickable(true);
            params = new LinearLayout.LayoutParams(width, width);
            button.setTag(ChatListViewActivity.FLAG_ENABLED);
        }
        button.setLayoutParams(params);
    }

    // ── 独立操作 ───────────────────────────────────────────────────────

    /**
     * 禁用发送按钮（不可点击），并显示 chat_send_no_click 图标
     *
     * @param button       发送按钮
     * @param keyCode      当前未使用
     * @param activity     聊天列表 Activity（当前未使用）
     */
    public static void disableSendButton(Button button, int keyCode,
            ChatListViewActivity activity) {
        // The tag and layout params are left as they were; only clickability and the icon change.
        button.setClickable(false);
        button.setBackgroundResource(R.drawable.chat_send_no_click);
    }
}
