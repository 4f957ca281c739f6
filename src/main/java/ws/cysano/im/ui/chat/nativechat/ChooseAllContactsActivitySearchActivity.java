/*
 * Searches the rows built by ChooseAllContactsActivity as the user types. Each text change either
 * resets the results to an empty adapter or starts a SearchTask. The task runs filterFriends and
 * ContactFilter.filterContacts over the shared list off the UI thread, then hands the combined
 * result to the adapter. keyword holds the latest text, and a task's result is shown only if
 * keyword still matches the text it searched. The screen closes at once when the session has no
 * current user.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.session.UserSession;
import app.friends.FriendList2;
import user.profile.FileRecord;
import app.chat.listview.adapter.ChooseContactsAdapter;
import app.chat.util.ContactFilter;
import app.util.TextCodec;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Iterator;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.chat.nativechat.ChooseAllContactsActivity.ContactListItem;
import ws.cysano.im.ui.view.BaseActivity;

public class ChooseAllContactsActivitySearchActivity extends BaseActivity implements View.OnClickListener {

    public TextView cancelText;

    public ImageView clearButton;

    public EditText searchEdit;

    public ListView resultListView;

    public FileRecord currentAccount;

    public UserSession appSettings;

    public String keyword = "";

    public ChooseContactsAdapter searchAdapter;

    public int ownerId;

    public ArrayList<ContactListItem> allItems = null;

    @SuppressWarnings("unchecked")
    public final void loadAllItems() {
        // Keeps a reference to the static list, not a copy. The screen shows no results until text
        // is entered.
        allItems = ChooseAllContactsActivity.getListItems();
        resetAdapter();
    }

    public final void resetAdapter() {
        // An empty list with all section counts at 0 and searching mode on: this is the state
        // shown for empty input.
        searchAdapter = new ChooseContactsAdapter(this, new ArrayList<ContactListItem>(), 0, 0, 0, ownerId);
        resultListView.setAdapter(searchAdapter);
        searchAdapter.setSearching(true);
    }

    public final void initViews() {
        resultListView = (ListView) findViewById(R.id.chat_search_listview);
        cancelText = (TextView) findViewById(R.id.messages_search_cancel_textview);
        cancelText.setOnClickListener(this);

        searchEdit = (EditText) findViewById(R.id.messages_search_edittext);
        searchEdit.addTextChangedListener(searchWatcher);

        clearButton = (ImageView) findViewById(R.id.messages_search_remove_imageview);
        clearButton.setOnClickListener(this);
    }

    /**
     * @return 过滤后的列表项数量
     */
    public final int filterFriends(ArrayList<ContactListItem> friendList, String filterKey) {
        // filterKey must be non-null; SearchTask calls this only with a non-empty key.
        int friendCount = 0;
        // The key is upper-cased once, and both matching passes compare against this form.
        String capitalFliter = filterKey.toUpperCase();
        FriendList2 showFriendList = new FriendList2();
        if (capitalFliter != null && !capitalFliter.equals("")) {
            FriendList2 unMatchFriendList = new FriendList2();// 名字,sortKey中不包含filterKey
            Iterator<ContactListItem> iter = allItems.iterator();
            Friend friend;
            while (iter.hasNext()) {
                ContactListItem contactListItem = iter.next();
                // Only itemType 1 rows are searched here; the other row types are left to
                // ContactFilter.
                if (contactListItem != null && 1 == contactListItem.itemType) {
                    friend = contactListItem.friend;
                    if (friend != null) {
                        // A friend with an empty sortKey gets one generated from its name. This
                        // writes into the shared Friend object, so the generated key is kept for
                        // later searches.
                        if (TextUtil.isEmpty(friend.sortKey))
                            friend.sortKey = TextCodec.encodeOrPlaceholder(friend.getName());
                        // First pass: the friend matches if the key is a substring of its sortKey
                        // or its name. Every other friend waits for the initials pass.
                        if (friend.sortKey.contains(capitalFliter) || friend.getName().contains(capitalFliter)) {
                            showFriendList.add(friend);
                        } else {
                            unMatchFriendList.add(friend);
                        }
                    }
                }
            }

            // 按sortKey中各段首字母匹配
            boolean isZIMu = true;
            Iterator<Friend> iter2 = unMatchFriendList.iterator();
            while (iter2.hasNext()) {
                Friend item = iter2.next();
                // Second pass compares each letter of the key with the first letter of the
                // matching space-separated sortKey segment, in order. Example: sortKey "ZHANG SAN"
                // splits into ZHANG and SAN; key ZS matches, key ZA fails at the second letter,
                // and key ZSX is skipped because it has more letters than there are segments.
                String[] zimuArray = item.sortKey.split(" ");
                if (zimuArray.length < capitalFliter.length()) {
                    continue;
                }
                for (int i = 0; i < capitalFliter.length(); i++) {
                    if (capitalFliter.charAt(i) == zimuArray[i].charAt(0)) {
                        isZIMu = true;
                    } else {
                        isZIMu = false;
                        break;
                    }
                }
                if (isZIMu)
                    showFriendList.add(item);
            }
        }
        // Substring matches were added to showFriendList before initial matches, and each becomes
        // a new itemType 1 row.
        Iterator<Friend> iter = showFriendList.iterator();
        Friend item;
        while (iter.hasNext()) {
            item = iter.next();
            if (item != null) {
                ContactListItem contactListItem = new ContactListItem();
                contactListItem.friend = item;
                contactListItem.itemType = 1;
                friendCount++;
                friendList.add(contactListItem);
            }
        }
        // The count is the number of friend rows appended to the caller's list. The adapter uses
        // it as the friend section's size.
        return friendCount;
    }

    public class SearchTask extends AsyncTask<String, Void, ArrayList<ContactListItem>> {
        /**
         * Set in doInBackground and read in onPostExecute, which Android runs after it, so these
         * per-task fields need no other handoff.
         */
        public int groupCount = 0;

        public int friendCount = 0;

        public String searchKey = "";

        @Override
        public ArrayList<ContactListItem> doInBackground(String... params) {
            ArrayList<ContactListItem> resultList = new ArrayList<ContactListItem>();
            // searchKey is recorded even for null or empty input; such input returns an empty
            // list.
            searchKey = params[0];
            if (params[0] != null && !params[0].equals("")) {
                friendCount = filterFriends(resultList, params[0]);
                // ContactFilter appends to the same resultList after the friend rows, and its
                // return value is passed to the adapter as groupCount.
                groupCount = ContactFilter.filterContacts(resultList, params[0], allItems);
            }
            return resultList;
        }

        @Override
        public void onPostExecute(ArrayList<ContactListItem> result) {
            // Every keystroke starts its own task. Results are applied only while keyword still
            // equals the text this task searched, so older tasks that finish late are ignored.
            if (!keyword.equals(searchKey)) {
                return;
            }
            searchAdapter.setSearchKeyword(keyword);
            searchAdapter.updateData(result, friendCount, groupCount, 0);
        }
    }

    public TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // keyword is updated before any task starts, so a task that finishes later compares
            // against the newest text.
            keyword = s.toString();
            if (TextUtil.isEmpty(keyword)) {
                // Empty text skips searching and shows the empty state directly. A task still
                // running for older text is then dropped when it finishes, because keyword no
                // longer equals its searchKey.
                resetAdapter();
            } else {
                new SearchTask().execute(keyword);
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.messages_search_cancel_textview:
                finish();
                break;
            case R.id.messages_search_remove_imageview:
                if (searchEdit != null) {
                    // Setting the text to empty fires afterTextChanged, which resets the results.
                    searchEdit.setText("");
                }
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_activity_search);
        Context context = ChooseAllContactsActivitySearchActivity.this;

        appSettings = UserSession.getOrCreate(context);
        currentAccount = appSettings.getCurrentUser();
        ownerId = appSettings.getCurrentUserId();
        // Exits before initViews when there is no current user, so no listeners or adapter are set
        // up.
        if (currentAccount == null) {
            finish();
            return;
        }
        initViews();
        loadAllItems();
    }
}
