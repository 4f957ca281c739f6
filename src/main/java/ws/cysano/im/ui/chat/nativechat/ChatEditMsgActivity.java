/*
 * Lets the user change the text and lock level of one existing chat message, then saves and
 * resends it. onCreate binds the views and then loads the message and group from the intent, which
 * fills the edit box and ticks the checkbox of the message's current lock level. Tapping a colored
 * frame changes the single level held in selectedLockLevels. The confirm button runs submitEdit,
 * which rereads the message from the database, derives a lock time, rewrites the row through
 * buildEditedMessage and, if the row is not marked deleted remotely, sends it and starts a pending
 * sync. Either button finishes the screen.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.telvivex.db.ChatGroupMessageTableOperation;
import app.chatgroup.cache.PendingMessageCache;
import app.chat.groupsend.GroupMessageSender;
import app.chat.util.EmoticonSpans;
import app.chat.util.NetworkErrorHelper;
import app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.view.BaseActivity;

public class ChatEditMsgActivity extends BaseActivity implements View.OnClickListener {

    public FrameLayout lockGreenLayout;
    public FrameLayout lockBlueLayout;
    public FrameLayout lockYellowLayout;
    public FrameLayout lockRedLayout;

    public ImageView greenCheckbox;
    public ImageView blueCheckbox;
    public ImageView yellowCheckbox;
    public ImageView redCheckbox;

    public TextView confirmButton;
    public TextView cancelButton;

    public EditText contentEdit; // 输入框

    /**
     * Holds the one selected lock level: selectLockLevel clears it before each add, so after
     * loadIntentData it has exactly one element, which submitEdit reads at index 0.
     */
    public ArrayList<Integer> selectedLockLevels = new ArrayList<Integer>(1);
    public ChatGroupMessage editMessage; // 被编辑的消息
    public ChatGroup chatGroup;
    /**
     * Lock level of the chat screen that opened this one, defaulting to 1; it is used only to pick
     * the lock time, while editMessage.lockLevel is the message's own level.
     */
    public int lockLevel; // 加密级别
    /**
     * Lock time passed from the chat screen; submitEdit reuses it only when both this screen's
     * lockLevel and the new level are 1.
     */
    public String lockTimeChoose;

    /**
     * Passed on to updateMessageFields when the edited row is written.
     */
    public int authorityId;
    /**
     * groupId, groupOwnerId and groupType choose and address the send in updateLockLevel, where
     * userId is compared with groupOwnerId.
     */
    public long groupId;
    public long groupOwnerId;
    public long userId;
    public int groupType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_edit_msg);

        // initViews must run first, because loadIntentData writes into contentEdit and the
        // checkbox views, which are null until bound.
        initViews();
        loadIntentData();
    }

    public final void initViews() {
        lockGreenLayout = (FrameLayout) findViewById(R.id.chat_edit_msg_lock_green_framelayout);
        lockBlueLayout = (FrameLayout) findViewById(R.id.chat_edit_msg_lock_blue_framelayout);
        lockYellowLayout = (FrameLayout) findViewById(R.id.chat_edit_msg_lock_yellow_framelayout);
        lockRedLayout = (FrameLayout) findViewById(R.id.chat_edit_msg_lock_red_framelayout);
        lockGreenLayout.setOnClickListener(this);
        lockBlueLayout.setOnClickListener(this);
        lockYellowLayout.setOnClickListener(this);
        lockRedLayout.setOnClickListener(this);

        greenCheckbox = (ImageView) findViewById(R.id.chat_edit_msg_lock_green_checkbox);
        blueCheckbox = (ImageView) findViewById(R.id.chat_edit_msg_lock_blue_checkbox);
        yellowCheckbox = (ImageView) findViewById(R.id.chat_edit_msg_lock_yellow_checkbox);
        redCheckbox = (ImageView) findViewById(R.id.chat_edit_msg_lock_red_checkbox);

        cancelButton = (TextView) findViewById(R.id.chat_edit_msg_btn_cancel);
        confirmButton = (TextView) findViewById(R.id.chat_edit_msg_btn);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        contentEdit = (EditText) findViewById(R.id.chat_edit_msg_content);
    }

    public final void loadIntentData() {
        Intent intent = getIntent();
        // Both extras must be present, since chatGroup.groupType and the fields of editMessage are
        // read below without a null check.
        editMessage = (ChatGroupMessage) intent.getSerializableExtra("cgm");
        chatGroup = (ChatGroup) intent.getSerializableExtra("cg");
        // 聊天界面的加密级别
        lockLevel = intent.getIntExtra("lockLevel", 1);
        lockTimeChoose = intent.getStringExtra("lockTimeChoose");

        authorityId = intent.getIntExtra("authorityId", 0);
        groupId = intent.getLongExtra("groupId", 0l);
        groupOwnerId = intent.getLongExtra("groupOwnerId", 0l);
        userId = intent.getLongExtra("userId", 0l);
        groupType = chatGroup.groupType;
        // 图标选中 加密级别
        selectLockLevel(editMessage.lockLevel);

        SpannableString sequence = EmoticonSpans.applyImageSpans(
                ChatEditMsgActivity.this, editMessage.message);
        contentEdit.setText(sequence);
        // Places the caret after the original text, using the length of the plain message string.
        contentEdit.setSelection(editMessage.message.length());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_edit_msg_btn_cancel:
                finish(); // 取消按钮
                break;
            case R.id.chat_edit_msg_btn: {
                // finish runs even when submitEdit returns early, so an edit dropped for no
                // network or no change simply closes the screen.
                submitEdit();
                finish();
            }
                break;
            // Frames map to levels as green 3, blue 0, yellow 1, red 2, the same indexes
            // updateCheckboxes uses to tick one box.
            case R.id.chat_edit_msg_lock_green_framelayout: // 绿色加密[红黄绿蓝]
                selectLockLevel(3);
                break;
            case R.id.chat_edit_msg_lock_blue_framelayout: // 蓝色加密[红黄绿蓝]
                selectLockLevel(0);
                break;
            case R.id.chat_edit_msg_lock_yellow_framelayout: // 黄色加密[红黄绿蓝]
                selectLockLevel(1);
                break;
            case R.id.chat_edit_msg_lock_red_framelayout: // 红色加密[红黄绿蓝]
                selectLockLevel(2);
                break;
        }
    }

    /**
     * 提交编辑消息
     */
    public final void submitEdit() {
        // Without a network nothing is written or sent, and since onClick still finishes the
        // screen, the typed text is lost.
        if (!NetworkErrorHelper.checkNetworkAvailable(this)) {
            Logger.logInfo("ChatEditMsgActivity",
                    "press edit msg button, abort with network failure!");
            return;
        }
        String newContent = contentEdit.getText().toString();
        if (newContent == null) {
            return;
        }
        // An emptied box is saved as a single space, so the edited message keeps non-empty
        // content.
        if ("".equals(newContent)) {
            newContent = " ";
        }

        int newLockLevel = selectedLockLevels.get(0).intValue();
        // 被编辑的消息
        if (editMessage != null) {
            // The same text and the same lock level as the intent copy mean nothing changed, so
            // the method returns without touching the database.
            if (newContent.equals(editMessage.message)) {
                if (newLockLevel == editMessage.lockLevel) {
                    return;
                }
            }
        }
        // Entries 1 and 2 of the extracted map become the attach and message tags; a missing key
        // gives null, which is passed on as is.
        HashMap<Integer, String> tagMap = EmoticonSpans.extractCodes(newContent);
        String attachTag = tagMap.get(1);
        String msgTag = tagMap.get(2);

        // A new level other than 1 gives lock time 0. A new level of 1 gives lockTimeChoose if the
        // chat screen was also at 1, and 5 otherwise. For example, chat at 2 and yellow (1) chosen
        // gives 5; chat at 1 and red (2) chosen gives 0.
        String lockTime = "0";
        if (1 == lockLevel) {
            if (1 == newLockLevel) {
                lockTime = lockTimeChoose;
            } else {
                lockTime = "0";
            }
        } else {
            if (1 == newLockLevel) {
                lockTime = "5";
            } else {
                lockTime = "0";
            }
        }

        // Rereads the row by id so that the remote-delete status and read flag reflect the
        // database now, not the intent copy taken when the screen opened.
        ChatGroupMessage cgmAfterCorrect = ChatGroupMessageTableOperation
                .getMessageById(ChatEditMsgActivity.this, editMessage.id);

        // A row deleted in the meantime ends the edit with nothing written.
        if (cgmAfterCorrect == null) {
            return;
        }
        // 新消息
        ChatGroupMessage newMessage = buildEditedMessage(newContent, 0,
                attachTag,
                msgTag,
                0,
                newLockLevel,
                lockTime,
                cgmAfterCorrect);

        // Only a row whose isDeleteFromRemote is 0 is sent out and queued for sync; any other
        // status keeps the edit local and logs the status.
        if (0 == cgmAfterCorrect.isDeleteFromRemote) {
            updateLockLevel(newMessage, newLockLevel);
            requestMessageSync(newMessage);

            Logger.logInfo("ChatEditMsgActivity",
                    "jucoreMsgId = " + cgmAfterCorrect.jucoreMsgId
                    + " oldLockLevel = " + cgmAfterCorrect.lockLevel + " newLockLevel = "
                    + newMessage.lockLevel);
        } else {
            Logger.logInfo("ChatEditMsgActivity",
                    cgmAfterCorrect.jucoreMsgId + " . status = "
                    + cgmAfterCorrect.isDeleteFromRemote);
        }
    }

    /**
     * Starts a PendingMessageCache for the message's jucoreMsgId only when messageType is 0; other
     * types start nothing.
     */
    public final void requestMessageSync(ChatGroupMessage newMessage) {
        int messageType = newMessage.messageType;
        if (messageType == 0) {
            long jucoreId = newMessage.jucoreMsgId;
            new PendingMessageCache(jucoreId, this).start();
        }
    }

    /**
     * Sends the edited message only for groupType 0 with messageType 0 or 17, through
     * GroupMessageSender.sendEncryptedToUser addressed by groupId and groupOwnerId; any other
     * combination of group and message type sends nothing.
     */
    public void updateLockLevel(ChatGroupMessage newMessage, int newLockLevel) {
        int messageType = newMessage.messageType;
        // 正常文本
        GroupMessageSender gms = new GroupMessageSender();
        switch (groupType) {
            case 0: {
                if (messageType == 0
                        || messageType == 17) {
                    gms.sendEncryptedToUser(newMessage, groupId, groupOwnerId, groupType);
                }
            }
                break;
            case 1: {
                if (messageType == 0
                        || messageType == 17) {
                    if (userId < groupOwnerId) {
                    } else if (userId == groupOwnerId) {
                    } else {
                    }
                }
            }
                break;
            default:
                break;
        }
    }

    /**
     * 构建编辑的新消息
     */
    public final ChatGroupMessage buildEditedMessage(String newContent, int type, String attachTag,
            String msgTag, int sendStatus, int newLockLevel, String lockTime,
            ChatGroupMessage cgmAfterCorrect) {
        ChatGroupMessage newMessage;
        // 生成待更新消息对象
        long jucoreMsgId;
        // Group type 9 gets a jucoreMsgId of 0; every other type keeps the edited message's id,
        // which requestMessageSync later uses.
        if (chatGroup.groupType == 9) {
            jucoreMsgId = 0l;
        } else {
            jucoreMsgId = editMessage.jucoreMsgId;
        }
        // The read flag comes from the fresh database copy, so editing does not change whether the
        // message counts as read.
        int isReadedFlag = cgmAfterCorrect.isReadedFlag;
        newMessage = ChatGroupMessage.getInstance(newContent,
                type,
                1,
                chatGroup.groupId,
                isReadedFlag,
                newLockLevel,
                chatGroup.id,
                null,
                attachTag,
                sendStatus,
                msgTag,
                lockTime,
                jucoreMsgId);

        // 更改数据库中的信息
        ChatGroupMessageTableOperation.updateMessageFields(newMessage, this,
                authorityId, cgmAfterCorrect);

        return newMessage;
    }

    /**
     * Tapping the level that is already selected does nothing; otherwise the list is reset to hold
     * only the new level and the checkboxes are redrawn.
     */
    public final void selectLockLevel(int levelIndex) {
        if (!selectedLockLevels.contains(levelIndex)) {
            selectedLockLevels.clear();
            selectedLockLevels.add(levelIndex);
            updateCheckboxes(levelIndex, true);
        }
    }

    /**
     * Gives the chosen drawable to the one checkbox matching the level and the unchosen drawable
     * to the other three; an index outside 0 to 3 leaves every checkbox as it was.
     */
    public final void updateCheckboxes(int levelIndex, boolean checked) {
        switch (levelIndex) {
            case 3:
                greenCheckbox.setBackgroundResource(R.drawable.chat_edit_msg_choose);
                blueCheckbox.setBackgroundResource(R.drawable.chat_edit_msg_no_choose);
                yellowCheckbox.setBackgroundResource(R.drawable.chat_edit_msg_no_choose);
                redCheckbox.setBackgroundResource(R.drawable.chat_edit_msg_no_choose);
                break;
            case 0:
                greenCheckbox.setBackgroundResource(R.drawable.chat_edit_msg_no_choose);
                blueCheckbox.setBackgroundResource(R.drawable.chat_edit_msg_choose);
                yellowCheckbox.setBackgroundResource(R.drawable.chat_edit_msg_no_choose);
                redCheckbox.setBackgroundResource(R.drawable.chat_edit_msg_no_choose);
                break;
            case 1:
                greenCheckbox.setBackgroundResource(R.drawable.chat_edit_msg_no_choose);
                blueCheckbox.setBackgroundResource(R.drawable.chat_edit_msg_no_choose);
                yellowCheckbox.setBackgroundResource(R.drawable.chat_edit_msg_choose);
                redCheckbox.setBackgroundResource(R.drawable.chat_edit_msg_no_choose);
                break;
            case 2:
                greenCheckbox.setBackgroundResource(R.drawable.chat_edit_msg_no_choose);
                blueCheckbox.setBackgroundResource(R.drawable.chat_edit_msg_no_choose);
                yellowCheckbox.setBackgroundResource(R.drawable.chat_edit_msg_no_choose);
                redCheckbox.setBackgroundResource(R.drawable.chat_edit_msg_choose);
                break;

            default:
                break;
        }

    }
}
