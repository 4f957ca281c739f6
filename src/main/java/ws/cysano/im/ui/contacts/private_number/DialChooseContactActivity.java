/*
 * Lets the user pick one phone number from the app's contacts and SystemContacts entries and
 * returns it to the caller as the "phoneNumber" result; a row tap also adds a "countryCode" extra.
 * refreshList flattens every contact with several numbers into one row per number: app contacts
 * come first (type 2), then system ones (type 3), and contactCount marks the end of the first
 * group. Typing in the list's search header goes through searchWatcher into search, which shows
 * the full list or starts a DialContactSearchTask whose result is used only if it still matches
 * the current keyword. When READ_CONTACTS is denied, a footer with a permission button is added,
 * and an empty list also loses its search header. Granting the permission rebuilds the list,
 * removes the footer and puts the header back.
 */
package ws.cysano.im.ui.contacts.private_number;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.session.UserSession;
import app.contacts.Contact;
import app.contacts.PhoneNumber2;
import app.contacts.SystemContacts;
import app.permission.PermissionManager;
import app.choosefriend.ContactListAdapter;
import app.chat.helper2.ContactSearcher;
import app.briveto.codec.PhoneNumberUtils;
import app.contacts.picker.adapter.DialToContactAdapter;
import app.util.TextUtil;
import app.util.ToastUtils;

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
import static app.phone.PhoneNumberUtils.isSpecialCountry;
import static app.phone.PhoneNumberUtils.parseNumber;

public class DialChooseContactActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    public StretchListView listView;
    public View searchHeader;
    public QuickAlphabeticBar alphabeticBar;
    public DialToContactAdapter adapter;
    /**
     * Set true by hideHeaderWhenEmpty once it removes the search header. showSearchHeader adds the
     * header again only when this is set.
     */
    public boolean headerAttached;
    public ArrayList<ContactListAdapter.ContactItem> contacts = new ArrayList<ContactListAdapter.ContactItem>();
    public String keyword;
    /**
     * Number of app-contact rows at the front of contacts. The index bar stays hidden when it is
     * 0.
     */
    public int contactCount = 0;
    public int extraCount = 0;
    /**
     * Numeric code from the "country_code" extra, or empty. It decides which checks onItemClick
     * runs before returning a number.
     */
    public String countryCode = "";

    public SearchViewHolder searchHolder;
    public LinearLayout hintLayout;
    public ImageView searchIcon;
    /**
     * Wrapper for the permission footer. It stays null unless addPermissionFooter added one, and
     * then removeFooterView does nothing.
     */
    public LinearLayout footerLayout = null;
    public RelativeLayout rootLayout;

    public Button addContactButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dial_to_choose_contact);
        setCommonTitle(getString(R.string.Key_6022_choose_a_contact));
        bindViews();
        // readCountryCode also builds the list through refreshList. hideHeaderWhenEmpty therefore
        // runs last and sees the filled contacts list.
        readCountryCode();
        addPermissionFooter();
        hideHeaderWhenEmpty();
    }

    public final void bindViews() {
        listView = (StretchListView) findViewById(R.id.dial_to_contact_contacts_listView);

        // The search box lives in a list header, so it scrolls with the rows and shifts every
        // click position by the header count (see onItemClick).
        searchHeader = getLayoutInflater().inflate(R.layout.dial_contact_friend_head_search, null);
        hintLayout = (LinearLayout) searchHeader.findViewById(R.id.search_middle_hint_ll);
        searchIcon = (ImageView) searchHeader.findViewById(R.id.messages_search_imageview);
        listView.addHeaderView(searchHeader);
        listView.setOnItemClickListener(this);
        alphabeticBar = (QuickAlphabeticBar)findViewById(R.id.quickAlphabeticBar1);

        searchHolder = new SearchViewHolder(searchHeader);
        searchHolder.searchEdit.addTextChangedListener(searchWatcher);
        searchHolder.searchEdit.setHint("");
        // On first focus the placeholder hint layout is swapped for the search icon and the
        // field's own hint text. Nothing switches back when focus is lost.
        searchHolder.searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchHolder.searchEdit.setHint(getResources().getString(
                            R.string.friends_search_hint));
                    hintLayout.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);
                }
            }
        });

        rootLayout = (RelativeLayout) findViewById(R.id.choose_contact_relativelayout);
    }

    // Without contacts permission and with no contacts, the search header is taken off the list
    public final void hideHeaderWhenEmpty() {
        // Returns early unless READ_CONTACTS is denied and the list is empty; a null list also
        // returns early.
        if (!PermissionManager.isPermissionDenied(this, Manifest.permission.READ_CONTACTS)
                || contacts == null
                || contacts.size() != 0)
            return;
        rootLayout.setBackgroundColor(getResources().getColor(R.color.white));
        if (listView != null && searchHeader != null) {
            listView.removeHeaderView(searchHeader);
            headerAttached = true;
        }
    }

    public final void showSearchHeader() {
        // Switches the background back from the white set when the header was removed.
        rootLayout.setBackgroundColor(getResources().getColor(R.color.new_circle_bg));
        if (listView != null && searchHeader != null && headerAttached)
            listView.addHeaderView(searchHeader);
    }

    public final void readCountryCode() {
        // A missing or empty extra leaves countryCode as the empty string.
        if (getIntent() != null && !TextUtil.isEmpty(getIntent().getStringExtra("country_code")))
            countryCode = getIntent().getStringExtra("country_code");
        refreshList();
    }

    public final void refreshList() {
        int n = 0;
        // Both helpers append to contacts, so the list must be empty before each call. The
        // permission callback clears it first.
        n = addLinkedContacts(n, contacts);
        // contactCount covers only the app's own contacts
        contactCount = n;
        addSystemContacts(n, contacts);
        // Every call replaces the adapter with a new one.
        adapter = new DialToContactAdapter(this, contacts, contactCount, alphabeticBar);
        listView.setAdapter(adapter);
        // Row click views return the first number with no country checks, unlike onItemClick.
        // Every row carries exactly one number after the flattening below, so get(0) is that row's
        // number.
        adapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactListAdapter.ContactItem tag = (ContactListAdapter.ContactItem) v.getTag();
                int type = tag.itemType;
                // get phone number
                String phone = tag.contact.numbers.get(0).number;
                phone = formatPhoneNumber(phone);

                Intent intent = new Intent();
                intent.putExtra("phoneNumber", phone);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    public final String formatPhoneNumber(String phone) {
        // Keeps only digits, *, # and +, so "+1 (555) 010-0199" becomes "+15550100199".
        Pattern reg = Pattern.compile("[^0-9*#+]");
        Matcher matcher = reg.matcher(phone);
        phone = matcher.replaceAll("").trim();
        return phone;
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
            keyword = s.toString().trim();
            if (TextUtil.isEmpty(keyword))
                searchHolder.clearButton.setVisibility(View.GONE);
            else
                searchHolder.clearButton.setVisibility(View.VISIBLE);
            search(keyword);

            // Hidden while searching or with no app contacts. With an empty keyword and
            // READ_CONTACTS denied, the visibility is left as it was.
            if (!TextUtil.isEmpty(keyword))
                alphabeticBar.setVisibility(View.GONE);
            else if (contactCount == 0)
                alphabeticBar.setVisibility(View.GONE);
            else if (!PermissionManager.isPermissionDenied(DialChooseContactActivity.this, Manifest.permission.READ_CONTACTS))
                alphabeticBar.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Each contact with several numbers becomes one row per number. Each row copies the contact's
     * id, name, sort key and photo and holds a single number; contacts with no numbers are
     * skipped. Row contactId is a running index: from i = 0, a contact with 3 numbers and then one
     * with 1 gives rows 0, 1, 2 and 3 and returns 4.
     */
    public final int addLinkedContacts(int i, ArrayList<ContactListAdapter.ContactItem> contacts2) {
        int n = i;
        LinkedList<Contact> latest23Contacts = UserSession.getInstance().getContacts();
        if (latest23Contacts != null && !latest23Contacts.isEmpty()) {
            Collections.sort(latest23Contacts);
            for (Contact contactItem : latest23Contacts) {
                if (contactItem != null) {
                    List<PhoneNumber2> paList = contactItem.numbers;
                    if (paList != null && paList.size() > 0) {
                        int phoneCount = contactItem.numbers.size();
                        if (phoneCount > 1) {
                            for (int index = 0; index < phoneCount; index++) {
                                Contact multiContactItem = new Contact();
                                multiContactItem.contactId = contactItem.contactId;
                                multiContactItem.displayName = contactItem.displayName;
                                multiContactItem.sortKey = contactItem.sortKey;
                                multiContactItem.photoId = contactItem.photoId;
                                multiContactItem.numbers.add(contactItem.numbers.get(index));

                                ContactListAdapter.ContactItem catContact = new ContactListAdapter.ContactItem();
                                catContact.contactId = n;
                                catContact.contact = multiContactItem;
                                catContact.itemType = 2;
                                contacts2.add(catContact);
                                n++;
                            }
                        } else {
                            ContactListAdapter.ContactItem catContact = new ContactListAdapter.ContactItem();
                            catContact.contactId = n;
                            catContact.contact = contactItem;
                            catContact.itemType = 2;
                            contacts2.add(catContact);
                            n++;
                        }
                    }
                }
            }
        }
        return n;
    }

    /**
     * Same flattening as addLinkedContacts, but it also copies rawContactId and uses type 3. The
     * index continues from i, so when i is the value addLinkedContacts returned, no system row
     * shares a contactId with an app row.
     */
    public final int addSystemContacts(int i, ArrayList<ContactListAdapter.ContactItem> contacts2) {
        int n = i;
        ArrayList<Contact> systemContacts = SystemContacts.getPhoneInviteDataGrouped(getApplicationContext());
        if (systemContacts != null && !systemContacts.isEmpty()) {
            Collections.sort(systemContacts);
            for (Contact contactItem : systemContacts) {
                if (contactItem != null) {
                    List<PhoneNumber2> paList = contactItem.numbers;
                    if (paList != null && paList.size() > 0) {
                        int phoneCount = contactItem.numbers.size();
                        if (phoneCount > 1) {
                            for (int index = 0; index < phoneCount; index++) {
                                Contact multiContactItem = new Contact();
                                multiContactItem.contactId = contactItem.contactId;
                                multiContactItem.rawContactId = contactItem.rawContactId;
                                multiContactItem.displayName = contactItem.displayName;
                                multiContactItem.sortKey = contactItem.sortKey;
                                multiContactItem.photoId = contactItem.photoId;
                                multiContactItem.numbers.add(contactItem.numbers.get(index));

                                ContactListAdapter.ContactItem catContact = new ContactListAdapter.ContactItem();
                                catContact.contactId = n;
                                catContact.contact = multiContactItem;
                                catContact.itemType = 3;
                                contacts2.add(catContact);
                                n++;
                            }
                        } else {
                            ContactListAdapter.ContactItem catContact = new ContactListAdapter.ContactItem();
                            catContact.contactId = n;
                            catContact.contact = contactItem;
                            catContact.itemType = 3;
                            contacts2.add(catContact);
                            n++;
                        }
                    }
                }
            }
        }
        return n;
    }

    /*
     * when keyword is not empty, search contacts, else, show all contacts
     */
    public final void search(String kw) {
        if (TextUtil.isEmpty(kw)) {
            adapter.updateContacts(contacts, contactCount, alphabeticBar);
        } else {
            // Earlier tasks are not cancelled. onPostExecute instead drops any result whose query
            // no longer equals keyword.
            new DialContactSearchTask().execute(new String[] {
                kw
            });
        }
    }

    public class DialContactSearchTask extends AsyncTask<String, Void, ArrayList<ContactListAdapter.ContactItem>> {
        public int matchCount = 0;
        public String query;

        @Override
        public ArrayList<ContactListAdapter.ContactItem> doInBackground(String... params) {
            // Kept so onPostExecute, on the main thread, can compare it with the current keyword.
            query = params[0];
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
            // Results are applied only when this task searched the field's current keyword.
            if (query == null || !query.equals(keyword))
                return;
            // An empty keyword is handled synchronously in search, so a late result must not
            // replace the full list.
            if (TextUtil.isEmpty(keyword)) {
                return;
            }
            adapter.setKeyword(keyword.trim());
            adapter.updateContacts(result, matchCount, alphabeticBar);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.permission_contact_add_btn:
                requestContactPermission();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // onItemClick position is different from list item index, because of
        // header
        position -= listView.getHeaderViewsCount();
        // Rejects the header (negative index) and the permission footer (index past the last
        // contact).
        if (position < 0 || position >= adapter.getContacts().size())
            return;
        ContactListAdapter.ContactItem tag = adapter.getContacts().get(
                position);
        int type = tag.itemType;
        // get phone number
        String phone = tag.contact.numbers.get(0).number;
        phone = formatPhoneNumber(phone);

        Intent intent = new Intent();
        intent.putExtra("phoneNumber", phone);
        // Without a countryCode, or with one isSpecialCountry rejects, the number's own region
        // code is returned after two checks. Otherwise the country code parsed from the number is
        // returned. A non-empty countryCode must be numeric, since Integer.valueOf and
        // Short.valueOf throw NumberFormatException otherwise.
        if (TextUtil.isEmpty(countryCode) || !isSpecialCountry(Integer.valueOf(countryCode))) {
            // Rejects the pick when isSpainOrUk accepts countryCode but the number is not valid
            // for that country.
            if (!TextUtil.isEmpty(countryCode)
                    && PhoneNumberUtils.isSpainOrUk((short)Short.valueOf(countryCode)) &&
                    !PhoneNumberUtils.isValidForCountry(phone, Short.valueOf(countryCode))) {
                ToastUtils.showToastResId(this, R.string.contact_phone_number_error);
                return;
            }
            // Rejects the pick when countryCode is not accepted by isSpainOrUk but the number's
            // region code is.
            if (!TextUtil.isEmpty(countryCode) &&
                    !PhoneNumberUtils.isSpainOrUk((short)Short.valueOf(countryCode)) &&
                    PhoneNumberUtils.isSpainOrUk(
                            Integer.valueOf(PhoneNumberUtils.getRegionCode(phone)))) {
                ToastUtils.showToastResId(this, R.string.contact_phone_number_error);
                return;
            }
            intent.putExtra("countryCode", PhoneNumberUtils.getRegionCode(phone));
        } else {
            intent.putExtra("countryCode", String.valueOf(parseNumber(phone).getCountryCode()));
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null)
            adapter.pauseImages();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAlphabeticBar();
    }

    public final void updateAlphabeticBar() {
        // Re-binds the bar on every resume so it tracks this activity and the current list.
        alphabeticBar.attachToActivity(this);
        alphabeticBar.setListView(listView);
        if (searchHolder.clearButton.getVisibility() == View.VISIBLE)
            alphabeticBar.setVisibility(View.GONE);
        else
            alphabeticBar.setVisibility(View.VISIBLE);
        alphabeticBar.setHight(alphabeticBar.getHeight());
        alphabeticBar.setVisibility(View.VISIBLE);
        if (adapter != null)
            adapter.resumeImages();
        // This last check decides the bar's final visibility: shown with contacts permission and
        // no keyword entered, hidden otherwise.
        if (!PermissionManager.isPermissionDenied(DialChooseContactActivity.this, Manifest.permission.READ_CONTACTS)
                && searchHolder.clearButton.getVisibility() != View.VISIBLE)
            alphabeticBar.setVisibility(View.VISIBLE);
        else
            alphabeticBar.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Images released here are resumed again in updateAlphabeticBar on the next resume.
        if (adapter != null)
            adapter.releaseImages();
    }

    public final void removeFooterView() {
        if (listView != null && footerLayout != null)
            listView.removeFooterView(footerLayout);
    }

    /**
     * Holds the header's search field and clear button. Clearing the text fires searchWatcher,
     * which hides the button and restores the full list.
     */
    public class SearchViewHolder {
        public EditText searchEdit;
        public ImageView clearButton;

        public SearchViewHolder(View v) {
            searchEdit = (EditText) v.findViewById(R.id.contacts_search_edittext);
            clearButton = (ImageView) v.findViewById(R.id.contacts_search_cancel_btn);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchEdit.setText("");
                }
            });
        }
    }

    public final void addPermissionFooter() {
        // The footer is added only while READ_CONTACTS is denied.
        if (!PermissionManager.isPermissionDenied(this, Manifest.permission.READ_CONTACTS))
            return;

        LayoutInflater inflater = getLayoutInflater();
        View contactFooterView = inflater.inflate(R.layout.permission_sys_contact_footer, null);
        // Wrapping the footer in its own LinearLayout gives removeFooterView one view to take off
        // the list.
        footerLayout = new LinearLayout(this);
        contactFooterView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        footerLayout.addView(contactFooterView);
        listView.addFooterView(footerLayout);
        addContactButton = (Button) contactFooterView.findViewById(R.id.permission_contact_add_btn);
        // The click reaches onClick, which calls requestContactPermission.
        addContactButton.setOnClickListener(this);
    }

    public final void requestContactPermission() {
        if (!checkAndRequestPermissions("DialChooseContactActivity",
                "contact",
                true,
                new String[] {android.Manifest.permission.READ_CONTACTS},
                new PermissionManager.ResultCallback() {

                    @Override
                    public void onAllowed(PermissionManager.RequestResult permissionUnit) {
                        removeFooterView();
                        if (contacts != null) {
                            // Cleared because refreshList appends; without this every contact
                            // would appear twice.
                            contacts.clear();
                        }
                        refreshList();
                        // Adds the header back only if hideHeaderWhenEmpty removed it.
                        showSearchHeader();
                    }

                    @Override
                    public void onDenied(PermissionManager.RequestResult permissionUnit, boolean neverAskAgain) {

                    }
                }))
            return;
    }
}
