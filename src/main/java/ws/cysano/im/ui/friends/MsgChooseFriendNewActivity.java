/*
 * Lets the user choose a recipient for shared messages or albums, either by typing a name or
 * number or by picking a phone from a contact, and then choose one of the user's own private
 * numbers to send from. Typed text drives a live filter over the session's contacts. When contact
 * permission is not denied, address-book contacts are also added on a background thread.
 * Submitting the typed text sets queryText and clears any chosen contact, while picking a
 * contact's phone does the reverse. Both paths open a number picker with request code 2, and its
 * result hands the recipient state, messages and albums to ChatShareHelper.
 */
package ws.cysano.im.ui.friends;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.call.listener.QualityChangeListener;
import app.chat.helper2.ChatShareHelper;
import app.contacts.Contact;
import app.contacts.ContactList;
import app.contacts.ContactQuery;
import j.a.a.k.i.callback.PhoneSelectListener;
import app.contacts.adapter.ContactSearchAdapter;
import app.contacts.adapter.DialPagerAdapter;
import app.permission.PermissionManager;
import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.ui.dialog.MessageDialog;
import app.util.ThreadUtil;
import app.briveto.codec.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.albums.ShareActivity;
import ws.cysano.im.ui.contacts.widget.ContactSwitchToDialView;
import ws.cysano.im.ui.note.NewNoteActivity;
import ws.cysano.im.ui.private_document.PrivateDocShareActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberSelectToUseForRestActivity;
import ws.cysano.im.ui.telvivex.PrivateSelectPhoneNumberActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class MsgChooseFriendNewActivity extends BaseActivity implements QualityChangeListener, OnClickListener {
    public RecyclerView recyclerView;
    public ContactSearchAdapter adapter;
    public EditText contentView;

    public View commView, searchView, emptyView;
    public String fromActivity;
    public ArrayList<ChatGroupMessage> messages;
    public ArrayList<AlbumData> albums;
    /**
     * Session contacts followed by address-book contacts; a synchronized list because a background
     * thread appends to it while the UI thread reads it in filterContacts.
     */
    public List<Contact> contacts;


    public TextView searchContent;
    // Dial View
    public ViewPager2 viewPager;
    public ContactSwitchToDialView dialView;
    public DialPagerAdapter pagerAdapter;

    public UserSession userSession;
    public int userId;
    /**
     * Size of the session's phone list, set in loadIntentData; zero makes a typed submit show the
     * buy-number dialog instead of the picker.
     */
    public int selectedCount;//使用的电话数量
    /**
     * Count of private numbers stored for the user, read once in initPager; zero makes a contact
     * pick send the user off to get a number and close this screen.
     */
    public int numberCount;

    /**
     * selectedLabel and selectedContact are set by a contact pick, and queryText by a typed
     * submit; each path clears the other's state, so handleShare receives one kind of recipient.
     */
    public String selectedLabel;
    public Contact selectedContact;
    public String queryText;

    public List<Contact> filteredFriends;
    /**
     * True when the keyword is all digits; it switches matching from display name to primary
     * number and turns on avatars in the adapter.
     */
    public boolean isDigitQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages_choose_friend_view);
        // Order matters: initViews finds the pager and dial view that initPager configures, and
        // initPager sets userSession, which loadIntentData reads.
        initViews();
        initPager();
        loadIntentData();
        this.bindListeners();
    }

    public final void initPager() {
        userSession = UserSession.getOrCreate(this);
        userId = userSession.getCurrentUserId();
        // The id is passed as text, as every TelviVexTableOperation call here takes it.
        numberCount = TelviVexTableOperation.countPrivateNumbers(userId + "");
        pagerAdapter = new DialPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0, false);
        dialView.setView_pager(viewPager);
    }

    public void bindListeners() {
        contentView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only whitespace counts as empty, so clearing or spacing the field brings back
                // the common view; the untrimmed text is passed on, so " 12" is not all digits and
                // becomes a name query.
                if (s.toString().trim().length() > 0) {
                    showSearchHint(s.toString());
                    filterContacts(s.toString());
                } else {
                    showCommonView();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A typed submit targets the raw text, so any contact and label left from an
                // earlier pick are cleared first.
                selectedContact = null;
                selectedLabel = null;
                onSearchSubmit(contentView.getText().toString());
            }
        });

    }

    public final void initViews() {
        setCommonTitle(getString(R.string.Key_6942));
        dialView = findViewById(R.id.top_view);
        viewPager = (ViewPager2) findViewById(R.id.view_pager);
        // Swiping between dial pages is turned off.
        viewPager.setUserInputEnabled(false);
        commView = findViewById(R.id.ll_comm_view);
        searchView = findViewById(R.id.ll_search_view);
        emptyView = findViewById(R.id.ll_empty);
        searchContent = findViewById(R.id.search_content);
        recyclerView = findViewById(R.id.recyc_view);
        contentView = findViewById(R.id.content_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

    }

    /**
     * Empty text does nothing. With no session phones the buy-number dialog appears; otherwise the
     * picker opens without the SIM option, listing flagged phone beans and carrying the query
     * passed through keepDigits.
     */
    public final void onSearchSubmit(String query) {
        queryText = query;
        if (!TextUtils.isEmpty(query)) {
            String inputPhone = PhoneNumberUtils.keepDigits(query);
            if (selectedCount == 0) {
                showBuyNumberDialog();
            } else {
                Intent intent = new Intent(MsgChooseFriendNewActivity.this, PrivatePhoneNumberSelectToUseForRestActivity.class);
                intent.putExtra("from", "ChooseFriendActivity");
                intent.putExtra("is_show_sim", false);
                intent.putExtra("title", "query_text");
                intent.putExtra("search_input_phone_number", inputPhone);
                intent.putParcelableArrayListExtra("phone_list", TelviVexTableOperation.getPhoneBeansForUserFlagged(userId + "", "query_text", true));
                startActivityForResult(intent, 2);
            }
        }
    }

    /**
     * Used for a contact pick. Without any private number the user is sent to get one and this
     * screen closes, dropping the pick; otherwise the picker opens with every phone bean and
     * isSimNumberExists passed as is_show_sim.
     */
    public void openPhoneSelect(boolean isSimNumberExists) {
        //还没有创建过直拨号，跳转到直拨号获取界面
        if (numberCount == 0) {
            Intent intent = new Intent(this, PrivateSelectPhoneNumberActivity.class);
            startActivity(intent);
            finish();
        } else {//跳转到电话号码选择界面
            Intent intent = new Intent(MsgChooseFriendNewActivity.this, PrivatePhoneNumberSelectToUseForRestActivity.class);
            intent.putExtra("from", "ChooseFriendActivity");
            intent.putExtra("is_show_sim", isSimNumberExists);
            intent.putExtra("title", "query_text");
            intent.putParcelableArrayListExtra("phone_list", TelviVexTableOperation.getAllPhoneBeansForUser(userId + "", "query_text"));
            startActivityForResult(intent, 2);
        }
    }

    public void showCommonView() {
        commView.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE, so the search view keeps its layout space.
        searchView.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    public void loadIntentData() {
        Intent intent = getIntent();
        fromActivity = intent.getStringExtra("from");
        albums = intent.getParcelableArrayListExtra("datas");
        if (fromActivity != null) {
            // The message list is read only when a from value is present; otherwise messages stays
            // null.
            messages = (ArrayList<ChatGroupMessage>) intent.getSerializableExtra("msgList");
        }
        // selectedCount stays zero when the session has no phone list.
        if (userSession.getPhones() != null) {
            selectedCount = userSession.getPhones().size();
        }
        // Address-book contacts are appended later by a background task, so a search typed before
        // that task finishes sees only the session's contacts.
        contacts = Collections.synchronizedList(new ArrayList<>());
        ContactList contactList = UserSession.getInstance().getContacts();
        contacts.addAll(contactList);
        // The address book is queried only when READ_CONTACTS is not denied, and off the UI
        // thread.
        if (!PermissionManager.isPermissionDenied(this, Manifest.permission.READ_CONTACTS)) {
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    List<Contact> addressContactList = ContactQuery.listContactsWithPhones(MsgChooseFriendNewActivity.this, true);
                    contacts.addAll(addressContactList);
                }
            });
        }
    }


    /**
     * Rebuilds filteredFriends in place on each keystroke. A digit query keeps contacts whose
     * primary number contains the keyword, so "55" matches "5551234"; otherwise it keeps contacts
     * whose display name contains it ignoring case, so "an" matches "Joanna". Contacts with an
     * empty number or name are skipped.
     */
    public void filterContacts(final String keyword) {
        if (filteredFriends == null) {
            filteredFriends = new ArrayList<>();
        } else {
            filteredFriends.clear();
        }
        this.isDigitQuery = isDigits(keyword);
        if (contacts != null && contacts.size() > 0) {
            for (int i = 0; i < contacts.size(); i++) {
                if (isDigitQuery) {
                    if (!TextUtils.isEmpty(contacts.get(i).getPrimaryNumber()) && -1 != contacts.get(i).getPrimaryNumber().indexOf(keyword)) {
                        filteredFriends.add(contacts.get(i));
                    }
                } else {
                    // An exception while matching one contact only skips that contact.
                    try {
                        if (!TextUtils.isEmpty(contacts.get(i).getDisplayName()) && -1 != contacts.get(i).getDisplayName().toLowerCase().indexOf(keyword.toLowerCase())) {
                            filteredFriends.add(contacts.get(i));
                        }
                    } catch (Exception e) {
                    }
                }

            }
        }
        if (filteredFriends.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
            // The adapter is created once and reused; later filters refresh its settings and
            // items.
            if (adapter == null) {
                adapter = new ContactSearchAdapter(this);
                recyclerView.setAdapter(adapter);
            }
            adapter.setShowAvatars(isDigitQuery);
            adapter.setKeyword(contentView.getText().toString());
            // Re-set on every filter. A picked phone goes through onQualityChanged with the
            // contact's local flag as the SIM flag.
            adapter.setListener(new PhoneSelectListener() {
                @Override
                public void onPhoneSelected(Contact contact, String phone) {
                    onQualityChanged(contact, phone, contact.local);
                }
            });
            // The same list instance is handed over each time and is cleared on the next filter.
            adapter.setItems(filteredFriends);

        } else {
            // No match hides the list and shows the empty view, leaving the adapter's earlier
            // items in place.
            recyclerView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Builds the text Send to"name" and colours the name red. The search for the name starts after
     * the 8-character prefix, so a name that also occurs in the prefix is coloured in the right
     * place: for "to", start is 8 rather than 5, and end is 10.
     */
    public void showSearchHint(String name) {
        commView.setVisibility(View.INVISIBLE);
        searchView.setVisibility(View.VISIBLE);
        String text = "Send to\"" + name + "\"";
        if (!TextUtils.isEmpty(text)) {
            int start = text.indexOf(name, "Send to\"".length());
            int end = start + name.length();
            if (start == -1) {
                searchContent.setText(text);
            } else {
                SpannableString info = new SpannableString(text);
                info.setSpan(new ForegroundColorSpan(Color.parseColor("#FF2444")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                searchContent.setText(info);
            }
        }
    }


    /**
     * When hasActiveTelviVex is true, only an OK notice is shown. Otherwise the dialog offers a
     * get-now action that opens PrivateSelectPhoneNumberActivity, plus a cancel button with no
     * action.
     */
    public void showBuyNumberDialog() {
        boolean isHaveTelviVex = TelviVexTableOperation.hasActiveTelviVex(userId + "");

        if (isHaveTelviVex) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.choose_friend_tip_no_buy_dialog_title);
            dialog.setMessage(R.string.choose_friend_tip_buy_dialog_content);
            dialog.setSingleButton(R.string.ok, new OnClickListener() {
                @Override
                public void onClick(View v) {

                }

            });
            dialog.show();
        } else {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.choose_friend_tip_no_buy_dialog_title);
            dialog.setMessage(R.string.key_get_new_number_tip);
            // Cancel sits on the positive button and the get-now action on the negative one.
            dialog.setPositiveButton(R.string.cancel, null);
            dialog.setNegativeButton(R.string.Key_6331_get_now, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MsgChooseFriendNewActivity.this, PrivateSelectPhoneNumberActivity.class));
                }

            });
            dialog.show();
        }
    }

    /**
     * Checks every character with Character.isDigit, which also accepts non-ASCII digits; an empty
     * string returns true.
     */
    public static boolean isDigits(String str) {
        final int len = str.length();
        for (int i = len - 1; i >= 0; i--) {
            final char c = str.charAt(i);
            if (!Character.isDigit(c))
                return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK goes straight to the superclass.
        if (RESULT_OK == resultCode) {
            String toWhere = null;
            String groupId = null;
            String groupName = null;
            String phoneNumber = null;
            String countryCode = null;
            switch (requestCode) {
                // Group choice: for the listed destinations, a result intent carrying group type 3
                // and the group's id and name is set before finishing.
                case 1:
                    toWhere = data.getStringExtra("to");
                    groupId = data.getStringExtra("groupId");
                    groupName = data.getStringExtra("groupName");
                    if (toWhere != null && (toWhere.equals("ShareActivity") || toWhere.equals("AlbumCameraActivity") || toWhere.equals("PasswordDetalisActivity") || toWhere.equals("ChatActivity"))) {
                        Intent it = new Intent(MsgChooseFriendNewActivity.this, ShareActivity.class);
                        it.putExtra("groupType", 3);
                        it.putExtra("groupId", groupId);
                        it.putExtra("groupName", groupName);
                        setResult(RESULT_OK, it);
                    } else if (toWhere != null && toWhere.equals("NewNoteActivity")) {//选择某个群，分享note
                        Intent it = new Intent(MsgChooseFriendNewActivity.this, NewNoteActivity.class);
                        it.putExtra("groupType", 3);
                        it.putExtra("groupId", groupId);
                        it.putExtra("groupName", groupName);
                        setResult(RESULT_OK, it);
                    } else if (toWhere != null && fromActivity.equals("ChatListViewActivity")) {
                        // no result is set when coming from the chat list
                    } else if (toWhere != null && toWhere.equals("PrivateDocShareActivity")) {
                        Intent it = new Intent(MsgChooseFriendNewActivity.this, PrivateDocShareActivity.class);
                        it.putExtra("groupType", 3);
                        it.putExtra("groupId", groupId);
                        it.putExtra("groupName", groupName);
                        setResult(RESULT_OK, it);
                    }
                    finish();
                case 2:
                    // Phone-picker result from onSearchSubmit and openPhoneSelect: a missing
                    // country code becomes the text "-1", and the number and code go to
                    // ChatShareHelper with whichever recipient state is set.
                    phoneNumber = data.getStringExtra("phone_number");
                    countryCode = String.valueOf(data.getIntExtra("country_code", -1));
                    ChatShareHelper.handleShare(this, fromActivity, queryText, phoneNumber, countryCode, selectedContact, selectedLabel, userId, messages, albums);
                    break;

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onQualityChanged(Contact contact, String label, boolean isSim) {
        queryText = null;
        selectedLabel = label;
        selectedContact = contact;
        openPhoneSelect(isSim);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Only the title back button is handled here, and it closes the screen.
        if (id == R.id.common_title_back_rl) {
            finish();
        }
    }
}
