/*
 * Lets the user pick up to five phone contacts from a searchable list, imports them on a
 * background thread, then returns to the caller with phone numbers to invite. The handler is the
 * hub between threads: message 1 builds or refreshes the cursor adapter, message 2 ends an import
 * and sets the result, and message 3 reports a failed import. Pressing the title's right button
 * calls convertContacts, then validateAndImport, then importContactsInBackground and doImport,
 * which posts message 2, or message 3 if it throws. The item click listener keeps the selection in
 * step in both selectedContactIds and adapter.checkedIds.
 */
package ws.cysano.im.ui.contacts;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.AnalyticsReporter;
import app.call.intercept.BroadcastSender;
import app.session.UserSession;
import app.contacts.ContactDetails;
import app.contacts.SystemContacts;
import app.telvivex.db.MatchedFriendTable;
import app.permission.PermissionManager;
import app.contacts.adapter.ContactCursorAdapter;
import app.contacts.search.ContactSearchUtils;
import app.ui.dialog.MessageDialog;
import app.util.ClickDebounce;
import app.util.ContactPhotoLoader;
import app.util.ContactsUpdateUtil;
import app.util.LoadingDialog;
import app.util.PhoneCallUtil;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * This activity is used to import contacts from phone, and can convert contacts
 * to friends.
 */
public class ImportContactsActivity extends BaseActivity implements
        OnClickListener {

    /**
     * Created by the first message 1 over the unfiltered import query. Searching later swaps its
     * cursor through updateCursor.
     */
    public ContactCursorAdapter adapter;

    public ContactPhotoLoader avatarLoader;

    public View headerView;

    public ListView listView;
    public QuickAlphabeticBar alphabeticBar;

    public View rightTitleLayout;
    public TextView rightTitleView;
    public LoadingDialog progressDialog = null;
    /**
     * Its getContacts list decides in validateAndImport whether to import at once or to show a
     * first-time warning first.
     */
    public UserSession contactManager;

    /**
     * Search related UI elements.
     */
    public AutoCompleteTextView searchEditText;
    public ImageView cancelButton;
    public SearchHeaderHolder searchHolder;

    /**
     * Contact ids the user has ticked, capped at five by itemClickListener. The same list object
     * is passed to convertContacts.
     */
    public List<Long> selectedContactIds = new ArrayList<Long>();
    /**
     * Filled on the worker thread by doImport, and read on the main thread only after message 2
     * arrives.
     */
    public ArrayList<String> invitePhones = new ArrayList<String>();

    /**
     * Created on the main thread, so every case below runs there, even when doImport posts from
     * its worker thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // initData posts this once. The adapter-null branch builds the list, and any later
            // message 1 only notifies the adapter.
            case 1:
                if (adapter == null) {
                    Cursor searcCursor = SystemContacts.queryContactsForImport(
                            ImportContactsActivity.this, null);
                    adapter = new ContactCursorAdapter(ImportContactsActivity.this,
                            searcCursor, avatarLoader, alphabeticBar);
                    listView.setAdapter(adapter);
                    listView.setOnScrollListener(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                break;
            // arg2 is 1 only when the import was started with includePhoto true. arg1 carries the
            // number of friends converted.
            case 2: // convert over
                dismissDialog(progressDialog);
                if (msg.arg2 == 1) {
                    Toast.makeText(ImportContactsActivity.this,
                            R.string.albums_original_deleted, Toast.LENGTH_SHORT)
                            .show();
                }
                // Tells other components that doImport has rewritten matched-friend rows, so they
                // can reload.
                BroadcastSender.sendBroadcast(
                        BroadcastSender.ACTION_UPDATE_MATCHFRIEND_DATA,
                        ImportContactsActivity.this);

                // Phones are returned only when the list is non-empty, isNotGooglePlayVersion is
                // true and PhoneCallUtil.simEnabled is true. Every other path still finishes with
                // RESULT_OK, but without phones.
                if (invitePhones != null && !invitePhones.isEmpty()
                        && ContactSearchUtils
                                .isNotGooglePlayVersion(ImportContactsActivity.this)) {
                    if (PhoneCallUtil.simEnabled) {
                        returnResult(invitePhones);
                    } else {
                        returnResult(null);
                    }

                } else {
                    returnResult(null);
                }
                break;

            // Posted when doImport throws. The activity still returns RESULT_OK through
            // returnResult(null), so the caller cannot tell failure from success by the result
            // code alone.
            case 3:
                dismissDialog(progressDialog);
                Toast.makeText(ImportContactsActivity.this, "Convert failed!",
                        Toast.LENGTH_SHORT).show();
                returnResult(null);
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.import_contacts);

        setCommonTitle(getString(R.string.pull_in_contacts_visible));
        contactManager = UserSession.getOrCreate(ImportContactsActivity.this);
        initViews();
        initData();
    }

    /**
     * The header must be inflated and wired before listView.addHeaderView. The search field in the
     * main layout and the one in the header share the same watcher.
     */
    public final void initViews() {
        headerView = getLayoutInflater().inflate(
                R.layout.import_contact_head_search_view, null);
        cancelButton = (ImageView) headerView
                .findViewById(R.id.contacts_search_cancel_btn);
        cancelButton.setOnClickListener(this);

        rightTitleLayout = findViewById(R.id.common_title_right_rl);
        rightTitleLayout.setVisibility(View.VISIBLE);
        rightTitleView = (TextView) findViewById(R.id.title_right_view);
        rightTitleView.setText("Done");

        searchEditText = (AutoCompleteTextView) findViewById(R.id.contacts_search_edittext);
        searchEditText.addTextChangedListener(searchTextWatcher);
        searchHolder = new SearchHeaderHolder(headerView);
        searchHolder.searchEditText.addTextChangedListener(searchTextWatcher);
        searchHolder.searchEditText.setHint("Search by number or name");

        // Any focus change, gained or lost, replaces the hint set just above with the friends
        // search hint.
        searchHolder.searchEditText
                .setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        searchHolder.searchEditText.setHint(getResources()
                                .getString(R.string.friends_search_hint));
                    }
                });

        listView = (ListView) findViewById(R.id.contcats_listview);
        // Adding a header shifts every row position by the header count, which itemClickListener
        // subtracts.
        listView.addHeaderView(headerView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setDivider(null);
        alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);
    }

    /**
     * Message 1 is only queued here. It runs after onCreate returns, so avatarLoader is already
     * assigned when the handler passes it to the adapter.
     */
    public final void initData() {
        handler.sendEmptyMessage(1);
        avatarLoader = new ContactPhotoLoader(this,
                R.drawable.contacts_item_avatar_default);
    }

    /**
     * If checkAndRequestPermissions returns false, this call stops and the callback takes over.
     * onAllowed re-enters this method, and onDenied goes on to validateAndImport only when
     * hasRootAllowPermission is false. If it returns true, validation runs at once.
     */
    public final void convertContacts(final List<Long> contactIds) {
        if (!this.checkAndRequestPermissions("ImportContactsActivityConvert",
                "sms_contact",
                true,
                new String[] { Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS },
                new PermissionManager.ResultCallback() {

                    @Override
                    public void onDenied(
                            PermissionManager.RequestResult requestResult,
                            boolean hasRootAllowPermission) {
                        if (!hasRootAllowPermission) {
                            validateAndImport(contactIds);
                        }
                    }

                    @Override
                    public void onAllowed(
                            PermissionManager.RequestResult requestResult) {
                        convertContacts(contactIds);
                    }
                })) {
            return;
        }

        validateAndImport(contactIds);
    }

    public final void validateAndImport(final List<Long> contactIds) {
        if (contactIds == null) {
            return;
        } else if (contactIds.isEmpty()) {
            // If no contact selected, prompt a dialog and do nothing.
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.info);
            dialog.setMessage(R.string.choose_contact_tip);
            dialog.setSingleButton(R.string.ok, null);
            dialog.show();
            return;
        }

        // A null list aborts silently. A non-empty list logs an analytics event and imports at
        // once. An empty list shows a warning and imports only after OK is pressed.
        final LinkedList<?> privateContacts = contactManager
                .getContacts();

        if (privateContacts == null) {
            return;
        } else if (!privateContacts.isEmpty()) {
            AnalyticsReporter.trackFirstTimeMarkets(this, "Validate");
            importContacts(contactIds);
        } else {
            final MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.warning);
            dialog.setMessage(R.string.pull_in_add_contact_firsttime);
            dialog.setMessageLeftAligned();
            dialog.setSingleButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    importContacts(contactIds);
                }
            });
            dialog.show();
        }
    }

    public TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The cancel button shows only while there is text, so its visibility doubles as the
            // "search active" flag read in onResume.
            String filterStr = s.toString();

            if (TextUtil.isEmpty(filterStr)) {
                searchHolder.cancelButton.setVisibility(View.GONE);
            } else {
                searchHolder.cancelButton.setVisibility(View.VISIBLE);
            }

            // A new provider is installed on every edit. Text that is blank after trimming gives a
            // null where clause, which means the full list. For example, typing O'Neil gives
            // display_name like '%O''Neil%'.
            adapter.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    String where = null;
                    if (!TextUtil.isEmpty(constraint.toString().trim())) {
                        // quotes are doubled so the text stays a SQL literal
                        where = "display_name like '%"
                                + constraint.toString().replace("'", "''")
                                + "%'";
                    }
                    Cursor cursor = SystemContacts.queryContactsForImport(
                            ImportContactsActivity.this, where);
                    if (adapter != null) {
                        adapter.updateCursor(cursor);
                    }
                    return cursor;
                }
            });
            // Filtering goes through the provider set above, which also pushes the new cursor into
            // the adapter.
            adapter.getFilter().filter(filterStr);

            // The alphabet bar is hidden while any filter text is present and shown again when the
            // text is cleared.
            if (!TextUtil.isEmpty(filterStr)) {
                if (alphabeticBar.getVisibility() == View.VISIBLE)
                    alphabeticBar.setVisibility(View.GONE);
            } else {
                if (alphabeticBar.getVisibility() != View.VISIBLE)
                    alphabeticBar.setVisibility(View.VISIBLE);
            }
        }
    };

    public final void importContacts(List<Long> ids) {
        importContactsInBackground(ids, false);
    }

    public final void importContactsInBackground(final List<Long> ids,
            final boolean includePhoto) {
        // The dialog cannot be cancelled, so it stays up until message 2, message 3 or onDestroy
        // dismisses it.
        progressDialog = new LoadingDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Any exception in doImport becomes message 3. Contacts and rows written before the
        // exception are kept.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    doImport(ids, includePhoto);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(3);
                }
            }
        };

        thread.start();
    }

    /**
     * Loads the current user's matched friends once, then writes each picked contact through
     * updatePhotoAlt, where a positive record id means success. A successful contact that matches
     * a friend by contactsId gets its local id and hidden flag updated and is counted. Each
     * successful contact that has numbers queues its first number for invitation. Example: ids [7,
     * 9] where only 7 matches a friend, both writes succeed and both have numbers, giving
     * convertNumber 1 and two invite phones.
     */
    public final void doImport(List<Long> ids, boolean includePhoto) {
        int convertNumber = 0;
        ArrayList<Friend> friends = MatchedFriendTable
                .getFriendsByAuthorityId(UserSession.getInstance()
                        .getCurrentUserId(), ImportContactsActivity.this);
        for (Long id : ids) {
            Friend friend = findFriendByContactId(friends, id);
            ContactDetails details = new ContactDetails(id,
                    false, ImportContactsActivity.this);
            long recordId = ContactsUpdateUtil.updatePhotoAlt(details,
                    getApplicationContext(), includePhoto);
            if (friend != null && recordId > 0) {
                MatchedFriendTable.updateLocalIdAndHidden(friend.id, recordId,
                        true, ImportContactsActivity.this);
                convertNumber++;
            }
            if (recordId > 0 && details.numbers != null
                    && !details.numbers.isEmpty()) {
                String phone = details.numbers.get(0).number;
                if (!TextUtil.isEmpty(phone)) {
                    invitePhones.add(phone);
                }
            }
        }
        Message finishMsg = handler.obtainMessage();
        finishMsg.what = 2;
        finishMsg.arg1 = convertNumber;
        finishMsg.arg2 = includePhoto ? 1 : 0;
        handler.sendMessage(finishMsg);
    }

    /**
     * Linear scan that returns the first friend whose contactsId equals the id, or null if none
     * matches.
     */
    public final Friend findFriendByContactId(ArrayList<Friend> friends,
            long contactId) {
        for (Friend friend : friends) {
            if (friend.contactsId == contactId) {
                return friend;
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader is shut down and the adapter's cursor closed here, because nothing else
        // releases them when the activity goes away.
        avatarLoader.shutdown();
        if (adapter != null) {
            Cursor cursor = adapter.getCursor();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        dismissDialog(progressDialog);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the main-layout field loses the watcher. The header field keeps it.
        searchEditText.removeTextChangedListener(searchTextWatcher);
    }

    @Override
    public void onResume() {
        super.onResume();
        avatarLoader.resume();
        // cancelButton is the header's cancel button, so the bar is hidden while a search is
        // showing and shown otherwise.
        if (cancelButton.getVisibility() == View.VISIBLE) {
            alphabeticBar.setVisibility(View.GONE);
        } else {
            alphabeticBar.setVisibility(View.VISIBLE);
        }
        alphabeticBar.attachToActivity(this);
        alphabeticBar.setListView(listView);
        // Passes the bar's current measured height into the bar's own setHight.
        alphabeticBar.setHight(alphabeticBar.getHeight());
        alphabeticBar.setVisibility(cancelButton.getVisibility() == View.VISIBLE
                ? View.GONE : View.VISIBLE);
        searchEditText.addTextChangedListener(searchTextWatcher);
    }

    public OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Converts the list position into an adapter position by removing the header offset.
            position = position - listView.getHeaderViewsCount();

            if (parent.getId() == R.id.contcats_listview) {
                ImageView selectView = (ImageView) view
                        .findViewById(R.id.select_contacts_item_select_checkbox);
                TextView emailTextView = (TextView) view
                        .findViewById(R.id.select_contacts_item_email_textView);
                String email = emailTextView.getText().toString().trim();
                // The checkbox tag is read as a Boolean selection flag. Toggling updates the tag,
                // the selected state and both selection stores together.
                boolean isSelect = (Boolean) selectView.getTag();
                if (isSelect) {
                    selectView.setTag(false);
                    selectView.setSelected(false);
                    selectedContactIds.remove(adapter.getItemId(position));
                    adapter.checkedIds.remove(adapter.getItemId(position));
                } else {
                    // Deselecting is always allowed, but a sixth pick only shows the limit warning
                    // and records nothing.
                    if (selectedContactIds.size() == 5) {
                        MessageDialog msgDlg = new MessageDialog(
                                ImportContactsActivity.this);
                        msgDlg.setTitle(R.string.warning);
                        msgDlg.setMessage(R.string.contacts_import_contacts_count_limit);
                        msgDlg.setSingleButton(R.string.ok, null);
                        msgDlg.show();
                    } else {
                        selectView.setTag(true);
                        selectView.setSelected(true);
                        selectedContactIds.add(adapter.getItemId(position));
                        // checkedIds maps each picked contact id to the email text shown in its
                        // row.
                        adapter.checkedIds.put(
                                adapter.getItemId(position), email);
                    }

                }
            }
        }
    };

    public class SearchHeaderHolder {
        public EditText searchEditText;
        public ImageView cancelButton;

        public SearchHeaderHolder(View headerView) {
            searchEditText = (EditText) headerView
                    .findViewById(R.id.contacts_search_edittext);
            cancelButton = (ImageView) headerView
                    .findViewById(R.id.contacts_search_cancel_btn);
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the header text fires the shared watcher, which restores the full
                    // list and the alphabet bar.
                    searchEditText.setText("");
                }
            });
        }
    }

    /**
     * Does nothing for a null dialog or one that is not showing, so it is safe to call from
     * onDestroy and from both handler cases.
     */
    public final void dismissDialog(LoadingDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // set the result, with the phones to invite if any, and close
    public final void returnResult(ArrayList<String> phones) {
        Intent intent = new Intent(ImportContactsActivity.this,
                FriendActivity.class);
        // With a null or empty list the extra is left out, and the caller gets RESULT_OK with no
        // phones.
        if (phones != null && !phones.isEmpty()) {
            intent.putStringArrayListExtra("InvitePhones", phones);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Clicks that isFastClick flags within 1000 ms are dropped, so a double tap on Done cannot
        // start two imports.
        if (ClickDebounce.isFastClick(1000L)) {
            return;
        }
        switch (v.getId()) {
        case R.id.common_title_back_rl:
            finish();
            break;
        case R.id.contacts_search_cancel_btn:
            searchEditText.setText("");
            break;
        case R.id.common_title_right_rl:
            // Done passes the live selection list, which may be empty. validateAndImport handles
            // the empty case with a prompt.
            convertContacts(selectedContactIds);
            break;

        default:
            break;
        }

    }
}
