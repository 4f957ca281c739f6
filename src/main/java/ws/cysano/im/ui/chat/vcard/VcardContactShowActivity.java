/*
 * Shows a contact decoded from a vCard file whose path comes in the launching intent. Each phone
 * row can place a call or open a chat, and the title button lets the user save the contact into
 * the app's hidden list or into the system contacts. onCreate runs findViews, then loadIntentData,
 * which parses the file and prepares the section lists and label map, then buildDetailViews, which
 * turns each non-blank entry into a row. A save choice comes back from VcardSavePopupActivity as
 * request 1; a picked phone for a call comes back as request 11. A received chat message with
 * lockLevel 2 is deleted locally and on the peer when the user leaves or saves, and backPressed
 * stops onStop from running that deletion a second time.
 */
package ws.cysano.im.ui.chat.vcard;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.call.intercept.BroadcastSender;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.session.UserSession;
import app.contacts.Contact;
import app.contacts.ContactDetails;
import app.contacts.ContactList;
import app.contacts.ContactRow;
import app.contacts.PhoneNumber2;
import app.contacts.SystemContacts;
import app.crypto2.Md5Hasher;
import app.friends.FriendList2;
import j.a.a.g.model.IdNameRegistry;
import app.phone.PhoneNumberUtils;
import app.permission.PermissionManager;
import app.chat.groupsend.SendMsgUtil;
import app.chat.util.VCardCodec;
import app.ui.dialog.MessageDialog;
import app.util.BitmapUtils;
import app.util.ContactLabels;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.PhoneNumberHelper;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.chat.broadcast.MsgDeleteBroadcastReceiver;
import ws.cysano.im.ui.telvivex.PrivateCallActivity;
import ws.cysano.im.ui.view.BaseActivity;
import static app.briveto.codec.PhoneNumberUtils.formatPhoneNumber;
import static app.briveto.codec.PhoneNumberUtils.isSupportedNumber;
import static app.briveto.codec.PhoneNumberUtils.isUsOrChinaNumber;

public class VcardContactShowActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used as the log tag and passed to TelviVexUtil.pickPhoneNumberByType as the caller's tag.
     */
    public static String activityTag = "ContactsDetailsShowActivity";

    public TextView nicknameView;
    public LinearLayout phoneLayout;
    public LinearLayout emailLayout;
    public LinearLayout addressLayout;
    public LinearLayout imLayout;
    public LinearLayout dayLayout;
    public LinearLayout otherLayout;
    public ImageView headImage;
    public ImageView lockImage;

    /**
     * The section lists are created in loadIntentData and filled by addDetailItem, so they must
     * exist before buildDetailViews runs.
     */
    public List<ContactDetailItem> phoneItems = null;
    public List<ContactDetailItem> emailItems = null;
    public List<ContactDetailItem> addressItems = null;
    public List<ContactDetailItem> imItems = null;
    public List<ContactDetailItem> dayItems = null;
    public List<ContactDetailItem> otherItems = null;

    /**
     * Maps a field category to the registry that turns a type code into a label; bindData reads it
     * for every category except 4.
     */
    public Map<Integer, IdNameRegistry> labelProviders = null;
    public UserSession userSession;
    public Friend friend;
    public int sessionId;
    public FriendList2 friendDao;
    public ContactList contactSaver;
    /**
     * Parsed vCard, never null once loadIntentData returns. Its items list drives the display,
     * while its per-category lists (numbers, emails and so on) are filled only by fillVcardInfo
     * when saving.
     */
    public ContactDetails vcardInfo;
    /**
     * Kept as a field because showHeadImage and saveAvatar read its imageBytes after the import.
     */
    public VCardCodec vcardParser;
    public List<PhoneNumber2> vcardEntries;
    /**
     * True once the back button or the post-save deletion has run finishWithResult's work, so
     * onStop skips it.
     */
    public boolean backPressed = false;
    public String vcardPath;
    public ChatGroupMessage chatMessage;
    public boolean isSelf;
    public long msgId;
    public MsgDeleteBroadcastReceiver msgDeleteReceiver;
    public String fromActivity;
    /**
     * Number from the last tapped row after normalisation; callContact dials this field, so a row
     * must have been tapped before a picked phone comes back.
     */
    public String targetNumber;

    /**
     * Add detail to contacts details show layout.
     */
    public final void addDetailItem(ContactDetailItem detail) {
        // Category codes are 0 phone, 1 email, 2 im, 3 address, 4 other or note, 5 date. Any other
        // code is dropped, and its row view is never attached. A section layout is made visible
        // only when its first row arrives, so a section with no rows keeps the visibility the
        // layout gives it.
        switch (detail.type) {
        case 0: // phone
            if (phoneLayout.getVisibility() != View.VISIBLE) {
                phoneLayout.setVisibility(View.VISIBLE);
            }
            phoneItems.add(detail);
            phoneLayout.addView(detail.itemView);
            phoneItems.size();
            break;
        case 1: // email
            if (emailLayout.getVisibility() != View.VISIBLE) {
                emailLayout.setVisibility(View.VISIBLE);
            }
            emailItems.add(detail);
            emailLayout.addView(detail.itemView);
            emailItems.size();
            break;
        case 3: // address
            if (addressLayout.getVisibility() != View.VISIBLE) {
                addressLayout.setVisibility(View.VISIBLE);
            }
            addressItems.add(detail);
            addressLayout.addView(detail.itemView);
            addressItems.size();
            break;
        case 2: // im
            if (imLayout.getVisibility() != View.VISIBLE) {
                imLayout.setVisibility(View.VISIBLE);
            }
            imItems.add(detail);
            imLayout.addView(detail.itemView);
            imItems.size();
            break;
        case 5: // date
            if (dayLayout.getVisibility() != View.VISIBLE) {
                dayLayout.setVisibility(View.VISIBLE);
            }
            dayItems.add(detail);
            dayLayout.addView(detail.itemView);
            dayItems.size();
            break;
        case 4: // other
            if (otherLayout.getVisibility() != View.VISIBLE) {
                otherLayout.setVisibility(View.VISIBLE);
            }
            otherItems.add(detail);
            otherLayout.addView(detail.itemView);
            otherItems.size();
            break;
        default:
            break;
        }
    }

    /**
     * One row for a single vCard field. The constructor inflates and binds its own view, so
     * labelProviders must be set before any row is built.
     */
    public class ContactDetailItem {

        public int index;
        public int type;
        public String value;

        public View itemView;
        public TextView tipView;
        public TextView numberView;
        public ImageView lockView;
        public RelativeLayout contentLayout;
        public RelativeLayout rightLayout;
        public FrameLayout callLayout;
        public FrameLayout messageLayout;
        public ImageView nullImage;

        public ContactDetailItem(int type, int index, String value) {
            this.type = type;
            this.index = index;
            this.value = value;
            // Inflated with no parent; addDetailItem attaches the view to its section layout.
            itemView = getLayoutInflater().inflate(R.layout.contacts_details_show_item, null);
            tipView = (TextView) itemView.findViewById(R.id.contacts_details_show_item_tip_textview);
            numberView = (TextView) itemView.findViewById(R.id.contacts_details_show_item_number_textview);
            lockView = (ImageView) itemView.findViewById(R.id.contacts_details_show_item_lock_imageview);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.contacts_details_show_item_relativelayout);
            rightLayout = (RelativeLayout) itemView.findViewById(R.id.friends_child_right_relativelayout);
            callLayout = (FrameLayout) itemView.findViewById(R.id.friends_child_item_call_framelayout);
            messageLayout = (FrameLayout) itemView.findViewById(R.id.friends_child_item_message_framelayout);

            // Separator image, hidden by buildDetailViews on the row for the final entry.
            nullImage = (ImageView) itemView.findViewById(R.id.null_imageView);

            // bind data
            bindData();
        }

        public final void bindData() {
            String label;
            // Notes get a fixed string label, while every other category looks up its label by
            // type code, so each of those categories needs an entry in labelProviders.
            if (type == 4) {
                label = getResources().getString(R.string.note_tip_signin);
            } else {
                label = labelProviders.get(type).getNameById(index);
                // Only phone rows show the call and message buttons. Each button's tag holds the
                // raw number, so the one shared listener knows which number was tapped.
                if (type == 0) {
                    rightLayout.setVisibility(View.VISIBLE);
                    callLayout.setOnClickListener(clickListener);
                    callLayout.setTag(value);
                    messageLayout.setTag(value);
                    messageLayout.setOnClickListener(clickListener);
                }
            }

            tipView.setText(label);
            numberView.setText(value);
        }

        public View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each pair of ids in a case shares one handling path.
                final String number = (String) v.getTag();
                switch (v.getId()) {
                case R.id.friends_child_item_call_framelayout:
                case R.id.contacts_details_show_item_relativelayout:
                    targetNumber = number;
                    // Formatted before the checks so the prefix tests below see the normalised
                    // form.
                    targetNumber = formatPhoneNumber(targetNumber);

                    if (isUsOrChinaNumber(targetNumber)) {

                        // A leading 0 is treated as a domestic prefix and replaced by 86, but an
                        // 001 international prefix is kept. Example: "01012345678" becomes
                        // "861012345678", and "0015551234" is unchanged.
                        if (targetNumber.startsWith("0") && !targetNumber.startsWith("001")) {
                            targetNumber = "86" + targetNumber.substring(1, targetNumber.length());
                        }

                        // Asks for one of the user's own phones with type 2 and "query_min". A
                        // null result places no call.
                        PhoneBean phoneBean = TelviVexUtil.pickPhoneNumberByType(VcardContactShowActivity.this, "query_min", 2, targetNumber,
                                activityTag);
                        if (phoneBean != null) {
                            PhoneCallUtil.placeCall(phoneBean, VcardContactShowActivity.this, targetNumber);
                        }
                    } else {
                        // use sim to call
                        if (targetNumber.startsWith("0")
                                && !targetNumber.startsWith("001")) {
                            targetNumber = "86"// 国家号
                                    + targetNumber.substring(1,
                                            targetNumber.length());
                        }
                        // SIM calls depend on the static simEnabled flag; without it the user only
                        // sees a toast.
                        if (PhoneCallUtil.simEnabled) {
                            PhoneCallUtil.callNumber(VcardContactShowActivity.this, targetNumber);
                        } else {
                            Toast.makeText(VcardContactShowActivity.this, R.string.contactsdetailshow_activity_unuse_SIM, Toast.LENGTH_SHORT).show();
                        }
                    }

                    break;

                case R.id.friends_child_item_message_framelayout:
                case R.id.contacts_details_show_item_imageview:

                    targetNumber = number;

                    // Decides whether the app's own numbers can text this number. If not, the
                    // dialog offers the SIM SMS app instead.
                    boolean isSupported = isSupportedNumber(targetNumber);

                    if (isSupported) {
                        String realNumber = "";
                        // Picks an own number with type 3. A null item does nothing, and an item
                        // with an empty number falls back to SMS chat. Otherwise a virtual chat
                        // opens from that number, and the special-country variant is chosen by the
                        // item's country code.
                        PrivatePhoneItemOfMine item = TelviVexUtil.pickPhoneNumberByType(VcardContactShowActivity.this, "query_text", 3, targetNumber, activityTag);
                        if (item != null) {
                            realNumber = item.phoneNumber;
                            if (TextUtil.isEmpty(realNumber)) {// no own number picked
                                PhoneCallUtil.openSmsChat(VcardContactShowActivity.this, targetNumber);
                            } else {
                                if (PhoneNumberUtils.isSpecialCountry(item.countryCode)) {
                                    PhoneCallUtil.openVirtualChatMc(VcardContactShowActivity.this, targetNumber, realNumber,
                                            targetNumber);
                                } else {
                                    PhoneCallUtil.openVirtualChat(VcardContactShowActivity.this, targetNumber, realNumber,
                                            targetNumber);
                                }
                            }
                        }

                    } else {// not supported
                        // The Yes handler reads targetNumber when it is pressed, not when the
                        // dialog was opened.
                        MessageDialog dialog = new MessageDialog(VcardContactShowActivity.this);
                        dialog.setTitle(R.string.info);
                        dialog.setMessage(R.string.contact_send_sms_use_sim_number_tip);
                        dialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PhoneCallUtil.openSmsChat(VcardContactShowActivity.this, targetNumber);
                            }
                        });
                        dialog.setNegativeButton(R.string.no, null);
                        dialog.show();
                    }

                    break;
                }
            }

        };
    }

    /**
     * Calls the target number with the phone picked in the returned intent.
     */
    public final void callContact(final Intent pickedIntent) {
        // Microphone access is needed before any call.
        String[] cameraPermissions = new String[] { Manifest.permission.RECORD_AUDIO };
        // If access is not yet granted, the method returns early and relies on onAllowed to call
        // it again with the same intent, so the call continues after the grant. A denial ends the
        // attempt silently.
        boolean permissionGranted = checkAndRequestPermissions("VcardContactShowActivityClickCall",
                "microphone", true, cameraPermissions, new PermissionManager.ResultCallback() {

                    @Override
                    public void onDenied(PermissionManager.RequestResult requestResult, boolean goToSettings) {

                    }

                    @Override
                    public void onAllowed(PermissionManager.RequestResult requestResult) {
                        callContact(pickedIntent);
                    }
                });

        if (!permissionGranted) {
            return;
        }

        // The picked phone arrives under "phone_item"; a filterString of "is_show_sim" means the
        // user chose the SIM rather than one of the app's numbers.
        PhoneBean pickedPhone = pickedIntent.getParcelableExtra("phone_item");
        if (!TextUtil.isEmpty(pickedPhone.filterString) && pickedPhone.filterString.equals("is_show_sim")) {
            if (PhoneCallUtil.simEnabled) {
                PhoneCallUtil.callNumber(this, targetNumber);
            } else {
                Toast.makeText(VcardContactShowActivity.this, R.string.contactsdetailshow_activity_unuse_SIM, Toast.LENGTH_SHORT).show();
            }

        } else {
            if (TelviVexUtil.checkNetworkAvailable(this))// judge the connect of the network
                return;

            Intent intent = new Intent(this, PrivateCallActivity.class);
            // For special countries, PhoneNumberUtils splits targetNumber into its number and
            // country code, and the picked phone supplies the local side.
            if (PhoneNumberUtils.isSpecialCountry(pickedPhone.countryCode)) {
                String phoneNumber = PhoneNumberUtils.getCountryCodeAndNumber(targetNumber);
                int countryCode = PhoneNumberUtils.getCountryCode(targetNumber);
                intent.putExtra("phoneNumber", phoneNumber);
                intent.putExtra("targetCountryCode", String.valueOf(countryCode));
                intent.putExtra("localCountryCode", String.valueOf(pickedPhone.countryCode));
                intent.putExtra("localNumber", pickedPhone.phoneNumber);
            } else {
                // Splits off a country code: "86" and "+86" give 86, "+1" gives 1. A number with
                // no known prefix keeps 86 only when getDomainName reports "CN"; otherwise one
                // leading 1 is dropped and the code becomes 1. Example: "+12025550100" becomes
                // "2025550100" with code 1, sent as "12025550100".
                String phoneNumber = targetNumber;
                String targetCountryCode = "86";// Default China
                // "86" is tested before "+86", so "+86" numbers reach the second branch only
                // because they do not start with "86".
                if (phoneNumber.startsWith("86")) {// Remove the country code
                    phoneNumber = phoneNumber.substring(2, phoneNumber.length()).trim();
                } else if (phoneNumber.startsWith("+86")) {
                    phoneNumber = phoneNumber.substring(3, phoneNumber.length()).trim();
                } else if (phoneNumber.startsWith("+1")) {
                    phoneNumber = phoneNumber.substring(2, phoneNumber.length()).trim();
                    targetCountryCode = "1";
                } else {
                    String pgCountryCode = PhoneCallUtil.getDomainName(this);
                    if (!"CN".equals(pgCountryCode)) {
                        if (phoneNumber.startsWith("1")) {
                            phoneNumber = phoneNumber.substring(1, phoneNumber.length()).trim();
                        }
                        targetCountryCode = "1";
                    }
                }

                // phoneNumber carries the country code prefix, and targetCountryCode repeats it as
                // a separate extra.
                intent.putExtra("phoneNumber", targetCountryCode + phoneNumber);
                intent.putExtra("targetCountryCode", targetCountryCode);
                intent.putExtra("localCountryCode", String.valueOf(pickedPhone.countryCode));
                intent.putExtra("localNumber", pickedPhone.phoneNumber);
            }
            this.startActivity(intent);
        }
    }

    /**
     * Copies each non-blank entry into vcardInfo's per-category lists through classifyField. Each
     * call appends again, so both save paths call it once and then finish.
     */
    public final void fillVcardInfo() {
        if (vcardEntries != null && vcardEntries.size() != 0) {
            for (PhoneNumber2 entry : vcardEntries) {
                if (!TextUtil.isEmpty(entry.number.trim())) {
                    classifyField(entry, vcardInfo);
                }
            }
        }
    }

    /**
     * A received message (isSelf 0) with lockLevel 2 is deleted from the local table and a delete
     * is sent to the peer. kexinId must parse as a decimal long, or parseLong throws. Result code
     * 12 is set in every case.
     */
    public final void finishWithResult() {
        if (chatMessage != null && chatMessage.isSelf == 0 && chatMessage.lockLevel == 2) {
            ChatGroupMessageTableOperation.deleteMessage(chatMessage.jucoreMsgId,
                    chatMessage.kexinId, chatMessage.isSelf, this, chatMessage);
            SendMsgUtil.sendDelete(Long.parseLong(chatMessage.kexinId), chatMessage.jucoreMsgId);
        }

        setResult(12);
    }

    /**
     * Build a normal contact details activity.
     */
    public final void buildDetailViews() {
        showHeadImage();
        // set nick name
        nicknameView.setText(vcardInfo.displayName);

        if (vcardEntries != null && vcardEntries.size() != 0) {
            ContactDetailItem contactItem;
            for (PhoneNumber2 entry : vcardEntries) {
                if (!TextUtil.isEmpty(entry.number.trim())) {
                    contactItem = new ContactDetailItem(entry.category, entry.typeCode, entry.number);
                    addDetailItem(contactItem);
                    // Hides the separator on the row built for the list's final entry.
                    if (entry.equals(vcardEntries.get(vcardEntries.size() - 1))) {
                        contactItem.nullImage.setVisibility(View.GONE);
                    }
                }
            }
        }

    }

    /**
     * Classify vcard field to details accord to field category.
     */
    public final void classifyField(PhoneNumber2 phoneNumber, ContactDetails details) {
        // Addresses are stored as ContactRow, with the text in firstName and the type code in
        // rowId. A note replaces any earlier note, so only the last one is kept, and unknown
        // categories are ignored.
        switch (phoneNumber.category) {
        case 0: // phone
            details.numbers.add(phoneNumber);
            break;
        case 1: // email
            details.emails.add(phoneNumber);
            break;
        case 3: // address
            ContactRow rowAddress = new ContactRow();
            rowAddress.firstName = phoneNumber.number;
            rowAddress.rowId = phoneNumber.typeCode;
            details.addresses.add(rowAddress);
            break;
        case 2: // im
            details.ims.add(phoneNumber);
            break;
        case 4: // note
            details.note = phoneNumber.number;
            break;
        case 5: // date
            details.events.add(phoneNumber);
            break;
        }
    }

    /**
     * Load information from intent.
     */
    public final void loadIntentData() {
        vcardParser = new VCardCodec();
        vcardPath = this.getIntent().getStringExtra("vcardPath");
        isSelf = this.getIntent().getBooleanExtra("self", false);
        chatMessage = (ChatGroupMessage) this.getIntent().getSerializableExtra("cgm");
        msgId = this.getIntent().getLongExtra("msgId", -1);
        fromActivity = this.getIntent().getStringExtra("fromActivity");
        // A parse IOException or a null result both leave an empty ContactDetails, so the screen
        // builds with no rows instead of failing.
        try {
            vcardInfo = vcardParser.importVCard(vcardPath, VcardContactShowActivity.this);
        } catch (IOException e) {
            Logger.logInfo(activityTag, "parse vcard exception e = " + e.getLocalizedMessage());
            vcardInfo = new ContactDetails();
        }

        if (vcardInfo == null) {
            vcardInfo = new ContactDetails();
        }
        // Aliases vcardInfo.items, so display and saving read the same entries.
        vcardEntries = vcardInfo.items;
        userSession = UserSession.getOrCreate(this);
        sessionId = userSession.getCurrentUserId();
        friendDao = userSession.getOwnFriends();
        // Looks up a friend by the vCard's friendId.
        friend = friendDao.findByKid(vcardInfo.friendId);
        contactSaver = userSession.getContacts();
        phoneItems = new ArrayList<ContactDetailItem>();
        emailItems = new ArrayList<ContactDetailItem>();
        addressItems = new ArrayList<ContactDetailItem>();
        imItems = new ArrayList<ContactDetailItem>();
        dayItems = new ArrayList<ContactDetailItem>();
        otherItems = new ArrayList<ContactDetailItem>();

        labelProviders = ContactLabels.getTipLabels(this);

        // onCreate already shows the save button, so only a non-empty fromActivity hides it; the
        // isSelf check can only show it again.
        if (!isSelf) {
            findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
        }

        if (!TextUtil.isEmpty(fromActivity)) {
            findViewById(R.id.common_title_right_tv_rl).setVisibility(View.GONE);
        }

        // this vcard contact saved as hidden or not
        vcardInfo.local = this.getIntent().getBooleanExtra("isHiddenContact", false);
    }

    /**
     * Must run before loadIntentData and buildDetailViews, which use these views.
     */
    public final void findViews() {
        nicknameView = (TextView) findViewById(R.id.contacts_show_nickname_textview);
        phoneLayout = (LinearLayout) findViewById(R.id.contacts_show_phone_linearlayout);
        emailLayout = (LinearLayout) findViewById(R.id.contacts_show_email_linearlayout);
        addressLayout = (LinearLayout) findViewById(R.id.contacts_show_address_linearlayout);
        imLayout = (LinearLayout) findViewById(R.id.contacts_show_im_linearlayout);
        dayLayout = (LinearLayout) findViewById(R.id.contacts_show_day_linearlayout);
        otherLayout = (LinearLayout) findViewById(R.id.contacts_show_other_linearlayout);
        headImage = (ImageView) findViewById(R.id.contacts_show_head_image);
        lockImage = (ImageView) findViewById(R.id.contacts_lock_imageView);
    }

    /**
     * Decodes the photo bytes from the last import. A failed decode gives a null bitmap, and the
     * default image stays. The bitmap is set through post so it is applied on the UI thread after
     * pending layout work.
     */
    public final void showHeadImage() {
        byte[] photoData = vcardParser.imageBytes;
        if (photoData != null && photoData.length > 0) {
            final Bitmap bitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length,
                    null);
            headImage.post(new Runnable() {

                @Override
                public void run() {
                    if (bitmap != null) {
                        headImage.setImageBitmap(BitmapUtils.toRoundedBitmap(bitmap, 2000));
                    }

                }
            });

        }
    }

    public final void saveAsHiddenContact() {
        fillVcardInfo();

        // Builds each phone's searchKey from its digits only: the MD5 hex of the full digits, a
        // space, then the MD5 hex of the digits with the country code stripped. Example: "+1
        // 202-555-0100" gives "12025550100"; if the parser reports country code 1, the second hash
        // is of "2025550100". Numbers with no digits get no key.
        Md5Hasher hasher = new Md5Hasher();
        for (int i = 0; i < vcardInfo.numbers.size(); i++) {
            String phoneNumber = vcardInfo.numbers.get(i).number;
            phoneNumber = PhoneNumberHelper.extractDigits(phoneNumber);
            if (!TextUtil.isEmpty(phoneNumber)) {
                // search key: hash of the full number and hash of the number without country code
                String numberHash = hasher.md5ToString(phoneNumber.getBytes());
                int countryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phoneNumber);
                String sKey = " " + hasher.md5ToString(PhoneNumberHelper.stripCountryCode(phoneNumber, countryCode).getBytes());
                vcardInfo.numbers.get(i).searchKey = numberHash + sKey;
            }
        }
        // A return of -1 means the add failed; the avatar and toast are skipped, but the broadcast
        // and finish still run.
        long returnDetailId = contactSaver.addContact(vcardInfo.displayName, "", "", "", vcardInfo, vcardInfo, VcardContactShowActivity.this);
        if (returnDetailId != -1) {
            saveAvatar(returnDetailId, true);
            Toast.makeText(this, R.string.contacts_details_save_success, Toast.LENGTH_SHORT).show();
        }
        sendContactsUpdateBroadcast();
        finish();

    }

    /**
     * Hidden contacts are read back from the app's own list and visible ones from the system
     * contacts. Nothing is written if there is no photo or the contact is not found.
     */
    public final void saveAvatar(long contactId, boolean isHiddenContact) {
        Contact contact;
        if (isHiddenContact) {
            contact = contactSaver.getById(contactId);
        } else {
            contact = SystemContacts.getSimpleContact(this, contactId);
        }

        byte[] imageBytes = vcardParser.imageBytes;
        if (imageBytes != null && contact != null) {
            contact.setPhoto(imageBytes, this);
        }
    }

    public final void saveAsVisibleContact() {
        fillVcardInfo();
        // The id returned here, when not -1, is used to attach the avatar to the system contact.
        long returnDetailId = SystemContacts.getDetailId(this, vcardInfo);
        if (returnDetailId != -1) {
            saveAvatar(returnDetailId, false);
            Toast.makeText(this, R.string.contacts_details_save_success, Toast.LENGTH_SHORT).show();
        }

        sendContactsUpdateBroadcast();
        finish();

    }

    /**
     * Sends two updates: an action limited to this app's package for contact list screens, and
     * BroadcastSender's private-contact update.
     */
    public final void sendContactsUpdateBroadcast() {
        Logger.logInfo("BCM", "send ACTION_UPDATE_CONTACTSLIST_FROM_MESSAGE");
        Intent updateIntent = new Intent();
        updateIntent.setAction("action_update_contactslist_from_message");
        updateIntent.setPackage(getPackageName());
        sendBroadcast(updateIntent);
        BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_PRIVATE_CONTACT_INFO, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        switch (requestCode) {
        case 1:
            if (resultCode == RESULT_OK) {
                String result = returnedIntent.getStringExtra("result");

                if ("saveHiddenContact".equals(result)) {
                    saveAsHiddenContact();
                } else if ("saveVisibleContact".equals(result)) {
                    saveAsVisibleContact();
                }

                if (chatMessage != null && chatMessage.isSelf == 0 && chatMessage.lockLevel == 2) {
                    ChatGroupMessageTableOperation.deleteMessage(chatMessage.jucoreMsgId,
                            chatMessage.kexinId, chatMessage.isSelf, this, chatMessage);
                    SendMsgUtil.sendDelete(Long.parseLong(chatMessage.kexinId), chatMessage.jucoreMsgId);
                    setResult(12);
                    // The deletion already ran here, so onStop must not repeat it.
                    backPressed = true;
                }

            }
            break;
        // The picked phone in returnedIntent is read by callContact under "phone_item".
        case 11:
            if (RESULT_OK == resultCode) {
                callContact(returnedIntent);
            }
        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // finishWithResult runs here directly, and setting backPressed afterwards stops onStop
        // from running it again.
        case R.id.common_title_back_rl:
            finishWithResult();

            backPressed = true;
            finish();
            break;
        case R.id.common_title_right_tv_rl:
            // Request code 1 is matched in onActivityResult to read the save choice.
            Intent intent = new Intent(VcardContactShowActivity.this, VcardSavePopupActivity.class);
            startActivityForResult(intent, 1);
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_vcard_contact_show);

        setCommonTitle(getString(R.string.contacts_details_top_info));
        findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
        TextView rt = (TextView) findViewById(R.id.common_title_right_tv);
        rt.setText(getString(R.string.save));

        // The order matters. The views must exist before loadIntentData, which also toggles the
        // title button and creates the lists and labels, and before buildDetailViews, which fills
        // the views.
        findViews();
        loadIntentData();// load information from intent
        buildDetailViews(); // show details
        // Given the message id and message so it can react to deletion broadcasts for this
        // message.
        msgDeleteReceiver = new MsgDeleteBroadcastReceiver(this, msgId, chatMessage);
        msgDeleteReceiver.registerReceivers();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(msgDeleteReceiver);
        super.onDestroy();

    }

    @Override
    public void onStop() {
        // Leaving by any route other than the back button, such as home or a save, still applies
        // finishWithResult, unless the deletion already ran after a save.
        if (!backPressed) {
            finishWithResult();
        }
        super.onStop();
    }

}
