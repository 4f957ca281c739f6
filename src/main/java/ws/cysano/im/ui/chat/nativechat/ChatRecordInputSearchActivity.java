/*
 * Searches the messages of one chat group as the user types and opens the chat screen at a chosen
 * result. onCreate needs a current user from UserSession, then binds the views and loads the group
 * from the intent. Each non-empty keyword starts a SearchTask that queries the database off the
 * main thread and hands the hits to the adapter. Clearing the box instead posts message 1 to
 * searchHandler, which replaces the adapter with a fresh empty one. A time-point row opens the
 * chat at a date from formatSearchTime; a message row opens it at that message with the keyword.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.telvivex.db.ChatGroupMessageTableOperation;
import app.session.UserSession;
import app.chatgroup.ChatGroupMessageItem;
import app.chatgroup.ChatGroupMessageList;
import user.profile.FileRecord;
import app.chat.listview.adapter.MessageListAdapter;
import app.imagecache.AsyncTaskBase;
import app.util.Logger;
import app.util.SoftInputUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.ui.view.BaseActivity;

public class ChatRecordInputSearchActivity extends BaseActivity implements
        View.OnClickListener {

    public EditText searchEditText; // 搜索文字框
    public TextView cancelTextView; // 取消搜索按钮
    public ImageView clearImageView; // 清空文字按钮

    public FileRecord chatDataSource;
    public UserSession chatManager;

    public ChatGroup chatGroup; // 当前联系人
    public ListView resultListView; // 查询结果
    public TextView emptyTextView; // 无搜索结果
    public MessageListAdapter adapter;
    /**
     * Latest text in the search box; SearchTask checks it before showing results, and
     * openChatForSearchHit passes it on only when it is non-empty.
     */
    public String searchKeyword; // 关键字

    public TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            searchKeyword = s.toString(); // 返回当前搜索框的字符内容
            if (!"".equals(searchKeyword)) {
                // The adapter is null until initData has run, so text typed before then starts no
                // search.
                if (adapter != null) {
                    // Each change that leaves non-empty text starts its own background search with
                    // the keyword at that moment.
                    new SearchTask().execute(new String[] {
                        searchKeyword
                    });
                    adapter.setFiltering(true);
                    adapter.setSearchKeyword(searchKeyword);
                    setClearVisible(true);
                }
            } else {
                if (adapter != null) {
                    adapter.setFiltering(false);
                    // hasMessages keeps at most one rebuild queued, so clearing several times in
                    // quick succession rebuilds the adapter once.
                    if (!searchHandler.hasMessages(1)) {
                        searchHandler
                                .sendEmptyMessage(1);
                    }
                    setClearVisible(false);
                }
                // The empty label is shown whenever the box is empty, even while the adapter is
                // still null.
                emptyTextView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Created without a Looper, so it runs on the thread that builds the activity; message 1
     * rebuilds the adapter and other codes are ignored.
     */
    public Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:// 刷新适配器
                    setupAdapter();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 返回相应的时间
     * type = 0 前一天，type = 1 前一周 ，type = 2 前一个月，type = 3 前三个月，type = 4 前一年，其他为当前时间
     * 
     * @param type
     * @return
     */
    public final String formatSearchTime(int type) {
        // Shifts the current time back by the chosen span, then sets hour, minute and second to
        // zero; for type 2 at 15:40 on the 20th, the result is the 20th of the previous month at
        // 00:00:00. Types outside 0 to 4 shift nothing and give today at midnight.
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        switch (type) {
            case 0: {
                calendar.add(Calendar.DAY_OF_MONTH, -1);
            }
                break;
            case 1: {
                // Moving WEEK_OF_MONTH back by one steps back seven days, crossing into the
                // previous month when needed.
                calendar.add(Calendar.WEEK_OF_MONTH, -1);
            }
                break;
            case 2: {
                calendar.add(Calendar.MONTH, -1);
            }
                break;
            case 3: {
                calendar.add(Calendar.MONTH, -3);
            }
                break;
            case 4: {
                calendar.add(Calendar.YEAR, -1);
            }
                break;
        }

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        Date date = calendar.getTime();
        // Locale.ENGLISH keeps the digits and layout of the text the same whatever the device
        // locale is.
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        return ft.format(date);
    }

    /**
     * 开启listView列表
     */
    public final void setupAdapter() {
        // Each call builds a new adapter over empty data, bound to the user's recordId and this
        // handler, and drops the previous adapter's items and filter state.
        adapter = new MessageListAdapter(this,
                new HashMap<>(),
                new ChatGroupMessageList(),
                chatDataSource.recordId,
                searchHandler, new ArrayList<>());

        adapter.setCompactLayout(true);
        resultListView.setAdapter(adapter);
    }

    /**
     * 初始化数据-包括定制界面
     */
    public final void initData() {
        Intent intent = getIntent();
        // SearchTask and both open methods read chatGroup from the cg extra without a null check.
        chatGroup = (ChatGroup) intent.getSerializableExtra("cg");
        setupAdapter();
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view == null) {
                    return;
                }
                // The row kind is told apart by view id. A time-point row passes its list position
                // as the type for formatSearchTime, so positions 0 to 4 mean one day back through
                // one year back. A message row carries its message id as a tag.
                int layoutId = view.getId();
                if (R.id.chat_search_fix_item_textView == layoutId) {
                    openChatAtTimePoint(position);
                } else if (R.id.message_item_layout == layoutId) {
                    // The tag must hold a Long; a missing tag fails when it is unboxed.
                    long searchCgmId = (Long) view
                            .getTag(R.id.messages_item_message_textView);
                    openChatForSearchHit(searchCgmId);
                }
            }
        });
    }

    public final void initViews() {
        cancelTextView = (TextView) findViewById(R.id.messages_search_cancel_textview);
        cancelTextView.setOnClickListener(this);
        searchEditText = (EditText) findViewById(R.id.messages_search_edittext);
        searchEditText.addTextChangedListener(searchTextWatcher);
        clearImageView = (ImageView) findViewById(R.id.messages_search_remove_imageview);
        clearImageView.setOnClickListener(this);

        resultListView = (ListView) findViewById(R.id.chat_search_listview);
        emptyTextView = (TextView) findViewById(R.id.chat_search_empty_textview);

    }

    public void setClearVisible(boolean visible) {
        if (visible) {
            this.clearImageView.setVisibility(View.VISIBLE);
        } else {
            this.clearImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_activity_search);
        // 小心NullPointException
        chatManager = UserSession.getOrCreate(this);
        chatDataSource = chatManager.getCurrentUser();
        if (chatDataSource == null) {
            finish();
            return;
        }
        // initViews must run first, since initData sets the adapter and the item listener on
        // resultListView.
        initViews();
        initData();
    }

    // 搜索单击消息进入到聊天界面
    public final void openChatForSearchHit(long cgmId) {
        Intent intent = new Intent(ChatRecordInputSearchActivity.this,
                ChatListViewActivity.class);

        Bundle bundle;
        bundle = new Bundle();
        bundle.putInt("chatGroupId", chatGroup.id);
        bundle.putString("groupId", chatGroup.groupId);
        bundle.putBoolean("from", true);
        bundle.putString("groupName", chatGroup.groupName);
        bundle.putInt("groupType", chatGroup.groupType);
        // A non-numeric groupOwnerId is logged and the chat is not opened.
        try {
            bundle.putLong("groupOwnerId", Long.parseLong(chatGroup.groupOwnerId));
        } catch (NumberFormatException e) {
            Logger.logInfo("ChatRecordSearchActivity",
                    "NumberFormatException groupOwnerId = " + chatGroup.groupOwnerId);
            return;
        }
        bundle.putInt("lastLockLevel", chatGroup.lastLockLevel);
        bundle.putInt("lastLockTime", chatGroup.lastLockTime);
        // The keyword and the hit id are added only when the keyword is non-empty.
        if (searchKeyword != null && !"".equals(searchKeyword)) {
            bundle.putString("searchContent", searchKeyword);
            bundle.putLong("searchCgmId", cgmId);
        }
        if (10 == chatGroup.groupType) {
            // This second parse of the same string cannot fail, since the parse above has already
            // succeeded.
            bundle.putLong("myBriveTo", Long.parseLong(chatGroup.groupOwnerId));
            bundle.putString("contactBriveToName", adapter
                    .getNameById(chatGroup.groupId));
        }
        intent.putExtras(bundle);
        // With CLEAR_TOP, if a ChatListViewActivity is already in the task, the activities above
        // it are closed rather than a second copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        ChatRecordInputSearchActivity.this.startActivity(intent);
    }

    /**
     * Opens the chat like openChatForSearchHit, but passes the date text from
     * formatSearchTime(type) in place of a keyword and hit id.
     */
    public final void openChatAtTimePoint(int type) {
        Intent intent = new Intent(ChatRecordInputSearchActivity.this,
                ChatListViewActivity.class);

        Bundle bundle;
        bundle = new Bundle();
        bundle.putInt("chatGroupId", chatGroup.id);
        bundle.putString("groupId", chatGroup.groupId);
        bundle.putBoolean("from", true);
        bundle.putString("groupName", chatGroup.groupName);
        bundle.putInt("groupType", chatGroup.groupType);
        try {
            bundle.putLong("groupOwnerId", Long.parseLong(chatGroup.groupOwnerId));
        } catch (NumberFormatException e) {
            Logger.logInfo("ChatRecordSearchActivity",
                    "NumberFormatException groupOwnerId = " + chatGroup.groupOwnerId);
            return;
        }
        bundle.putInt("lastLockLevel", chatGroup.lastLockLevel);
        bundle.putInt("lastLockTime", chatGroup.lastLockTime);
        bundle.putString("searchTimePoint", formatSearchTime(type));
        if (10 == chatGroup.groupType) {
            bundle.putLong("myBriveTo", Long.parseLong(chatGroup.groupOwnerId));
            bundle.putString("contactBriveToName", adapter
                    .getNameById(chatGroup.groupId));
        }
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        ChatRecordInputSearchActivity.this.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.messages_search_cancel_textview: // 取消按钮
                SoftInputUtil.hideKeyboard(this);
                finish();
                break;
            case R.id.messages_search_remove_imageview: // 删除所有搜索框文字
                if (searchEditText != null) {
                    // Setting empty text runs the watcher's empty branch, which resets the list
                    // and hides this icon.
                    searchEditText.setText("");
                }
                break;
        }
    }

    /**
     * 搜索结果异步处理
     */
    public class SearchTask extends
            AsyncTaskBase<String, Void, List<ChatGroupMessageItem>> {

        @Override
        public List<ChatGroupMessageItem> doInBackground(String... params) {
            // Runs off the main thread and searches only the messages of chatGroup.id for the
            // given keyword.
            return ChatGroupMessageTableOperation.searchAllTypeMessages(
                    ChatRecordInputSearchActivity.this, params[0],
                    chatGroup.id);
        }

        @Override
        public void onPostExecute(List<ChatGroupMessageItem> result) {
            // A null result, or a search box emptied meanwhile, leaves the list and empty label as
            // they were; otherwise the adapter is set back on the list before its items are replaced.
            if (result != null && searchKeyword != null && !"".equals(searchKeyword)) {
                resultListView.setAdapter(adapter);
                adapter.setItems(result);
                adapter.notifyDataSetChanged();

                // The empty label appears only after a finished search with zero hits.
                if (result.size() == 0) {
                    emptyTextView.setVisibility(View.VISIBLE);
                } else {
                    emptyTextView.setVisibility(View.GONE);
                }
            }
        }

    }
}
