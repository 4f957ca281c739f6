/*
 * Displays a note attached to a chat message. The message's file path is read and decrypted on a
 * background task, and the text fills a read-only field whose first characters become the title.
 * loadIntentData picks the menu bar and title-bar action from the message's sender flag, lock
 * level and save-request status. Taps open the forward or delete pop activities or a friend
 * chooser, whose answers return through onActivityResult under request codes 1, 2 and 3. Leaving a
 * received note with lock level 2 deletes it.
 */
package ws.cysano.im.ui.note;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.ChatGroupTable;
import app.telvivex.db.NoteDao;
import app.telvivex.db.SaveRequestDao;
import app.crypto2.LocalCrypto;
import app.chat.groupsend.SendMsgUtil;
import app.chat.message.ChatGroupMessageHelper;
import app.guide.GuideManager;
import app.premium.util.PremiumFeatures;
import app.session.UserSession;
import j.a.a.g.model.RecordInfo;
import app.util.AppInstallUtil;
import app.util.ClickDebounce;
import app.util.DateUtil;
import app.util.Logger;
import app.util.PremiumDialogs;
import app.util.TextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.broadcast.MsgDeleteBroadcastReceiver;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class DisplayNoteContentActivity extends BaseActivity {
    public EditText contentEditText;
    public TextView titleText;

    public MsgDeleteBroadcastReceiver msgDeleteReceiver;

    public RelativeLayout oneButtonMenuBar;
    public RelativeLayout threeButtonMenuBar;

    public Button transferButton;
    public Button sendDeleteButton;
    public Button receiveDeleteButton;
    public Button saveButton;

    public RelativeLayout titleRightLayout;
    public TextView titleRightText;

    public ChatGroupMessage chatMessage;

    public ChatGroup chatGroup;

    public String filePath;

    public String fromActivity;

    /**
     * Save-request status of the note's file, read in loadIntentData and refreshed by
     * approveSaveReceiver. The title-bar click saves locally when it equals defaultType and sends
     * a request when it is 0.
     */
    public int saveStatus = 0;

    /**
     * Set by the title-bar back button so the onStop that follows finish does not run onNoteLeave
     * a second time.
     */
    public boolean backPressed = false;

    /**
     * Only an approve_save_request_bc broadcast whose fileObjectId matches this note reloads the
     * status and shows the Save action. A missing extra reads as -1.
     */
    public BroadcastReceiver approveSaveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("approve_save_request_bc".equals(intent.getAction())) {
                long fileObjectId = intent.getExtras().getLong("fileObjectId", -1L);
                if (chatMessage.fileObjectId == fileObjectId) {
                    saveStatus = SaveRequestDao.getStatus(chatMessage.fileObjectId, DisplayNoteContentActivity.this);
                    titleRightLayout.setVisibility(View.VISIBLE);
                    titleRightText.setText(R.string.save);
                }
            }
        }
    };

    /**
     * Acts only on a received note (isSelf 0) with lock level 2. It removes the message from the
     * local table, sends a delete through SendMsgUtil with kexinId parsed as a long, and sets
     * result code 12 for the caller.
     */
    public final void onNoteLeave() {
        if (null != chatMessage && chatMessage.isSelf == 0 && chatMessage.lockLevel == 2) {
            ChatGroupMessageTableOperation.deleteMessage(chatMessage.jucoreMsgId, chatMessage.kexinId, chatMessage.isSelf, DisplayNoteContentActivity.this, chatMessage);
            SendMsgUtil.sendDelete(Long.parseLong(chatMessage.kexinId), chatMessage.jucoreMsgId);
            setResult(12);
        }
    }

    /**
     * Blocks a second forward or delete tap from starting another pop activity. It is cleared on
     * tap and set again in onActivityResult for codes 2 and 3, whether or not a result came back.
     */
    public boolean actionEnabled = true;

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.common_title_right_tv_rl:
                    // When isExcmnPackage matches, users without premium get the premium dialog
                    // instead of any save action.
                    if (AppInstallUtil.isExcmnPackage(DisplayNoteContentActivity.this) && !PremiumFeatures.isPremiumPurchased()) {
                        PremiumDialogs.showPrivatePremiumDialog(DisplayNoteContentActivity.this);
                        break;
                    }

                    if (ClickDebounce.isFastDoubleClick()) {
                        break;
                    }

                    // defaultType saves the note at once. Status 0 hides the action and stores a
                    // request row. For lock level 0 it also sends the request message and sets the
                    // stored message's data5 column to 10.
                    if (saveStatus == SaveRequestDao.defaultType) {
                        saveNote();
                    } else if (saveStatus == 0) {
                        v.setVisibility(View.GONE);
                        SaveRequestDao.insertRequest(chatMessage.fileObjectId, SaveRequestDao.statusDone, SaveRequestDao.statusNew, DisplayNoteContentActivity.this);
                        if (chatMessage.lockLevel == 0) {
                            SendMsgUtil.sendRequestSave(Long.parseLong(chatMessage.kexinId), chatMessage.jucoreMsgId, 60, chatMessage.fileObjectId);
                            ChatGroupMessageTableOperation.updateLongColumnById(DisplayNoteContentActivity.this, chatMessage.id, 10L, "data5");
                        }
                    }
                    break;
                // A RESULT_OK from the forward pop, request code 3, leads on to the friend
                // chooser.
                case R.id.transfer_btn:
                    if (actionEnabled) {
                        actionEnabled = false;
                        Intent intent = new Intent(DisplayNoteContentActivity.this, ForwardNotePopActivity.class);
                        startActivityForResult(intent, 3);
                    }
                    break;
                case R.id.receive_delete_btn:
                case R.id.send_delete_btn:
                    if (actionEnabled) {
                        actionEnabled = false;
                        Intent intent = new Intent(DisplayNoteContentActivity.this, DeleteNotePopActivity.class);
                        startActivityForResult(intent, 2);
                    }
                    break;
                case R.id.save_btn:
                    if (AppInstallUtil.isExcmnPackage(DisplayNoteContentActivity.this) && !PremiumFeatures.isPremiumPurchased()) {
                        PremiumDialogs.showPrivatePremiumDialog(DisplayNoteContentActivity.this);
                        break;
                    }

                    if (ClickDebounce.isFastDoubleClick()) {
                        break;
                    }

                    saveNote();
                    break;
                // onNoteLeave runs before finish, and backPressed is set so onStop skips it.
                case R.id.common_title_back_rl:
                    onNoteLeave();
                    backPressed = true;
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 1 is the friend chooser, 2 the delete pop and 3 the forward pop. Both pops return
        // an intent only with RESULT_OK, so a null intent means the user backed out.
        switch (requestCode) {
            case 1:
                if (intent == null) {
                    break;
                }

                // The chooser's returned intent is reused: it is retargeted to
                // ChatListViewActivity and carries the share type, the chosen group, the note file
                // path and the current title. This screen closes once any intent comes back,
                // chosen or not.
                if (resultCode == RESULT_OK) {
                    intent.setClass(DisplayNoteContentActivity.this, ChatListViewActivity.class);
                    intent.putExtra("message_params_note_share_type", "note_share");
                    int type = intent.getIntExtra("groupType", 0);
                    String groupId = intent.getStringExtra("groupId");
                    String groupName = intent.getStringExtra("groupName");
                    intent.putExtra("groupType", type);
                    intent.putExtra("groupId", groupId);
                    intent.putExtra("groupName", groupName);
                    intent.putExtra("path", filePath);
                    intent.putExtra("title", titleText.getText().toString());
                    startActivity(intent);
                }

                finish();
                break;
            case 2:
                // Re-enabled before the null check, so a cancelled pop does not leave the buttons
                // dead.
                actionEnabled = true;

                if (intent == null) {
                    break;
                }
                if (resultCode == RESULT_OK) {
                    ChatGroupMessageHelper.handleSentMessage(chatMessage, this);
                }
                finish();
                break;
            case 3:
                actionEnabled = true;

                if (intent == null) {
                    break;
                }

                if (resultCode == RESULT_OK) {
                    openFriendChooser();
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    public final void openFriendChooser() {
        Intent intent = new Intent(this, MsgChooseFriendActivity.class);
        intent.putExtra("from", "NewNoteActivity");
        startActivityForResult(intent, 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede setContentView, which otherwise makes the feature request throw.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.display_text_content);

        // initViews must come first because loadIntentData changes the visibility of the views it
        // finds. The approve receiver is registered last because its handler reads chatMessage.
        initViews();
        loadIntentData();
        registerApproveReceiver();
    }

    @Override
    public void onDestroy() {
        this.unregisterReceiver(msgDeleteReceiver);
        unregisterApproveReceiver();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Leaving by any route other than the title-bar back button, such as switching apps, also
        // triggers onNoteLeave.
        if (!backPressed) {
            onNoteLeave();
        }
        super.onStop();
    }

    public final void initViews() {
        titleRightLayout = (RelativeLayout) findViewById(R.id.common_title_right_tv_rl);
        titleRightLayout.setVisibility(View.GONE);
        titleRightLayout.setOnClickListener(clickListener);
        findViewById(R.id.common_title_back_rl).setOnClickListener(clickListener);
        titleRightText = (TextView) findViewById(R.id.common_title_right_tv);

        oneButtonMenuBar = (RelativeLayout) findViewById(R.id.display_content_text_menubar_1btn);
        threeButtonMenuBar = (RelativeLayout) findViewById(R.id.display_content_text_menubar_3btn);

        transferButton = (Button) this.findViewById(R.id.transfer_btn);
        transferButton.setOnClickListener(clickListener);

        sendDeleteButton = (Button) this.findViewById(R.id.send_delete_btn);
        sendDeleteButton.setOnClickListener(clickListener);

        receiveDeleteButton = (Button) this.findViewById(R.id.receive_delete_btn);
        receiveDeleteButton.setOnClickListener(clickListener);

        saveButton = (Button) findViewById(R.id.save_btn);
        saveButton.setOnClickListener(clickListener);

        contentEditText = (EditText) this.findViewById(R.id.display_text_content_edit_text);
        contentEditText.setCursorVisible(false);
        contentEditText.setFocusableInTouchMode(false);

        titleText = (TextView) this.findViewById(R.id.common_title_tv);
        // Placeholder shown until ReadTextTask replaces it with the start of the note text.
        titleText.setText("Title");
    }

    public final void loadIntentData() {
        // The serialized message must be present, since it is dereferenced at once. Its message
        // field holds the note file path.
        chatMessage = (ChatGroupMessage) getIntent().getSerializableExtra("cgm");
        fromActivity = getIntent().getStringExtra("fromActivity");
        filePath = chatMessage.message;
        loadTextContent(filePath);

        chatGroup = ChatGroupTable.getById(this, chatMessage.chatGroupId);

        // Received notes below lock level 3 get the one-button bar. For lock level 0, defaultType
        // shows Save, initType shows apply-save only when requestSaveFlag is 0 or 10, and any
        // other status hides the action. Received level-3 notes and own notes get the three-button
        // bar.
        if (chatMessage.isSelf == 0) {
            if (chatMessage.lockLevel != 3) {
                threeButtonMenuBar.setVisibility(View.GONE);
                oneButtonMenuBar.setVisibility(View.VISIBLE);

                if (chatMessage.lockLevel == 0) {
                    saveStatus = SaveRequestDao.getStatus(chatMessage.fileObjectId, this);

                    if (saveStatus == SaveRequestDao.defaultType) {
                        titleRightLayout.setVisibility(View.VISIBLE);
                        titleRightText.setText(R.string.save);
                    } else if (saveStatus == SaveRequestDao.initType) {
                        if (chatMessage.requestSaveFlag == 0 || chatMessage.requestSaveFlag == 10) {
                            titleRightText.setText(R.string.applysave);
                            titleRightLayout.setVisibility(View.VISIBLE);
                        } else {
                            titleRightLayout.setVisibility(View.GONE);
                        }
                    } else {
                        titleRightLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                threeButtonMenuBar.setVisibility(View.VISIBLE);
                oneButtonMenuBar.setVisibility(View.GONE);
            }
        } else if (chatMessage.isSelf == 1) {
            threeButtonMenuBar.setVisibility(View.VISIBLE);
            oneButtonMenuBar.setVisibility(View.GONE);
        }

        // Opened from the unread-message list, the note is view-only: both bars and every action
        // are hidden, overriding the choices above.
        if (fromActivity != null && "ChatListViewActivityUnreadMsg".equals(fromActivity)) {
            threeButtonMenuBar.setVisibility(View.GONE);
            oneButtonMenuBar.setVisibility(View.GONE);

            titleRightLayout.setVisibility(View.GONE);
            transferButton.setVisibility(View.GONE);
            sendDeleteButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);

            receiveDeleteButton.setVisibility(View.GONE);
        }

        msgDeleteReceiver = new MsgDeleteBroadcastReceiver(this, chatMessage.jucoreMsgId, chatMessage);
        msgDeleteReceiver.registerReceivers();

        // With no source activity named, group types 2 and 3 hide the title action unless lock
        // level is 3. chatGroup must exist here because it is dereferenced.
        if (fromActivity == null) {
            int groupType = chatGroup.groupType;
            if (groupType == 3 || groupType == 2) {
                if (chatMessage.lockLevel != 3) {
                    titleRightLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Reads and decrypts the note file off the main thread, then sets the content field and title
     * on the main thread. Any failure yields an empty string, which blanks both views.
     */
    public class ReadTextTask extends AsyncTask<String, Void, String> {
        public ReadTextTask() {
        }

        @Override
        public String doInBackground(String... paths) {
            byte[] dataBytes = readFileBytes(paths[0]);

            String result = "";
            if (null != dataBytes) {
                LocalCrypto localCrypto = new LocalCrypto();
                // Decrypted with the signed-in user's id. A null return keeps the empty result.
                dataBytes = localCrypto.decryptBytes(dataBytes, UserSession.getInstance().getCurrentUserId());

                if (null != dataBytes) {
                    try {
                        result = new String(dataBytes, 0, dataBytes.length);
                    } catch (Throwable tr) {
                        Logger.logError("ReadTextAsyncTask", "ReadTextAsyncTask error");
                    }
                }
            }

            return result;
        }

        @Override
        public void onPostExecute(String content) {
            contentEditText.setText(content);

            // Texts longer than 10 characters are cut to their first 11 for the title. A
            // 30-character note gives an 11-character title, while a 10-character note is shown
            // whole.
            if (content.length() > 10) {
                titleText.setText(content.substring(0, 11));
            } else {
                titleText.setText(content);
            }
        }
    }


    public void loadTextContent(String filePath) {
        // An empty path skips loading, so the content stays blank and the title stays "Title".
        if (TextUtil.isEmpty(filePath)) {
            return;
        }

        new ReadTextTask().execute(filePath);
    }

    /**
     * Returns null for an empty path, a directory or a missing file. The buffer is sized from
     * available() and filled in a loop until full or end of stream. If opening or sizing throws,
     * null is returned; if a read throws, the partly filled buffer is returned.
     */
    public static byte[] readFileBytes(String filePath) {

        if (TextUtil.isEmpty(filePath)) {
            return null;
        }

        File f = new File(filePath);
        if (f.isDirectory() || !f.exists()) {
            return null;
        }
        byte[] data = null;
        FileInputStream s = null;
        try {
            s = new FileInputStream(f);
            int filesize = s.available();
            data = new byte[filesize];
            int offset = 0;
            while (offset < filesize) {
                int n = s.read(data, offset, filesize - offset);
                if (n < 0) {
                    break;
                }
                offset += n;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

    /**
     * Static helper that reads and decrypts the file for the given user id and shortens the text.
     * Returns an empty string when the path is empty or decryption yields nothing.
     */
    public static String getPreviewText(String filePath, int userId) {
        String content = "";

        if (TextUtil.isEmpty(filePath)) {
            return content;
        }

        byte[] dataBytes = readFileBytes(filePath);

        if (null != dataBytes) {
            LocalCrypto localCrypto = new LocalCrypto();
            dataBytes = localCrypto.decryptBytes(dataBytes, userId);

            if (null != dataBytes) {
                try {
                    content = new String(dataBytes, 0, dataBytes.length);
                } catch (Throwable tr) {
                    Logger.logError("DisplayNoteContentActivity", "dataBytes.length=" + (dataBytes == null ? 0 : dataBytes.length) + tr.getMessage());
                }
            }
        }

        // Texts over 7 characters keep the first 7 plus an ellipsis, so a 12-character note
        // becomes "abcdefg..." at 10 characters.
        if (!TextUtil.isEmpty(content) && content.length() > 7) {
            content = content.substring(0, 7) + "...";
        }

        return content;
    }

    /**
     * Saves a copy of the displayed note into the local notes table and confirms with a toast,
     * unless the premium check stops it first.
     */
    public final void saveNote() {
        if (!PremiumFeatures.isPremiumPurchased() && !NoteDao.canAddNote(DisplayNoteContentActivity.this, UserSession.getInstance().getCurrentUserId())) { // non-premium users may not be allowed to add more notes
            GuideManager.openPremiumGuide("B5", DisplayNoteContentActivity.this);
            return;
        }

        // The record's content field gets the displayed title, its detail the full trimmed text,
        // its title the current date and time, and flags the user id.
        String content = contentEditText.getText().toString().trim();
        RecordInfo recordInfo = new RecordInfo();
        recordInfo.content = titleText.getText().toString().trim();
        recordInfo.detail = content;
        recordInfo.title = DateUtil.currentDateTime();
        recordInfo.flags = UserSession.getInstance().getCurrentUserId();
        NoteDao.insertNote(recordInfo, DisplayNoteContentActivity.this);
        Toast.makeText(DisplayNoteContentActivity.this, R.string.note_save_tip, Toast.LENGTH_SHORT).show();
    }

    public final void registerApproveReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("approve_save_request_bc");
        this.registerReceiver(approveSaveReceiver, intentFilter);
    }

    public final void unregisterApproveReceiver() {
        // The field is assigned at construction and never cleared, so the receiver registered in
        // onCreate is unregistered here.
        if (approveSaveReceiver != null) {
            this.unregisterReceiver(approveSaveReceiver);
        }
    }
}
