/*
 * Lets the user pick contacts from a searchable list and returns the chosen ones to the caller.
 * onCreate binds the views and builds the list from local session contacts followed by system
 * invite contacts. It then asks for READ_CONTACTS and rebuilds the list once that is granted.
 * Empty search text restores the full list at once, while any other text goes through
 * ContactSearchTask, whose result is dropped if the box has been cleared in the meantime. The
 * fields contacts and itemCount hold the full list and its count of leading local entries, and
 * both are handed to the adapter with every update.
 */
package ws.cysano.im.ui.telvivex;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import app.session.UserSession;
import app.contacts.Contact;
import app.contacts.SystemContacts;
import app.phone.adapter.ContactSelectAdapter;
import app.choosefriend.ContactListAdapter.ContactItem;
import app.chat.helper2.ContactSearcher;
import app.util.TextUtil;
import app.util.ClickDebounce;
import app.permission.PermissionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.view.BaseActivity;

public class PrivateSelectContactsActivity extends BaseActivity implements View.OnClickListener {

    public ImageView clearButton;
    /**
     * Every edit, including the clear button's setText(""), is routed to filterContacts.
     */
    public TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            TextUtil.isEmpty(text);
            onSearchTextChanged(PrivateSelectContactsActivity.this, text);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    public UserSession contactManager;
    public ContactSelectAdapter contactAdapter;
    public QuickAlphabeticBar alphabeticBar;
    public ListView contactListView;
    public EditText searchEditText;
    /**
     * Count of local entries at the front of contacts; set by loadAllContacts and passed to the
     * adapter together with the list.
     */
    public int itemCount = 0;
    /**
     * Full, unfiltered list: reloadContacts clears and refills it, and the search task reads it.
     */
    public ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();

    public final void bindViews() {
        // Shows the title's right-side button, whose click returns the selection in onClick.
        findViewById(R.id.common_title_right_rl).setVisibility(View.VISIBLE);
        clearButton = (ImageView) findViewById(R.id.private_select_clear_btn);
        clearButton.setOnClickListener(this);
        searchEditText = (EditText) findViewById(R.id.private_select_search_edittext);
        searchEditText.addTextChangedListener(searchWatcher);
        contactListView = (ListView) findViewById(R.id.private_select_listview);
        alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.private_select_quickAlphabeticBar);
    }

    /**
     * Clears first because loadAllContacts only appends; without the clear, the reload after a
     * permission grant would duplicate every entry.
     */
    public final void reloadContacts() {
        contacts.clear();
        initContactAdapter();
    }

    /**
     * Requires bindViews to have run, since it sets the adapter on contactListView and passes
     * alphabeticBar.
     */
    public final void initContactAdapter() {
        contactManager = UserSession.getOrCreate(this);
        getIntent();
        loadAllContacts();
        contactAdapter = new ContactSelectAdapter(this, contacts, itemCount, alphabeticBar);
        contactListView.setAdapter(contactAdapter);
    }

    /**
     * Appends one item per phone number of each local contact and returns the next index. Null
     * contacts and contacts without numbers are skipped. A contact with several numbers is split
     * into copies holding one number each, while a single-number contact is added as the same
     * object. contactId is the running index plus one, so IDs are 1-based and continuous. Example:
     * starting at 0, contact A with two numbers and B with one give IDs 1, 2 and 3, and the method
     * returns 3.
     */
    public final int appendLocalContacts(int index, ArrayList<ContactItem> items) {
        LinkedList<Contact> mLocalContacts = UserSession.getInstance().getContacts();
        if (mLocalContacts != null && !mLocalContacts.isEmpty()) {
            // Sorts the list returned by the session in place, using Contact's natural ordering.
            Collections.sort(mLocalContacts);
            for (Contact contact : mLocalContacts) {
                if (null==contact){
                    continue;
                }
                if ((contact.numbers != null) && (contact.numbers.size() > 0)) {
                    int numberCount = contact.numbers.size();
                    if (numberCount > 1) {
                        // one entry per phone number
                        for (int i = 0; i < numberCount; i++) {
                            Contact copy = new Contact();
                            copy.contactId = contact.contactId;
                            copy.local = contact.local;
                            copy.displayName = contact.displayName;
                            copy.sortKey = contact.sortKey;
                            copy.numbers.add(contact.numbers.get(i));

                            ContactItem item = new ContactItem();
                            item.contact = copy;
                            // Type 2 marks local entries; appendRemoteContacts uses 3.
                            item.itemType = 2;
                            item.contactId = (index + 1);
                            index++;
                            items.add(item);
                        }
                    } else {
                        ContactItem item = new ContactItem();
                        item.contact = contact;
                        item.contactId = (index + 1);
                        item.itemType = 2;
                        index++;
                        items.add(item);
                    }
                }
            }
        }
        return index;
    }

    /**
     * Same splitting and numbering as appendLocalContacts, continuing from the given index, but
     * with type 3 and with photoId also copied onto the per-number copies. Example: after three
     * local items, a remote contact with one number gets ID 4 and the method returns 4.
     */
    public final int appendRemoteContacts(int index, ArrayList<ContactItem> contacts) {
        // The parameter named contacts shadows the field; loadAllContacts passes the field itself.
        ArrayList<Contact> mRemoteContacts = SystemContacts.getInviteData(getApplicationContext());
        if (mRemoteContacts != null && !mRemoteContacts.isEmpty()) {
            Collections.sort(mRemoteContacts);
            for (Contact contact : mRemoteContacts) {
                if (null==contact){
                    continue;
                }
                if ((contact.numbers != null) && (contact.numbers.size() > 0)) {
                    int numberCount = contact.numbers.size();
                    if (numberCount > 1) {
                        // one entry per phone number
                        for (int i = 0; i < numberCount; i++) {
                            Contact copy = new Contact();
                            copy.contactId = contact.contactId;
                            copy.photoId = contact.photoId;
                            copy.local = contact.local;
                            copy.displayName = contact.displayName;
                            copy.sortKey = contact.sortKey;
                            copy.numbers.add(contact.numbers.get(i));

                            ContactItem item = new ContactItem();
                            item.contact = copy;
                            item.itemType = 3;
                            item.contactId = (index + 1);
                            index++;
                            contacts.add(item);
                        }
                    } else {
                        ContactItem item = new ContactItem();
                        item.contact = contact;
                        item.contactId = (index + 1);
                        item.itemType = 3;
                        index++;
                        contacts.add(item);
                    }
                }
            }
        }
        return index;
    }

    /**
     * Local entries always come first, and itemCount records how many there are before the remote
     * entries are appended.
     */
    public final void loadAllContacts() {
        int index = appendLocalContacts(0, contacts);
        itemCount = index;
        appendRemoteContacts(index, contacts);
    }

    /**
     * Empty text restores the full list straight away without a task; any other text starts a
     * background search over the full list.
     */
    public final void filterContacts(String keyword) {
        if (TextUtil.isEmpty(keyword)) {
            contactAdapter.updateContacts(this.contacts, itemCount, alphabeticBar);
        } else {
            new ContactSearchTask().execute(keyword);
        }
    }

    /**
     * A grant calls refreshContacts, which clears and rebuilds the list. A denial leaves the list
     * as onCreate first built it.
     */
    public final void requestContactsPermission() {
        checkAndRequestPermissions("PrivateSelectContactsActivity", "contact", true, new String[]{"android.permission.READ_CONTACTS"},
                new PermissionManager.ResultCallback() {
                    @Override
                    public void onAllowed(PermissionManager.RequestResult result) {
                        refreshContacts(PrivateSelectContactsActivity.this);
                    }

                    @Override
                    public void onDenied(PermissionManager.RequestResult result, boolean showSettingAlert) {
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.common_title_right_rl:

                // Skips the tap when isFastClick(1000) is true, so a quick second tap cannot set
                // the result again.
                if (ClickDebounce.isFastClick(1000)) {
                    return;
                }

                ArrayList<Contact> contacts = contactAdapter.getSelectedContacts();
                Intent data = new Intent();
                // The ArrayList goes through Intent's Serializable overload, so the caller reads
                // it back with getSerializableExtra under the key "contacts".
                data.putExtra("contacts", contacts);
                setResult(RESULT_OK, data);
                finish();
                break;
            case R.id.private_select_clear_btn:
                // Clearing the text fires searchWatcher, which restores the full list through
                // filterContacts.
                searchEditText.setText("");
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.private_select_contacts);
        setCommonTitle(getString(R.string.private_designated_choose_contact));
        bindViews();
        // Builds the list immediately with whatever is readable now; requestContactsPermission
        // reloads it after a grant.
        initContactAdapter();
        requestContactsPermission();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-wires the alphabetic bar to the list view on every resume.
        contactAdapter.resumeImageLoading();
        alphabeticBar.attachToActivity(this);
        alphabeticBar.setListView(this.contactListView);
        alphabeticBar.setHight(alphabeticBar.getHeight());
        alphabeticBar.setVisibility(View.VISIBLE);
    }

    /**
     * Searches off the main thread. matchCount is written in doInBackground and read in
     * onPostExecute, which runs on the UI thread afterwards.
     */
    public class ContactSearchTask extends AsyncTask<String, Void, ArrayList<ContactItem>> {
        public int matchCount = 0;

        @Override
        public ArrayList<ContactItem> doInBackground(String... params) {
            ArrayList<ContactItem> matches = new ArrayList<ContactItem>();
            // filterContacts only starts the task with non-empty text, but a null or empty keyword
            // would still yield the full list with itemCount as the match count.
            if ((params[0] != null) && !(params[0].equals(""))) {
                matchCount = ContactSearcher.searchContacts(matches, params[0],
                        getContacts(PrivateSelectContactsActivity.this));
            } else {
                matches.addAll(getContacts(PrivateSelectContactsActivity.this));
                matchCount = (getItemCount(PrivateSelectContactsActivity.this));
            }
            return matches;
        }

        @Override
        public void onPostExecute(ArrayList<ContactItem> result) {
            // Discards the result if the box is now empty. filterContacts already showed the full
            // list when the box was cleared, and a late search result would replace it.
            if (TextUtil.isEmpty(searchEditText.getText().toString())) {
                return;
            }
            getContactAdapter(PrivateSelectContactsActivity.this).updateContacts(
                    result, matchCount, getAlphabeticBar(PrivateSelectContactsActivity.this));
        }
    }

    /**
     * Static accessors that let the inner task and the callbacks reach the activity's fields
     * through an explicit reference.
     */
    public static ArrayList getContacts(PrivateSelectContactsActivity c) {
        return c.contacts;
    }

    public static int getItemCount(PrivateSelectContactsActivity c) {
        return c.itemCount;
    }

    public static QuickAlphabeticBar getAlphabeticBar(PrivateSelectContactsActivity c) {
        return c.alphabeticBar;
    }

    public static ContactSelectAdapter getContactAdapter(PrivateSelectContactsActivity c) {
        return c.contactAdapter;
    }

    public static void refreshContacts(PrivateSelectContactsActivity c) {
        c.reloadContacts();
    }

    public static void onSearchTextChanged(PrivateSelectContactsActivity c, String str) {
        c.filterContacts(str);
    }
}
