/*
 * Shows one contact's details: a private contact when isHidden is true, loaded as ContactDetails,
 * or a device contact loaded through SystemContacts. onCreate runs initViews, then initData, which
 * loads the contact and its block state and registers a Jucore callback that feeds the handler,
 * then buildDetailRows and searchRegisteredUsers. Row taps go to sendSms or callNumber, and both
 * first store the number in phoneNumber, which onActivityResult request 10 reads later. Deletion
 * runs LoadContactThread in the background, and that thread reports to the handler, which closes
 * the screen with a result. The block button adds or removes filter entries for the matched
 * friend's number across the user's own numbers.
 */
package ws.cysano.im.ui.contacts;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.call.intercept.BroadcastSender;
import app.telvivex.db.MatchedFriendTable;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.WhiteBlackListTable;
import app.contacts.action.ContactActions;
import app.ui.dialog.MessageDialog;
import app.call.media.CallRecordCleaner;
import app.chat.maintenance.MessagePurger;
import app.chat.util.NetworkErrorHelper;
import app.briveto.codec.PhoneNumberUtils;
import app.premium.util.PremiumFeatures;
import app.session.UserSession;
import app.callhistory.CallRecord;
import app.callhistory.CallRecordList;
import app.contacts.Contact;
import app.contacts.ContactDetails;
import app.contacts.ContactList;
import app.contacts.PhoneNumber2;
import app.contacts.SystemContacts;
import app.friends.FriendList2;
import app.friends.InviteSender;
import app.guide.GuideManager;
import j.a.a.g.model.IdNameRegistry;
import app.phone.number.TelviVexSetterImpl;
import app.billing3.CallingPlan;
import j.a.a.g.r0.filter.EntryFactory;
import j.a.a.g.r0.filter.entry.FilterEntry;
import app.util.BitmapUtils;
import app.util.ClickDebounce;
import app.util.ContactLabels;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.PhoneNumberHelper;
import app.util.PremiumDialogs;
import app.util.TelviVexUtil;
import app.util.TextUtil;
import app.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.telvivex.bean.HistoryBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.call.CallLogActivity;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.others.InviteKexinActivity;
import ws.cysano.im.ui.view.BaseActivity;
import static app.phone.PhoneNumberUtils.isSpecialCountry;

/**
 * Shows the details of a single contact.
 */
public class PrivateContactDetailActivity extends BaseActivity implements OnClickListener {

    /**
     * Loaded by loadContact and read by nearly every later step: avatar, numbers, edit intents and
     * deletion. It is replaced when the edit screen returns result 99.
     */
    public ContactDetails contactData;
    public TextView friendNicknameView;
    public UserSession userSession;
    public int accountId;
    public ContactList contactStore;
    public FriendList2 friendRepository;
    /**
     * Taken from the "contacts_id" extra, -1 when absent; loadContact uses it to find the contact.
     */
    public long contactId;
    /**
     * True selects the private store. initData defaults it to true when the extra is missing. It
     * also decides whether the call-log receiver is registered and what onResume checks.
     */
    public boolean isHidden;
    /**
     * Created in initViews. The handler dismisses it and sets it to null, so deleteContact
     * recreates it when needed.
     */
    public LoadingDialog progressDialog;
    /**
     * Same list as contactData.items, reassigned on each loadContact; buildDetailRows reads it.
     */
    public List<PhoneNumber2> contactItems;
    public Jucore jucore;
    public IClientInstanceBase clientInstance;
    public MyClientInstCallback clientCallback;
    public RelativeLayout titleRightLayout;
    public TextView titleRightText;
    public View companyLayout;
    public TextView companyNameView;

    public LinearLayout phoneLayout;
    public LinearLayout emailLayout;
    public LinearLayout addressLayout;
    public LinearLayout imLayout;
    public LinearLayout dayLayout;
    public LinearLayout otherLayout;

    /**
     * Each list mirrors the child views of the matching section layout, so addDetailRow can reach
     * the previous row's divider. Lists and layouts are always cleared together.
     */
    public List<ContactDetailItem> phoneRows;
    public List<ContactDetailItem> emailRows;
    public List<ContactDetailItem> addressRows;
    public List<ContactDetailItem> imRows;
    public List<ContactDetailItem> dayRows;
    public List<ContactDetailItem> otherRows;


    public final int kindNumber = 2;
    public final int kindGroup = 3;
    public final int kindLimit = 3;
    public final int rowKindCount = 5;

    public ImageView avatarView;
    /* Friend matched to this contact, if any. */
    public Friend kexinFriend;
    /**
     * Passed in through "group_id" (default 0) and echoed back in every result intent so the
     * caller can return to the same group.
     */
    public int groupId;
    /* Number currently being called or messaged. */
    public String phoneNumber;
    public static String TAG9 = "ContactsDetailsShowActivity";
    /**
     * Set from the edit screen's result and reported to the caller by onBackPressed and the
     * deletion path.
     */
    public boolean contactsUpdated = false;
    public HistoryBean historyBean;
    /**
     * Copied from the matched friend's historyBean (raw and normalized number) by loadBlockState
     * and onBlockClick; toggleBlock and blockPhoneNumber use them as filter keys.
     */
    public String blockNumber;
    public String blockRegion;
    /**
     * Registered user found for this contact, stored by handler message 6. Only the first reply is
     * kept until the field is reset to null after an edit; onInviteClick and dialog 0 read it.
     */
    public Friend friend;
    /**
     * Refreshed by loadSecondaryInfo on each resume and call-log broadcast; null for device
     * contacts.
     */
    public CallRecord contactInfo;
    /**
     * Row label registries keyed by row type. They are loaded in initData before any
     * ContactDetailItem is built, because init looks labels up here.
     */
    public Map<Integer, IdNameRegistry> labelsByType = null;


    /**
     * Dispatches on request code: 0 is the invite screen started by onInviteClick, 1 is the edit
     * screen, 10 returns a chosen virtual number. Other codes are ignored.
     */
    @SuppressLint("StringFormatMatches")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String phoneNumber;
        switch (requestCode) {
            case 0: {
                if (resultCode == RESULT_OK) {
                    phoneNumber = data.getStringExtra("phoneNumber");
                    if (PhoneCallUtil.simEnabled) {
                        // The invite text is formatted with the user's public id. With a usable
                        // SIM, local contacts go through sendInvite and other contacts through the
                        // SMS composer.
                        String contentInvite = String.format(getResources()
                                        .getString(R.string.invite_message_content),
                                userSession.getSettingsStore().publicUserId);
                        if (contactData.local) {
                            PhoneCallUtil.sendInvite(this, phoneNumber, contentInvite);
                        } else {
                            PhoneCallUtil.openSmsComposer(phoneNumber, contentInvite, PrivateContactDetailActivity.this);
                        }
                    } else {
                        // Send the invite message through the SMS composer when no SIM is usable
                        String message = String.format(getResources().getString(R.string.invite_message_content),
                                userSession.getSettingsStore().publicUserId);
                        PhoneCallUtil.openSmsComposer(phoneNumber, message, PrivateContactDetailActivity.this);
                    }
                }
                break;
            }
            case 1: {
                // Result 99 means the contact was edited. All six sections are emptied, both views
                // and row lists, so rebuilding does not duplicate rows. loadContact runs first
                // because buildDetailRows and searchRegisteredUsers both read the new contactData.
                if (resultCode == 99) {
                    phoneLayout.removeAllViews();
                    phoneRows.clear();
                    emailLayout.removeAllViews();
                    emailRows.clear();
                    addressLayout.removeAllViews();
                    addressRows.clear();
                    imLayout.removeAllViews();
                    imRows.clear();
                    dayLayout.removeAllViews();
                    dayRows.clear();
                    otherLayout.removeAllViews();
                    otherRows.clear();
                    // Falls back to -1 when the editor sends no id.
                    contactId = data.getLongExtra("contacts_id", -1);
                    isHidden = data.getBooleanExtra("contacts_from", false);/* update contacts info */
                    contactsUpdated = data.getBooleanExtra("contacts_update", false);
                    loadContact();
                    // Cleared before the new search, because handler message 6 stores a friend
                    // only while this field is null.
                    friend = null;
                    searchRegisteredUsers();
                    buildDetailRows();
                    Intent intent = new Intent(this, FriendActivity.class);
                    intent.putExtra("isFromHidden", isHidden);
                    intent.putExtra("group_id", groupId);
                    intent.putExtra("contacts_update", contactsUpdated);
                }
                break;
            }
            case 2: {
                if (resultCode == 3) {
                    String cname = data.getExtras().getString("selectGroup");
                }
                break;
            }
            case 10: {
                // this.phoneNumber is the number stored earlier by sendSms or
                // callNumber. An empty virtual number falls back to a plain SMS chat.
                if (RESULT_OK == resultCode) {
                    String virNumber = data.getStringExtra("phone_number");
                    if (TextUtil.isEmpty(virNumber)) {
                        PhoneCallUtil.openSmsChat(PrivateContactDetailActivity.this, this.phoneNumber);
                    } else {
                        PhoneCallUtil.openVirtualChat(PrivateContactDetailActivity.this, this.phoneNumber, virNumber, this.phoneNumber);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Exit this activity.<br>
     * Tell the parent activity the update result.
     */
    @Override
    public void onBackPressed() {
        // The result carries the same three keys as the deletion path, so the caller can refresh
        // either way.
        Intent intent = new Intent();
        intent.putExtra("isFromHidden", isHidden);
        intent.putExtra("group_id", groupId);
        intent.putExtra("contacts_update", contactsUpdated);
        setResult(RESULT_OK, intent);
        finish();
    }


    @Override
    public void onClick(View view) {
        // Drops a rapid second tap before any branch runs, so one tap cannot open two screens.
        if (ClickDebounce.isFastDoubleClick()) return;
        Intent intent;
        switch (view.getId()) {
            case R.id.common_title_back_rl:
                onBackPressed();
                break;
            case R.id.common_title_right_tv_rl:
                // Request code 1, whose result 99 reloads this screen.
                intent = new Intent(PrivateContactDetailActivity.this, ContactsDetailsEditActivity1.class);
                intent.putExtra("contacts_id", contactData.contactId);
                intent.putExtra("contacts_from", contactData.local);
                startActivityForResult(intent, 1);
                break;
            case R.id.contacts_details_show_recent_calls_relativelayout:
                intent = new Intent();
                // Passes id, name, local flag and photo id so the call log can show this contact's
                // calls.
                intent.setClass(PrivateContactDetailActivity.this, CallLogActivity.class);
                intent.putExtra("contactId", contactData.contactId);
                intent.putExtra("contactName", contactData.displayName);
                intent.putExtra("isHidden", contactData.local);
                intent.putExtra("photoId", contactData.photoId);
                startActivity(intent);
                break;
            case R.id.friends_child_item_message_framelayout:
            case R.id.contacts_details_show_kexin_sms_imageview:
                // Chat needs a friend matched by loadContact; without one the tap does nothing.
                if (kexinFriend != null) {
                    PhoneCallUtil.openGroupChat(this, kexinFriend.userId);
                }
                break;
            case R.id.friends_child_item_call_framelayout:
            case R.id.contacts_details_show_voip_imageview:
                // A call by display name needs a verified number. Otherwise only an error dialog
                // appears.
                if (userSession.hasVerifiedNumber) {
                    PhoneCallUtil.callByName(this, contactData.displayName);
                } else {
                    MessageDialog dialog = new MessageDialog(this);
                    dialog.setTitle(R.string.net_error_title);
                    dialog.setMessage(R.string.net_error2);
                    dialog.setSingleButton(R.string.ok, null);
                    dialog.show();
                }
                break;
            case R.id.to_call_view:
                if (contactData != null && contactData.numbers != null) {
                    // With exactly one number the action runs directly on the primary number. With
                    // several, a picker dialog opens; its flag is true from the call button and
                    // false from the message button. A null number list does nothing.
                    if (contactData.numbers.size() == 1) {
                        ContactActions.callPhone(this, contactData.getPrimaryNumber());
                    } else {
                        PremiumDialogs.showCallListDialog(this, contactData.numbers, true);
                    }
                }
                break;
            case R.id.to_message_view:
                if (contactData != null && contactData.numbers != null) {
                    if (contactData.numbers.size() == 1) {
                        ContactActions.sendSms(this, contactData.getPrimaryNumber());
                    } else {
                        PremiumDialogs.showCallListDialog(this, contactData.numbers, false);
                    }
                }
                break;
            case R.id.to_block_view:
                onBlockClick();
                break;
            case R.id.contacts_details_show_call_sms_tip1:
            case R.id.contacts_details_show_middle_invite_button:
                // No numbers shows the no-phone dialog (type 1) before onInviteClick, whose own
                // empty check shows a toast instead.
                if (contactData.numbers == null || contactData.numbers.size() <= 0) {
                    showActionDialog(1);
                } else {
                    onInviteClick();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        KexinApp application = (KexinApp) getApplication();
        // Without a started session the activity finishes and returns before any view or field is
        // set up.
        if (!KexinApp.sessionStarted) {
            Logger.logInfo("MainActivity", "app not initialized, skip");
            finish();
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.private_contact_detail);
        setCommonTitle(getString(R.string.contacts_details_top_info));
        // initViews must come first: loadContact writes the nickname view and title button, and
        // loadBlockState writes blockView.
        initViews();
        initData();
        // Needs labelsByType and the row lists, which initData creates.
        buildDetailRows();
        searchRegisteredUsers();
        // Registration is paired with the same isHidden check in onDestroy.
        if (isHidden) {
            registerContactReceiver();
        }
    }

    @Override
    public void onDestroy() {
        // The loading dialog is dismissed while the activity window still exists, so no dialog
        // window outlives the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
        if (isHidden) {
            unregisterContactReceiver();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Unregistered while paused and registered again in onResume, so search replies reach the
        // handler only while the screen is in front.
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A private contact closes the screen when its id is no longer in the store, for example
        // after deletion elsewhere. A device contact closes it when loading returned null.
        if (isHidden) {
            final Contact contact = contactStore.getById(contactData.contactId);
            if (contact == null) {
                finish();
            }
        } else {
            if (contactData == null) {
                finish();
            }
        }
        loadSecondaryInfo();

        jucore.registInstCallback(clientCallback);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public final void initData() {
        // The callback gets the handler so Jucore replies reach the main thread as messages.
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        clientCallback = new MyClientInstCallback(this);
        clientCallback.registHandler(handler);
        jucore.registInstCallback(clientCallback);
        userSession = UserSession.getOrCreate(this);
        accountId = userSession.getCurrentUserId();

        contactStore = userSession.getContacts();
        friendRepository = userSession.getOwnFriends();

        // Defaults: id -1, private store, group 0.
        contactId = getIntent().getLongExtra("contacts_id", -1);
        isHidden = getIntent().getBooleanExtra("contacts_from", true);
        groupId = getIntent().getIntExtra("group_id", 0);

        // loadBlockState reads kexinFriend, which loadContact sets, so this order is required.
        loadContact();
        loadBlockState();
        phoneRows = new ArrayList<ContactDetailItem>();
        emailRows = new ArrayList<ContactDetailItem>();
        addressRows = new ArrayList<ContactDetailItem>();
        imRows = new ArrayList<ContactDetailItem>();
        dayRows = new ArrayList<ContactDetailItem>();
        otherRows = new ArrayList<ContactDetailItem>();
        labelsByType = ContactLabels.getTipLabels(this);
        // Runs after loadContact, which would otherwise show the edit button again for local
        // contacts.
        if (getIntent().getBooleanExtra("from_friend_activity", false)) {
            titleRightLayout.setVisibility(View.GONE);
        }
    }

    public final void initViews() {
        // Finds every view the other methods use. Only the call, message and block bars get a
        // click listener here; the title button shows the edit label.
        friendNicknameView = (TextView) this
                .findViewById(R.id.private_contact_is_already_friend_nickname);
        titleRightText = (TextView) this.findViewById(R.id.common_title_right_tv);
        titleRightText.setTextColor(Color.parseColor("#FF2444"));
        titleRightLayout = (RelativeLayout) this.findViewById(R.id.common_title_right_tv_rl);
        titleRightLayout.setVisibility(View.VISIBLE);
        titleRightText.setText(R.string.ncontact_edit);
        companyNameView = (TextView) this.findViewById(R.id.compant_name_view);
        companyLayout = this.findViewById(R.id.ll_company_view);
        messageView = this.findViewById(R.id.to_message_view);
        callView = this.findViewById(R.id.to_call_view);
        blockView = (TextView) this.findViewById(R.id.to_block_view);
        blockView.setOnClickListener(this);
        callView.setOnClickListener(this);
        messageView.setOnClickListener(this);
        phoneLayout = (LinearLayout) this
                .findViewById(R.id.contacts_details_show_phone_linearlayout);
        emailLayout = (LinearLayout) this
                .findViewById(R.id.contacts_details_show_email_linearlayout);
        addressLayout = (LinearLayout) this
                .findViewById(R.id.contacts_details_show_address_linearlayout);
        imLayout = (LinearLayout) this.findViewById(R.id.contacts_details_show_im_linearlayout);
        dayLayout = (LinearLayout) this
                .findViewById(R.id.contacts_details_show_day_linearlayout);
        otherLayout = (LinearLayout) this
                .findViewById(R.id.contacts_details_show_other_linearlayout);

        avatarView = (ImageView) this.findViewById(R.id.private_contact_detail_item_imageView);
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);
    }

    public final void buildDetailRows() {
        // The avatar loads first, so it shows even when the contact has no items.
        loadAvatar();
        if (contactItems == null || contactItems.size() == 0) {
            return;
        }

        // Each non-blank value becomes a row. The item equal to the list's last element loses its
        // divider, and the comparison uses equals, not position. Example: items A, B, C give rows
        // A, B, C with C's divider hidden. If C is blank it gets no row, and B keeps its divider.
        for (PhoneNumber2 item : contactItems) {
            if (item.number != null && !TextUtil.isEmpty(item.number.trim())) {
                ContactDetailItem contactDetailItem = new ContactDetailItem(
                        item.category, item.typeCode, item.number);
                addDetailRow(contactDetailItem);
                if (item.equals(contactItems.get(contactItems.size() - 1))) {
                    contactDetailItem.divider.setVisibility(View.GONE);
                }
            }
        }
    }

    public final void addDetailRow(ContactDetailItem item) {
        // Types 0 to 5 each map to one section, which becomes visible on its first row. Any other
        // type creates no view.
        switch (item.type) {
            case 0: // phone
                if (phoneLayout.getVisibility() != View.VISIBLE) {
                    phoneLayout.setVisibility(View.VISIBLE);
                }
                try {
                    // Shows the divider of the previous phone row before adding a new one, so only
                    // the row hidden by buildDetailRows lacks a divider. Errors here are
                    // swallowed.
                    if (phoneRows.size() > 0) {
                        this.phoneRows.get(this.phoneRows.size() - 1).divider.setVisibility(
                                View.VISIBLE);
                    }
                } catch (Exception e) {
                }
                this.phoneRows.add(item);
                this.phoneLayout.addView(item.rootView);
                int test1 = this.phoneRows.size();
                break;
            case 1: // email
                if (emailLayout.getVisibility() != View.VISIBLE) {
                    emailLayout.setVisibility(View.VISIBLE);
                }
                this.emailRows.add(item);
                this.emailLayout.addView(item.rootView);
                int test2 = this.emailRows.size();
                break;
            case 2: // instant message
                if (imLayout.getVisibility() != View.VISIBLE) {
                    imLayout.setVisibility(View.VISIBLE);
                }
                this.imRows.add(item);
                this.imLayout.addView(item.rootView);
                int test4 = this.imRows.size();
                break;
            case 3: // address
                if (addressLayout.getVisibility() != View.VISIBLE) {
                    addressLayout.setVisibility(View.VISIBLE);
                }
                this.addressRows.add(item);
                this.addressLayout.addView(item.rootView);
                int test3 = this.addressRows.size();
                break;
            case 4: // other
                if (otherLayout.getVisibility() != View.VISIBLE) {
                    otherLayout.setVisibility(View.VISIBLE);
                }
                this.otherRows.add(item);
                this.otherLayout.addView(item.rootView);
                int test6 = this.otherRows.size();
                break;
            case 5: // day
                if (dayLayout.getVisibility() != View.VISIBLE) {
                    dayLayout.setVisibility(View.VISIBLE);
                }
                this.dayRows.add(item);
                this.dayLayout.addView(item.rootView);
                int test5 = this.dayRows.size();
                break;
        }
    }

    public final void registerContactReceiver() {
        // On each call-log change broadcast the contact's call record is reloaded, so contactInfo
        // stays current while the screen is open.
        contactsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BroadcastSender.ACTION_CALL_LOG_CHANGED.equals(intent
                        .getAction())) {
                    loadSecondaryInfo();
                }
            }
        };

        IntentFilter filterDel = new IntentFilter(
                BroadcastSender.ACTION_CALL_LOG_CHANGED);

        registerReceiver(contactsReceiver, filterDel);
    }

    public final void unregisterContactReceiver() {
        // Skips the call when the receiver was never created.
        if (contactsReceiver != null) {
            unregisterReceiver(contactsReceiver);
        }
    }

    public final void loadAvatar() {
        Bitmap photo = null;
        // Local contacts load their photo by id as a string. Others decode stored bytes; null or
        // empty bytes leave the photo null.
        if (this.contactData.local) {
            photo = this.contactData.loadPhoto(this.contactData.contactId + "");
        } else {
            byte[] photoBlob = this.contactData.loadPhotoBytes(this);

            if (photoBlob != null && photoBlob.length > 0) {
                photo = BitmapFactory.decodeByteArray(photoBlob, 0,
                        photoBlob.length, null);
            }
        }

        // No photo shows the default drawable and skips rounding.
        if (photo == null) {
            this.avatarView.setImageResource(R.drawable.account_avatar_default_pic);
            return;
        }
        try {
            final Bitmap bitmap = photo;
            // Rounding is posted to the avatar view's queue. Any Throwable, including
            // out-of-memory, is logged and leaves the view's image unchanged.
            this.avatarView.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap roundBmp = null;
                    try {
                        if (bitmap != null) {
                            roundBmp = BitmapUtils.toRoundCorner(bitmap,
                                    2000);
                        }
                    } catch (Throwable e) {
                        Logger.logError(PrivateContactDetailActivity.class.getSimpleName(), "BitmapUtil.toRoundCorner OOM");
                    }
                    if (roundBmp != null) {
                        avatarView.setImageBitmap(roundBmp);
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e);
        }
    }

    public final void searchRegisteredUsers() {
        // Stops when there are no numbers or no settings store.
        if (contactData.numbers == null || contactData.numbers.size() <= 0) {
            return;
        }

        if (userSession.getSettingsStore() == null) {
            return;
        }
        // For each number, the whole number is built, hashed with Jucore's MD5 helper, and sent in
        // one SearchUser request with fixed arguments. Null entries and numbers whose whole form
        // is empty send nothing. Several numbers can produce several replies, and the handler
        // keeps only the first friend.
        for (PhoneNumber2 item : contactData.numbers) {
            if (item != null) {
                String wholeNumber = PhoneNumberHelper.buildWholeNumber(item.number,
                        jucore, PrivateContactDetailActivity.this);

                if (!TextUtil.isEmpty(wholeNumber)) {
                    String mdStr = jucore.getCrypto().MD5String(wholeNumber);
                    clientInstance.SearchUser(114L, 0, 2, mdStr);
                }
            }
        }
    }

    /**
     * Finds the friend linked to the given contact id.
     */
    public final Friend findFriendByContactId(ArrayList<Friend> friendList, long contactId) {
        // Linear scan: the first friend whose contactsId matches wins, null if none. The list must
        // not be null.
        for (Friend item : friendList) {
            if (item.contactsId == contactId) {
                return item;
            }
        }
        return null;
    }

    public final void loadContact() {
        // Private contacts are built from the private store; device contacts come from
        // SystemContacts without further checks.
        if (this.isHidden) {
            this.contactData = new ContactDetails(contactId, isHidden, this);
        } else {
            this.contactData = SystemContacts.loadContactDetailUnchecked(this, contactId);
        }
        // The matched friend is looked up with contactData.createTime as the key; loadBlockState
        // and the chat buttons read the result.
        kexinFriend = friendRepository.findByKid(contactData.createTime);
        this.contactItems = this.contactData.items;
        friendNicknameView.setText(contactData.formatName());
        // Only local contacts can be edited, so the title button is shown only for them.
        if (contactData.local) { // local contact
            titleRightLayout.setVisibility(View.VISIBLE);
            titleRightText.setText(R.string.ncontact_edit);
        } else {
            titleRightLayout.setVisibility(View.GONE);
        }
    }

    public void showActionDialog(int type) {
        // Type 0 offers a friend request to `friend`, so callers must make sure it is set, as
        // onInviteClick does. Type 1 reports a contact without numbers. Type 2 confirms deletion.
        // Other values show nothing.
        switch (type) {
            case 0:
                final MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.findfriends_find_friend);
                dialog.setSingleButton(R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ClickDebounce.isFastDoubleClick()) return;
                        InviteSender.sendFriendRequest(friend.userId, PrivateContactDetailActivity.this);
                    }
                });
                dialog.show();
                break;
            case 1:
                MessageDialog noPhoneDialog = new MessageDialog(this);
                noPhoneDialog.setTitle(R.string.warning);
                noPhoneDialog.setMessage(R.string.contact_no_phone);
                noPhoneDialog.setSingleButton(R.string.ok, null);
                noPhoneDialog.show();
                break;
            case 2:
                final MessageDialog deleteDialog = new MessageDialog(this);
                deleteDialog.setTitle(R.string.contacts_context_menu_delete);
                deleteDialog.setMessage(R.string.contacts_delete_context);
                deleteDialog.setRightButton(R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Disabling the button stops a second tap from starting another deletion
                        // thread before the dialog closes.
                        view.setEnabled(false);
                        deleteContact();
                        deleteDialog.dismiss();
                    }
                });
                deleteDialog.setLeftButton(R.string.cancel, null);
                deleteDialog.show();
                break;
        }
    }


    public final void deleteContact() {
        // The handler may already have dismissed and nulled the dialog, so it is rebuilt before
        // showing.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
        LoadContactThread loadContactThread = new LoadContactThread();
        loadContactThread.start();
    }

    /**
     * Created on the main thread during construction, so messages sent from LoadContactThread run
     * here on the UI thread.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Closes the loading dialog and opens the editor with request code 1.
                case -1:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    Intent editIntent = new Intent(PrivateContactDetailActivity.this,
                            ContactsDetailsEditActivity1.class);
                    editIntent.putExtra("contacts_id", contactData.contactId);
                    editIntent.putExtra("contacts_from", contactData.local);
                    startActivityForResult(editIntent, 1);
                    break;
                case -2:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    Bundle bundle2 = msg.getData();
                    if (bundle2 != null) {
                        int fromType = bundle2.getInt("fromType", 0);
                        boolean hasMove = bundle2.getBoolean("hasMove", false);
                        // fromType 3 opens the editor. fromType 2 closes the screen and sets a
                        // result only when hasMove is true. Other values only close the dialog.
                        if (fromType == 3) {
                            Intent intent = new Intent(PrivateContactDetailActivity.this,
                                    ContactsDetailsEditActivity1.class);
                            intent.putExtra("contacts_id", contactData.contactId);
                            intent.putExtra("contacts_from", contactData.local);
                            startActivityForResult(intent, 1);
                        } else if (fromType == 2) {
                            if (hasMove) {
                                contactId = contactData.contactId;
                                Intent intent = new Intent(
                                        PrivateContactDetailActivity.this,
                                        FriendActivity.class);
                                intent.putExtra("group_id", groupId);
                                intent.putExtra("contacts_update", contactsUpdated);
                                setResult(RESULT_OK, intent);
                            }
                            finish();
                        }
                    }
                    break;
                case 6:
                    Bundle bundle = msg.getData();
                    // Keeps the first found friend. Later replies are ignored until the field is
                    // reset after an edit.
                    if (bundle.getSerializable("friend") != null) {
                        if (friend == null) {
                            friend = (Friend) bundle.getSerializable("friend");
                        }
                    }
                    break;
                case 819: /* The deleted contact was linked to a friend. */
                    // The broadcast asks other screens to reload friend data after a matched
                    // friend row was deleted.
                    BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_FRIENDS_DATA,
                            PrivateContactDetailActivity.this);
                    break;
                case MSG_REFRESH_DONE:/* Always to this case, for all deletion branch! */
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Sets the same result extras as onBackPressed, then finishes.
                    Intent intent = new Intent(PrivateContactDetailActivity.this,
                            FriendActivity.class);
                    intent.putExtra("isFromHidden", isHidden);
                    intent.putExtra("group_id", groupId);
                    intent.putExtra("contacts_update", contactsUpdated);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    };

    /**
     * It can be used as a case label above because a final field with a constant initializer is a
     * constant variable in Java.
     */
    public final int MSG_REFRESH_DONE = 0x555;

    public boolean enabled = true;

    /**
     * Loads the call record of a private contact; device contacts have none.
     */
    public final void loadSecondaryInfo() {
        // Runs on every resume and call-log broadcast and replaces contactInfo each time.
        if (contactData.local) {
            CallRecordList callLog = new CallRecordList();
            contactInfo = callLog.findRecord(contactData.contactId, this);
        } else {
            contactInfo = null;
        }
    }

    /**
     * Checks the matched friend's <i>blocked info</i> to determine whether the <i>Block button</i> text should be displayed as <b>Block or
     * Unblock</b>.
     */
    public void loadBlockState() {
        // The entry lookup uses kind 2 keyed by the friend's raw and normalized numbers. An
        // existing entry shows "Unblock". Without a matched friend or history, the button always
        // reads "Block".
        if (kexinFriend != null && kexinFriend.historyBean != null) {
            historyBean = kexinFriend.historyBean;
            blockNumber = historyBean.rawNumber;
            blockRegion = historyBean.normalizedNumber;
            FilterEntry fe = WhiteBlackListTable.getWhiteBlackEntry(2, blockNumber, blockRegion);
            if (fe == null) {
                blockView.setText("Block");
            } else {
                blockView.setText("Unblock");
            }
        } else {
            blockView.setText("Block");
        }
    }

    public void sendSms(String phoneNumberParam) {
        // Stored first because onActivityResult request 10 and the dialog below read this field.
        this.phoneNumber = phoneNumberParam;
        // If any of the three checks passes, a number of type 3 is picked for "query_text"; a null
        // pick does nothing. Otherwise a yes/no dialog offers a plain SMS chat.
        if (PhoneNumberUtils.isSupportedNumber(phoneNumberParam)
                || PhoneNumberUtils.isValidAnyCountry(this.phoneNumber) || CallingPlan.isSessionActive()) {
            PrivatePhoneItemOfMine sendTextMcNumber = TelviVexUtil
                    .pickPhoneNumberByType(this, "query_text", 3,
                            phoneNumber, TAG9);
            if (sendTextMcNumber != null) {
                // Special-country picks skip the region check. Picks that pass isSpainOrUk must
                // match the target's region code, or an error toast appears and nothing is sent.
                if (isSpecialCountry(sendTextMcNumber.countryCode)) {

                } else if (PhoneNumberUtils.isSpainOrUk(sendTextMcNumber.countryCode) && sendTextMcNumber.countryCode != Integer.valueOf(PhoneNumberUtils.getRegionCode(phoneNumber))
                        .intValue()) {
                    ToastUtils.showToast(this, getResources().getString(R.string.contact_phone_number_error));
                    return;
                }
                String mySendTextMcNumber = sendTextMcNumber.phoneNumber;
                // An empty picked number falls back to a plain SMS chat. Otherwise a virtual chat
                // opens, using the Mc variant for special countries.
                if (TextUtil.isEmpty(mySendTextMcNumber)) {
                    PhoneCallUtil.openSmsChat(this, phoneNumber);
                } else {
                    if (isSpecialCountry(sendTextMcNumber.countryCode)) {
                        PhoneCallUtil.openVirtualChatMc(this, phoneNumber, mySendTextMcNumber, phoneNumber);
                    } else {
                        PhoneCallUtil.openVirtualChat(this, phoneNumber, mySendTextMcNumber, phoneNumber);
                    }
                }
            }
        } else {
            final MessageDialog alert = new MessageDialog(this);
            alert.setTitle(R.string.info);
            alert.setMessage(R.string.contact_send_sms_use_sim_number_tip);
            alert.setLeftButton(R.string.yes, new OnClickListener() {

                @Override
                public void onClick(View view) {
                    PhoneCallUtil.openSmsChat(PrivateContactDetailActivity.this, phoneNumber);
                }
            });
            alert.setRightButton(R.string.no, null);
            alert.show();
        }

    }

    public void callNumber(String phoneNumberParam) {
        this.phoneNumber = phoneNumberParam;
        // Only dial characters are kept, replacing the raw value stored just before.
        this.phoneNumber = PhoneNumberUtils.keepDialChars(phoneNumberParam);
        if (PhoneNumberUtils.isUsOrChinaNumber(this.phoneNumber) || PhoneNumberUtils.isValidAnyCountry(this.phoneNumber)) {
            // A number of type 2 is picked for "query_min"; a null pick places no call. The
            // isSpainOrUk region check works as in sendSms.
            PhoneBean callMcNumber = TelviVexUtil.pickPhoneNumberByType(this, "query_min",
                    2, phoneNumber, TAG9);
            if (callMcNumber != null) {
                if (PhoneNumberUtils.isSpainOrUk(callMcNumber.countryCode)
                        && callMcNumber.countryCode != Integer.valueOf(PhoneNumberUtils.getRegionCode(this.phoneNumber)).intValue()) {
                    ToastUtils.showToast(this, getResources().getString(R.string.contact_phone_number_error));
                    return;
                }
                // A leading "0" not followed by "01" becomes "86". Example: "0123456" becomes
                // "86123456", while "001234" stays as it is.
                if (this.phoneNumber.startsWith("0")) {
                    if (!this.phoneNumber.startsWith("001")) {
                        this.phoneNumber = "86" + this.phoneNumber.substring(1, this.phoneNumber.length());
                    }
                }
                PhoneCallUtil.placeCall(callMcNumber, this, this.phoneNumber);
            }
        } else {
            // The plain SIM path applies the same leading-zero rewrite. Without a usable SIM only
            // a toast appears.
            if (PhoneCallUtil.simEnabled) {
                if (this.phoneNumber.startsWith("0")) {
                    if (!this.phoneNumber.startsWith("001")) {
                        this.phoneNumber = "86" + this.phoneNumber.substring(1, this.phoneNumber.length());
                    }
                }
                PhoneCallUtil.callNumber(this, phoneNumber);
            } else {
                Toast.makeText(this, R.string.contactsdetailshow_activity_unuse_SIM, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * One detail row. type picks the section and label registry, index the label id, and value the
     * shown text. As an inner class it uses the activity's inflater, labelsByType, sendSms and
     * callNumber.
     */
    public class ContactDetailItem {
        public View rootView;

        public TextView tipView;
        public TextView numberView;
        public ImageView lockView;
        public RelativeLayout contentLayout;
        public RelativeLayout rightLayout;
        public FrameLayout messageLayout;
        public FrameLayout callLayout;
        public View divider;

        public int type;
        public int index;
        public String value;

        public ContactDetailItem(int type, int i, String value) {
            this.type = type;
            this.index = i;
            this.value = value;

            this.rootView = getLayoutInflater()
                    .inflate(R.layout.contacts_details_show_item, null);
            this.tipView = (TextView) this.rootView
                    .findViewById(R.id.contacts_details_show_item_tip_textview);
            this.numberView = (TextView) this.rootView
                    .findViewById(R.id.contacts_details_show_item_number_textview);
            this.lockView = (ImageView) this.rootView
                    .findViewById(R.id.contacts_details_show_item_lock_imageview);
            this.contentLayout = (RelativeLayout) this.rootView
                    .findViewById(R.id.contacts_details_show_item_relativelayout);
            this.rightLayout = (RelativeLayout) this.rootView.findViewById(R.id.friends_child_right_relativelayout);
            this.callLayout = (FrameLayout) this.rootView.findViewById(R.id.friends_child_item_call_framelayout);
            this.messageLayout = (FrameLayout) this.rootView.findViewById(R.id.friends_child_item_message_framelayout);
            this.divider = this.rootView.findViewById(R.id.null_imageView);
            // init needs every child view found above.
            init();
        }

        /**
         * Every type except 4 needs an entry in labelsByType. Type 4 always uses the note label.
         * Whatever the type, a label still null at the end falls back to the "other" string.
         */
        public final void init() {
            String tip = null;
            if (type != 4) {
                tip = labelsByType.get(this.type).getNameById(this.index);
                switch (type) {
                    case 0: // phone
                        // Phone rows default to "Home". The call and message frames carry the
                        // number as their tag for itemClickListener, even though the right layout
                        // is hidden.
                        if (TextUtils.isEmpty(tip)) {
                            tip = "Home";
                        }
                        rightLayout.setVisibility(View.GONE);
                        callLayout.setOnClickListener(itemClickListener);//拨打电话
                        callLayout.setTag(value);
                        messageLayout.setTag(value);
                        messageLayout.setOnClickListener(itemClickListener);
                        break;
                    default:
                        rightLayout.setVisibility(View.GONE);
                        break;
                }

                switch (type) {
                    case 1: // email
                        // A tap on an email row opens a chooser for ACTION_SEND addressed to the
                        // value read from the row's tag.
                        contentLayout.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (ClickDebounce.isFastDoubleClick()) return;
                                String emailRegister = (String) v.getTag();
                                Intent emailIntent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                emailIntent.setType("plain/text");
                                emailIntent.putExtra(
                                        android.content.Intent.EXTRA_EMAIL,
                                        new String[]{emailRegister});

                                startActivity(Intent.createChooser(
                                        emailIntent, null));

                            }
                        });
                        contentLayout.setTag(value);
                        break;
                    case 3: // address
                        if (TextUtils.isEmpty(tip)) {
                            tip = "Home";
                        }
                        JSONObject jsonObject;
                        StringBuilder sb = new StringBuilder();
                        try {
                            // The value is a JSON object. Country, region, city and street are
                            // joined, each followed by a space. Example:
                            // {"country":"A","city":"B"} becomes "A B ". A parse failure leaves
                            // the builder empty, so the row shows an empty value.
                            jsonObject = new JSONObject(value);
                            if (!jsonObject.isNull("country")) {
                                String country = jsonObject.optString("country");
                                sb.append(country).append(" ");
                            }
                            if (!jsonObject.isNull("region")) {
                                String state = jsonObject.optString("region");
                                sb.append(state).append(" ");
                            }
                            if (!jsonObject.isNull("city")) {
                                String city = jsonObject.optString("city");
                                sb.append(city).append(" ");
                            }
                            if (!jsonObject.isNull("street")) {
                                String street = jsonObject.optString("street");
                                sb.append(street).append(" ");
                            }
                        } catch (Exception e) {
                        }
                        value = sb.toString();
                        break;
                    case 2: // instant message

                        // Index -1 and -2 get fixed labels in place of the registry result.
                        if (index == -1) {
                            tip = "Social Name";
                        } else if (index == -2) {
                            tip = "Instant Message";
                        }
                        break;
                    default:

                        break;
                }
            } else {
                rightLayout.setVisibility(View.GONE);
                tip = getResources().getString(R.string.note_tip_signin);
            }

            if (tip == null) {
                tip = getResources().getString(R.string.im_tip_other);
            }
            tipView.setText(tip);
            numberView.setText(value);
        }

        /**
         * 拨打电话，发信息
         */
        public OnClickListener itemClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the row's number. Message frames go to sendSms and call frames to
                // callNumber, after the double-tap check.
                if (ClickDebounce.isFastDoubleClick()) return;
                String number = (String) v.getTag();
                switch (v.getId()) {
                    case R.id.friends_child_item_message_framelayout:
                    case R.id.contacts_details_show_item_imageview:
                        sendSms(number);
                        break;
                    case R.id.friends_child_item_call_framelayout:
                    case R.id.contacts_details_show_item_number_textview:
                        callNumber(number);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Runs the deletion off the main thread. It sends message 819 when a matched friend row was
     * removed, then always MSG_REFRESH_DONE, in that order, so the friend broadcast goes out
     * before the screen closes.
     */
    public class LoadContactThread extends Thread {
        public LoadContactThread() {
        }

        @Override
        public void run() {
            Contact contact = contactData;
            int userId = UserSession.getInstance().getCurrentUserId();
            MessagePurger purger = new MessagePurger();
            CallRecordCleaner erasor = new CallRecordCleaner();

            // Friends are read before the contact is removed.
            ArrayList<Friend> myFriends = MatchedFriendTable.getFriendsByAuthorityId(
                    userId, PrivateContactDetailActivity.this);

            // remove from private db
            ContactList contactStore = UserSession.getInstance().getContacts();
            contactStore.removeContact(contact, PrivateContactDetailActivity.this);

            boolean isContactInFriendTable = false;
            if (contact.numbers != null) {
                // Messages are purged for each non-empty number of the deleted contact.
                for (int i = 0; i < contact.numbers.size(); i++) {
                    String number = contact.numbers.get(i).number;
                    if (!TextUtil.isEmpty(number)) {
                        purger.purgeMessages(PrivateContactDetailActivity.this, number, userId,
                                contact.contactId);
                    }
                }
            }
            // A local variable, separate from the activity's friend field. A match deletes the
            // friend row tied to this contact id.
            Friend friend = findFriendByContactId(myFriends, contact.contactId);
            if (friend != null) {
                long contactsId = contact.contactId;
                MatchedFriendTable.deleteByContactId(contactsId,
                        PrivateContactDetailActivity.this);
                isContactInFriendTable = true;
            }
            if (isContactInFriendTable) {
                Message msg = handler.obtainMessage();
                msg.what = 819;
                handler.sendMessage(msg);
            }
            Message msg = handler.obtainMessage();
            msg.what = MSG_REFRESH_DONE;
            handler.sendMessage(msg);
        }
    }

    /**
     * Blocks or unblocks the matched friend's number for each of the user's own private numbers.
     *
     * @param context
     */
    public void toggleBlock(Context context) {
        // A null session does nothing.
        UserSession session = UserSession.getInstance();
        if (session == null) {
            return;
        }
        int accountId = session.getCurrentUserId();
        FilterEntry fe = WhiteBlackListTable.getWhiteBlackEntry(2,
                blockNumber, blockRegion);
        List<PhoneBean> phoneNumbers = TelviVexTableOperation.
                getPhoneBeansMode2(accountId + "");
        // An existing entry for blockNumber means unblock. The user's own number equal to
        // blockNumber deletes that entry. Every other own number deletes its own entry keyed with
        // blockRegion, if one exists. Each deletion is followed by updateBlockState.
        if (fe != null) {// un block
            for (PhoneBean phoneBean : phoneNumbers) {
                String myNumber = phoneBean.phoneNumber;
                if (myNumber.equals(blockNumber)) {
                    WhiteBlackListTable.deleteWhiteBlackById(fe.getId());
                    updateBlockState(myNumber, phoneBean);
                    continue;
                }
                FilterEntry numberEntry = WhiteBlackListTable.getWhiteBlackEntry(2, myNumber, blockRegion);
                if (numberEntry != null) {
                    WhiteBlackListTable.deleteWhiteBlackById(numberEntry.getId());
                    updateBlockState(myNumber, phoneBean);
                }
            }
            blockView.setText("Block");
        } else {// block
            // Block: the own number equal to blockNumber is always added. Other own numbers are
            // added only when no entry exists yet. A failed add skips the sync. The text and toast
            // change even when nothing was added.
            for (PhoneBean phoneBean : phoneNumbers) {
                String myNumber = phoneBean.phoneNumber;
                if (myNumber.equals(blockNumber)) {
                    boolean isOk = blockPhoneNumber(myNumber);
                    if (isOk) {
                        updateBlockState(myNumber, phoneBean);
                    }
                    continue;
                }
                fe = WhiteBlackListTable.getWhiteBlackEntry(2, myNumber, blockRegion);
                if (fe == null) {
                    boolean isOk = blockPhoneNumber(myNumber);
                    if (isOk) {
                        updateBlockState(myNumber, phoneBean);
                    }
                }
            }
            blockView.setText("Unblock");
            Toast.makeText(context, R.string.pn_add_blacklist_success, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Block a phone number.
     *
     * @param phoneNumberParam the number to block
     * @return true | false <li>true, if adding phone number to blacklist succeeded.
     * <li>false, if add failed.
     */
    public final boolean blockPhoneNumber(String phoneNumberParam) {
        // The entry is built from blockRegion and the given number. A null entry stores nothing
        // and returns false. The insert result is not checked.
        EntryFactory factory = new EntryFactory();
        FilterEntry filterEntry = factory.createEntry(blockRegion, phoneNumberParam);

        if (filterEntry != null) {
            WhiteBlackListTable.insertWhiteBlack(filterEntry);
            return true;
        } else {
            return false;
        }
    }


    /**
     * 用号码当前的白名单和黑名单条目同步该号码。
     *
     * @param number 更新的号码。
     * @param bean   更新的号码信息。
     */
    public final void updateBlockState(String number, PhoneBean bean) {
        // Reads the kind 1 and kind 2 entries for the number and passes them, with the bean and
        // fixed arguments, to the phone sync.
        ArrayList<FilterEntry> whiteEntries = WhiteBlackListTable.getWhiteBlackList(
                1, number);
        ArrayList<FilterEntry> blackEntries = WhiteBlackListTable.getWhiteBlackList(
                2, number);
        new TelviVexSetterImpl().syncPhoneContacts(bean, whiteEntries, blackEntries,
                2, false);
    }

    public void onBlockClick() {
        // Non-premium users see the upgrade guide, and an unavailable network stops here. Without
        // a matched friend with history nothing happens.
        if (!PremiumFeatures.isPremium()) {
            GuideManager.showUpgradeGuide("B4",
                    this);
            return;
        }
        if (!NetworkErrorHelper.checkNetworkAvailable(this)) {
            return;
        }
        if (kexinFriend != null && kexinFriend.historyBean != null) {
            // The block keys are refreshed from the friend just before toggling, so they match the
            // current match.
            historyBean = kexinFriend.historyBean;
            blockNumber = historyBean.rawNumber;
            blockRegion = historyBean.normalizedNumber;
            toggleBlock(this);
        }
    }

    public final void onInviteClick() {
        // With a found friend, a dialog says so when the user is both in the friend index and in
        // the own list. A user in the index but not in the own list gets no dialog. A user not in
        // the index gets the request dialog (type 0).
        if (contactData.numbers == null || contactData.numbers.isEmpty()) {
            Toast.makeText(PrivateContactDetailActivity.this,
                    R.string.contactsdetailshow_activity_set_mobile,
                    Toast.LENGTH_SHORT).show();
        } else {
            if (friend != null) {
                if (userSession.getFriendIndex().findByKid(friend.userId) != null) {
                    if (friendRepository.findByKid(friend.userId) != null) {
                        final MessageDialog dialog = new MessageDialog(this);
                        dialog.setTitle(R.string.warning);
                        dialog.setMessage(R.string.findfriends_friend_in_friendlist);
                        dialog.setSingleButton(R.string.ok, null);
                        dialog.show();
                    }
                } else {
                    showActionDialog(0);
                }
            } else {
                // With no found friend the invite screen opens with request code 0, and
                // onActivityResult case 0 sends the invite text.
                Intent intent = new Intent(PrivateContactDetailActivity.this,
                        InviteKexinActivity.class);
                intent.putExtra("contactId", contactData.contactId);
                intent.putExtra("isHidden", contactData.local);
                startActivityForResult(intent, 0);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
                    overridePendingTransition(R.anim.zoomin,
                            R.anim.zoomout);
                }
            }
        }
    }

    /**
     * Set in initViews. contactsReceiver stays null unless registerContactReceiver ran.
     */
    public TextView blockView;
    public View callView;
    public View messageView;
    public BroadcastReceiver contactsReceiver;
}
