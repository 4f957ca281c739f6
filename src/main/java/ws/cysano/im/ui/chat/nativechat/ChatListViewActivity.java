package ws.cysano.im.ui.chat.nativechat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.briveto.codec.ChatGroupNotifier;
import app.chat.background.SendPhotosTask;
import app.chat.bottombar.ChatButtonStyler;
import app.chat.bottombar.ChatHeaderLayout;
import app.chat.bottombar.ChatTabPanel;
import app.chat.groupsend.GroupMessageSender;
import app.chat.groupsend.IncomingMsgHandler;
import app.chat.listview.adapter.ChatListViewAdapter;
import app.chat.lock.LockMessageHandler;
import app.chat.message.click.ChatMessageClickHandler;
import app.chat.message.click.UploadTaskDispatcher;
import app.chat.message.ChatGroupMessageHelper;
import app.chat.progress.FileProgressHandler;
import app.chat.search.MessageSearcher;
import app.chat.util.PhotoUtil;
import app.crypto2.LocalCrypto;
import app.chat.util.EmoticonSpans;
import app.chatgroup.ChatGroupMessageList;
import app.chatgroup.cache.PendingMessageCache;
import app.download.UploadTask;
import app.service.ChatListener;
import app.session.UserSession;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.ChatGroupTable;
import app.message.secure.MediaPaths;
import app.util.FileUtils;
import app.util.Logger;
import app.video.VideoUtil;
import chat.voice.playback.PlaybackState;
import chat.voice.playback.VoiceMessageHandler;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.albums.AlbumDataListActivity;
import ws.cysano.im.ui.albums.AlbumsActivity1;
import ws.cysano.im.ui.chat.broadcast.ChatListViewActivityBroadcastReceiver;
import ws.cysano.im.ui.layout.ScrollLayout;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * The chat screen of one chat group: its messages, the input box and the send button.
 * <p>
 * Extras: groupId (String: the friend's user id in a one-to-one chat, else the group's id),
 * groupType (0 one-to-one, 1 to 3 group chats, 9 secretary, 10 virtual number), groupName,
 * groupOwnerId (long), chatGroupId (the chatgroup row), from, myBriveTo, contactBriveToName,
 * fromPhoneActivity; a history search hit: searchCgmId, searchContent, or a time range: searchTimePoint.
 * <p>
 * uiHandler: 11 reload the messages, 13 close (the friend or circle is gone), 23 mark the shown
 * messages read, 33 save the draft, 36 a virtual-number send status.
 * The screen binds CMCoreService under its groupId, so the service counts the chat as open and
 * tells it of new messages through a ChatListener.
 */
public class ChatListViewActivity extends BaseActivity implements View.OnClickListener {

    public static final int FLAG_DISABLED = 0;
    public static final int FLAG_ENABLED = 1;
    public static final int MODE_SELECT = 2;

    public static int displayWidth;
    public static int displayHeight;
    /** members of the open group chat */
    public static ArrayList<Long> friendIds = new ArrayList<Long>();

    public ChatGroup chatGroup;
    /** groupType of the chat */
    public int chatType;
    public long groupId;
    public long groupIdLong;
    public long groupOwnerId;
    /** the chatgroup row id */
    public int chatGroupId;
    public int chatGroupId2;
    /** the authority (account) the chat belongs to; also the key of its encrypted data */
    public int chatMode;
    public String groupName;
    public String filterText;

    public int messageCount;
    public int pendingCount;
    public Long groupIdValue;
    public boolean isLoading;
    public boolean isBottomShown;
    public boolean autoScroll2 = true;
    public boolean firstFocus = true;

    public ListView listView;
    public ChatListViewAdapter adapter;
    public EditText inputEditText;
    public Button sendButton;
    public TextView circleNameText;
    public TextView callStatusText;
    public TextView countText;
    public View countView;
    public TextView friendLandscapeStatusText;
    public TextView friendLandscapeTypingText;
    public View bottomPanelLayout;
    public View bottomPopupLayout;
    public View contentView;

    public PlaybackState downloadProgress = new PlaybackState();
    public PlaybackState playbackState = new PlaybackState();
    public MediaPlayer voicePlayer;
    /** the upload of the voice message being recorded */
    public UploadTask callback;
    /** the process-wide holder of the open chat: upload/download progress reaches the rows through it */
    public FileProgressHandler cacheManager;

    public ChatGroupMessageList messages = new ChatGroupMessageList();
    public ChatListViewActivityBroadcastReceiver receiver;

    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 11:
                case 36:
                    reloadMessages();
                    break;
                case 13:
                    finish();
                    break;
                case 23:
                    markShownMessagesRead();
                    break;
                case 33:
                    saveDraft();
                    break;
                default:
                    break;
            }
        }
    };

    public final ChatListener chatListener = new ChatListener() {
        @Override
        public void onChanged() {
            uiHandler.sendEmptyMessage(11);
            uiHandler.sendEmptyMessage(23);
        }

        @Override
        public void onNewCmdMessage() {
            uiHandler.sendEmptyMessage(11);
        }

        @Override
        public void onCmdMessageCountChanged() {
            uiHandler.sendEmptyMessage(11);
        }

        @Override
        public void onBriveToMsgCountChanged(int count, ChatGroup group) {
            uiHandler.sendEmptyMessage(11);
        }

        @Override
        public void onSmsLimitReached() {
        }

        @Override
        public void onSmsSendStatus(byte status, long messageId) {
            uiHandler.sendEmptyMessage(11);
        }

        @Override
        public void onGroupCmdMessage() {
            uiHandler.sendEmptyMessage(11);
        }
    };

    public boolean serviceBound;
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof CMCoreService.ListenerBinder) {
                ((CMCoreService.ListenerBinder) service).setListener(chatListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        displayWidth = dm.widthPixels;
        displayHeight = dm.heightPixels;

        buildViews();
        cacheManager = FileProgressHandler.getInstance();
        cacheManager.listActivity = this;
        cacheManager.listView = listView;
        cacheManager.titleView = circleNameText;
        handleIntentSource();
        if (null == chatGroup) {
            finish();
            return;
        }
        tabPanel.bindTabViews();
        tabPanel.initListeners();
        openAtSearchHit();
        receiver = new ChatListViewActivityBroadcastReceiver(this);
        receiver.registerActions();

        Intent bind = new Intent(this, CMCoreService.class);
        bind.setData(Uri.parse(String.valueOf(chatGroup.groupId)));
        serviceBound = bindService(bind, serviceConnection, Context.BIND_AUTO_CREATE);
        String albumType = getIntent().getStringExtra("albumType");
        if ("5".equals(albumType) || (("1".equals(albumType) || "3".equals(albumType))
                && null != getIntent().getParcelableArrayListExtra("datas"))) {
            // vault photos forwarded to this chat (MessagesFragment, MsgChooseFriendAdapter; ShareActivity
            // as "1" or "3"): hidden-album entries, kept encrypted in title, sent as SendPhotosTask sends those
            Bundle album = new Bundle();
            album.putString("albumType", "1");
            album.putParcelableArrayList("datas", getIntent().getParcelableArrayListExtra("datas"));
            new SendPhotosTask(this).execute(album);
        } else if (null != getIntent().getStringExtra("message_params_document_share_type")) {
            // a vault document (PrivateDocShareActivity, RecordShareActivity): the manifest is the
            // message, its data file the subPath, as MsgChooseFriendActivity forwards a document
            sendFileMessage(61, getIntent().getStringExtra("manifestPath"), getIntent().getStringExtra("path"));
        } else if (null != getIntent().getStringExtra("message_params_note_share_type")) {
            // a note (NewNoteActivity, DisplayNoteContentActivity): its encrypted text file
            sendFileMessage(60, getIntent().getStringExtra("path"), "");
        } else if (null != getIntent().getStringExtra("message_params_password_manager_share_type")) {
            // a password entry (PasswordDetalisActivity): its share text
            sendTextMessage(getIntent().getStringExtra("shareContent"));
        } else if (null != getIntent().getStringExtra("message_params_talk_share_type")) {
            // a voice memo saved from a chat (RecordShareActivity): a voice message again
            sendVoiceFileMessage(getIntent().getStringExtra("path"), getIntent().getLongExtra("fileTimeDuration", 0));
        } else if (null != getIntent().getStringExtra("message_params_video_share_type")) {
            // a video shared from its viewer (ShareActivity): its decrypted copy, sent as a chosen video
            // (sendVideoMessage measures the duration ShareActivity puts in "timeDuration")
            sendVideoMessage(getIntent().getStringExtra("path"), null, false);
        }
    }

    public void buildViews() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        contentView = root;

        RelativeLayout header = new RelativeLayout(this);
        circleNameText = new TextView(this);
        circleNameText.setId(R.id.chat_friend_name);
        circleNameText.setTextSize(18);
        header.addView(circleNameText);
        // the chat's menu: secret level, history search, settings
        RelativeLayout menu = new RelativeLayout(this);
        menu.setId(R.id.chat_top_right_btn);
        ImageView menuImage = new ImageView(this);
        menuImage.setContentDescription(getString(R.string.message_setting_title));
        menu.addView(menuImage);
        ChatHeaderLayout.setSettingButtonEnabled(menu, menuImage, true);
        View.OnClickListener openMenu = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChatMenu();
            }
        };
        menu.setOnClickListener(openMenu);
        menuImage.setOnClickListener(openMenu);
        RelativeLayout.LayoutParams menuLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        menuLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        header.addView(menu, menuLp);
        callStatusText = new TextView(this);
        RelativeLayout.LayoutParams statusLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        statusLp.addRule(RelativeLayout.BELOW, circleNameText.getId());
        header.addView(callStatusText, statusLp);
        countText = new TextView(this);
        countView = countText;
        countView.setVisibility(View.GONE);
        friendLandscapeStatusText = callStatusText;
        friendLandscapeTypingText = countText;
        root.addView(header);

        listView = new ListView(this);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setStackFromBottom(true);
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // a row opens its message: a location its map, a contact card its card, a photo its viewer
                ChatMessageClickHandler.onMessageClick(adapter.getItem(position),
                        ChatListViewActivity.this, true, position);
            }
        });
        listView.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                showMessageMenu(adapter.getItem(position));
                return true;
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottomPanelLayout = bottom;
        bottomPopupLayout = bottom;
        inputEditText = new EditText(this);
        bottom.addView(inputEditText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        sendButton = new Button(this);
        sendButton.setText(R.string.send);
        sendButton.setTag(FLAG_ENABLED);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = inputEditText.getText().toString();
                if (text.trim().length() == 0) {
                    return;
                }
                if (null != sendTextMessage(text)) {
                    inputEditText.setText("");
                }
            }
        });
        bottom.addView(sendButton);
        root.addView(bottom);
        root.addView(buildTabPanel(bottom));
        setContentView(root);
    }

    /** the attachment tabs and face pages the clip button opens; joined once the chat is known */
    public ChatTabPanel tabPanel;

    /**
     * The views ChatTabPanel binds: the tabs in two lines (chat_clip_line_1/2) and the face pages
     * (chat_scroll_layout with its grids and page lights), in bottomPopupLayout, which the clip
     * button of the input bar shows and hides.
     */
    public View buildTabPanel(LinearLayout bar) {
        RelativeLayout holder = new RelativeLayout(this);
        final RelativeLayout popup = new RelativeLayout(this);
        popup.setVisibility(View.GONE);
        holder.addView(popup);
        bottomPopupLayout = popup;
        int[][] lines = {{R.id.chat_tab_image, R.id.chat_tab_video, R.id.chat_tab_contact, R.id.chat_tab_location},
                {R.id.chat_tab_note, R.id.chat_tab_document, R.id.chat_tab_audio, R.id.chat_tab_gift, R.id.chat_tab_call}};
        int[] lineIds = {R.id.chat_clip_line_1, R.id.chat_clip_line_2};
        for (int l = 0; l < lines.length; l++) {
            LinearLayout line = new LinearLayout(this);
            line.setId(lineIds[l]);
            for (int id : lines[l]) {
                RelativeLayout tab = new RelativeLayout(this);
                tab.setId(id);
                TextView label = new TextView(this);
                label.setText(getResources().getResourceEntryName(id).substring("chat_tab_".length()));
                tab.addView(label);
                line.addView(tab);
            }
            popup.addView(line);
        }
        RelativeLayout faces = new RelativeLayout(this);
        faces.setVisibility(View.GONE);
        ScrollLayout pages = new ScrollLayout(this);
        pages.setId(R.id.chat_scroll_layout);
        for (int id : new int[] {R.id.chat_face_grid_1, R.id.chat_face_grid_2, R.id.chat_face_grid_3}) {
            GridView grid = new GridView(this);
            grid.setId(id);
            pages.addView(grid);
        }
        faces.addView(pages);
        LinearLayout lights = new LinearLayout(this);
        for (int id : new int[] {R.id.chat_light_1, R.id.chat_light_2, R.id.chat_light_3}) {
            View light = new View(this);
            light.setId(id);
            lights.addView(light);
        }
        faces.addView(lights);
        popup.addView(faces);

        final Button clip = new Button(this);
        clip.setText(R.string.chat_attach);
        ChatButtonStyler.setClipButtonState(clip, true, this);
        clip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean open = View.VISIBLE != popup.getVisibility();
                popup.setVisibility(open ? View.VISIBLE : View.GONE);
                ChatButtonStyler.setClipButtonState(clip, !open, ChatListViewActivity.this);
            }
        });
        bar.addView(clip, 0);
        tabPanel = new ChatTabPanel(this);
        return holder;
    }

    /**
     * Reads the chat from the intent, finds or creates its chatgroup row and shows its title and
     * draft.
     */
    public void handleIntentSource() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (null == extras) {
            return;
        }
        chatType = extras.getInt("groupType", 0);
        groupName = extras.getString("groupName");
        filterText = extras.getBoolean("fromPhoneActivity", false) ? "fromPhoneActivity" : null;
        Object gid = extras.get("groupId");
        try {
            groupId = null == gid ? 0 : Long.parseLong(String.valueOf(gid));
        } catch (NumberFormatException e) {
            Logger.logInfo("ChatListViewActivity", "bad groupId " + gid);
            return;
        }
        groupIdLong = groupId;
        chatMode = UserSession.getInstance().getCurrentUserId();

        int rowId = extras.getInt("chatGroupId", 0);
        ChatGroup group = 0 != rowId ? ChatGroupTable.getById(this, rowId) : null;
        if (null == group) {
            long owner = extras.getLong("groupOwnerId", 0);
            if (0 == owner) {
                owner = 10 == chatType ? extras.getLong("myBriveTo", groupId) : groupId;
            }
            group = IncomingMsgHandler.buildChatGroup(this, groupId, chatType, chatMode, owner);
        }
        setChatGroup(group);
        String title = groupName;
        if (null == title || title.length() == 0) {
            title = extras.getString("contactBriveToName");
        }
        if ((null == title || title.length() == 0) && null != chatGroup) {
            title = chatGroup.groupName != null ? chatGroup.groupName : chatGroup.groupId;
        }
        circleNameText.setText(title);
        if (null != chatGroup && null != chatGroup.unsendMsg && inputEditText.getText().length() == 0) {
            inputEditText.setText(chatGroup.unsendMsg);
        }
    }

    public void setChatGroup(ChatGroup group) {
        chatGroup = group;
        if (null == group) {
            return;
        }
        chatGroupId = group.id;
        chatGroupId2 = group.id;
        chatType = group.groupType;
        chatMode = group.authorityId;
        try {
            groupOwnerId = Long.parseLong(group.groupOwnerId);
        } catch (NumberFormatException e) {
            groupOwnerId = 0;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadMessages();
        if (null != chatGroup) {
            IncomingMsgHandler.cancelGroupNotification(chatGroup, this);
        }
        uiHandler.sendEmptyMessage(23);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveDraft();
    }

    @Override
    public void onDestroy() {
        stopVoicePlayback();
        if (null != receiver) {
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // not registered
            }
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            if (null != chatGroup) {
                CMCoreService.boundComponents.remove(String.valueOf(chatGroup.groupId));
            }
        }
        uiHandler.removeCallbacksAndMessages(null);
        if (null != cacheManager && this == cacheManager.listActivity) {
            cacheManager.listActivity = null;
            cacheManager.listView = null;
            cacheManager.adapter = null;
            cacheManager.messages = null;
        }
        super.onDestroy();
    }

    public void saveDraft() {
        if (null == chatGroup || null == inputEditText) {
            return;
        }
        String draft = inputEditText.getText().toString();
        if (!draft.equals(chatGroup.unsendMsg == null ? "" : chatGroup.unsendMsg)) {
            ChatGroupTable.updateEncryptedData(chatGroupId2, draft, chatMode);
            chatGroup.unsendMsg = draft;
        }
    }

    public List<ChatGroupMessage> getMessageList() {
        return messages;
    }

    public void setMessages(ChatGroupMessageList list) {
        messages = list == null ? new ChatGroupMessageList() : list;
    }

    /** the history search hit the chat was opened at (searchCgmId, searchContent), stepping through the hits */
    public MessageSearcher searcher;
    /** the start of the time range the chat was opened at (ChatRecordSearchActivity's searchTimePoint) */
    public String searchTimePoint;

    /**
     * A search hit (ChatRecordSearchActivity, ChatRecordInputSearchActivity, ChatActivitySearchActivity,
     * MessagesCommItemView) opens the chat at that message, marked by its "next" button; a time range
     * (searchTimePoint) opens it at the first message since then.
     */
    public void openAtSearchHit() {
        long searchCgmId = getIntent().getLongExtra("searchCgmId", 0);
        searchTimePoint = getIntent().getStringExtra("searchTimePoint");
        if (0 == searchCgmId && null == searchTimePoint) {
            return;
        }
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        initAdapter();
        if (0 != searchCgmId) {
            searcher = new MessageSearcher(getIntent().getStringExtra("searchContent"), searchCgmId, this, adapter,
                    listView, messages, chatGroupId);
            searcher.search();
            searcher.updateCurrentId();
        }
        reloadMessages();
        scrollToPosition(null != searcher ? searcher.findCurrentPosition() - 1 : 0);
    }

    /** the newest messages of the chat (or those from the search hit on) from the table */
    public void loadChatMessages() {
        if (null == chatGroup) {
            return;
        }
        isLoading = true;
        ChatGroupMessageList list = new ChatGroupMessageList();
        if (null != searcher) {
            list.loadMessagesSince(this, chatGroup.id, searcher.currentMessageId, chatMode);
            searcher.setMessageList(list);
        } else if (null != searchTimePoint) {
            list.searchMessages(this, chatGroup.id, searchTimePoint, chatMode);
        } else {
            list.loadMessages(this, chatGroup.id, 200, chatMode, false);
        }
        setMessages(list);
        messageCount = list.size();
        isLoading = false;
    }

    public void initAdapter() {
        if (null == adapter) {
            adapter = new ChatListViewAdapter(this, messages);
            listView.setAdapter(adapter);
        } else {
            adapter.setMessages(messages);
            adapter.notifyDataSetChanged();
        }
        if (null != cacheManager && this == cacheManager.listActivity) {
            cacheManager.adapter = adapter;
            cacheManager.setMessages(messages);
        }
    }

    public void reloadMessages() {
        loadChatMessages();
        initAdapter();
    }

    public void onResumeChat2() {
        reloadMessages();
    }

    public void onReconnect() {
        reloadMessages();
    }

    public void showLoadingView() {
        isLoading = true;
        reloadMessages();
    }

    public void refreshIfSameChat(long groupId, long ownerId) {
        if (groupId == this.groupIdLong && (0 == ownerId || ownerId == this.groupOwnerId)) {
            uiHandler.sendEmptyMessage(11);
        }
    }

    /** shows the count of messages found (or loaded) in the header */
    public void notifyCheckFailed(int count) {
        messageCount = count;
        if (null != countText) {
            countText.setText(String.valueOf(count));
        }
    }

    public void scrollToPosition(int position) {
        if (null != listView) {
            listView.setSelection(position);
        }
    }

    /** received messages shown now are read: their lock starts, delivery ack, read flag and read alert to the sender */
    public void markShownMessagesRead() {
        for (ChatGroupMessage msg : new ArrayList<ChatGroupMessage>(messages)) {
            if (0 == msg.isSelf && (-2 == msg.isReadedFlag || 1 == msg.receiverReceivedFlag
                    || 2 == msg.receiverReceivedFlag)) {
                if (0 == msg.receiverReceivedFlag) {
                    LockMessageHandler.lockMessage(msg.id, msg.jucoreMsgId, msg.kexinId, msg, this);
                }
                ChatGroupMessageHelper.markReceived(msg, this);
                ChatGroupMessageHelper.markRead(msg, this);
                msg.receiverReceivedFlag = 0;
                if (-2 == msg.isReadedFlag) {
                    msg.isReadedFlag = -1;
                }
            }
        }
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    public void markMessageReadById(long jucoreMsgId) {
        ChatGroupMessageHelper.markMessageReadById(jucoreMsgId, this);
    }

    /**
     * Stores a text (faces kept as codes) in this chat and sends it; it stays "sending" (10) until
     * the server acknowledges it (3) or PendingMessageCache gives up (0). Returns the message, or
     * null when it could not be stored.
     */
    public ChatGroupMessage sendTextMessage(String text) {
        HashMap<Integer, String> codes = EmoticonSpans.extractCodes(text);
        return sendMessage(text, 0, codes.get(1), codes.get(2));
    }

    public ChatGroupMessage sendStickerMessage(String sticker) {
        return sendMessage(getString(R.string.chat_stick_msg_content), 17, sticker, "");
    }

    public ChatGroupMessage sendMessage(String text, int messageType, String subPath, String faceIndex) {
        if (null == chatGroup) {
            return null;
        }
        long jucoreMsgId = 9 == chatType ? 0L : Jucore.getInstance().getMessageInstance().AllocMessageID();
        ChatGroupMessage message = ownMessage(text, messageType, subPath, faceIndex == null ? "" : faceIndex,
                jucoreMsgId);
        if (!storeAndShow(message)) {
            return null;
        }

        GroupMessageSender sender = new GroupMessageSender();
        if (0 == chatType) {
            sender.sendToUser(message, groupIdLong, UserSession.getInstance().getSettingsStore().userId, 0);
        } else if (1 == chatType || 2 == chatType || 3 == chatType) {
            sender.sendToGroup(message, groupIdLong, 0 != groupOwnerId ? groupOwnerId : groupIdLong, chatType);
        } else if (10 == chatType) {
            // a text from my private number (the chat's owner) to the phone, through the number's SMS
            // gateway; its status report (or SmsTimeoutTask) settles it
            ChatGroupNotifier.notifyMessage(chatGroup.groupId, chatGroup.groupOwnerId, this, message);
            return message;
        } else {
            return message;
        }
        if (17 != messageType) {
            new PendingMessageCache(jucoreMsgId, this).save();
        }
        return message;
    }

    /** a message of mine in this chat (its file or text, subPath, face index), in the chat's mode */
    public ChatGroupMessage ownMessage(String content, int messageType, String subPath, String faceIndex,
            long jucoreMsgId) {
        ChatGroupMessage message = ChatGroupMessage.getInstance(content, messageType, 1, chatGroup.groupId, 10,
                chatGroup.lastLockLevel, chatGroup.id, null, subPath, 0, faceIndex,
                String.valueOf(chatGroup.lastLockTime), jucoreMsgId);
        message.pwdId = chatMode;
        return message;
    }

    /** stores the message in this chat and shows it; false when it could not be stored */
    public boolean storeAndShow(ChatGroupMessage message) {
        if (ChatGroupMessageTableOperation.insertMessage(message, this, chatGroup.authorityId) <= 0) {
            return false;
        }
        messages.add(message);
        messageCount++;
        initAdapter();
        return true;
    }

    /**
     * A row's menu: apply to save, delete (MessageDialogListener) or forward: MsgChooseFriendActivity
     * forwards the message to the friend or circle picked (MsgChooseFriendAdapter, forwardMessages).
     */
    public void showMessageMenu(final ChatGroupMessage message) {
        final MessageDialogListener choices = new MessageDialogListener(this, message);
        String[] items = {getString(R.string.applysave), getString(R.string.label_delete), getString(R.string.label_forward)};
        if (1 == message.isSelf && 0 == message.messageType) {
            // an own text can be edited (ChatEditMsgActivity)
            items = new String[] {items[0], items[1], items[2], getString(R.string.edit)};
        }
        new android.app.AlertDialog.Builder(this).setItems(items, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                if (3 == which) {
                    editMessage(message);
                    return;
                }
                if (2 != which) {
                    choices.onClick(dialog, which);
                    return;
                }
                ArrayList<ChatGroupMessage> chosen = new ArrayList<ChatGroupMessage>();
                chosen.add(message);
                Intent forward = new Intent();
                forward.setClassName(ChatListViewActivity.this, "ws.cysano.im.ui.friends.MsgChooseFriendActivity");
                forward.putExtra("from", "ChatListViewActivity");
                forward.putExtra("msgList", chosen);
                startActivity(forward);
            }
        }).show();
    }

    /** ChatChooseLockActivity's answer: the secret level (and minutes) for this chat's next messages */
    public static final int REQUEST_LOCK = 20;
    /** MessageSettingsActivity's answer: the chat's settings changed */
    public static final int REQUEST_SETTINGS = 21;

    /**
     * The chat's menu (chat_top_right_btn): its secret level (ChatChooseLockActivity, with the
     * chat's sync-delete switch), its history search (ChatRecordSearchActivity) and its settings
     * (MessageSettingsActivity).
     */
    public void showChatMenu() {
        if (null == chatGroup) {
            return;
        }
        String[] items = {getString(R.string.chat_lock_illustrate_title), getString(R.string.label_search),
                getString(R.string.message_setting_title)};
        new android.app.AlertDialog.Builder(this).setItems(items, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                Intent intent = new Intent();
                if (0 == which) {
                    intent.setClass(ChatListViewActivity.this, ChatChooseLockActivity.class);
                    intent.putExtra("lockLevel", chatGroup.lastLockLevel);
                    intent.putExtra("lockTimeChoose", chatGroup.lastLockTime);
                    intent.putExtra("chatGroupId", chatGroupId);
                    intent.putExtra("synDelete", chatGroup.synchronizedDelete);
                    startActivityForResult(intent, REQUEST_LOCK);
                } else if (1 == which) {
                    intent.setClass(ChatListViewActivity.this, ChatRecordSearchActivity.class);
                    intent.putExtra("cg", chatGroup);
                    intent.putExtra("name", String.valueOf(circleNameText.getText()));
                    startActivity(intent);
                } else {
                    intent.setClass(ChatListViewActivity.this, MessageSettingsActivity.class);
                    intent.putExtra("groupType", chatType);
                    intent.putExtra("chatGroupId", chatGroupId);
                    intent.putExtra("chatGroupOwnerId", groupOwnerId);
                    // a one-to-one or a number's chat names its contact, a group chat its members
                    boolean senderPart = 0 == chatType || 9 == chatType || 10 == chatType;
                    intent.putExtra("senderPart", senderPart);
                    if (senderPart) {
                        intent.putExtra("id", chatGroup.groupId);
                    } else {
                        intent.putExtra("id", friendIds.toArray());
                    }
                    startActivityForResult(intent, REQUEST_SETTINGS);
                }
            }
        }).show();
    }

    /** ChatEditMsgActivity edits an own text: its words and its secret level */
    public void editMessage(ChatGroupMessage message) {
        Intent intent = new Intent(this, ChatEditMsgActivity.class);
        intent.putExtra("cgm", message);
        intent.putExtra("cg", chatGroup);
        intent.putExtra("lockLevel", chatGroup.lastLockLevel);
        intent.putExtra("lockTimeChoose", String.valueOf(chatGroup.lastLockTime));
        intent.putExtra("authorityId", chatMode);
        intent.putExtra("groupId", groupIdLong);
        intent.putExtra("groupOwnerId", groupOwnerId);
        intent.putExtra("userId", UserSession.getInstance().getSettingsStore().userId);
        startActivity(intent);
    }

    /**
     * The attachment tabs (ChatTabPanel) open their screens for this chat; the page lights only
     * switch face pages. The screens are named, not linked, so the chat screen does not depend on
     * them being built.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        String screen = null;
        int request = 0;
        if (id == R.id.chat_tab_image) {
            screen = "ws.cysano.im.ui.chat.AddPhotoActivity";
            request = 1;
        } else if (id == R.id.chat_tab_video) {
            screen = "ws.cysano.im.ui.chat.AddVideoActivity";
            request = 2;
        } else if (id == R.id.chat_tab_contact) {
            screen = "ws.cysano.im.ui.chat.ChooseChatContactsActivity";
            request = 3;
        } else if (id == R.id.chat_tab_location) {
            screen = "ws.cysano.im.ui.chat.map.GoogleMapV2Activity";
            request = 4;
        } else if (id == R.id.chat_tab_gift) {
            screen = "ws.cysano.im.ui.gift.GiftChooseActivity";
            request = 5;
        } else if (id == R.id.chat_tab_document) {
            screen = "ws.cysano.im.ui.private_document.PrivateDocSelectFileActivity";
            request = 6;
        } else if (id == R.id.chat_tab_note) {
            screen = "ws.cysano.im.ui.note.NoteActivity";
            request = 8;
        } else if (id == R.id.chat_tab_audio) {
            screen = "ws.cysano.im.ui.chat.nativechat.ChatTalkActivity";
            request = 7;
        }
        if (null == screen || null == chatGroup) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(this, screen);
        intent.putExtra("groupId", chatGroup.groupId);
        intent.putExtra("groupType", chatType);
        intent.putExtra("groupOwnerId", groupOwnerId);
        intent.putExtra("chatGroupId", chatGroupId);
        intent.putExtra("receiver_user_id", chatGroup.groupId); // the friend a gift goes to (GiftChooseActivity)
        intent.putExtra("fromchat", 100); // NoteActivity picks a note for the chat
        if (7 == request) {
            // ChatTalkActivity records into a voice message (18) of this chat, stored before it opens
            MediaPaths paths = new MediaPaths();
            paths.prepareTempPaths();
            ChatGroupMessage voice = ownMessage(paths.voicePath, 18, "", "",
                    Jucore.getInstance().getMessageInstance().AllocMessageID());
            if (ChatGroupMessageTableOperation.insertMessage(voice, this, chatGroup.authorityId) <= 0) {
                return;
            }
            intent.putExtra("chatGroupMessage", voice);
            intent.putExtra("chatGroup", chatGroup);
        }
        startActivityForResult(intent, request);
    }

    /**
     * A photo saved by SendPhotosTask (its small copy, the "scompress" thumbPath, names it; the
     * full copy is scaledPath): stored in this chat and queued for upload; UploaderTaskDeal
     * announces it to the chat once uploaded.
     */
    public ChatGroupMessage sendPhotoMessage(int messageType, MediaPaths item) {
        if (null == chatGroup || null == item) {
            return null;
        }
        long jucoreMsgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        ChatGroupMessage message = ownMessage(item.thumbPath, messageType, item.scaledPath, "", jucoreMsgId);
        message.fileProgress = 0;
        if (!storeAndShow(message)) {
            return null;
        }
        if (0 == chatType || 1 == chatType || 2 == chatType || 3 == chatType) {
            // a photo goes as a composite task (kind 0, as ChooseFriendActivity forwards one)
            new UploadTaskDispatcher().addCompositeTask(message.message, chatType, groupIdLong, message.lockLevel,
                    chatType, messageType, message.id, 0 != groupOwnerId ? groupOwnerId : groupIdLong,
                    message.jucoreMsgId, chatMode, Integer.parseInt(message.lockTime));
        }
        return message;
    }

    /**
     * A video (5), as ChooseFriendActivity forwards one: the video kept encrypted with the account's
     * key (subPath, fileDataPath) and its picture (the message's file, filePath: the video's first
     * frame, or the vault's picture of it), stored in this chat and queued for upload
     * (addMessageUploadTask); UploaderTaskDeal sends the picture and the video and announces them
     * once uploaded. stored: the files are a vault's, already encrypted (copied as they are).
     */
    public ChatGroupMessage sendVideoMessage(String video, String picture, boolean stored) {
        if (null == chatGroup || null == video || !new File(video).isFile()) {
            return null;
        }
        MediaPaths paths = new MediaPaths();
        paths.prepareAllPaths();
        LocalCrypto crypto = new LocalCrypto();
        long seconds = 0;
        try {
            if (stored) {
                FileUtils.copy(video, paths.fileDataPath);
                if (null == picture || !FileUtils.copy(picture, paths.filePath)) {
                    new File(paths.filePath).createNewFile();
                }
            } else {
                crypto.encryptFileToPath(video, paths.fileDataPath, chatMode);
                seconds = VideoUtil.getVideoDurationSeconds(this, Uri.fromFile(new File(video)));
                Bitmap frame = VideoUtil.getMiniThumbnail(this, video);
                if (null != frame) {
                    File jpg = new File(paths.filePath + ".jpg");
                    FileOutputStream out = new FileOutputStream(jpg);
                    try {
                        frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    } finally {
                        out.close();
                    }
                    crypto.encryptFileToPath(jpg.getPath(), paths.filePath, chatMode);
                    jpg.delete();
                } else {
                    new File(paths.filePath).createNewFile();
                }
            }
        } catch (java.io.IOException e) {
            Logger.logError("ChatListViewActivity", "video not stored: " + e.getMessage());
            return null;
        }
        long jucoreMsgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        ChatGroupMessage message = ownMessage(paths.filePath, 5, paths.fileDataPath, "", jucoreMsgId);
        message.fileProgress = 0;
        message.fileTimeDuration = seconds;
        if (!storeAndShow(message)) {
            return null;
        }
        if (0 == chatType || 1 == chatType || 2 == chatType || 3 == chatType) {
            new UploadTaskDispatcher().addMessageUploadTask(message, chatType, groupIdLong, chatType,
                    0 != groupOwnerId ? groupOwnerId : groupIdLong, chatMode);
        }
        return message;
    }

    /** the album picker opened for AddPhotoActivity's "choosePhoto" */
    public static final int REQUEST_PICK_PHOTO = 11;
    /** the video picker (AddVideoActivity's "chooseVideo"), the cameras, the vault's albums (AlbumsActivity1) */
    public static final int REQUEST_PICK_VIDEO = 12;
    public static final int REQUEST_TAKE_PHOTO = 13;
    public static final int REQUEST_TAKE_VIDEO = 14;
    public static final int REQUEST_VAULT = 15;
    /** where the camera writes the photo being taken (avatarPath) */
    public MediaPaths cameraPaths;
    /** the file the camera records the video being taken into */
    public AlbumDataListActivity.UriFilePair videoCapture;

    /**
     * The answers of the screens onClick opens, by its request codes: photos (1) ticked in
     * AddPhotoActivity's strip come as albumType "3" with their paths and are sent by
     * SendPhotosTask; "choosePhoto" asks for the album picker, whose photo is sent the same way;
     * a contact card (3), a location (4), a vault document (6: PrivateDocSelectFileActivity's path
     * and manifestPath) or a note (8: NoteActivity's returnchatpath) is sent by sendFileMessage.
     * "takePhoto" and AddVideoActivity's
     * "takeVideo" open the camera (PhotoUtil.launchCamera, VideoUtil.startVideoCapture), whose file is
     * sent; "chooseHiddenPhoto" and "chooseHiddenVideo" open the vault's albums for this chat, which
     * answer albumType "1" (hidden photos, sent by SendPhotosTask) or "4" (a hidden video);
     * "chooseVideo" asks for the video picker. Videos go by sendVideoMessage.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_SETTINGS == requestCode || REQUEST_LOCK == requestCode) {
            // the settings and the lock screen write the chat's row (sync delete, original photos)
            ChatGroup stored = ChatGroupTable.getById(this, chatGroupId);
            if (null != stored) {
                stored.unsendMsg = chatGroup.unsendMsg;
                setChatGroup(stored);
            }
        }
        if (RESULT_OK == resultCode && REQUEST_LOCK == requestCode && null != data) {
            // levels other than 1 (burn after a time) keep the chat's minutes
            chatGroup.lastLockLevel = data.getIntExtra("lockLevel", chatGroup.lastLockLevel);
            if (1 == chatGroup.lastLockLevel) {
                chatGroup.lastLockTime = data.getIntExtra("lockTimeChoose", chatGroup.lastLockTime);
            }
            ChatGroupTable.updateLockLevelAndTime(this, chatGroupId, chatGroup.lastLockLevel, chatGroup.lastLockTime);
            return;
        }
        if (RESULT_OK == resultCode && REQUEST_TAKE_PHOTO == requestCode && null != cameraPaths) {
            ArrayList<String> shot = new ArrayList<String>();
            shot.add(cameraPaths.avatarPath);
            Bundle taken = new Bundle();
            taken.putString("albumType", "3");
            taken.putStringArrayList("imgpaths", shot);
            new SendPhotosTask(this).execute(taken);
            return;
        }
        if (RESULT_OK == resultCode && REQUEST_TAKE_VIDEO == requestCode && null != videoCapture
                && null != videoCapture.file) {
            sendVideoMessage(videoCapture.file.getPath(), null, false);
            return;
        }
        if (RESULT_OK != resultCode || null == data) {
            return;
        }
        String result = data.getStringExtra("result");
        if (1 == requestCode && "newPhoto".equals(result)) {
            new SendPhotosTask(this).execute(data.getExtras());
        } else if (1 == requestCode && "choosePhoto".equals(result)) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                    REQUEST_PICK_PHOTO);
        } else if (1 == requestCode && "takePhoto".equals(result)) {
            cameraPaths = PhotoUtil.launchCamera(this, REQUEST_TAKE_PHOTO);
        } else if ((1 == requestCode && "chooseHiddenPhoto".equals(result))
                || (2 == requestCode && "chooseHiddenVideo".equals(result))) {
            Intent vault = new Intent(this, AlbumsActivity1.class);
            vault.putExtra("chat", chatGroup.groupId);
            vault.putExtra("currentId", 1 == requestCode ? "hidden" : "visible");
            vault.putExtra("groupType", chatType);
            startActivityForResult(vault, REQUEST_VAULT);
        } else if (2 == requestCode && "chooseVideo".equals(result)) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI),
                    REQUEST_PICK_VIDEO);
        } else if (2 == requestCode && "takeVideo".equals(result)) {
            videoCapture = VideoUtil.startVideoCapture(this, REQUEST_TAKE_VIDEO);
        } else if (REQUEST_VAULT == requestCode && "1".equals(data.getStringExtra("albumType"))) {
            new SendPhotosTask(this).execute(data.getExtras());
        } else if (REQUEST_VAULT == requestCode && "4".equals(data.getStringExtra("albumType"))) {
            ArrayList<AlbumData> videos = data.getParcelableArrayListExtra("datas");
            for (AlbumData video : videos) {
                // a vault video: the video (videoUrl) and its picture (imageUrl), both stored encrypted
                sendVideoMessage(video.ownerName, video.title, true);
            }
        } else if (REQUEST_PICK_VIDEO == requestCode && null != data.getData()) {
            String path = VideoUtil.getFilePathFromUri(data.getData(), this);
            if (null != path) {
                sendVideoMessage(path, null, false);
            }
        } else if (3 == requestCode && null != data.getStringExtra("vcardFilePath")) {
            sendFileMessage(4, data.getStringExtra("vcardFilePath"), "");
        } else if (4 == requestCode && null != data.getStringExtra("mapPath")) {
            sendFileMessage(3, data.getStringExtra("mapPath"), data.getStringExtra("position"));
        } else if (6 == requestCode && null != data.getStringExtra("manifestPath")) {
            sendFileMessage(61, data.getStringExtra("manifestPath"), data.getStringExtra("path"));
        } else if (8 == requestCode && null != data.getStringExtra("returnchatpath")) {
            sendFileMessage(60, data.getStringExtra("returnchatpath"), "");
        } else if (REQUEST_PICK_PHOTO == requestCode && null != data.getData()) {
            ArrayList<String> paths = new ArrayList<String>();
            Cursor cursor = getContentResolver().query(data.getData(),
                    new String[] {MediaStore.Images.Media.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst() && null != cursor.getString(0)) {
                    paths.add(cursor.getString(0));
                }
                cursor.close();
            }
            if (paths.isEmpty()) {
                return;
            }
            Bundle picked = new Bundle();
            picked.putString("albumType", "3");
            picked.putStringArrayList("imgpaths", paths);
            new SendPhotosTask(this).execute(picked);
        }
    }

    /**
     * A contact card (4: the .vcf ChooseChatContactsActivity exported) or a location (3: the map
     * snapshot GoogleMapV2Activity saved, subPath its "longitude,latitude,zoom"), a note (60: its
     * encrypted text) or a document (61: its manifest, subPath its data file): stored in this
     * chat and queued for upload, as MsgChooseFriendActivity forwards them; UploaderTaskDeal
     * announces it once uploaded.
     */
    public ChatGroupMessage sendFileMessage(int messageType, String path, String subPath) {
        if (null == chatGroup || null == path) {
            return null;
        }
        long jucoreMsgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        ChatGroupMessage message = ownMessage(path, messageType, subPath, "", jucoreMsgId);
        if (!storeAndShow(message)) {
            return null;
        }
        long owner = 0 != groupOwnerId ? groupOwnerId : groupIdLong;
        UploadTaskDispatcher upload = new UploadTaskDispatcher();
        if (0 != chatType && 1 != chatType && 2 != chatType && 3 != chatType) {
            return message;
        } else if (61 == messageType) {
            upload.addDocumentTask(path, chatType, groupIdLong, message.lockLevel, chatType, 61, message.id, owner,
                    jucoreMsgId, chatMode, Integer.parseInt(message.lockTime), subPath);
        } else if (3 == messageType) {
            upload.addSubPathTask(path, chatType, groupIdLong, message.lockLevel, chatType, 3, message.id, owner,
                    jucoreMsgId, chatMode, subPath, Integer.parseInt(message.lockTime));
        } else {
            upload.addCompositeTask(path, chatType, groupIdLong, message.lockLevel, chatType, messageType, message.id,
                    owner, jucoreMsgId, chatMode, Integer.parseInt(message.lockTime));
        }
        return message;
    }

    /**
     * A voice memo saved from a chat (RecordMsgDetailActivity, shared by RecordShareActivity) goes out
     * as a voice message (18) again: its recording copied to a voice file of this chat, with its
     * length in ms (fileTimeDuration), and queued as MsgChooseFriendActivity forwards a voice message
     * (addFileUploadTask: the upload builds the voice file from the recording).
     */
    public ChatGroupMessage sendVoiceFileMessage(String memo, long duration) {
        if (null == chatGroup || null == memo) {
            return null;
        }
        MediaPaths paths = new MediaPaths();
        paths.prepareTempPaths();
        if (!FileUtils.copy(memo, paths.voicePath)) {
            return null;
        }
        long jucoreMsgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        ChatGroupMessage message = ownMessage(paths.voicePath, 18, "", "", jucoreMsgId);
        message.fileTimeDuration = duration;
        if (!storeAndShow(message)) {
            return null;
        }
        if (0 == chatType || 1 == chatType || 2 == chatType || 3 == chatType) {
            new UploadTaskDispatcher().addFileUploadTask(message, chatType, groupIdLong, chatType,
                    0 != groupOwnerId ? groupOwnerId : groupIdLong, chatMode);
        }
        return message;
    }

    /** a photo for a virtual-number chat (type 10): stored as an MMS (102); its send is not wired here */
    public ChatGroupMessage sendPendingMessage(MediaPaths item) {
        return sendPhotoMessage(102, item);
    }

    /** stops a download of the message's file */
    public static void cancelDownloadFor(ChatListViewActivity activity, ChatGroupMessage message) {
        if (null == message || 0 == message.fileObjectId) {
            return;
        }
        ChatListViewAdapter.downloadingIds.remove(message.id);
        new DownloadAdapter().compositCancelDownloadTask(message.fileObjectId);
        if (null != activity && null != activity.adapter) {
            activity.adapter.progressById.remove(message.id);
        }
    }

    /** takes the message off the screen's list (the row is deleted by the caller) */
    public static void removeMessage(ChatListViewActivity activity, ChatGroupMessage message) {
        if (null == activity || null == message) {
            return;
        }
        for (int i = activity.messages.size() - 1; i >= 0; i--) {
            if (activity.messages.get(i).id == message.id) {
                activity.messages.remove(i);
            }
        }
        if (null != activity.adapter) {
            activity.adapter.notifyDataSetChanged();
        }
    }

    /** plays a received voice message (its downloaded file) */
    public void playWalkieVoice(long id, int type) {
        stopVoicePlayback();
        for (ChatGroupMessage msg : messages) {
            if (msg.id == id && null != msg.message) {
                try {
                    voicePlayer = new MediaPlayer();
                    voicePlayer.setDataSource(msg.message);
                    voicePlayer.prepare();
                    voicePlayer.start();
                    PlaybackState.isPlaying = true;
                    downloadProgress = new PlaybackState(id, 0L, msg.fileTimeDuration);
                    final ChatGroupMessage played = msg;
                    voicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            // played to its end: a received message is read (and burnt at level 2)
                            VoiceMessageHandler.onPlaybackProgress(played, 1, player.getDuration(),
                                    ChatListViewActivity.this);
                            stopVoicePlayback();
                            refreshPlayingItemProgress();
                        }
                    });
                } catch (Exception e) {
                    Logger.logError("ChatListViewActivity", "play voice failed: " + e.getMessage());
                    stopVoicePlayback();
                }
                return;
            }
        }
    }

    public void initVoiceRecorder() {
        stopVoicePlayback();
    }

    public void refreshPlayingItemProgress() {
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    public void stopVoicePlayback() {
        if (null != voicePlayer) {
            try {
                voicePlayer.stop();
            } catch (IllegalStateException e) {
                // not started
            }
            voicePlayer.release();
            voicePlayer = null;
        }
        PlaybackState.isPlaying = false;
    }

    /** stops the playback if it is this message's */
    public void stopVoicePlayback(long messageId) {
        if (null == downloadProgress || 0 == downloadProgress.startMs || messageId == downloadProgress.startMs) {
            stopVoicePlayback();
        }
    }

    public void stopTalkPlayback(long messageId) {
        stopVoicePlayback(messageId);
    }

    public void stopPlayingVoice() {
        stopVoicePlayback();
    }

    public void stopTalkPlayback() {
        stopVoicePlayback();
    }

    public void stopTalkRecord() {
        PlaybackState.isRecording = false;
    }

    public void finishTalk() {
        stopTalkRecord();
        stopVoicePlayback();
    }

    /** the proximity sensor: 0 speaker, 1 earpiece */
    public void sendVolumeLevel(int level) {
        android.media.AudioManager am = (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (null != am) {
            am.setSpeakerphoneOn(0 == level);
        }
    }
}
