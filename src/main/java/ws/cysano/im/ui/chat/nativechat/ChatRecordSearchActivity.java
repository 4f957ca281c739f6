/*
 * Lets the user pick one of five fixed time ranges, or type a keyword, to browse the history of
 * one chat group passed in as "cg". The list shows the fixed time rows until a keyword arrives.
 * Each edit then starts a background SearchTask over the group's messages, and its result replaces
 * the list's adapter with a MessageListAdapter. Tapping a time row or a result row opens
 * ChatListViewActivity with the group's extras plus either a computed start time or the keyword
 * and message id. onCreate must find the current user first, and findViews must run before
 * initIntentAndList, because showFixItems and initSearchAdapter use resultList and store.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.telvivex.db.ChatGroupMessageTableOperation;
import app.session.UserSession;
import user.profile.FileRecord;
import app.chatgroup.ChatGroupMessageItem;
import app.chatgroup.ChatGroupMessageList;
import app.chat.listview.adapter.MessageListAdapter;
import app.imagecache.AsyncTaskBase;
import app.util.Logger;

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

/**
 * search activity
 */
public class ChatRecordSearchActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Shows either fixItemAdapter (time rows) or adapter (search results); setting the list's
     * adapter is what switches between the two modes.
     */
    public ListView resultList;
    public FileRecord store;
    public UserSession appSession;
    public FixItemAdapter fixItemAdapter;
    public View searchButton;
    public MessageListAdapter adapter;
    public ChatGroup cg;
    public String searchKeyword;
    public ImageView clearButton;
    /**
     * Message 1 rebuilds and shows the fixed time rows. The same handler is given to
     * MessageListAdapter in initSearchAdapter.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showFixItems();
                    break;
                default:
                    break;
            }

        }

    };
    /**
     * Watches the search text; nothing happens while adapter is still null.
     */
    public TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            searchKeyword = s.toString();
            if (!"".equals(searchKeyword)) {
                if (adapter != null) {
                    // A search starts on each non-empty edit; its result is applied only in
                    // onPostExecute, which checks the keyword current at that moment.
                    new SearchTask().execute(searchKeyword);
                    adapter.setFiltering(true);
                    adapter.setSearchKeyword(searchKeyword);
                    setClearButtonVisible(true);
                }
            } else {
                if (adapter != null) {
                    adapter.setFiltering(false);
                    // Goes through postRefresh instead of calling showFixItems directly, so
                    // repeated clears queue at most one restore.
                    postRefresh();
                    setClearButtonVisible(false);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    /**
     * Label order matters: a row's position is the index computeTimePoint switches on (0 = one day
     * back, up to 4 = one year back).
     */
    public final List<String> getFixTimeLabels() {
        List<String> fixTimeLabels = new ArrayList<String>();
        fixTimeLabels.add(getResources().getString(R.string.Key_5520_1_day));
        fixTimeLabels.add(getResources().getString(R.string.Key_5521_1_week));
        fixTimeLabels.add(getResources().getString(R.string.Key_5522_1_month));
        fixTimeLabels.add(getResources().getString(R.string.Key_5523_3_month));
        fixTimeLabels.add(getResources().getString(R.string.Key_5524_1_year));
        return fixTimeLabels;
    }

    /**
     * Returns the start of the chosen range as "yyyy-MM-dd HH:mm:ss". For example, position 3
     * moves the calendar back three months, then sets the time to 00:00:00 on that day. A position
     * outside 0 to 4 gives midnight of today.
     */
    public final String computeTimePoint(int position) {
        // The English locale keeps the formatted digits and calendar rules independent of the
        // device language; the default time zone still applies.
        Locale locale = Locale.ENGLISH;
        Calendar c = Calendar.getInstance(locale);
        switch (position) {
            case 0:
                c.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case 1:
                // Adding -1 to WEEK_OF_MONTH moves the date back seven days.
                c.add(Calendar.WEEK_OF_MONTH, -1);
                break;
            case 2:
                c.add(Calendar.MONTH, -1);
                break;
            case 3:
                c.add(Calendar.MONTH, -3);
                break;
            case 4:
                c.add(Calendar.YEAR, -1);
                break;

            default:
                break;
        }
        // Truncates to the start of the day; milliseconds are left as they are, but the pattern
        // does not print them.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        Date d = c.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        String result = sdf.format(d);
        return result;
    }

    /**
     * The hasMessages check keeps at most one refresh pending, however often this is called.
     */
    public final void postRefresh() {
        if (!handler.hasMessages(1))
            handler.sendEmptyMessage(1);
    }

    /**
     * Starts with empty collections; search results arrive later through setItems. It needs store
     * to be non-null, which onCreate guarantees before reaching here.
     */
    public final void initSearchAdapter() {
        adapter = new MessageListAdapter(this, new HashMap<>(), new ChatGroupMessageList(), store.recordId, handler, new ArrayList<>());
    }

    /**
     * Requires a serializable "cg" extra; cg is read by both open methods and by SearchTask. Time
     * rows are shown before the search adapter exists.
     */
    public final void initIntentAndList() {
        Intent intent = getIntent();
        cg = (ChatGroup) intent.getSerializableExtra("cg");
        intent.getStringExtra("name");
        showFixItems();
        initSearchAdapter();
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long rowId) {
                if (view == null)
                    return;
                // The id of the row's layout tells which adapter produced it: a fixed time row
                // opens by time, a message row opens at that message.
                int id = view.getId();
                if (R.id.chat_record_fix_item_relativelayout == id) {
                    openChatWithTime(position);
                } else if (R.id.message_item_layout == id) {
                    // A message row carries its message id as a tag stored under the
                    // messages_item_message_textView key.
                    long cgmId = (Long) view.getTag(R.id.messages_item_message_textView);
                    openChatWithSearch(cgmId);
                }
            }
        });

    }

    public final void findViews() {
        resultList = (ListView) findViewById(R.id.chat_record_search_listview);
        searchButton = findViewById(R.id.chat_record_search_search_relativelayout);
        searchButton.setOnClickListener(this);
    }

    /**
     * Builds a new adapter on each call, reloading the labels from resources.
     */
    public final void showFixItems() {
        fixItemAdapter = new FixItemAdapter(getFixTimeLabels());
        resultList.setAdapter(fixItemAdapter);
    }

    public void setClearButtonVisible(boolean isVisible) {
        if (isVisible) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
        }
    }

    /**
     * Adapter for the fixed time rows; an item's id is its position.
     */
    public class FixItemAdapter extends BaseAdapter {
        public List<String> items;

        public FixItemAdapter(List<String> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the holder stored in their tag, so only new rows are inflated
            // and looked up.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(ChatRecordSearchActivity.this).inflate(
                        R.layout.chat_record_search_fix_item, null);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.chat_search_fix_item_textView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String label = items.get(position);
            holder.textView.setText(label);
            return convertView;
        }

        public class ViewHolder {
            public TextView textView;
        }
    }

    /**
     * Opens the chat at one search hit. If groupOwnerId is not a number, it only logs and opens
     * nothing. The keyword and message id are added only when a keyword is present.
     */
    public final void openChatWithSearch(long cgmId) {
        Intent intent = new Intent(this, ChatListViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("chatGroupId", cg.id);
        bundle.putString("groupId", cg.groupId);
        bundle.putBoolean("from", true);
        bundle.putString("groupName", cg.groupName);
        bundle.putInt("groupType", cg.groupType);
        try {
            bundle.putLong("groupOwnerId", Long.parseLong(cg.groupOwnerId));
        } catch (NumberFormatException e) {
            Logger.logInfo("ChatRecordSearchActivity", "NumberFormatException groupOwnerId = " + cg.groupOwnerId);
            return;
        }
        bundle.putInt("lastLockLevel", cg.lastLockLevel);
        bundle.putInt("lastLockTime", cg.lastLockTime);
        if (searchKeyword != null && !"".equals(searchKeyword)) {
            bundle.putString("searchContent", searchKeyword);
            bundle.putLong("searchCgmId", cgmId);
        }

        // virtual number group
        if (10 == cg.groupType) {
            // This parse repeats the one in the try block, which already succeeded or returned, so
            // it cannot throw here.
            bundle.putLong("myBriveTo", Long.parseLong(cg.groupOwnerId));
            bundle.putString("contactBriveToName", adapter.getNameById(cg.groupId));
        }

        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Same extras as openChatWithSearch, except that it passes a searchTimePoint string for the
     * chosen row instead of a keyword.
     */
    public final void openChatWithTime(int position) {
        Intent intent = new Intent(this, ChatListViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("chatGroupId", cg.id);
        bundle.putString("groupId", cg.groupId);
        bundle.putBoolean("from", true);
        bundle.putString("groupName", cg.groupName);
        bundle.putInt("groupType", cg.groupType);
        try {
            bundle.putLong("groupOwnerId", Long.parseLong(cg.groupOwnerId));
        } catch (NumberFormatException e) {
            Logger.logInfo("ChatRecordSearchActivity", "NumberFormatException groupOwnerId = " + cg.groupOwnerId);
            return;
        }
        bundle.putInt("lastLockLevel", cg.lastLockLevel);
        bundle.putInt("lastLockTime", cg.lastLockTime);
        bundle.putString("searchTimePoint", computeTimePoint(position));

        // virtual number group
        if (10 == cg.groupType) {
            bundle.putLong("myBriveTo", Long.parseLong(cg.groupOwnerId));
            bundle.putString("contactBriveToName", adapter.getNameById(cg.groupId));
        }

        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The search row opens the typed-search screen with the same group; the title back area closes
     * this screen.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.chat_record_search_search_relativelayout == id) {
            Intent intent = new Intent(this, ChatRecordInputSearchActivity.class);
            intent.putExtra("cg", cg);
            startActivity(intent);
        } else if (R.id.common_title_back_rl == id) {
            this.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题
        this.setContentView(R.layout.chat_record_search);

        setCommonTitle("Search Messages");

        appSession = UserSession.getOrCreate(this);
        store = appSession.getCurrentUser();
        // Without a current user the screen closes before any view or adapter that reads store is
        // set up.
        if (store == null) {
            finish();
            return;
        }
        findViews();
        initIntentAndList();
    }

    /**
     * Queries messages of every type in group cg.id for the keyword, off the main thread.
     */
    public class SearchTask extends AsyncTaskBase<String, Void, List<ChatGroupMessageItem>> {

        @Override
        public List<ChatGroupMessageItem> doInBackground(String... params) {
            List<ChatGroupMessageItem> rset = ChatGroupMessageTableOperation.searchAllTypeMessages(
                    ChatRecordSearchActivity.this, params[0], cg.id);
            return rset;
        }

        @Override
        public void onPostExecute(List<ChatGroupMessageItem> result) {
            // A search box emptied meanwhile keeps the fixed rows.
            if ("".equals(searchKeyword)) {
                return;
            }
            // Setting the adapter here switches the list from time rows to results on each
            // completed search.
            resultList.setAdapter(adapter);
            adapter.setItems(result);
            adapter.notifyDataSetChanged();
        }

    }

}
