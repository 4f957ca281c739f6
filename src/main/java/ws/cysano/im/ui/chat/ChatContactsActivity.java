/*
 * Lets the user pick a contact to share in a chat and returns it, with an exported vCard file
 * path, through the activity result. Two tabs show different sources. With showingVisible true,
 * the list uses a cursor-backed ContactsAdapter over system contacts, filtered by SQL through
 * queryProvider. With it false, the starting state, the list uses a ContactListAdapter over the
 * sorted UserSession list, searched off the main thread by ContactSearchTask. searchWatcher routes
 * each edit of the search box to the current tab's filter. searchActive and searchResults record
 * whether the session list is showing search results, which onItemClick needs to map a row
 * position back to a Contact.
 */
package ws.cysano.im.ui.chat;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.session.UserSession;
import app.contacts.Contact;
import app.contacts.ContactList;
import app.contacts.SystemContacts;
import user.profile.FileRecord;
import app.chat.util.VCardCodec;
import app.contacts.adapter.ContactsAdapter;
import app.contacts.search.ContactSearchUtils;
import app.ui.adapter.ContactListAdapter;
import app.util.ClickDebounce;
import app.util.ContactPhotoLoader;
import app.util.TextUtil;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.TempMainUI;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * 共享联系界面
 *
 */
public class ChatContactsActivity extends  BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    public UserSession contactManager;
    public ListView contactsListView;
    /**
     * Working copy of allContacts handed to the session-list adapter; it is rebuilt from
     * allContacts whenever the full list is shown.
     */
    public LinkedList<Contact> displayedContacts = new LinkedList<Contact>();
    public QuickAlphabeticBar alphabeticBar;
    public ContactPhotoLoader contactListHelper;
    public ContactList allContacts;
    public ContactListAdapter contactsAdapter;
    public ContactsAdapter searchAdapter;
    public Button visibleTabButton;
    public Button hiddenTabButton;
    public Button addButton;
    public RelativeLayout addContactsLayout;

    public EditText searchEdit;
    public ImageView searchCancelView;
    public final int codeZero = 0;
    public final int codeOne = 1;
    public final int codeTwo = 2;
    public final int codeThree = 3;
    public final int codeFour = 4;
    public final int codeFive = 5;
    public Intent resultIntent = null;

    /**
     * True while the system-contacts tab is shown. It decides which adapter, which search path and
     * which item lookup apply.
     */
    public boolean showingVisible = false;


    /**
     * True only while the session-list adapter shows searchResults rather than the full list.
     */
    public boolean searchActive = false;
    public List<Contact> searchResults = null;
    public Button backButton = null;
    public FileRecord userProfile;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The session data is read and sorted before super.onCreate and before any view exists.
        // Collections.sort orders the list returned by getContacts in place, by Contact's natural
        // order.
        contactManager = UserSession.getOrCreate(this);
        userProfile = contactManager.getCurrentUser();

        allContacts = (contactManager.getContacts());
        Collections.sort(allContacts);

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contacts);
        findViews();
        // The watcher is attached after findViews, since it uses searchCancelView and
        // alphabeticBar.
        searchEdit.addTextChangedListener(searchWatcher);


        contactListHelper = new ContactPhotoLoader(this, R.drawable.contact_friend_bg);
        // The session list is shown first, matching showingVisible starting false. The
        // system-contacts adapter is built only on the first switch to that tab.
        contactsAdapter = new ContactListAdapter(this, allContacts, alphabeticBar, emptyClickListener);

        if (allContacts.isEmpty()) {
            alphabeticBar.setVisibility(View.GONE);
        }

        contactsListView.setAdapter(contactsAdapter);
        // The same adapter also receives the list's scroll events.
        contactsListView.setOnScrollListener(contactsAdapter);

    }

    public View.OnClickListener emptyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }
    };

    /**
     * 搜索框事件
     */
    public TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The cancel icon is shown only while the trimmed text is non-empty; other methods
            // read its visibility as the sign that a keyword is typed.
            String searchContent = s.toString().trim();
            if (TextUtil.isEmpty(searchContent)) {
                searchCancelView.setVisibility(View.GONE);
            } else {
                searchCancelView.setVisibility(View.VISIBLE);
            }

            if (showingVisible) {
                // On the system-contacts tab, the adapter's filter runs queryProvider with the
                // keyword and swaps in the new cursor. An empty keyword queries all contacts.
                searchAdapter.setFilterQueryProvider(queryProvider);
                searchAdapter.getFilter().filter(searchContent);
                if (!TextUtil.isEmpty(searchContent)) {
                    if (alphabeticBar.getVisibility() == View.VISIBLE) {
                        alphabeticBar.setVisibility(View.GONE);
                    }
                } else {
                    if (alphabeticBar.getVisibility() != View.VISIBLE) {
                        alphabeticBar.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (!TextUtil.isEmpty(searchContent)) {
                    if (alphabeticBar.getVisibility() == View.VISIBLE) {
                        alphabeticBar.setVisibility(View.GONE);
                    }
                    // Each edit starts its own task. A task whose keyword no longer matches the
                    // box when it finishes drops its result.
                    new ContactSearchTask(contactsListView).execute(new String[]{searchContent});
                } else {
                    // An emptied box restores the full session list and clears searchActive, so
                    // item clicks index into allContacts again.
                    resetContactList();
                    if (displayedContacts.isEmpty()) {
                        alphabeticBar.setVisibility(View.GONE);
                    } else {
                        if (alphabeticBar.getVisibility() != View.VISIBLE) {
                            alphabeticBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    };

    /**
     * 刷新通讯录列表
     */
    public final void resetContactList() {
        // searchActive is cleared before the list changes, so onItemClick stops reading
        // searchResults once the full list is back.
        searchActive = false;
        reloadDisplayed();
        contactsAdapter.setContactsAndRefresh(displayedContacts, alphabeticBar, showingVisible);
    }

    /**
     * 设置Tab显示状态
     */
    public final void setTabState(boolean visibleSelected) {
        // The selected tab gets its _on background and the title color; the other gets the plain
        // background and white text.
        int fontRed = getResources().getColor(R.color.title_blue);
        int fontWhite = getResources().getColor(R.color.text_white);

        if (visibleSelected) {
            hiddenTabButton.setBackgroundResource(R.drawable.friend_top_tab1);
            hiddenTabButton.setTextColor(fontWhite);

            visibleTabButton.setBackgroundResource(R.drawable.friend_top_tab2_on);
            visibleTabButton.setTextColor(fontRed);
        } else {
            hiddenTabButton.setBackgroundResource(R.drawable.friend_top_tab1_on);
            hiddenTabButton.setTextColor(fontRed);

            visibleTabButton.setBackgroundResource(R.drawable.friend_top_tab2);
            visibleTabButton.setTextColor(fontWhite);
        }
    }

    /**
     * 获得通讯录，并重置铺满显示全部列表
     */
    public final void reloadDisplayed() {
        displayedContacts.clear();
        displayedContacts.addAll(allContacts);
    }

    //控件配置
    public void findViews() {
        visibleTabButton = (Button) findViewById(R.id.contacts_visible);
        visibleTabButton.setOnClickListener(this);

        hiddenTabButton = (Button) findViewById(R.id.contacts_hidden);
        hiddenTabButton.setOnClickListener(this);

        addButton = (Button) findViewById(R.id.contcats_add_btn);
        addButton.setOnClickListener(this);

        contactsListView = (ListView) findViewById(R.id.contcats_listview);
        contactsListView.setOnItemClickListener(this);

        addContactsLayout = (RelativeLayout) findViewById(R.id.contacts_add_contacts_relativilayout);
        addContactsLayout.setVisibility(View.GONE);

        // The add button and its layout are hidden and the back button is shown, so this screen
        // works only as a picker.
        findViewById(R.id.contcats_add_btn).setVisibility(View.GONE);
        backButton = (Button) findViewById(R.id.contacts_top_back_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);

        alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);
        alphabeticBar.setVisibility(View.VISIBLE);

        searchEdit = (EditText) findViewById(R.id.contacts_search_edittext);
        searchCancelView = (ImageView) findViewById(R.id.contacts_search_cancel_btn);
        searchCancelView.setVisibility(View.GONE);
        searchCancelView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks that come too soon after the previous one are dropped by ClickDebounce.
        if (ClickDebounce.isFastDoubleClick()) {  // 防快速双击
            return;
        }

        switch (v.getId()) {
            case R.id.contacts_visible:

                // Switching to the tab already shown does nothing.
                if (showingVisible == true) {
                    break;
                }
                String keywordV = searchEdit.getText().toString().trim();
                boolean isCreate = false;
                // The system-contacts adapter is built lazily, with a cursor already filtered by
                // the current keyword, so the filter call below is skipped for a new adapter. On
                // later switches the keyword may have changed, because edits made on the other tab
                // never reach this adapter, so it is filtered again.
                if (searchAdapter == null) {
                    isCreate = true;
                    Cursor cursor = queryProvider.runQuery(keywordV);
                    searchAdapter = new ContactsAdapter(this, cursor, contactListHelper, alphabeticBar);
                    if (searchAdapter.isEmpty()) {
                        alphabeticBar.setVisibility(View.GONE);
                    } else {
                        if (alphabeticBar.getVisibility() != View.VISIBLE) {
                            alphabeticBar.setVisibility(View.VISIBLE);
                        }
                    }
                }

                contactsListView.setAdapter(searchAdapter);
                contactsListView.setOnScrollListener(searchAdapter);
                setTabState(true);
                showingVisible = true;
                if (!isCreate) {
                    searchAdapter.setFilterQueryProvider(queryProvider);
                    searchAdapter.getFilter().filter(keywordV);
                }
                // A visible cancel icon means a keyword is typed, and then the alphabet bar is
                // hidden; otherwise the bar is shown.
                if (showingVisible == true) {
                    if (searchCancelView.getVisibility() == View.VISIBLE) {
                        alphabeticBar.setVisibility(View.GONE);
                    } else {
                        alphabeticBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (searchCancelView.getVisibility() == View.VISIBLE) {
                        alphabeticBar.setVisibility(View.GONE);
                    } else {
                        if (!allContacts.isEmpty()) {
                            alphabeticBar.setVisibility(View.VISIBLE);
                        } else {
                            alphabeticBar.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case R.id.contacts_hidden:
                if (showingVisible == false) {
                    break;
                }
                setTabState(false);
                showingVisible = false;
                String keywordH = searchEdit.getText().toString().trim();
                // A keyword still in the box is searched again against the session list; otherwise
                // the full list is restored and searchActive is cleared.
                if (!TextUtil.isEmpty(keywordH)) {
                    new ContactSearchTask(contactsListView).execute(new String[]{keywordH});
                } else {
                    displayedContacts.clear();
                    displayedContacts.addAll(allContacts);
                    searchActive = false;
                    contactsAdapter.updateContacts(displayedContacts, showingVisible);
                }

                // The session adapter is reattached at once, even while a search task is pending;
                // the task updates this same adapter when it finishes.
                contactsListView.setAdapter(contactsAdapter);
                contactsListView.setOnScrollListener(contactsAdapter);

                if (showingVisible == true) {
                    if (searchCancelView.getVisibility() == View.VISIBLE) {
                        alphabeticBar.setVisibility(View.GONE);
                    } else {
                        alphabeticBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (searchCancelView.getVisibility() == View.VISIBLE) {
                        alphabeticBar.setVisibility(View.GONE);
                    } else {
                        if (!allContacts.isEmpty()) {
                            alphabeticBar.setVisibility(View.VISIBLE);
                        } else {
                            alphabeticBar.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case R.id.contacts_search_cancel_btn:
                // Clearing the text fires searchWatcher, which hides the cancel icon and restores
                // the current tab's full list.
                searchEdit.setText("");
                searchActive = false;
                break;

            case R.id.contacts_top_back_button:
                this.finish();
                break;

            default:
                break;
        }
    }

    public FilterQueryProvider queryProvider = new FilterQueryProvider() {
        @Override
        public Cursor runQuery(CharSequence constraint) {
            Cursor dbCursor = null;
            String where = null;
            // A blank keyword leaves where null, which queries every contact. Emptiness is tested
            // on the trimmed text, but the text itself goes into the pattern; callers here pass
            // trimmed keywords. For example, O'Neil becomes display_name like '%O''Neil%'.
            if (!TextUtil.isEmpty(constraint.toString().trim())) {
                // Quotes are doubled so the keyword stays inside the SQL literal
                where = "display_name like '%" + constraint.toString().replace("'", "''") + "%'";
            }
            dbCursor = SystemContacts.queryContactDisplayData(ChatContactsActivity.this, where);
            // Each new cursor rebuilds the adapter's alphabet index. On the first call, from the
            // tab switch, the adapter does not exist yet, so this step is skipped.
            if (searchAdapter != null)
                searchAdapter.buildAlphaIndex(dbCursor);
            return dbCursor;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the photo loader created in onCreate. Only the cursor the search adapter currently
        // holds is closed here.
        contactListHelper.shutdown();

        if (searchAdapter != null) {
            Cursor c = searchAdapter.getCursor();
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

    }

    public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {

        if (ClickDebounce.isFastDoubleClick()) {  // 防快速双击
            return;
        }

        Contact contact = null;
        switch (parent.getId()) {
            case R.id.contcats_listview: {
                resultIntent = new Intent(ChatContactsActivity.this, TempMainUI.class);

                // Positions map to data by tab: a cursor row on the system tab, searchResults
                // during a session search, and otherwise allContacts in sorted order, which is
                // what the session list shows with no search.
                if (showingVisible) {
                    // A system contact is built from the cursor row: its id comes from the
                    // adapter, local is false and its name comes from display_name.
                    contact = new Contact();
                    contact.contactId = searchAdapter.getItemId(position);
                    contact.local = false;
                    Cursor cursor = (Cursor) searchAdapter.getItem(position);
                    contact.displayName = cursor.getString(cursor.getColumnIndex("display_name"));
                    resultIntent.putExtra("contacts_id", contact.contactId);
                    resultIntent.putExtra("contacts_from", false);
                } else if (searchActive) {
                    contact = searchResults.get(position);
                    resultIntent.putExtra("contacts_id", contact.contactId);
                    resultIntent.putExtra("contacts_from", contact.local);
                } else {
                    // displayedContacts is rebuilt from allContacts so that position lines up with
                    // the full list.
                    displayedContacts.clear();
                    displayedContacts.addAll(allContacts);
                    contact = displayedContacts.get(position);
                    resultIntent.putExtra("contacts_id", contact.contactId);
                    resultIntent.putExtra("contacts_from", contact.local);
                }

                resultIntent.putExtra("contacts_name", contact.displayName);
                resultIntent.putExtra("contact", contact);
                try {
                    // If the vCard export throws, the error is printed and the result goes back
                    // without vcardFilePath.
                    VCardCodec codec = new VCardCodec();
                    String path = codec.exportVCard(contact, this, userProfile.recordId);
                    resultIntent.putExtra("vcardFilePath", path);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // The intent names TempMainUI, but it is only returned to the caller as the
                // result, and the activity finishes right after.
                setResult(RESULT_OK, resultIntent);
                ChatContactsActivity.this.finish();
            }

            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This repeats the alphabet-bar rule from the tab switch. The bar shows only when no
        // keyword is typed and, on the session tab, only when there are contacts.
        if (showingVisible == true) {
            if (searchCancelView.getVisibility() == View.VISIBLE) {
                alphabeticBar.setVisibility(View.GONE);
            } else {
                alphabeticBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (searchCancelView.getVisibility() == View.VISIBLE) {
                alphabeticBar.setVisibility(View.GONE);
            } else {
                if (!allContacts.isEmpty()) {
                    alphabeticBar.setVisibility(View.VISIBLE);
                } else {
                    alphabeticBar.setVisibility(View.GONE);
                }
            }
        }

        // The bar is bound to this activity and list on every resume, after the photo loader
        // resumes.
        contactListHelper.resume();

        alphabeticBar.attachToActivity(this);
        alphabeticBar.setListView(contactsListView);
        alphabeticBar.setHight(alphabeticBar.getHeight());

    }

    //通讯录搜索任务
    public class ContactSearchTask extends AsyncTask<String, Void, List<Contact>> {
        public ListView listView;
        private String keyword;

        public ContactSearchTask(ListView lv) {
            listView = lv;
        }

        @Override
        public List<Contact> doInBackground(String... params) {
            // Runs off the main thread, filling a fresh list and only reading allContacts. A null
            // or empty keyword copies every contact.
            List<Contact> searchResult = new LinkedList<Contact>();
            // The keyword is kept so that onPostExecute can tell whether the result is stale.
            keyword = params[0];
            if (params[0] != null && !params[0].equals("")) {
                ContactSearchUtils.filterContactList(searchResult, params[0], allContacts);
            } else {
                searchResult.addAll(allContacts);
            }
            return searchResult;
        }

        @Override
        public void onPostExecute(List<Contact> result) {
            // Runs on the main thread and drops the result if the box has changed since. Typing an
            // and then ann starts two tasks; when the an task finishes, the box reads ann, so its
            // result is ignored.
            if (!searchEdit.getText().toString().trim().equals(keyword)) {
                return;
            }
            contactsAdapter.updateContacts(result, true);
            contactsAdapter.notifyDataSetChanged();
            // searchActive and searchResults are set together, so onItemClick maps a row to the
            // matching search result.
            searchActive = true;
            searchResults = result;
        }
    }
}
