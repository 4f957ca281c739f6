/*
 * Loads the device contacts on a worker thread, shows them in a selectable list with a letter side
 * bar and a search box, and converts the selected contacts when the title-bar button is tapped.
 * Worker threads talk to the UI only through handler messages: 0 when loading ends, 2 when
 * conversion succeeds and 3 when it throws. Conversion goes through convertWithPermission,
 * checkAndConvert, startConvert and convertInBackground to convertContacts, which updates
 * matched-friend rows and collects phone numbers into invitePhones. The activity then ends with
 * RESULT_OK, adding those numbers to the result only when the handler's conditions allow.
 */
package ws.cysano.im.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsReporter;
import app.call.intercept.BroadcastSender;
import app.contacts.Contact;
import app.contacts.ContactDetails;
import app.contacts.ContactQuery;
import app.lib.core.ui.contacts.adapter.ContactsAdapter;
import app.contacts.search.ContactSearchUtils;
import app.permission.PermissionManager;
import app.telvivex.db.MatchedFriendTable;
import app.session.UserSession;
import app.ui.dialog.MessageDialog;
import app.util.ClickDebounce;
import app.util.ContactsUpdateUtil;
import app.util.LoadingDialog;
import app.util.PhoneCallUtil;
import app.util.TextUtil;
import app.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class ImportContactsNewActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Set in onCreate; checkAndConvert reads its contact list to decide whether a first-time
     * warning comes before converting.
     */
    public UserSession friendManager;

    public RecyclerView listView;
    public ImageView searchCancelButton;

    public View titleRightLayout;
    public TextView titleRightView;

    public View emptyView;
    public AutoCompleteTextView searchEditText;
    /**
     * Built in onContactsLoaded from ContactQuery.buildSortKeyIndex and handed to the side bar so
     * a letter tap can jump to a list position.
     */
    public HashMap<String, Integer> alphaIndexer;
    public SlideBar sideBar;

    /**
     * This same list instance goes to the adapter in onContactsLoaded and to convertWithPermission
     * on a Done tap, so the ids the adapter holds are the ones converted.
     */
    public List<Long> selectedIds = new ArrayList<>();
    public ContactsAdapter adapter;
    /**
     * Appended by convertContacts on its worker thread and read by the handler's message 2.
     * Nothing here clears it, so a second conversion in the same activity adds to the first one's
     * numbers.
     */
    public ArrayList<String> invitePhones = new ArrayList<>();
    /**
     * Null until the worker in loadContacts assigns it. filterContacts and the search watcher
     * treat null or empty as "nothing to show".
     */
    public List<Contact> contacts;

    public LoadingDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires requestWindowFeature before any content is set, so this must stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_import_contacts_view);
        setCommonTitle(getString(R.string.pull_in_contacts_visible));

        friendManager = UserSession.getOrCreate(this);

        // Views must exist before loadContacts, because its message 0 leads to onContactsLoaded,
        // which uses the side bar, list and search box.
        initViews();
        loadContacts();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Dismissing here keeps a conversion dialog from outliving the window.
            dismissDialog(progressDialog);
            if (handler != null) {
                // Dropping queued messages stops a pending 0, 2 or 3 from touching views, or
                // calling finish, after destroy.
                handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the watcher while paused; onResume adds it back.
        searchEditText.removeTextChangedListener(searchWatcher);
    }

    @Override
    public void onResume() {
        super.onResume();
        searchEditText.addTextChangedListener(searchWatcher);
    }

    public final void loadContacts() {
        // Dismissed in onContactsLoaded once message 0 reaches the handler.
        showLoadingDialog();
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                contacts = ContactQuery.listContacts(ImportContactsNewActivity.this);
                // The query runs off the main thread; message 0 brings control back to the
                // handler's thread for UI work.
                handler.sendEmptyMessage(0);
            }
        });
    }

    public final void initViews() {
        emptyView = this.findViewById(R.id.ll_empty);
        listView = (RecyclerView) this.findViewById(R.id.contcats_listview);

        searchCancelButton = (ImageView) this.findViewById(R.id.contacts_search_cancel_btn);
        searchCancelButton.setOnClickListener(this);

        titleRightLayout = this.findViewById(R.id.common_title_right_rl);
        titleRightLayout.setVisibility(View.VISIBLE);

        titleRightView = (TextView) this.findViewById(R.id.title_right_view);
        titleRightView.setText("Done");

        searchEditText = (AutoCompleteTextView) this.findViewById(R.id.contacts_search_edittext);
        searchEditText.addTextChangedListener(searchWatcher);

        sideBar = (SlideBar) this.findViewById(R.id.sidebar_view);

        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The empty view stays hidden until a search finds no match.
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Created on the first search and then cleared and refilled on each later search, so the
     * adapter may hold this same list.
     */
    public List<Contact> searchResults;

    /**
     * Digits-only keys match as substrings of the primary number; other keys match
     * case-insensitively inside the display name. For example, "55" matches a number "+1 555 0100"
     * and "an" matches "Daniel". If contacts is null or empty, neither the list nor the views
     * change.
     */
    public void filterContacts(String key) {
        if (searchResults == null) {
            searchResults = Collections
                    .synchronizedList(new ArrayList<Contact>());
        } else {
            searchResults.clear();
        }
        boolean isDigit;
        // check whether its numbers or letters
        isDigit = isAllDigits(key);
        if (contacts != null && contacts.size() > 0) {
            for (int i = 0; i < contacts.size(); i++) {
                if (isDigit) {
                    if (!TextUtils.isEmpty(contacts.get(i).getPrimaryNumber())
                            && -1 != contacts.get(i).getPrimaryNumber()
                            .indexOf(key)) {
                        searchResults.add(contacts.get(i));
                    }
                } else {
                    // A contact whose name check throws is skipped, and the search goes on with
                    // the next one.
                    try {
                        if (!TextUtils.isEmpty(contacts.get(i).getDisplayName())
                                && -1 != contacts.get(i).getDisplayName()
                                .toLowerCase().indexOf(key.toLowerCase()))
                            searchResults.add(contacts.get(i));
                    } catch (Exception e) {
                    }
                }
            }
            // When nothing matches, the adapter keeps its old data, and only the visibility switch
            // hides it behind the empty view.
            if (searchResults.size() > 0) {
                adapter.setData(searchResults);
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.INVISIBLE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Scans from the last character and stops at the first non-digit. "0123" gives true and "+44"
     * gives false. Character.isDigit also accepts non-ASCII decimal digits, and the empty string
     * gives true.
     */
    public static boolean isAllDigits(String key) {
        int i = key.length();
        while (--i >= 0) {
            if (!Character.isDigit(key.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs on the handler's thread after message 0. The adapter is created only once, so a later
     * load just replaces its data.
     */
    public void onContactsLoaded() {
        dismissLoadingDialog();
        alphaIndexer = ContactQuery.buildSortKeyIndex(this);
        searchEditText.addTextChangedListener(searchWatcher);
        sideBar.setAlphaIndexer(alphaIndexer);
        // The side bar needs the list and the fast-position label, as well as the index, to scroll
        // and show the letter.
        sideBar.setmList(listView);
        sideBar.setmDialogText((TextView) findViewById(R.id.contacts_detailsfast_position));
        if (adapter == null) {
            adapter = new ContactsAdapter(this);
            listView.setAdapter(adapter);
            adapter.setSelectedIds(selectedIds);
        }
        // The list is shown before the per-contact phone queries below have run.
        adapter.setData(contacts);

        // Fills each Contact's numbers in place on a worker thread after the list is visible. An
        // exception stops the loop, and contacts after the failing one keep their earlier numbers.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (contacts !=null && contacts.size() > 0) {
                        for (int i = 0; i < contacts.size(); i++) {
                            contacts.get(i).setNumbers(ContactQuery.queryPhonesByContactId(String.valueOf(contacts.get(i).contactId)));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Created with the no-argument constructor while the activity is built, so it runs on that
     * thread's looper. Codes: 0 means loading is done, 2 means conversion finished (arg2 is 1 when
     * originals were deleted) and 3 means conversion threw.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    onContactsLoaded();
                    break;
                }
                case 2: {
                    dismissDialog(progressDialog);
                    // startConvert always passes false for deletion, so on that path arg2 is 0 and
                    // this toast is not shown.
                    if (msg.arg2 == 1) {
                        Toast.makeText(ImportContactsNewActivity.this,
                                R.string.albums_original_deleted,
                                Toast.LENGTH_SHORT).show();
                    }
                    BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_MATCHFRIEND_DATA, ImportContactsNewActivity.this);
                    if (invitePhones == null || invitePhones.isEmpty()) {
                        returnInvitePhones(null);
                    } else {    // invitePhones有内容
                        // Numbers go back only when both checks pass; otherwise the result still
                        // carries RESULT_OK but has no InvitePhones extra.
                        if (ContactSearchUtils.isNotGooglePlayVersion(ImportContactsNewActivity.this) && PhoneCallUtil.simEnabled == true) {
                            returnInvitePhones(invitePhones);
                        } else {
                            returnInvitePhones(null);
                        }
                    }
                    break;
                }
                case 3: {
                    dismissDialog(progressDialog);
                    // Updates that convertContacts made before it threw are not undone; the caller
                    // still gets RESULT_OK with no numbers.
                    Toast.makeText(ImportContactsNewActivity.this,
                            "Convert failed!", Toast.LENGTH_SHORT).show();
                    returnInvitePhones(null);
                    break;
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // The 1000 ms debounce covers every id below, including back and clear.
        if (ClickDebounce.isFastClick(1000)) {
            return;
        }
        switch (v.getId()) {
            case R.id.common_title_back_rl: {
                finish();
                break;
            }
            case R.id.common_title_right_rl: {
                convertWithPermission(selectedIds);
                break;
            }
            case R.id.contacts_search_cancel_btn: {
                // Clearing the text fires afterTextChanged's empty branch, which brings back the
                // full list and the side bar.
                searchEditText.setText("");
                break;
            }
        }
    }

    public TextWatcher searchWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        // Non-empty text filters the list and hides the side bar; empty text restores the full
        // contacts list. Both branches use adapter, which is created in onContactsLoaded.
        public void afterTextChanged(Editable s) {
            if (!TextUtils.isEmpty(s)) {
                filterContacts(s.toString());
                searchCancelButton.setVisibility(View.VISIBLE);
                sideBar.setVisibility(View.GONE);
            } else {
                searchCancelButton.setVisibility(View.GONE);
                sideBar.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);

                adapter.setData(contacts);
            }
        }
    };

    /**
     * If checkAndRequestPermissions returns false, conversion goes ahead at once. If it returns
     * true, this method stops and the callback takes over: onAllowed re-enters this method to
     * check again, and onDenied still converts unless neverAsk is set.
     */
    public final void convertWithPermission(final List<Long> ids) {
        if (!checkAndRequestPermissions("ImportContactsActivityConvert", "sms_contact", true,
                new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"},
                new PermissionManager.ResultCallback() {
            @Override
            public void onDenied(PermissionManager.RequestResult result, boolean neverAsk) {
                if (!neverAsk) {
                    checkAndConvert(ids);
                }
            }


            @Override
            public void onAllowed(PermissionManager.RequestResult result) {
                convertWithPermission(ids);
            }
        })) {
            return;
        }


        checkAndConvert(ids);
    }

    /**
     * Null-safe, and does nothing when the dialog is not showing, so callers may pass a dialog
     * that was never created.
     */
    public final void dismissDialog(LoadingDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * A null ids list or a null friend list stops the method with no message. An empty selection
     * shows a tip. When the session's contact list is empty, a warning is shown first and
     * conversion starts only from its OK button.
     */
    public final void checkAndConvert(final List<Long> ids) {
        if (ids == null) {
            return;
        }

        if (ids.isEmpty()) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.info);
            dialog.setMessage(R.string.choose_contact_tip);
            dialog.setSingleButton(R.string.ok, null);
            dialog.show();
            return;
        }

        LinkedList<Contact> friendList = friendManager.getContacts();
        if (friendList == null) {
            return;
        }
        if (!friendList.isEmpty()) {
            AnalyticsReporter.trackFirstTimeMarkets(this, "Validate");
            startConvert(ids);
        } else {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.warning);
            dialog.setMessage(R.string.pull_in_add_contact_firsttime);
            dialog.setMessageLeftAligned();
            dialog.setSingleButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startConvert(ids);
                }
            });
            dialog.show();
        }
    }

    public final void startConvert(final List<Long> ids) {
        convertInBackground(ids, false);
    }

    public final void convertInBackground(final List<Long> ids,
                                     final boolean deleteOriginalContact) {
        // Not cancelable, so it stays up until message 2 or 3, or until onDestroy, dismisses it.
        progressDialog = new LoadingDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Any exception from convertContacts becomes message 3; a normal finish sends message 2
        // from inside convertContacts.
        new Thread() {
            public void run() {
                try {
                    convertContacts(ids, deleteOriginalContact);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(3);
                }
            }
        }.start();
    }

    /**
     * Loads the current user's matched friends once, then handles each selected id: updatePhotoAlt
     * returns a local id, and a positive id both updates the matching friend row and collects the
     * first phone. For example, with ids [7, 9], a friend for 7 and local ids 12 and 0,
     * processedCount is 1 and only contact 7's phone is collected.
     */
    public final void convertContacts(List<Long> ids, boolean deleteOriginalContact) {
        int processedCount = 0;
        ArrayList<Friend> list = MatchedFriendTable.getFriendsByAuthorityId(UserSession
                .getInstance().getCurrentUserId(), ImportContactsNewActivity.this);
        for (Long contactId : ids) {
            Friend f = findFriendByContactId(list, contactId);
            ContactDetails detail = new ContactDetails(contactId, false, ImportContactsNewActivity.this);
            long localId = ContactsUpdateUtil.updatePhotoAlt(detail,
                    getApplicationContext(), deleteOriginalContact);

            // Update local id
            if (f != null && localId > 0) {
                MatchedFriendTable.updateLocalIdAndHidden(f.id, localId, true, ImportContactsNewActivity.this);
                processedCount++;
            }

            if (localId > 0 && detail.numbers != null
                    && !detail.numbers.isEmpty()) {

                // Only the first number of each converted contact is collected; empty numbers are
                // dropped by the check below.
                String invitedPhone = detail.numbers.get(0).number;

                if (!TextUtil.isEmpty(invitedPhone)) {
                    invitePhones.add(invitedPhone);
                }
            }
        }
	   /*
        * Notify UI to refresh
		 */
        Message m = handler.obtainMessage();
        m.what = 2;
        m.arg1 = processedCount;
        m.arg2 = (deleteOriginalContact == true) ? 1 : 0;
        // Goes to the handler's case 2, which dismisses the dialog and ends the activity.
        handler.sendMessage(m);
    }

    /**
     * Returns the first local friend with the given contacts id, or null.
     */
    public final Friend findFriendByContactId(ArrayList<Friend> localFriends, long contactId) {
        for (Friend f : localFriends) {
            if (f.contactsId == contactId) {
                return f;
            }
        }

        return null;
    }

    /**
     * The parameter shadows the field, so callers choose between the collected numbers and null.
     * The intent is used only as result data, and the extra is left out for null or empty lists.
     */
    public final void returnInvitePhones(ArrayList<String> invitePhones) {
		/*
		 * Hand the invite phones back as the activity result
		 */
        Intent it = new Intent(this,
                FriendActivity.class);
        if (invitePhones != null && !invitePhones.isEmpty()) {
            it.putStringArrayListExtra("InvitePhones",
                    invitePhones);
        }

        setResult(RESULT_OK, it);
        finish();
    }
}
