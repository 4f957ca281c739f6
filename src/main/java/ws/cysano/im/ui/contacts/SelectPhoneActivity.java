/*
 * Lets the user pick phone contacts to invite by SMS, using two tabs. One tab shows rows from a
 * cursor returned by SystemContacts and filtered with a LIKE clause; the other shows an in-memory
 * list of UserSession contacts, split to one number per entry and filtered on a background task.
 * Each tap toggles a check mark and records the phone and name into that tab's own lists. The done
 * button adds up both tabs, fetches an invite link on a worker thread and hands it to a
 * main-thread Handler, which either sends one SMS or opens SendSmsActivity. Views are built once
 * in onCreate, but onResume rebuilds all data and adapters, so selections start empty after every
 * resume.
 */
package ws.cysano.im.ui.contacts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.session.UserSession;
import app.contacts.Contact;
import app.contacts.ContactList;
import app.contacts.SystemContacts;
import app.friends.GroupRecordInfo;
import app.friends.HttpPostUtil;
import user.profile.UserProfile;
import app.telvivex.db.AutoAddFriendDao;
import app.permission.PermissionManager;
import app.ui.adapter.SelectContactsAdapter;
import app.contacts.adapter.ContactCursorAdapter;
import app.contacts.search.ContactSearchUtils;
import app.ui.dialog.MessageDialog;
import app.util.AppInstallUtil;
import app.util.ClickDebounce;
import app.util.ContactPhotoLoader;
import app.util.LoadingDialog;
import app.util.PhoneCallUtil;
import app.util.TextUtil;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class SelectPhoneActivity extends BaseActivity implements OnClickListener {
    public LoadingDialog loadingDialog9;
    public LinearLayout titleLayout;
    public UserSession appManager;
    public RelativeLayout backButton;
    public TextView titleTextView;
    public Button hiddenButton;
    public Button visibleButton;
    public AutoCompleteTextView searchEdit;
    public Button doneButton;
    public ImageView cancelButton;
    public View headView;
    public ListView listView;
    public ImageView searchIcon;
    public LinearLayout searchHintLayout;
    public QuickAlphabeticBar alphabetBar;
    public SearchHeader searchHeader;

    /**
     * True while the cursor-backed tab is shown. It decides which pair of selection lists and
     * which adapter's check map a tap or a search writes to.
     */
    public boolean isVisibleMode = true;
    public ContactCursorAdapter cursorAdapter;
    public SelectContactsAdapter listAdapter;
    public List<Contact> allContacts;
    public ContactPhotoLoader imageLoader;
    /**
     * Phones and names ticked on the in-memory list tab, kept as parallel lists by adding and
     * removing them in pairs.
     */
    public List<String> selectedPhones;
    public List<String> selectedNames;
    /**
     * Phones and names ticked on the cursor tab, kept as parallel lists the same way as the pair
     * above.
     */
    public List<String> checkedPhones;
    public List<String> checkedNames;
    /**
     * Taken from the "share_circle" intent extra, or 0 when absent, and sent as the circleId part
     * of the invite request.
     */
    public long shareCircleId;
    /**
     * Snapshot of the total selection taken when done is tapped. The handler reads it later, after
     * the worker thread returns.
     */
    public int selectedCount;

    /**
     * Builds the cursor for the cursor tab. It runs from the adapter's filter and directly with ""
     * to load every row.
     */
    public FilterQueryProvider filterProvider = new FilterQueryProvider() {
        public Cursor runQuery(CharSequence cs) {
            // Whitespace-only input counts as no filter, so the null selection returns all rows.
            // Single quotes are doubled to keep the literal closed; for example, O'Neil becomes
            // display_name like '%O''Neil%'.
            String selectionClause = !TextUtil.isEmpty(cs.toString().trim()) ? "display_name like '%" + cs.toString().replace("'", "''") + "%'" : null;
            Cursor newCursor = SystemContacts.queryPhoneInviteCursor(SelectPhoneActivity.this, selectionClause);
            // On the first initData call the adapter does not exist yet, so the cursor is only
            // returned. Later calls also push it into the current adapter.
            if (cursorAdapter != null) {
                cursorAdapter.updateCursor(newCursor);
            }
            return newCursor;
        }
    };

    /**
     * Toggles one row's check mark and records or drops its phone and name. Which lists change
     * depends on the active tab.
     */
    public OnItemClickListener itemClickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            // for head view
            position -= listView.getHeaderViewsCount();
            // A tap on the search header gives -1 after the shift and is ignored; for example,
            // with one header, raw position 3 becomes row 2.
            if (position < 0)
                return;

            if (adapter.getId() != R.id.contcats_listview)
                return;
            // The phone number is read from the view named for email, and the contact id from the
            // name view's tag. The adapters must set these, along with a Boolean tag on the
            // checkbox; a missing checkbox tag would throw on unboxing.
            ImageView checkbox = (ImageView) view.findViewById(R.id.select_contacts_item_select_checkbox);
            TextView emailText = (TextView) view.findViewById(R.id.select_contacts_item_email_textView);
            TextView nameText = (TextView) view.findViewById(R.id.select_contacts_item_name_textView);

            String phone = emailText.getText().toString().trim();
            String name = nameText.getText().toString().trim();
            Long cid = (Long) nameText.getTag();
            boolean isSelected = (Boolean) checkbox.getTag();

            if (isSelected) {
                checkbox.setTag(false);
                checkbox.setBackgroundResource(R.drawable.circle_check);

                if (isVisibleMode) {
                    // List.remove drops the first equal entry, so with duplicate phones or names
                    // only one copy goes per tap.
                    checkedPhones.remove(phone);
                    checkedNames.remove(name);
                    // The cursor tab keys its checks by contact id, so they survive re-querying.
                    // The list tab keys by filtered row position instead.
                    cursorAdapter.checkedIds.remove(cid);
                } else {
                    selectedPhones.remove(phone);
                    selectedNames.remove(name);
                    listAdapter.checkedPositions.remove(Integer.valueOf(position));
                }


            } else {
                checkbox.setTag(true);
                checkbox.setBackgroundResource(R.drawable.circle_check_on);

                if (isVisibleMode) {
                    checkedPhones.add(phone);
                    checkedNames.add(name);
                    cursorAdapter.checkedIds.put(cid, phone);
                } else {
                    selectedPhones.add(phone);
                    selectedNames.add(name);
                    listAdapter.checkedPositions.put(position, phone);
                }
            }
        }
    };

    /**
     * Runs on every search edit. It shows the clear button only for non-blank text and routes the
     * keyword to the active tab's filter.
     */
    public TextWatcher searchWatcher = new TextWatcher() {
        public void afterTextChanged(Editable edit) {
            String keyWord = edit.toString().trim();
            if (TextUtil.isEmpty(keyWord)) {
                searchHeader.clearButton.setVisibility(View.GONE);
            } else {
                searchHeader.clearButton.setVisibility(View.VISIBLE);
            }

            if (isVisibleMode) {
                // The cursor filter calls filterProvider.runQuery off the main thread and swaps
                // the adapter's cursor with the result.
                cursorAdapter.setFilterQueryProvider(filterProvider);
                cursorAdapter.getFilter().filter(keyWord);
            } else {
                filterContacts(keyWord);
            }

            // setting alphabet bar visibility
            if (!TextUtil.isEmpty(keyWord)) {
                alphabetBar.setVisibility(View.GONE);
            } else if (isVisibleMode) {
                alphabetBar.setVisibility(View.VISIBLE);
            } else {
                if (allContacts != null && !allContacts.isEmpty()) {
                    alphabetBar.setVisibility(View.VISIBLE);
                } else {
                    alphabetBar.setVisibility(View.GONE);
                }
            }
        }

        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }
    };

    /**
     * Filters allContacts off the main thread and applies the result to the list adapter on the
     * main thread.
     */
    public class ContactSearchTask extends AsyncTask<String, Void, List<Contact>> {

        @Override
        public List<Contact> doInBackground(String... params) {
            List<Contact> matches = new LinkedList<Contact>();
            // An empty or null keyword copies every contact. filterContacts never starts the task
            // with an empty keyword, so this only covers direct callers.
            if (params[0] == null || params[0].equals("")) {
                matches.addAll(allContacts);
            } else {
                filterMatches(matches, params[0], allContacts);
            }
            return matches;
        }

        @Override
        public void onPostExecute(List<Contact> result) {
            listAdapter.updateContacts(result, alphabetBar);
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends to matches each contact that fits the filter, at most once each because the checks
     * are chained with else-if. Null contacts or a null filter add nothing, and every contact
     * needs a non-null sortKey.
     */
    public static void filterMatches(List<Contact> matches, String filter, List<Contact> contacts) {
        if (contacts != null && filter != null) {
            String upperFilter = filter.toUpperCase();

            // 获取到匹配Pinyin前缀的联系人
            for (Contact c : contacts) {
                // For a sortKey "zhang san", the words are ZHANG and SAN. The initials become "ZS"
                // and the joined form "ZHANGSAN", so the filter "zs" matches on initials and
                // "angs" matches on the joined form.
                String[] words = c.sortKey.toUpperCase().split(" ");
                String pinyinEnglishName = "";
                String chineseName = "";
                for (int i = 0; i < words.length; i++) {
                    if (!TextUtil.isEmpty(words[i])) {
                        pinyinEnglishName = pinyinEnglishName + words[i].charAt(0);
                        chineseName = chineseName + words[i];
                    }
                }

                if (pinyinEnglishName.contains(upperFilter)) {
                    matches.add(c);
                } else if (c.displayName.contains(filter) || c.sortKey.toUpperCase().contains(upperFilter) || chineseName.contains(upperFilter)) {
                    matches.add(c);
                } else if (ContactSearchUtils.containsPhoneNumber(c, filter)) {
                    matches.add(c);
                }
            }
        }
    }

    /**
     * 获取邀请友好注册使用的连接
     * 1. 从自动添加体验好友表中判断即将添加的好友表的ID是否已经存在，若存在，重新生成一个新的ID
     * 2. 发起接口请求获取邀请用的连接，参数r=kexinId/userId/inviteId/circleId/pwId
     * 3. 获取成功后将记录存入数据库
     *
     * @param circleId	分圈的ID
     * @return	邀请连接
     */
    public static String fetchInviteLink(long circleId, Context context) {
        // When AppInstallUtil's package check passes, a fixed store link is returned and no
        // request or database record is made.
        if (AppInstallUtil.isSafeTexPackage(context)) {
            return "https://play.google.com/store/apps/details?id=com.example.messenger";
        }

        SecureRandom random = new SecureRandom();
        // The inviteId is drawn at random and redrawn until no stored auto-add record exists for
        // this inviteId and pwId pair.
        long inviteId = Math.abs(random.nextLong());
        UserProfile profile = UserSession.getInstance().getSettingsStore();
        int pwId = UserSession.getInstance().getCurrentUserId();

        boolean exists = AutoAddFriendDao.hasAutoAddFriend(inviteId, pwId, context);
        // 若已经生成一个ID，从数据库判断其不存在之
        while (exists == true) {
            inviteId = Math.abs(random.nextLong());
            exists = AutoAddFriendDao.hasAutoAddFriend(inviteId, pwId, context);
        }

        String url = "";
        String format = "kexinId:%s/userId:%s/inviteId:%s/circleId:%s/pwId:%s";
        String rParam = null;
        Map<String, String> map = new HashMap<String, String>();
        // With publicUserId 7, userId 42, inviteId 99, circleId 0 and pwId 3, this gives r =
        // kexinId:7/userId:42/inviteId:99/circleId:0/pwId:3.
        rParam = String.format(format, "" + profile.publicUserId, "" + profile.userId, "" + inviteId, "" + circleId, "" + pwId);

        // This record is built before the request but saved only when a link is found in the
        // response.
        GroupRecordInfo gjFriend = new GroupRecordInfo();
        gjFriend.accountId = profile.publicUserId;
        gjFriend.userId = profile.userId;
        gjFriend.inviteId = inviteId;
        gjFriend.circleId = circleId;
        gjFriend.authorityId = pwId;

        map.put("r", rParam);
        try {
            // 返回值中连接位于开始标记与结束标记之间
            url = HttpPostUtil.postForm(System.getProperty("invite.url", "http://invite.example/i/a/s"), map);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The link is the text between the begin and end markers. The offset of 13 skips the
        // 12-character begin marker plus one more character. A response without both markers is
        // returned whole and nothing is saved.
        if (url != null && url.contains("cysano_begin") && url.contains("cysano_end")) {
            int positionBegin = url.indexOf("cysano_begin") + 13;
            int positionEnd = url.indexOf("cysano_end");
            String value = url.substring(positionBegin, positionEnd);
            // save to db
            AutoAddFriendDao.saveAutoAddFriend(gjFriend, context);
            return value;
        } else {
            return url;
        }
    }

    /**
     * Gives the chosen tab the white rounded background and the selected text color. Background
     * resource 0 clears the other tab's background.
     */
    public final void setTabState(boolean isVisible) {
        Resources res = getResources();
        int tabSelectedTextColor = res.getColor(R.color.color_007bff);
        int tabUnselectedTextColor = res.getColor(R.color.text_white);

        if (isVisible) {
            hiddenButton.setBackgroundResource(0);
            hiddenButton.setTextColor(tabUnselectedTextColor);
            visibleButton.setBackgroundResource(R.drawable.cysano_btn_white_6dp);
            visibleButton.setTextColor(tabSelectedTextColor);
        } else {
            hiddenButton.setBackgroundResource(R.drawable.cysano_btn_white_6dp);
            hiddenButton.setTextColor(tabSelectedTextColor);
            visibleButton.setBackgroundResource(0);
            visibleButton.setTextColor(tabUnselectedTextColor);
        }
    }

    /**
     * Sums both tabs' phone lists, so a number ticked on both tabs counts twice.
     */
    public final int countSelected() {
        int count = 0;
        if (selectedPhones != null)
            count += selectedPhones.size();
        if (checkedPhones != null)
            count += checkedPhones.size();
        return count;
    }

    /**
     * Fills an array of the given length, list-tab phones first and then cursor-tab phones. The
     * length must be at least countSelected(), or the copy overruns.
     */
    public final String[] buildPhoneArray(int length) {
        String[] result = new String[length];
        int index = 0;

        if (selectedPhones != null && !selectedPhones.isEmpty()) {
            for (String phone : selectedPhones) {
                result[index++] = phone;
            }
        }

        if (checkedPhones != null && !checkedPhones.isEmpty()) {
            for (String phone : checkedPhones) {
                result[index++] = phone;
            }
        }
        return result;
    }

    /**
     * Uses the same order as buildPhoneArray, so index i of both arrays refers to the same pick as
     * long as the phone and name lists stay paired.
     */
    public final String[] buildNameArray(int length) {
        String[] result = new String[length];
        int index = 0;

        if (selectedNames != null && !selectedNames.isEmpty()) {
            for (String name : selectedNames) {
                result[index++] = name;
            }
        }

        if (checkedNames != null && !checkedNames.isEmpty()) {
            for (String name : checkedNames) {
                result[index++] = name;
            }
        }
        return result;
    }

    /**
     * Runs on every onResume. It recreates the selection lists, both adapters and the loading
     * dialog, which discards earlier checks. It needs the views from initViews.
     */
    public final void initData() {
        shareCircleId = getIntent().getLongExtra("share_circle", 0L);
        appManager = UserSession.getOrCreate(this);
        allContacts = new ArrayList<Contact>();
        selectedPhones = new ArrayList<String>();
        selectedNames = new ArrayList<String>();
        checkedPhones = new ArrayList<String>();
        checkedNames = new ArrayList<String>();
        String from = getIntent().getStringExtra("from");
        // When opened with the extra from = "ContactsActivity", the plain title replaces the tab
        // bar.
        if (from != null && from.equals("ContactsActivity")) {
            titleTextView.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.GONE);
        }
        ContactList origList = appManager.getContacts();
        allContacts.addAll(expandContacts(origList));
        // Sorting uses Contact's own ordering, which fixes the row order the list adapter and
        // alphabet bar see.
        Collections.sort(allContacts);

        // The photo loader is created only once and shared with each new cursor adapter.
        if (imageLoader == null)
            imageLoader = new ContactPhotoLoader(this, R.drawable.contact_friend_bg);
        listAdapter = new SelectContactsAdapter(this, allContacts, alphabetBar);
        // An empty query string gives a null selection, so the cursor tab starts with all rows.
        Cursor cursor = filterProvider.runQuery("");
        cursorAdapter = new ContactCursorAdapter(this, cursor, imageLoader, alphabetBar);
        listView.setAdapter(cursorAdapter);
        loadingDialog9 = new LoadingDialog(this);
    }

    /**
     * Returns a new list and leaves the input unchanged. Only contacts with createTime 0 and at
     * least one number are kept; the rest are dropped. A contact with three numbers becomes three
     * entries that share its name, sortKey and local flag, and a single-number contact is added as
     * the same object.
     */
    public final List<Contact> expandContacts(List<Contact> rawList) {
        List<Contact> expanded = new ArrayList<Contact>();
        if (rawList == null || rawList.isEmpty())
            return expanded;

        for (Contact c : rawList) {
            if (c == null)
                continue;
            if (c.createTime == 0 && c.numbers != null && c.numbers.size() > 0) {
                int numberSize = c.numbers.size();
                if (numberSize > 1) {
                    for (int i = 0; i < numberSize; ++i) {
                        Contact aContact = new Contact();
                        aContact.local = c.local;
                        aContact.displayName = c.displayName;
                        aContact.sortKey = c.sortKey;
                        // This relies on a new Contact starting with a non-null numbers list.
                        aContact.numbers.add(c.numbers.get(i));
                        expanded.add(aContact);
                    }
                } else {
                    expanded.add(c);
                }
            }
        }
        return expanded;
    }

    /**
     * Finds the views and wires listeners. It must run after setContentView and before initData,
     * which uses listView, titleTextView and alphabetBar.
     */
    public final void initViews() {
        titleLayout = (LinearLayout) findViewById(R.id.select_contact_title_rl);
        titleTextView = (TextView) findViewById(R.id.select_contacts_title_textview);

        visibleButton = (Button) findViewById(R.id.contacts_visible);
        visibleButton.setOnClickListener(this);

        hiddenButton = (Button) findViewById(R.id.contacts_hidden);
        hiddenButton.setOnClickListener(this);

        searchEdit = (AutoCompleteTextView) findViewById(R.id.contacts_search_edittext);
        doneButton = (Button) findViewById(R.id.select_contacts_done_button);
        doneButton.setOnClickListener(this);
        cancelButton = (ImageView) findViewById(R.id.contacts_search_cancel_btn);
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(this);

        LayoutInflater inflater = getLayoutInflater();
        // The search box sits in a list header, so it scrolls with the rows. Item positions are
        // shifted by the header count in itemClickListener.
        headView = inflater.inflate(R.layout.dial_contact_friend_head_search, null);
        searchHintLayout = (LinearLayout) headView.findViewById(R.id.search_middle_hint_ll);
        searchIcon = (ImageView) headView.findViewById(R.id.messages_search_imageview);

        listView = (ListView) findViewById(R.id.contcats_listview);
        // Added before any adapter is set, which older Android versions require for header views.
        listView.addHeaderView(headView);
        listView.setOnItemClickListener(itemClickListener);

        searchHeader = new SearchHeader(headView);
        searchHeader.searchEdit.addTextChangedListener(searchWatcher);

        searchHeader.searchEdit.setHint("");
        // On any focus change, gained or lost, the empty hint is replaced with the search hint and
        // the centered hint layout gives way to the icon.
        searchHeader.searchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                searchHeader.searchEdit.setHint(getResources().getString(R.string.friends_search_hint));
                searchHintLayout.setVisibility(View.GONE);
                searchIcon.setVisibility(View.VISIBLE);

            }
        });

        backButton = (RelativeLayout) findViewById(R.id.top_back_button);
        alphabetBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);
    }

    /**
     * Holds the search box and clear button found inside the list header view.
     */
    public class SearchHeader {
        public EditText searchEdit;
        public ImageView clearButton;

        public SearchHeader(View view) {
            this.searchEdit = (EditText) view.findViewById(R.id.contacts_search_edittext);
            this.clearButton = (ImageView) view.findViewById(R.id.contacts_search_cancel_btn);
            this.clearButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Clearing the text triggers searchWatcher, which resets the active tab's
                    // filter and the clear button.
                    searchEdit.setText("");
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be called before setContentView, or Android rejects the window feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_contacts);
        initViews();
        // Data loading is left to onResume, which follows onCreate. The permission callback only
        // calls the empty onPermissionGranted.
        requestContactPermission();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // imageLoader is created in initData during onResume, so it exists by the time the
        // activity is destroyed.
        imageLoader.shutdown();

        // Close the cursor
        if (cursorAdapter != null) {
            Cursor oldCursor = cursorAdapter.getCursor();
            if (oldCursor != null) {
                try {
                    if (!oldCursor.isClosed()) {
                        oldCursor.close();
                    }
                } catch (Throwable th) {
                    // ignore
                }
            }
        }
    }

    public void onPause() {
        super.onPause();
        // The watcher is attached on resume and detached on pause, so searchEdit edits are handled
        // only while in the foreground.
        searchEdit.removeTextChangedListener(searchWatcher);
    }

    public void onResume() {
        super.onResume();
        // Rebuilding here resets selections and shows the cursor adapter after each return to the
        // screen.
        initData();
        imageLoader.resume();
        // The bar is bound to the list and resized to its current height, then left visible.
        alphabetBar.attachToActivity(this);
        alphabetBar.setListView(listView);

        if (cancelButton.getVisibility() == View.VISIBLE) {
            alphabetBar.setVisibility(View.GONE);
        } else {
            alphabetBar.setVisibility(View.VISIBLE);
        }

        alphabetBar.setHight(alphabetBar.getHeight());
        alphabetBar.setVisibility(View.VISIBLE);
        searchEdit.addTextChangedListener(searchWatcher);
    }

    /**
     * A blank keyword restores the full list at once. Other keywords go to a ContactSearchTask,
     * and the list updates when it finishes.
     */
    public final void filterContacts(String keyWord) {
        if (TextUtil.isEmpty(keyWord)) {
            listAdapter.updateContacts(allContacts, alphabetBar);
            listAdapter.notifyDataSetChanged();
        } else {
            new ContactSearchTask().execute(keyWord);
        }
    }

    @Override
    public void onClick(View view) {
        // Taps that come too quickly after the previous one are dropped, including repeated done
        // taps.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.contacts_search_cancel_btn:
                searchEdit.setText("");
                break;
            case R.id.contacts_hidden:
                if (isVisibleMode) {
                    setTabState(false);
                    isVisibleMode = false;

                    // The current keyword is reapplied, so switching tabs keeps the same search.
                    String keyWord = searchEdit.getText().toString().trim();
                    listView.setAdapter(listAdapter);
                    filterContacts(keyWord);

                    if (TextUtil.isEmpty(keyWord)) {
                        if (allContacts != null && !allContacts.isEmpty()) {
                            alphabetBar.setVisibility(View.VISIBLE);
                        } else {
                            alphabetBar.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case R.id.contacts_visible:
                if (!isVisibleMode) {
                    String keyWord = searchEdit.getText().toString().trim();
                    listView.setAdapter(cursorAdapter);
                    setTabState(true);
                    isVisibleMode = true;
                    // A fresh cursor with all rows replaces the old adapter. Its id-keyed checks
                    // are copied over so ticks stay visible, and then the keyword filter is
                    // reapplied.
                    ContactCursorAdapter oldAdapter = cursorAdapter;
                    Cursor cursor = filterProvider.runQuery("");
                    cursorAdapter = new ContactCursorAdapter(this, cursor, imageLoader, alphabetBar);
                    cursorAdapter.checkedIds.putAll(oldAdapter.checkedIds);
                    listView.setAdapter(cursorAdapter);
                    cursorAdapter.setFilterQueryProvider(filterProvider);
                    cursorAdapter.getFilter().filter(keyWord);

                    if (TextUtil.isEmpty(keyWord)) {
                        alphabetBar.setVisibility(View.VISIBLE);
                    } else {
                        alphabetBar.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.select_contacts_done_button:
                // Both tabs count. With none picked, a warning dialog is shown and no request is
                // made.
                selectedCount = countSelected();
                if (selectedCount == 0) {
                    MessageDialog dialog = new MessageDialog(this);
                    dialog.setTitle(R.string.warning);
                    dialog.setMessage(R.string.choose_contact_tip);
                    dialog.setSingleButton(R.string.ok, null);
                    dialog.show();
                    return;
                }
                // 选好联系人之后，在异步线程中获取邀请码
                AnalyticsReporter.trackFirstInstall(SelectPhoneActivity.this, "sMSInvite_ga", "Invitation", "invite_via_sms", null);
                loadingDialog9.show();
                // The invite link is fetched on a plain thread because fetchInviteLink blocks on
                // the network. The loading dialog stays up until the handler runs.
                new Thread(inviteRunnable).start();
                break;
            case R.id.top_back_button:
                finish();
                break;
        }
    }

    /**
     * Runs on the worker thread and posts the link to the main thread as message 0, under the key
     * deviceID.
     */
    public Runnable inviteRunnable = new Runnable() {
        public void run() {
            String inviteURL = fetchInviteLink(shareCircleId, SelectPhoneActivity.this);
            Message msg = handler.obtainMessage();
            msg.what = 0;
            Bundle data = new Bundle();
            data.putString("deviceID", inviteURL);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    };

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // The dialog is dismissed first, so failure paths also hide it. An empty link
                    // leaves the activity open with its choices intact.
                    if (loadingDialog9 != null && loadingDialog9.isShowing()) {
                        loadingDialog9.dismiss();
                    }
                    String inviteURL = msg.getData().getString("deviceID");
                    if (TextUtil.isEmpty(inviteURL))
                        break;
                    // 发短信
                    if (selectedCount == 1 && selectedPhones.size() == 1) {
                        String inviteText = getResources().getString(R.string.invite_message_content);
                        inviteText = String.format(inviteText, inviteURL);
                        if (PhoneCallUtil.simEnabled) {
                            PhoneCallUtil.sendInvite(SelectPhoneActivity.this, selectedPhones.get(0), inviteText);
                        } else {
                            PhoneCallUtil.openSmsComposer(selectedPhones.get(0), inviteText, SelectPhoneActivity.this);
                        }

                        finish();
                    } else {
                        // A link longer than 16 characters sends an error analytics event before
                        // continuing. The intent is still started either way.
                        if (inviteURL.length() > 16) {
                            AnalyticsReporter.sendLogEvent(SelectPhoneActivity.this, "error", "auto_add_friend_id_null", null, 0L);
                        }
                        Intent intent = new Intent(SelectPhoneActivity.this, SendSmsActivity.class);
                        // Both arrays use the count captured at the done tap, so their length
                        // matches the lists as they were then.
                        String[] phones = buildPhoneArray(selectedCount);
                        String[] names = buildNameArray(selectedCount);
                        intent.putExtra("deviceID", inviteURL);
                        intent.putExtra("phones", phones);
                        intent.putExtra("names", names);
                        startActivity(intent);

                        finish();
                    }

                    break;
            }
        }
    };

    /**
     * Asks for READ_CONTACTS through BaseActivity. Only the allowed path has an action, and it
     * calls the empty onPermissionGranted.
     */
    public final void requestContactPermission() {
        boolean granted = checkAndRequestPermissions("SelectPhoneActivity", "contact", true, new String[]{
                Manifest.permission.READ_CONTACTS
        }, new PermissionManager.ResultCallback() {

            @Override
            public void onAllowed(PermissionManager.RequestResult requestResult) {
                onPermissionGranted();
            }

            @Override
            public void onDenied(PermissionManager.RequestResult requestResult, boolean userHasBeenAskedNeverAgain) {
            }
        });
        if (!granted) {
        }
    }

    public final void onPermissionGranted() {
    }
}
