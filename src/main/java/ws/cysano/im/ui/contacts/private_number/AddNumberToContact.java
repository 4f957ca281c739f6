/*
 * Shows the user's app contacts followed by SystemContacts entries in one list with a letter index
 * bar and a search box, and a tap opens the contact edit screen for the chosen contact, passing on
 * the "number" extra this screen received. initViews builds the list once. App contacts come first
 * with item type 2, system contacts follow with type 3, and contactCount marks where the first
 * group ends. Typing goes through searchWatcher into search, which either restores the full list
 * or starts a background ContactSearchTask over that same list; each new keystroke cancels the
 * task still running. The watcher is attached only between onResume and onPause.
 */
package ws.cysano.im.ui.contacts.private_number;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import app.session.UserSession;
import app.contacts.Contact;
import app.contacts.SystemContacts;
import app.chat.helper2.ContactSearcher;
import app.choosefriend.ContactListAdapter;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.contacts.ContactsDetailsEditActivity1;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;
import app.contacts.picker.adapter.AddNumberContactAdapter;

public class AddNumberToContact extends BaseActivity implements View.OnClickListener {
    public StretchListView listView;
    public QuickAlphabeticBar alphabeticBar;
    public String number;

    public AutoCompleteTextView searchEdit;
    public ImageView clearButton;
    /**
     * Number of app contacts at the front of contacts. It is passed to the adapter to split the
     * two groups, and the index bar is hidden when it is 0.
     */
    public int contactCount = 0;
    public AddNumberContactAdapter adapter;
    /**
     * Full unfiltered list, filled in initViews. Search results are separate lists built from it,
     * and this field is never reassigned.
     */
    public ArrayList<ContactListAdapter.ContactItem> contacts = new ArrayList<ContactListAdapter.ContactItem>();
    /**
     * Search still running, if any, kept so the next keystroke can cancel it.
     */
    private ContactSearchTask searchTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.private_number_add_number_to_contact);
        setCommonTitle(getString(R.string.pn_add_number_to_contact_title));
        findViews();
        initViews();
    }

    public final void findViews() {
        listView = (StretchListView) findViewById(R.id.add_number_to_contact_contacts_listView);
        alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);

        clearButton = (ImageView) findViewById(R.id.contacts_search_cancel_btn);
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(this);

        searchEdit = (AutoCompleteTextView) findViewById(R.id.contacts_search_edittext);
    }

    public final void initViews() {
        // Handed on unchanged to the edit screen on tap; null if the caller set no "number" extra.
        number = getIntent().getStringExtra("number");

        // contactCount covers only the app's own contacts
        contactCount = addLinkedContacts(0, contacts);
        // System contacts are appended after the app contacts, and the total this returns is not
        // kept.
        addSystemContacts(contactCount, contacts);
        adapter = new AddNumberContactAdapter(this, contacts, contactCount, alphabeticBar);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(AddNumberToContact.this, ContactsDetailsEditActivity1.class);
                // The tapped contact is read from the avatar view's tag on the row's view holder.
                // A row without a holder does nothing.
                AddNumberContactAdapter.AddNumberViewHolder viewHolder = (AddNumberContactAdapter.AddNumberViewHolder) view.getTag();
                if (viewHolder != null) {
                    ContactListAdapter.ContactItem tag = (ContactListAdapter.ContactItem) viewHolder.avatarView.getTag();
                    int catContactType = tag.itemType;
                    i.putExtra("contacts_id", tag.contact.contactId);
                    i.putExtra("number", number);
                    // Type 2 (app contact) sends contacts_from true and type 3 (system contact)
                    // sends false; any other type leaves the extra out.
                    if (2 == catContactType) {
                        i.putExtra("contacts_from", true);
                    } else if (3 == catContactType) {
                        i.putExtra("contacts_from", false);
                    }
                    startActivity(i);
                    // Finishing removes this picker, so going back from the edit screen does not
                    // land here again.
                    finish();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter.releaseImages();
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.pauseImages();
        // Paired with the re-add in onResume, so text changes only start searches while the screen
        // is in the foreground.
        searchEdit.removeTextChangedListener(searchWatcher);
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.resumeImages();
        initAlphabeticBar();
        searchEdit.addTextChangedListener(searchWatcher);
    }

    public final void initAlphabeticBar() {
        alphabeticBar.setListView(listView);
        alphabeticBar.setHight(alphabeticBar.getHeight());
        alphabeticBar.setVisibility(View.VISIBLE);
    }

    public final void search(String kw) {
        if (searchTask != null) {
            // cancel(false) lets the running search finish, but AsyncTask then calls onCancelled
            // instead of onPostExecute, so a stale result never reaches the adapter.
            searchTask.cancel(false);
            searchTask = null;
        }
        if (TextUtil.isEmpty(kw)) {
            // An empty keyword restores the full list at once, with the original app-contact
            // count.
            adapter.updateContacts(contacts, contactCount, alphabeticBar);
        } else {
            searchTask = new ContactSearchTask();
            searchTask.execute(new String[]{kw});
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.contacts_search_cancel_btn:
                // Clearing the text fires searchWatcher, which hides this button and restores the
                // full list.
                searchEdit.setText("");
                break;
            default:
                break;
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
            String keyword = s.toString().trim();
            if (TextUtil.isEmpty(keyword))
                clearButton.setVisibility(View.GONE);
            else
                clearButton.setVisibility(View.VISIBLE);
            search(keyword);

            // The index bar only fits the full sorted list. It is hidden while searching, and also
            // when contactCount is 0.
            if (!TextUtil.isEmpty(keyword))
                alphabeticBar.setVisibility(View.GONE);
            else if (contactCount == 0)
                alphabeticBar.setVisibility(View.GONE);
            else
                alphabeticBar.setVisibility(View.VISIBLE);
        }
    };

    public final int addLinkedContacts(int i, ArrayList<ContactListAdapter.ContactItem> contacts2) {
        // Returns i plus the number of non-null contacts added. With i = 0 and 4 session contacts,
        // one of them null, it returns 3.
        int n = i;
        LinkedList<Contact> latest23Contacts = UserSession.getInstance().getContacts();
        if (latest23Contacts != null && !latest23Contacts.isEmpty()) {
            // Sorts the session's own list in place, by Contact's natural order, before copying.
            Collections.sort(latest23Contacts);
            for (Contact contactItem : latest23Contacts) {
                if (contactItem != null) {
                    ContactListAdapter.ContactItem catContact = new ContactListAdapter.ContactItem();
                    n++;
                    catContact.contact = contactItem;
                    catContact.itemType = 2;
                    contacts2.add(catContact);
                }
            }
        }
        return n;
    }

    public final int addSystemContacts(int i, ArrayList<ContactListAdapter.ContactItem> contacts2) {
        int n = i;
        ArrayList<Contact> systemContacts = SystemContacts.getPhoneInviteDataGrouped(getApplicationContext());
        if (systemContacts != null && !systemContacts.isEmpty()) {
            Collections.sort(systemContacts);
            for (Contact contactItem : systemContacts) {
                ContactListAdapter.ContactItem catContact = new ContactListAdapter.ContactItem();
                n++;
                catContact.contact = contactItem;
                catContact.itemType = 3;
                contacts2.add(catContact);
            }
        }
        return n;
    }

    public class ContactSearchTask extends AsyncTask<String, Void, ArrayList<ContactListAdapter.ContactItem>> {
        public int matchCount = 0;

        /**
         * params[0] is the keyword from search. searchContacts fills contactsList from contacts
         * and returns a count, which is passed to the adapter in the slot contactCount fills for
         * the full list.
         */
        @Override
        public ArrayList<ContactListAdapter.ContactItem> doInBackground(String... params) {
            ArrayList<ContactListAdapter.ContactItem> contactsList = new ArrayList<ContactListAdapter.ContactItem>();
            if (params[0] != null && !params[0].equals("")) {
                matchCount = ContactSearcher.searchContacts(contactsList, params[0], contacts);
            } else {
                contactsList.addAll(contacts);
                matchCount = contactCount;
            }
            return contactsList;
        }

        @Override
        public void onPostExecute(ArrayList<ContactListAdapter.ContactItem> result) {
            adapter.updateContacts(result, matchCount, alphabeticBar);
        }
    }
}
