/*
 * Shows a searchable list of contacts, one phone number per row, and returns the tapped number to
 * the caller as the "phoneNumber" result extra. initList fills results with items from the
 * session's contacts first and the device invite data after them. It records in resultCount how
 * many items came from the session. Typing in the search field runs ContactSearchTask off the main
 * thread and swaps the adapter's data for its matches; clearing the field restores the full list.
 * The text watcher is attached only between onResume and onPause, and the adapter's images are
 * paused, resumed and released along the same lifecycle.
 */
package ws.cysano.im.ui.contacts.private_number;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import app.session.UserSession;
import app.contacts.Contact;
import app.contacts.SystemContacts;
import app.contacts.picker.adapter.DialToContactAdapter;
import app.choosefriend.ContactListAdapter.ContactItem;
import app.chat.helper2.ContactSearcher;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.regex.Pattern;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

public class DialToContact extends BaseActivity implements View.OnClickListener {

    public StretchListView contactList;
    /**
     * Number of items taken from the session's contacts. They fill the first resultCount places of
     * results, and the adapter receives this count together with the list.
     */
    public int resultCount = 0;
    public ArrayList<ContactItem> results = new ArrayList<>();
    public DialToContactAdapter contactAdapter;
    public ImageView clearButton;
    public AutoCompleteTextView searchEdit;

    /**
     * Keeps only digits, '*', '#' and '+', so "(555) 123-4567" becomes "5551234567".
     */
    public final String normalizeDialNumber(String dialString) {
        Pattern pattern = Pattern.compile("[^0-9*#+]");
        return pattern.matcher(dialString).replaceAll("").trim();
    }

    /**
     * Appends one item per phone number of the session's contacts to contactItems, numbering the
     * items from startId, and returns the next unused number. Contacts with a null or empty number
     * list are skipped and use no number. Example: startId 0 with A (one number) and B (two
     * numbers) gives item 0 for A and items 1 and 2 for B, and returns 3.
     */
    public final int addLocalContacts(int startId, ArrayList<ContactItem> contactItems) {
        int result = startId;
        LinkedList<Contact> localContacts = UserSession.getInstance().getContacts();

        if ((localContacts == null) || (localContacts.isEmpty()))
            return result;
        // Sorts the list returned by the session in place, using Contact's natural ordering, so
        // the items come out in that order.
        Collections.sort(localContacts);

        for (Contact myLocalContact : localContacts) {
            if (myLocalContact == null)
                continue;
            if ((myLocalContact.numbers == null) || (myLocalContact.numbers.size() <= 0))
                continue;
            if (myLocalContact.numbers.size() > 1) {
                // one list item per phone number
                for (int i = 0; i < myLocalContact.numbers.size(); i++) {
                    // Each split item gets a new Contact that carries the shared id, flag and
                    // names plus just the one number, so a tap on it returns that number.
                    Contact divideContact = new Contact();
                    // Row ID
                    divideContact.contactId = myLocalContact.contactId;
                    divideContact.local = myLocalContact.local;

                    divideContact.displayName = myLocalContact.displayName;
                    divideContact.sortKey = myLocalContact.sortKey;

                    divideContact.numbers.add(myLocalContact.numbers.get(i));
                    ContactItem ci = new ContactItem();
                    ci.contactId = result;
                    ci.contact = divideContact;
                    ci.itemType = 2;
                    contactItems.add(ci);
                    result++;
                }
            } else {
                // A single-number contact is used as it is, not copied.
                ContactItem ci = new ContactItem();
                ci.contactId = result;
                ci.contact = myLocalContact;
                ci.itemType = 2;
                contactItems.add(ci);
                result++;
            }
        }
        return result;
    }

    /**
     * Works like addLocalContacts but reads the device contacts from SystemContacts.getInviteData.
     * It also copies photoId into split items and tags items with itemType 3 instead of 2, which
     * keeps the two groups apart.
     */
    public final int addPrivateContacts(int startId, ArrayList<ContactItem> contactItems) {
        int result = startId;
        // retrieve data
        ArrayList<Contact> nativeContacts = SystemContacts
                .getInviteData(getApplicationContext());

        if ((nativeContacts == null) || (nativeContacts.isEmpty()))
            return result;
        Collections.sort(nativeContacts);

        for (Contact myNativeContact : nativeContacts) {
            if (myNativeContact == null)
                continue;
            if ((myNativeContact.numbers == null)
                    || (myNativeContact.numbers.size() <= 0))
                continue;
            if (myNativeContact.numbers.size() > 1) {
                // one list item per phone number
                for (int i = 0; i < myNativeContact.numbers.size(); i++) {
                    Contact divideContact = new Contact();
                    // Row ID
                    divideContact.contactId = myNativeContact.contactId;
                    divideContact.photoId = myNativeContact.photoId;
                    divideContact.local = myNativeContact.local;

                    divideContact.displayName = myNativeContact.displayName;
                    divideContact.sortKey = myNativeContact.sortKey;

                    divideContact.numbers.add(myNativeContact.numbers.get(i));
                    ContactItem ci = new ContactItem();
                    ci.contactId = result;
                    ci.contact = divideContact;
                    ci.itemType = 3;
                    contactItems.add(ci);
                    result++;
                }
            } else {
                ContactItem ci = new ContactItem();
                ci.contactId = result;
                ci.contact = myNativeContact;
                ci.itemType = 3;
                contactItems.add(ci);
                result++;
            }
        }
        return result;
    }

    public final void initList() {
        // Local contacts count
        int startContactID = 0;
        startContactID = addLocalContacts(startContactID, results);

        resultCount = startContactID;
        // The next number returned here is not kept; only resultCount, the count of session items,
        // is passed on.
        addPrivateContacts(startContactID, results);

        contactAdapter = new DialToContactAdapter(this, results,
                resultCount, null);
        contactList.setAdapter(contactAdapter);
        contactAdapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter is expected to tag each row with its ContactItem. Items built by
                // initList hold exactly one number, so the first entry is the row's number.
                ContactItem ci = (ContactItem) v.getTag();
                int cType = ci.itemType;

                Contact contact = ci.contact;
                String number = normalizeDialNumber(contact.numbers.get(0).number);

                // Return the chosen number to the caller
                Intent data = new Intent();
                data.putExtra("phoneNumber", number);
                DialToContact.this.setResult(RESULT_OK, data);
                DialToContact.this.finish();
            }
        });
    }

    public final void initViews() {
        contactList = (StretchListView) findViewById(R.id.dial_to_contact_contacts_listView);

        clearButton = (ImageView) findViewById(R.id.contacts_search_cancel_btn);
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(this);

        searchEdit = (AutoCompleteTextView) findViewById(R.id.contacts_search_edittext);
    }

    public TextWatcher searchWatcher = new TextWatcher() {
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
            // Shows or hides the clear button according to the trimmed term, then searches; an
            // empty term restores the full list.
            String searchTerm = s.toString().trim();

            if (TextUtil.isEmpty(searchTerm)) {
                clearButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }

            searchContacts(searchTerm);
        }
    };

    /**
     * Every non-empty term starts a new ContactSearchTask. With an empty term, the adapter gets
     * results and resultCount back straight away.
     */
    public final void searchContacts(String searchTerm) {
        if (TextUtil.isEmpty(searchTerm)) {
            // show all contacts
            contactAdapter.updateContacts(results, resultCount, null);
        } else {
            // perform search
            new ContactSearchTask().execute(searchTerm);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl: {
                finish();
                break;
            }
            case R.id.contacts_search_cancel_btn:
                // Emptying the field fires searchWatcher, which hides this button and restores the
                // full list.
                searchEdit.setText("");
                break;
        }
    }

    public class ContactSearchTask extends
            AsyncTask<String, Void, ArrayList<ContactItem>> {
        /**
         * Set in doInBackground from the return value of ContactSearcher.searchContacts. It is
         * read in onPostExecute and goes to the adapter as the count, in place of resultCount.
         */
        public int matchCount = 0;

        @Override
        public ArrayList<ContactItem> doInBackground(String... params) {
            ArrayList<ContactItem> matches = new ArrayList<>();
            if ((params[0] != null) && !params[0].equals("")) {
                matchCount = ContactSearcher.searchContacts(matches,
                        params[0], results);
            } else {
                // A null or empty term copies the whole list, which matches what searchContacts
                // does without a task.
                matches.addAll(results);
                matchCount = resultCount;
            }

            return matches;
        }

        @Override
        public void onPostExecute(ArrayList<ContactItem> param) {
            // update adapter with the matches
            contactAdapter.updateContacts(param, matchCount, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.private_number_dial_to_contact);

        setCommonTitle(getString(R.string.pn_dial_to_contact_title));
        initViews();
        // initViews must come first, because initList sets the adapter on contactList. initList in
        // turn must run before onResume and onPause, which use contactAdapter.
        initList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        contactAdapter.releaseImages();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();

        contactAdapter.pauseImages();
        // Detaching the watcher here and reattaching it in onResume means that text changes made
        // while paused start no search.
        searchEdit.removeTextChangedListener(searchWatcher);
    }

    @Override
    public void onResume() {
        super.onResume();
        contactAdapter.resumeImages();

        searchEdit.addTextChangedListener(searchWatcher);
    }
}
