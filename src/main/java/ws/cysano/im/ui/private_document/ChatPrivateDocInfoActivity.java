/*
 * Shows the details of a private document carried by a chat message and offers three actions:
 * asking the sender to allow saving, saving into the private document folder, and deleting it. The
 * message arrives as a serialized extra and the document is loaded from the file path in the datas
 * extra; if either fails to load, the screen closes. For messages from others, the lock level and
 * a stored per-message state decide which title button and menu bar show. A broadcast receiver
 * refreshes that state when a save-request answer for this message arrives. Leaving an incoming
 * message of lock level 2 deletes it once.
 */
package ws.cysano.im.ui.private_document;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.ChatGroupTable;
import app.telvivex.db.MsgStateDao;
import app.chat.groupsend.SendMsgUtil;
import app.chat.save.SavedMessageHelper;
import app.ui.dialog.MessageDialog;
import app.call.intercept.BroadcastSender;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.PremiumDialogs;
import app.util.AppInstallUtil;
import app.util.Logger;
import app.util.doc.PrivateDocUtils;
import app.premium.util.PremiumFeatures;
import app.session.UserSession;
import app.config2.StoragePaths;
import app.guide.GuideManager;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.view.BaseActivity;

public class ChatPrivateDocInfoActivity extends BaseActivity implements View.OnClickListener {
    public PrivateDocData docData;
    public Button saveButton;
    public Button deleteButton;
    public Button delButton;
    public RelativeLayout rightTitleLayout;
    public ChatGroup chatGroup;
    public ChatGroupMessage groupMessage;
    /**
     * Last state read from MsgStateDao for this message: -1 when none is stored, otherwise the
     * value updateLockUi acts on.
     */
    public int lockState;
    /**
     * Name of the launching screen, from the fromActivity extra; a null value and the
     * unread-message list each hide different buttons.
     */
    public String sourceActivity;
    public RelativeLayout oneButtonMenuBar;
    public RelativeLayout twoButtonMenuBar;
    public TextView titleText;
    /**
     * Set by the back button after it has already called finishWithResult, so onStop does not call
     * it a second time.
     */
    public boolean finishedByUser = false;
    /**
     * Keeps the lock-level-2 deletion in finishWithResult to one run, even when onStop fires
     * several times.
     */
    private boolean lockedMessageDeleted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_privatedoc_info);

        rightTitleLayout = (RelativeLayout) findViewById(R.id.common_title_right_tv_rl);
        TextView da_ly_title_shilue = (TextView) findViewById(R.id.common_title_right_tv);
        da_ly_title_shilue.setText(R.string.applysave);

        delButton = (Button) findViewById(R.id.chat_privatedoc_info_del_btn);
        delButton.setOnClickListener(this);

        deleteButton = (Button) findViewById(R.id.chat_privatedoc_info_delete_btn);
        deleteButton.setOnClickListener(this);

        saveButton = (Button) findViewById(R.id.chat_privatedoc_info_save_btn);
        saveButton.setOnClickListener(this);

        oneButtonMenuBar = (RelativeLayout) findViewById(R.id.chat_privatedoc_info_menubar_1btn);

        twoButtonMenuBar = (RelativeLayout) findViewById(R.id.chat_privatedoc_info_menubar_2btn);

        titleText = (TextView) findViewById(R.id.common_title_tv);

        // Registered before the intent is read, so onDestroy can unregister it even when the
        // screen finishes early below.
        registerUpdateReceiver();

        Intent intent = getIntent();
        if (intent != null) {
            // The datas extra is a file path; the document is parsed from that file, and a failed
            // load ends the screen before any view is bound.
            final String values = intent.getExtras().getString("datas");
            groupMessage = (ChatGroupMessage) intent.getSerializableExtra("cgm");
            // 通过groupid找出chatgroup
            chatGroup = ChatGroupTable.getById(this, groupMessage.chatGroupId);
            sourceActivity = getIntent().getStringExtra("fromActivity");
            docData = PrivateDocUtils.loadPrivateDoc(new File(values));
            if (null == docData) {
                this.finish();
                return;
            }
        }

        // When requestSaveFlag is neither 0 nor 10, the passed message is replaced by the record
        // found by file object id and message id for the current user. That lookup can return
        // null, which closes the screen below.
        if ((groupMessage.requestSaveFlag != 0) && (10 != groupMessage.requestSaveFlag)) {
            int userId = UserSession.getInstance().getCurrentUserId();
            groupMessage = ChatGroupMessageTableOperation.getOtherMessageByFileObjectId(
                    ChatPrivateDocInfoActivity.this,
                    groupMessage.fileObjectId,
                    groupMessage.jucoreMsgId,
                    userId);
        }

        if (groupMessage == null) {
            this.finish();
            return;
        } else if (groupMessage.isSelf == 0) {
            if (groupMessage.lockLevel == 0) {
                updateLockUi();
            } else if (3 == groupMessage.lockLevel) {
                twoButtonMenuBar.setVisibility(View.VISIBLE);
                oneButtonMenuBar.setVisibility(View.GONE);
            }
        }

        bindDocInfo();

        // When opened from the unread-message list the screen is view-only: the save, apply and
        // both delete buttons are hidden.
        if (sourceActivity != null && "ChatListViewActivityUnreadMsg".equals(sourceActivity)) {
            saveButton.setVisibility(View.GONE);
            rightTitleLayout.setVisibility(View.GONE);
            delButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);

        }

        // With no source screen, group types 2 and 3 hide the apply button unless the message has
        // lock level 3.
        if (sourceActivity == null) {
            if ((chatGroup.groupType == 3
                    || chatGroup.groupType == 2)
                    && groupMessage.lockLevel != 3) {
                rightTitleLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static bridge the receiver uses to refresh the lock controls on this instance.
     */
    public static void onUpdateRefresh(ChatPrivateDocInfoActivity activity) {
        activity.updateLockUi();
    }

    public static PrivateDocData getDocData(ChatPrivateDocInfoActivity activity) {
        return activity.docData;
    }

    /**
     * For an incoming message of lock level 2, deletes it from the local table and sends a delete
     * through SendMsgUtil, with kexinId parsed as a long. The flag limits this to one pass, and
     * result code 12 is set in every case.
     */
    public final void finishWithResult() {
        if (groupMessage != null && groupMessage.isSelf == 0
                && groupMessage.lockLevel == 2 && !lockedMessageDeleted) {
            lockedMessageDeleted = true;
            ChatGroupMessageTableOperation.deleteMessage(groupMessage.jucoreMsgId,
                    groupMessage.kexinId, groupMessage.isSelf,
                    ChatPrivateDocInfoActivity.this, groupMessage);

            SendMsgUtil.sendDelete(Long.parseLong(groupMessage.kexinId), groupMessage.jucoreMsgId);
        }
        setResult(12);
    }

    /**
     * Fills the date, name, type and size rows from docData. The date row shows thumbPath up to
     * its first space, and the title bar shows the full name while the name row drops the
     * extension.
     */
    public final void bindDocInfo() {
        TextView mTextView = (TextView) findViewById(R.id.chat_privatedoc_info_createdate);
        TextView fileNameText = (TextView) findViewById(R.id.chat_privatedoc_info_name);
        TextView typeText = (TextView) findViewById(R.id.chat_privatedoc_info_type);
        TextView sizeText = (TextView) findViewById(R.id.chat_privatedoc_info_size);
        if (docData != null) {
            mTextView.setText(docData.thumbPath.split(" ")[0]);

            fileNameText.setText(PrivateDocUtils.removeExtension(docData.name));
            titleText.setText(docData.name);

            if (!docData.mimeType.equals("")) {
                typeText.setText(docData.mimeType);
            } else {
                typeText.setText("");
            }

            sizeText.setText(PrivateDocUtils.formatFileSize(docData.docId));//docData.docId = fileSize
        }
        /**
         * 打开新声消息
         */
        if (docData.mimeType.equals("wav")) {
            // For a wav document whose file at remark is missing, every ".dat" is removed from the
            // path, so voice.wav.dat becomes voice.wav, and the document is then opened at once.
            File file = new File(docData.remark);
            if (!file.exists()) {
                docData.remark = docData.remark.replace(".dat", "");
            }
            PrivateDocUtils.openDocument(docData, this);
        }

    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        // Rapid repeat taps are dropped before any branch runs, the back button included.
        if(ClickDebounce.isFastDoubleClick()){
            return;
        }
        switch (view.getId()) {
            case R.id.common_title_back_rl:
                finishWithResult();
                finishedByUser = true;
                finish();
                break;
            case R.id.common_title_right_tv_rl:
                // When AppInstallUtil.isExcmnPackage holds and no premium purchase exists, both
                // the apply and save buttons only show the premium dialog.
                if (AppInstallUtil.isExcmnPackage(this) && !PremiumFeatures.isPremiumPurchased()) {
                    PremiumDialogs.showPrivatePremiumDialog(this);
                } else {
                    // A save request goes out only for lock level 0. The stored state becomes 2,
                    // which updateLockUi leaves alone, and the button hides. The request is sent
                    // with code 61 and the file object id, and column data5 of the message row is
                    // set to 10.
                    if (groupMessage.lockLevel == 0) {
                        MsgStateDao.updateState(groupMessage.jucoreMsgId,
                                this, 2);
                        rightTitleLayout.setVisibility(View.GONE);
                        SendMsgUtil.sendRequestSave(
                                Long.parseLong(groupMessage.kexinId),
                                groupMessage.jucoreMsgId,
                                61,
                                groupMessage.fileObjectId
                        );

                        ChatGroupMessageTableOperation.updateLongColumnById(
                                this, groupMessage.id, 10L,
                                "data5"
                        );
                    }
                }
                break;
            case R.id.chat_privatedoc_info_save_btn:
                if (AppInstallUtil.isExcmnPackage(this) && !PremiumFeatures.isPremiumPurchased()) {
                    PremiumDialogs.showPrivatePremiumDialog(this);
                } else {
                    // Counts .manifest files in the user's root folder and in its temp folder; the
                    // difference plus one for this document is the count after saving. For
                    // example, 6 in the root and 1 in temp gives 6 - 1 + 1 = 6, over the limit of
                    // 5. A user who has no active premium or an expired trial, and no purchase,
                    // then gets the premium guide instead.
                    int userId = UserSession.getInstance().getCurrentUserId();
                    File albumFolder = new File(
                            StoragePaths.rootPath + userId
                    );
                    String mimeType = ".manifest";
                    int mCount = FileUtils.countFilesWithSuffix(albumFolder,
                            mimeType);
                    File cacheFolder = new File(
                            StoragePaths.rootPath + userId + "/temp"
                    );
                    int temp = FileUtils.countFilesWithSuffix(cacheFolder,
                            mimeType);
                    if (mCount - temp + 1 > 5) {
                        if (!PremiumFeatures.isPremiumInUse()
                                || PremiumFeatures.isTrialExpired()) {
                            if (!PremiumFeatures.isPremiumPurchased()) {
                                GuideManager.openPremiumGuide("B5", this);
                                break;
                            }
                        }
                    }
                    // PrivateDocFolderActivity receives a one-item list together with openModule 0
                    // and operation 5.
                    ArrayList<PrivateDocData> privateDocList = new ArrayList<PrivateDocData>();
                    privateDocList.add(docData);
                    Bundle bundle = new Bundle();
                    bundle.putInt("openModule", 0);
                    bundle.putInt("operation", 5);
                    bundle.putParcelableArrayList("datas",
                            privateDocList);
                    intent.setClass(this, PrivateDocFolderActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
            case R.id.chat_privatedoc_info_del_btn:
            case R.id.chat_privatedoc_info_delete_btn:
                // 单个删除
                MessageDialog magsbgd = new MessageDialog(this);
                magsbgd.setTitle(R.string.privatedoc_single_deletefile_title);
                magsbgd.setMessage(R.string.privatedoc_delete_file);
                magsbgd.setNegativeButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(ClickDebounce.isFastDoubleClick()){
                            return;
                        }
                        // Removes the saved record for this message id; for incoming messages, the
                        // document file at remark and its .manifest companion are deleted too.
                        // Finishing then reaches onStop with finishedByUser false, so
                        // finishWithResult still runs.
                        SavedMessageHelper.removeMessage(
                                groupMessage.jucoreMsgId, ChatPrivateDocInfoActivity.this);

                        if (groupMessage.isSelf == 0) {
                            FileUtils.deleteFile(new File(getDocData(ChatPrivateDocInfoActivity.this).remark));
                            FileUtils.deleteFile(new File(getDocData(ChatPrivateDocInfoActivity.this).remark + ".manifest"));

                        }
                        ChatPrivateDocInfoActivity.this.finish();
                    }
                });
                magsbgd.setPositiveButton(R.string.cancel, null);
                magsbgd.show();
                break;
        }
    }

    /**
     * Refreshes the lock controls only for an apply-save result whose msgId extra matches this
     * message; a missing extra reads as -1.
     */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastSender.ACTION_APPLY_SAVE_RESULT.equals(intent.getAction())) {
                Logger.logInfo("ChatPrivateDocInfoActivity", "收到对方更新消息");
                Bundle bundle = intent.getExtras();
                long msgId = bundle.getLong("msgId", -1);
                if (msgId == groupMessage.jucoreMsgId) {
                    onUpdateRefresh(ChatPrivateDocInfoActivity.this);
                }
            }
        }
    };

    public final void registerUpdateReceiver() {
        IntentFilter intentFilter = new IntentFilter(BroadcastSender.ACTION_APPLY_SAVE_RESULT);
        registerReceiver(updateReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is ignored so super.onDestroy is always reached.
            unregisterReceiver(updateReceiver);
        } catch (IllegalArgumentException e) {
        }

        super.onDestroy();
    }

    /**
     * Reads the stored state for this message. None stored (-1) shows the apply button and stores
     * 1, 1 shows the button, and 3 switches to the two-button menu bar; any other value, such as
     * the 2 written after a request, changes nothing.
     */
    public final void updateLockUi() {
        lockState = MsgStateDao.getState(groupMessage.jucoreMsgId, this);
        if (lockState == -1) {
            rightTitleLayout.setVisibility(View.VISIBLE);
            MsgStateDao.insertState(groupMessage.jucoreMsgId, this, 1);
        } else if (lockState == 1) {
            rightTitleLayout.setVisibility(View.VISIBLE);
        } else if (lockState == 3) {
            twoButtonMenuBar.setVisibility(View.VISIBLE);
            oneButtonMenuBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        // onStop also runs when the screen is only hidden, so the lock-level-2 cleanup happens on
        // any exit except the back button, which has already done it.
        if (!finishedByUser) {
            finishWithResult();
        }
        super.onStop();
    }
}
