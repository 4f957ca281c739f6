/*
 * Lets the user pick one contact and returns it to the caller as the activity result. The list
 * holds session contacts first (item type 2), then system invite contacts (item type 3, split into
 * one entry per phone number), numbered consecutively across both blocks. Typing in the search
 * header filters the list on a background task and hides the alphabetic bar while a keyword is
 * present. Tapping a row returns the contact's id, source flag, name, the contact itself and an
 * exported vCard path. The adapter's own click listener returns only a cleaned phone number. The
 * list is rebuilt when the READ_CONTACTS permission callback reports it allowed.
 */
package ws.cysano.im.ui.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.chat.helper2.ContactSearcher;
import app.chat.util.VCardCodec;
import app.choosefriend.ContactListAdapter.ContactItem;
import app.contacts.Contact;
import app.contacts.PhoneNumber2;
import app.contacts.SystemContacts;
import app.contacts.picker.adapter.DialToContactAdapter;
import app.permission.PermissionManager;
import app.session.UserSession;
import app.util.TextUtil;
import user.profile.FileRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

public class ChooseChatContactsActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    public StretchListView contactListView;
    public DialToContactAdapter contactAdapter;
    public QuickAlphabeticBar alphabeticBar;
    /**
     * Full unfiltered list, with session contacts first and then invite entries; the search task
     * reads it and the empty-search path restores it.
     */
    public ArrayList<ContactItem> contactItems = new ArrayList<ContactItem>();
    /**
     * Number of session-contact entries, which is also the first index of the invite block; passed
     * to the adapter as its count, and zero keeps the alphabetic bar hidden.
     */
    public int contactCount = 0;
    public int unusedCount = 0;
    public SearchHolder searchHolder;
    /**
     * Last trimmed search text; ContactSearchTask checks it so that results arriving after the box
     * was cleared are dropped.
     */
    public String searchText;
    public View searchHeaderView;
    public LinearLayout searchHintLayout;
    public ImageView searchIcon;
    public FileRecord accountInfo;

    public TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimming means a box holding only spaces counts as empty, so it shows the full list
            // and no clear button.
            searchText = s.toString().trim();
            if (TextUtil.isEmpty(searchText)) {
                searchHolder.clearButton.setVisibility(View.GONE);
            } else {
                searchHolder.clearButton.setVisibility(View.VISIBLE);
            }
            // The bar is shown only when there is no keyword and at least one session contact
            // exists.
            applyFilter(searchText);
            if (!TextUtil.isEmpty(searchText)) {
                alphabeticBar.setVisibility(View.GONE);
            } else if (contactCount == 0) {
                alphabeticBar.setVisibility(View.GONE);
            } else {
                alphabeticBar.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dial_to_choose_contact);
        this.setCommonTitle(getString(R.string.Key_6022_choose_a_contact));
        // The current user's recordId is used later when exporting the picked contact as a vCard.
        accountInfo = UserSession.getInstance().getCurrentUser();
        // Order matters: populateList uses the list view and alphabetic bar that initViews looks
        // up, and the permission callback rebuilds the list through populateList.
        initViews();
        populateList();
        checkContactPermission();
    }

    @Override
    public void onResume() {
        super.onResume();
        alphabeticBar.attachToActivity(this);
        alphabeticBar.setListView(contactListView);
        // A visible clear button means the search box holds text, so the bar stays hidden just as
        // in afterTextChanged.
        if (searchHolder.clearButton.getVisibility() == View.VISIBLE || contactCount == 0) {
            alphabeticBar.setVisibility(View.GONE);
        } else {
            alphabeticBar.setVisibility(View.VISIBLE);
        }
        // Passes the bar its current measured height, which is zero before the first layout pass.
        alphabeticBar.setHight(alphabeticBar.getHeight());
        if (contactAdapter != null) {
            contactAdapter.resumeImages();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if (contactAdapter != null) {
            // Image loading is paused here and released in onStop; onResume resumes it.
            contactAdapter.pauseImages();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (contactAdapter != null) {
            contactAdapter.releaseImages();
        }
    }

    public final void initViews() {
        contactListView = (StretchListView) findViewById(R.id.dial_to_contact_contacts_listView);
        // The search row is added as a list header, so every list position is one ahead of its
        // adapter index.
        searchHeaderView = getLayoutInflater().inflate(R.layout.dial_contact_friend_head_search, null);
        searchHintLayout = (LinearLayout) searchHeaderView
                .findViewById(R.id.search_middle_hint_ll);
        searchIcon = (ImageView) searchHeaderView
                .findViewById(R.id.messages_search_imageview);
        contactListView.addHeaderView(searchHeaderView);
        contactListView.setOnItemClickListener(this);
        alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);
        searchHolder = new SearchHolder(searchHeaderView);
        searchHolder.searchEditText.addTextChangedListener(searchWatcher);
        // The hint stays empty until the box first gains focus; focus then shows the search hint
        // and swaps the centred hint layout for the icon, and losing focus does not undo this.
        searchHolder.searchEditText.setHint("");
        searchHolder.searchEditText
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            searchHolder.searchEditText.setHint(getResources()
                                    .getString(R.string.friends_search_hint));
                            searchHintLayout.setVisibility(View.GONE);
                            searchIcon.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Rebuilds everything from scratch, including a new adapter, so any active search filter is
     * not reapplied to the new list.
     */
    public final void populateList() {
        contactItems.clear();
        contactCount = addGroupItems(0, contactItems);
        // The count handed to the adapter covers only the first block of items
        addFriendItems(contactCount, contactItems);
        contactAdapter = new DialToContactAdapter(this, contactItems, contactCount,
                alphabeticBar);
        contactListView.setAdapter(contactAdapter);
        contactAdapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactItem localContact = (ContactItem) v.getTag();
                int type = localContact.itemType;
                // Uses the first number; for a split invite entry this is its only number.
                final String phoneNumber = normalizePhone(localContact.contact.numbers
                        .get(0).number);
                Intent intent = new Intent();
                intent.putExtra("phoneNumber", phoneNumber);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Appends one type-2 item per non-null session contact and returns offset plus the number
     * added; a null or empty session list returns offset unchanged.
     */
    public final int addGroupItems(int offset, ArrayList<ContactItem> items) {
        int startIndex = offset;
        LinkedList<Contact> coreContacts = UserSession.getInstance().getContacts();
        if (coreContacts == null || coreContacts.isEmpty()) {
            return startIndex;
        }
        // Collections.sort reorders the session's own LinkedList in place, not a copy.
        Collections.sort(coreContacts);
        for (final Contact info : coreContacts) {
            if (info == null) {
                continue;
            }
            int numSize = info.numbers.size();
            final ContactItem localContact = new ContactItem();
            localContact.contactId = startIndex;
            localContact.contact = info;
            localContact.itemType = 2;
            items.add(localContact);
            startIndex++;
        }
        return startIndex;
    }

    /**
     * Appends type-3 items from the invite data, skipping null contacts and contacts without
     * numbers, and returns the next free index.
     */
    public final int addFriendItems(int offset, ArrayList<ContactItem> items) {
        int startIndex = offset;
        ArrayList<Contact> inviteData = SystemContacts.getInviteData(getApplicationContext());
        if (inviteData == null || inviteData.isEmpty()) {
            return startIndex;
        }
        Collections.sort(inviteData);
        for (final Contact info : inviteData) {
            if (info == null) {
                continue;
            }
            List<PhoneNumber2> numbers = info.numbers;
            if (numbers == null || numbers.size() <= 0) {
                continue;
            }
            int numSize = info.numbers.size();
            if (numSize > 1) {
                // One list entry per phone number
                for (int i = 0; i < numSize; i++) {
                    // Each copy shares the original's identity and sort fields but carries only
                    // number i, so every row dials a single number.
                    Contact outInfo = new Contact();
                    outInfo.contactId = info.contactId;
                    outInfo.photoId = info.photoId;
                    outInfo.local = info.local;
                    outInfo.displayName = info.displayName;
                    outInfo.sortKey = info.sortKey;
                    outInfo.numbers.add(info.numbers.get(i));
                    ContactItem localContact = new ContactItem();
                    localContact.contactId = startIndex;
                    localContact.contact = outInfo;
                    localContact.itemType = 3;
                    items.add(localContact);
                    startIndex++;
                }
            } else {
                ContactItem localContact = new ContactItem();
                localContact.contactId = startIndex;
                localContact.contact = info;
                localContact.itemType = 3;
                items.add(localContact);
                startIndex++;
            }
        }
        return startIndex;
    }

    // Clipped Number
    public final String normalizePhone(String normalizedNumber) {
        final String illegalCharPattern = "[^0-9*#+]";
        Pattern illegalCharRE = Pattern.compile(illegalCharPattern);
        final Matcher m = illegalCharRE.matcher(normalizedNumber);
        normalizedNumber = m.replaceAll("");
        normalizedNumber = normalizedNumber.trim();
        return normalizedNumber;
    }

    @Override
    public void onClick(View v) {
        // Only the title's back control finishes the activity; other ids are ignored.
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            default:
                break;
        }
    }

    public final void refreshList() {
        populateList();
    }

    public class SearchHolder {
        public EditText searchEditText;
        public ImageView clearButton;

        public SearchHolder(View view) {
            searchEditText = (EditText) view
                    .findViewById(R.id.contacts_search_edittext);
            clearButton = (ImageView) view
                    .findViewById(R.id.contacts_search_cancel_btn);
            // Clearing the text triggers afterTextChanged, which restores the full list and hides
            // the clear button.
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchEditText.setText("");
                }
            });
        }
    }

    /**
     * Empty input restores the full list synchronously; each non-empty change starts a new
     * ContactSearchTask.
     */
    public final void applyFilter(String searchKeyword) {
        if (TextUtil.isEmpty(searchKeyword)) {
            contactAdapter.updateContacts(contactItems, contactCount, alphabeticBar);
        } else {
            new ContactSearchTask().execute(searchKeyword);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on the search header row are ignored.
        if (position < contactListView.getHeaderViewsCount()) {
            return;
        }
        Intent intent = new Intent();
        // Subtracting one maps the list position past the single header to the adapter index, so
        // position 1 is item 0 of the currently shown (possibly filtered) list.
        final ContactItem contactItem = contactAdapter.getContacts().get(position - 1);
        intent.putExtra("contacts_id", contactItem.contact.contactId);
        intent.putExtra("contacts_from", contactItem.contact.local);
        intent.putExtra("contacts_name", contactItem.contact.displayName);
        intent.putExtra("contact", contactItem.contact);
        // If the vCard export throws, the error is printed and the result is still returned, just
        // without "vcardFilePath".
        try {
            VCardCodec vCardCodec = new VCardCodec();
            String fileName = vCardCodec.exportVCard(contactItem.contact, this,
                    accountInfo.recordId);
            intent.putExtra("vcardFilePath", fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public class ContactSearchTask extends
            AsyncTask<String, Void, ArrayList<ContactItem>> {
        /**
         * Count handed to the adapter in place of contactCount for the filtered list.
         */
        public int matchCount = 0;

        @Override
        public ArrayList<ContactItem> doInBackground(String... query) {
            ArrayList<ContactItem> results = new ArrayList<ContactItem>();
            // An empty query copies the full list and the session count instead of searching.
            if (query[0] != null && !query[0].equals("")) {
                matchCount = ContactSearcher.searchContacts(results, query[0], contactItems);
            } else {
                results.addAll(contactItems);
                matchCount = contactCount;
            }
            return results;
        }

        @Override
        public void onPostExecute(ArrayList<ContactItem> result) {
            // If the box was cleared while the task ran, the full list already shown by
            // applyFilter is kept.
            if (TextUtil.isEmpty(searchText)) {
                return;
            }
            contactAdapter.setKeyword(searchText.trim());
            contactAdapter.updateContacts(result, matchCount, alphabeticBar);
        }
    }

    /**
     * On allow the list is rebuilt through refreshList; a denial does nothing and leaves the list
     * built in onCreate.
     */
    public final void checkContactPermission() {
        if (!checkAndRequestPermissions("ChooseChatContactsActivity",
                "contact", true,
                new String[]{Manifest.permission.READ_CONTACTS},
                new PermissionManager.ResultCallback() {
                    @Override
                    public void onAllowed(PermissionManager.RequestResult requestResult) {
                        refreshList();
                    }

                    @Override
                    public void onDenied(PermissionManager.RequestResult requestResult, boolean isDeniedAndDontAsk) {

                    }
                })) {
            return;
        }

    }
}
