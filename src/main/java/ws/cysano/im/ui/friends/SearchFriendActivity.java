/*
 * Lets the user type an id, checks it locally, sends a user search through the shared client
 * instance, and reacts to the reply on the UI thread. A click on the search icon or search layout
 * goes to onClick, which rejects input shorter than 7 characters; otherwise searchFriend shows the
 * loading dialog, validateSearchInput rejects ids under 6 characters or equal to the user's own
 * public id, and sendSearchRequest calls SearchUser. The callback is registered with the handler
 * in onResume and unregistered in onPause; the handler's case 6 chooses between no match, self,
 * already a friend, or opening SearchResultActivity. The handler and onActivityResult also rebuild
 * the matched-friend list and start invite SMS or email.
 */
package ws.cysano.im.ui.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.MatchedFriendTable;
import app.session.UserSession;
import app.contacts.ContactDetails;
import app.friends.FriendList2;
import app.ui.dialog.MessageDialog;
import app.choosefriend.FriendAdapterBase;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.SoftInputUtil;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.contacts.SelectPhoneActivity;
import ws.cysano.im.ui.login_registe.SetupActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Finds a user by id so that they can be added as a friend.
 */
public class SearchFriendActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = "SearchFriendActivity";

    public FriendAdapterBase friendAdapter;

    public Jucore jucore;
    public IClientInstanceBase clientInstance;

    public MyClientInstCallback clientInstCallback;

    public LoadingDialog progressDialog;

    /**
     * Set by buildFriendList to the number of database matched friends, which sit at the front of
     * the built list; onActivityResult decrements it after removing one, and both pass it to
     * updateDatasource.
     */
    public int friendCount = 0; // Number of friends in the list.
    /**
     * Only assigned at its declaration, so it stays 0 in this class and is always passed as 0 to
     * updateDatasource.
     */
    public int pendingCount = 0;

    /**
     * Appended after the database friends by buildFriendList; this class itself never adds entries
     * to it.
     */
    public ArrayList<FriendAdapterBase.FriendItem> friendItems = new ArrayList<FriendAdapterBase.FriendItem>();

    public EditText searchEditText;
    public ImageView searchIcon;
    public RelativeLayout searchLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView adds content, so
        // this call must stay above the next one.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_search_friend);

        // initViews must run first because it creates progressDialog, which searchFriend and
        // dismissDialog use; initClientInstance creates the callback that onResume registers.
        initViews();

        initClientInstance();

        setCommonTitle(getString(R.string.friends_add_cysano_user));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps a still-visible loading dialog from outliving the activity's
        // window.
        dismissDialog();
    }

    @Override
    public void onPause() {
        super.onPause();

        searchEditText.clearFocus();
        SoftInputUtil.hideKeyboard(this);

        // The callback is registered only between onResume and onPause, so replies arriving while
        // the screen is paused are not delivered through it.
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The handler is attached again before registration on every resume, matching the
        // unregister done in onPause.
        clientInstCallback.registHandler(handler);
        jucore.registInstCallback(clientInstCallback);
    }

    public final void dismissDialog() {
        // The isShowing check makes repeated calls harmless, which matters because the handler and
        // showResultDialog both call this on the same path.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Search friend button click event.
     */
    public final boolean searchFriend() {

        // The dialog is shown before any check, so each early exit must dismiss it: the
        // empty-input branch here, and a failed validateSearchInput through showResultDialog,
        // which calls dismissDialog first.
        progressDialog.show();

        String samllId = searchEditText.getText().toString().trim();

        // input null
        if (TextUtil.isEmpty(samllId)) {
            dismissDialog();
            return false;
        }

        boolean ifCanSearch = validateSearchInput(samllId);

        if (ifCanSearch) {
            sendSearchRequest(samllId);
        }
        // Returns true even when validation failed and no request was sent; only empty input
        // returns false.
        return true;
    }

    public final void sendSearchRequest(String smallId) {

        long cmdCookie = CmdCookieAndTag.getIncCmdCookie();
        int cmdTag = CmdCookieAndTag.getIncCmdTag();
        int limit = 3;

        // The request is asynchronous; the loading dialog stays up until the handler's
        // search-result case or another result dialog dismisses it.
        clientInstance.SearchUser(cmdCookie, cmdTag, limit, smallId);
    }

    /**
     * Init all client instance.
     */
    public final void initClientInstance() {
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();

        clientInstCallback = new MyClientInstCallback(this);
        // The handler is registered here and again in onResume, so the callback has it before the
        // first registration with jucore.
        clientInstCallback.registHandler(handler);
    }

    public final void initViews() {
        searchIcon = (ImageView) findViewById(R.id.iv_new_search_firend_search);
        searchEditText = (EditText) findViewById(R.id.new_search_firend_edittext);

        searchIcon.setOnClickListener(this);
        progressDialog = new LoadingDialog(this);
        friendAdapter = new FriendAdapterBase(this);

        // All three watcher methods are empty, so typing triggers nothing; length checks happen
        // only on click.
        searchEditText.addTextChangedListener(searchTextWatcher);

        searchLayout = (RelativeLayout) findViewById(R.id.rl_new_search_firend_search);
        searchLayout.setOnClickListener(this);
    }

    /**
     * Builds a new list of database matched friends followed by the field's items, and resets
     * friendCount. For example, 3 stored friends and 2 field items give a list of 5 with
     * friendCount 3.
     */
    public final ArrayList<FriendAdapterBase.FriendItem> buildFriendList() {

        // This local shadows the field of the same name; the field's items are appended to it
        // below, after the database friends.
        ArrayList<FriendAdapterBase.FriendItem> friendItems = new ArrayList<FriendAdapterBase.FriendItem>();

        friendCount = addFriendsToList(0, friendItems);

        friendItems.addAll(this.friendItems);

        return friendItems;
    }

    public TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Appends one item of type 1 per non-null friend stored for the current user and returns
     * startId plus the number appended. For example, startId 0 and 4 rows with one null give 3.
     */
    public final int addFriendsToList(int startId, ArrayList<FriendAdapterBase.FriendItem> list) {

        Iterator<Friend> iterator = MatchedFriendTable.getFriendsByAuthorityId(
                UserSession.getInstance().getCurrentUserId(), this).iterator();
        while (iterator.hasNext()) {
            Friend friend = iterator.next();
            if (friend != null) {
                FriendAdapterBase.FriendItem friendItem = new FriendAdapterBase.FriendItem();
                startId++;
                friendItem.friend = friend;
                friendItem.itemType = 1;
                list.add(friendItem);
            }
        }
        return startId;

    }

    /* Invite email for phone contact. */
    public final boolean sendInviteEmail(String emails[], String subject, String content) {
        Intent email = new Intent(android.content.Intent.ACTION_SEND);
        email.setType("plain/text");
        email.putExtra(android.content.Intent.EXTRA_EMAIL, emails);

        email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        email.putExtra(android.content.Intent.EXTRA_TEXT, content);

        // The chooser lets the user pick a sending app; the method returns false whatever happens.
        startActivity(Intent.createChooser(email,
                getResources().getString(R.string.send)));
        return false;
    }

    public PhoneSelectRunnable phoneSelectRunnable = new PhoneSelectRunnable();

    public class PhoneSelectRunnable implements Runnable {

        public PhoneSelectRunnable() {
        }

        @Override
        public void run() {
            SelectPhoneActivity.fetchInviteLink(0L, SearchFriendActivity.this);

            // Handler case 1 reads a ContactDetails from obj and an invite link under "deviceID"
            // from the message data.
            Message msg = handler.obtainMessage();
            msg.what = 1;
            // No contact details are available here, so this always fails.
            throw null;
        }
    }

    @Override
    public void onClick(View v) {
        // The title-back id closes the screen; the three search ids share one fall-through path.
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;

            case R.id.iv_new_search_firend_search:
            case R.id.new_search_firend_search_btn:

            case R.id.rl_new_search_firend_search:
                // Counts the untrimmed text, while searchFriend trims. For example, 6 digits show
                // the invalid-id dialog here and never reach searchFriend.
                if (searchEditText.getText().length() < 7) {
                    MessageDialog messageDialog1 = new MessageDialog(this);
                    messageDialog1.setTitleText(getString(R.string.info));
                    messageDialog1.setMessageText(getString(R.string.Key_6117_invalid_id));
                    messageDialog1.setSingleButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The keyboard is requested 100 ms after the OK click, on the UI
                            // thread, not directly inside the click handler.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SoftInputUtil.showKeyboard(searchEditText, SearchFriendActivity.this);
                                }
                            }, 100L);
                        }
                    });
                    messageDialog1.show();
                } else {
                    searchFriend();
                    // The event is logged after searchFriend returns, whether or not a request was
                    // actually sent.
                    AnalyticsReporter.sendLogEvent(this, "Friends",
                            "\u901a\u8fc7id\u6dfb\u52a0\u597d\u53cb_\u67e5\u627e\u597d\u53cb\u8bf7\u6c42",
                            null, 0L);
                }
                break;
        }
    }

    public void showResultDialog(int id) {
        // Any loading dialog is dismissed before a result dialog opens. Ids without a case, such
        // as 2, 6 or 7, show nothing.
        dismissDialog();

        MessageDialog messageDialog = new MessageDialog(this);
        switch (id) {
            case 0:
                messageDialog.setTitle(R.string.find_friends);
                messageDialog.setMessage(R.string.findfriends_find_friend);
                // Only this success dialog closes the activity when OK is pressed; the others just
                // close themselves.
                messageDialog.setSingleButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                messageDialog.show();

                break;

            case 1:
                messageDialog.setTitle(R.string.warning);
                messageDialog.setMessage(R.string.findfriends_no_matches_friend);
                messageDialog.setSingleButton(R.string.ok, null);
                messageDialog.show();
                break;

            case 3:
                messageDialog.setTitle(R.string.setup_invalid_phone_tip);
                messageDialog.setMessage(R.string.setup_cant_start_zero);
                messageDialog.setSingleButton(R.string.ok, null);
                messageDialog.show();
                break;

            case 4:
                messageDialog.setTitle(R.string.setup_invalid_phone_tip);
                messageDialog.setMessage(R.string.findfriends_friend_invalid_number);
                messageDialog.setSingleButton(R.string.ok, null);
                messageDialog.show();
                break;

            case 5:
                messageDialog.setTitle(R.string.warning);
                messageDialog.setMessage(R.string.findfriends_friend_in_friendlist);
                messageDialog.setSingleButton(R.string.ok, null);
                messageDialog.show();
                break;

            case 8:
                // Cannot search for yourself.
                messageDialog.setTitle(R.string.warning);
                messageDialog.setMessage(R.string.find_friends_cannot_invite_self);
                messageDialog.setSingleButton(R.string.ok, null);
                messageDialog.show();
                break;

            case 9:// Link a phone number first, or cancel.
                messageDialog.setTitle(R.string.link_phone_setup_title);
                messageDialog.setMessage(R.string.find_friends_have_no_phone_number);
                messageDialog.setNegativeButton(R.string.cancel, null);
                // The positive button opens SetupActivity with a "linkPhone" extra; the negative
                // button only closes the dialog.
                messageDialog.setPositiveButton(R.string.link_phone_number, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Intent startAddFriendIntent = new Intent();
                        startAddFriendIntent.putExtra("linkPhone", "linkPhone");
                        startAddFriendIntent
                                .setClass(SearchFriendActivity.this, SetupActivity.class);
                        startActivity(startAddFriendIntent);
                    }
                });
                messageDialog.show();
                break;

            case 10:
                messageDialog.setTitle(R.string.warning);
                messageDialog.setMessage(R.string.find_friends_isnot_enough_number);
                messageDialog.setSingleButton(R.string.ok, null);
                messageDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Rejects input under 6 characters with dialog 10, e.g. "12345". It compares the input as text
     * with the string form of the user's own public id, so "1234567" matching id 1234567 gives
     * dialog 8.
     */
    public final boolean validateSearchInput(String sKexinNumber) {
        if (sKexinNumber.length() < 6) {
            showResultDialog(10);
            return false;
        } else {
            if (sKexinNumber.equals("" + UserSession.getInstance().getSettingsStore().publicUserId)) {
                showResultDialog(8);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 deletes the returned friend from the database, rebuilds the list, and scans
        // only the first friendCount items, which are the database friends. It removes the first
        // item with that id and decrements the count before updating the adapter.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                int friendId = (Integer) data.getExtras().get("id");
                MatchedFriendTable.deleteById(friendId, getApplicationContext());

                ArrayList<FriendAdapterBase.FriendItem> copyList = new ArrayList<FriendAdapterBase.FriendItem>();
                copyList.addAll(buildFriendList());

                for (int i = 0; i < friendCount; i++) {
                    if (copyList.get(i).friend.id == friendId) {
                        copyList.remove(i);
                        friendCount--;
                        break;
                    }
                }
                friendAdapter.updateDatasource(copyList, friendCount, pendingCount);
            }
        } else if (requestCode == 8) {
            if (resultCode == Activity.RESULT_OK) {
                // With a SIM enabled, the "isHidden" extra chooses between sending the invite
                // directly and opening the SMS composer; without a SIM the composer is always
                // used. Both paths format the user's public id into invite_message_content.
                String phoneNumber = data.getStringExtra("phoneNumber");
                if (PhoneCallUtil.simEnabled) {
                    String content = String.format(
                            getResources().getString(R.string.invite_message_content),
                            UserSession.getInstance().getSettingsStore().publicUserId);
                    if (data.getBooleanExtra("isHidden", false)) {
                        PhoneCallUtil.sendInvite(this, phoneNumber, content);
                    } else {
                        PhoneCallUtil.openSmsComposer(phoneNumber, content, this);
                    }
                } else {
                    PhoneCallUtil.openSmsComposer(
                            phoneNumber,
                            String.format(
                                    getResources().getString(R.string.invite_message_content),
                                    UserSession.getInstance().getSettingsStore().publicUserId), this);
                }
            }
        } else if (requestCode == 0) {
            // Request 0 is the SearchResultActivity started from handler case 6; an OK result is
            // passed on to this activity's caller and the screen closes.
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A Handler built without a looper binds to the creating thread's looper, here the activity's
     * main thread, so each case below may touch views.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 6: // search result
                    dismissDialog();
                    Bundle bundle = msg.getData();

                    // An error reply ends here with the loading dialog dismissed and no message
                    // shown.
                    if (bundle.getBoolean("error")) {
                        break;
                    }

                    Friend friendResult = (Friend) bundle.getSerializable("friend");
                    FriendList2 friendList = UserSession.getInstance().getFriendList();
                    FriendList2 ownFriends = UserSession.getInstance().getOwnFriends();

                    // A null result and a user already in the friend list are treated the same way
                    // and show the no-match dialog; this check runs before the self and
                    // own-friends checks.
                    if (friendResult == null || friendList.findByKid(friendResult.kID) != null) {
                        Logger.logInfo(TAG, "no matched kexin user");
                        showResultDialog(1);

                        AnalyticsReporter.sendLogEvent(SearchFriendActivity.this,
                                "Friends",
                                "\u6ca1\u6709\u641c\u7d22\u5230\u5339\u914d\u7684\u597d\u53cb",
                                null, 0L);
                    }

                    else if (UserSession.getInstance().getSettingsStore().publicUserId == friendResult.kID) {
                        Logger.logInfo(TAG, "the kexin user is yourself");

                        showResultDialog(8);
                    } else if (ownFriends.findByKid(friendResult.kID) != null) {
                        Logger.logInfo(TAG, "the kexin user is in your friendlist");

                        showResultDialog(5);
                    } else {
                        Logger.logInfo(TAG, "the kexin user is found");

                        // This dismiss is a no-op here, because the dialog was already dismissed
                        // at the start of this case.
                        dismissDialog();
                        Intent startAddFriendIntent = new Intent();
                        startAddFriendIntent.putExtra("kID", friendResult.kID);
                        startAddFriendIntent.putExtra("userID", friendResult.userId);
                        startAddFriendIntent.putExtra("from", SearchFriendActivity.class
                                .getSimpleName());

                        startAddFriendIntent.setClass(SearchFriendActivity.this,
                                SearchResultActivity.class);
                        // Request code 0 routes the result to the branch in onActivityResult that
                        // finishes this screen on OK.
                        startActivityForResult(startAddFriendIntent, 0);

                        AnalyticsReporter.sendLogEvent(SearchFriendActivity.this,
                                "Friends",
                                "\u901a\u8fc7id\u6dfb\u52a0\u597d\u53cb_\u67e5\u627e\u597d\u53cb\u8bf7\u6c42\u8fd4\u56de\u6210\u529f",
                                null, 0L);
                    }

                    break;

                case 1: // phone contact details loaded
                    dismissDialog();
                    Bundle phoneSelectBundle = msg.getData();
                    String inviteLink = phoneSelectBundle.getString("deviceID");

                    // Send invite email to contacts.
                    ContactDetails contactDetails = (ContactDetails) msg.obj;
                    // Each email entry contributes its number field to the recipient array, in
                    // list order; the invite link from "deviceID" is formatted into the email
                    // body.
                    int emailCount = contactDetails.emails.size();
                    String emails[] = new String[emailCount];
                    for (int i = 0; i < emailCount; i++) {
                        emails[i] = contactDetails.emails.get(i).number;
                    }
                    String emailSubject = getResources()
                            .getString(R.string.invite_email_title);
                    String emailBody = String.format(getResources()
                            .getString(R.string.invite_email_content),
                            inviteLink);
                    sendInviteEmail(emails, emailSubject, emailBody);

                    break;

                case 4369: // matched friends changed in the database
                    // The list is rebuilt only when the current user has matched-friend records;
                    // otherwise the adapter keeps its current data.
                    if (MatchedFriendTable.hasRecord(UserSession.getInstance()
                            .getCurrentUserId(), SearchFriendActivity.this)) {
                        ArrayList<FriendAdapterBase.FriendItem> items = buildFriendList();
                        friendAdapter.updateDatasource(items, friendCount, pendingCount);
                    }
                    break;

            }
        }
    };
}
