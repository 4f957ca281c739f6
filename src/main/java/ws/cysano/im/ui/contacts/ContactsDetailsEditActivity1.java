/*
 * Edits one existing contact, either from the app's own contact store or from the system address
 * book as chosen by the contacts_from extra, and lets the user save, delete or move it. onCreate
 * finds the views (initViews), loads the contact and the label tables (initData), then copies
 * stored values into the fields (fillContactInfo). Phone numbers are dynamic ContactRow objects
 * kept in per-category lists, while email, address, dates, instant-message names and note live in
 * fixed fields. Save, delete and move each run on a worker thread that changes contactInfo and the
 * shared contact list, then post a message to uiHandler, which closes the dialog, sends a
 * broadcast, sets the result and finishes. Photo changes pass through onActivityResult across
 * capture, album, crop and country requests, leaving state in headPath, headBitmap and headRemoved
 * for saveContactData to read.
 */
package ws.cysano.im.ui.contacts;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.call.intercept.BroadcastSender;
import app.telvivex.db.MatchedFriendTable;
import app.session.UserSession;
import app.contacts.Contact;
import app.contacts.ContactDetails;
import app.contacts.ContactList;
import app.contacts.PhoneNumber2;
import app.contacts.SystemContacts;
import app.crypto2.Md5Hasher;
import app.friends.FriendList2;
import j.a.a.g.model.Country;
import j.a.a.g.model.IdNameRegistry;
import app.permission.PermissionManager;
import app.call.media.CallRecordCleaner;
import app.chat.maintenance.MessagePurger;
import app.ui.dialog.MessageDialog;
import j.a.a.k.i.callback.ContactActionListener;
import app.util.BitmapUtils;
import app.util.BitmapUtils2;
import app.util.ClickDebounce;
import app.util.ContactLabels;
import app.util.ContactsUpdateUtil;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneNumberHelper;
import app.util.PhotoUtil;
import app.util.PremiumDialogs;
import app.util.SoftInputUtil;
import app.util.TextCodec;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.others.CountryListActivity;
import ws.cysano.im.ui.others.CropPictureActivity;
import ws.cysano.im.ui.view.BaseActivity;
import static app.chat.util.PhotoUtil.scanAndDeleteDuplicate;

/**
 * Screen to edit a contact.
 *
 * This screen allows user to change typical contact information
 * like first name, last name, telephone numbers, email, address, etc.
 */
public class ContactsDetailsEditActivity1 extends BaseActivity implements View.OnClickListener {

    /**
     * Container of the title-bar Done action; nameWatcher shows it only while hasInput() is true
     * and hides it again when every field is blank.
     */
    public RelativeLayout titleRightLayout;

    public TextView titleRightView;
    public EditText noteEdit;
    public ImageView headImage = null;
    public LinearLayout phoneContainer;

    public TextView titleTextView;

    public TextView homepageView;
    public EditText homepageEdit;

    public RelativeLayout addPhoneLayout;

    /**
     * Rows per category code, the same codes used as switch keys in addRow, removeRow and
     * nextOptionId: 0 phone, 1 email, 3 website, 2 social, 5 date, 4 note. Only phone rows are
     * attached to phoneContainer; the lists are created in initViews, so they exist before
     * fillContactInfo adds rows.
     */
    public List<ContactRow> phoneRows = null;
    public List<ContactRow> emailRows = null;
    public List<ContactRow> websiteRows = null;

    public TextView moveButton;
    public TextView deleteButton;
    public EditText firstNameEdit;
    public EditText lastNameEdit;
    public TextView addressView;
    public EditText socialEdit;
    public EditText streetEdit;
    public EditText cityEdit;
    public EditText stateEdit;
    public EditText zipEdit;
    public TextView countryView;
    public TextView birthdayView;
    public TextView anniversaryView;
    public TextView socialNameView;
    public TextView messageNameView;
    public EditText messageEdit;

    /**
     * These picker codes double as keys into typeOptions, so 1 selects the email labels, 2 the
     * social and instant-message labels and 3 the address labels; showPicker treats code 5 as a
     * date instead of a list.
     */
    public final int pickerTypeHomepage = 1;
    public final int pickerTypeSocial = 2;
    public final int pickerTypeAddress = 3;
    /**
     * Result code passed to setResult when uiHandler handles message 0, the message the
     * saveContact worker posts after writing the contact.
     */
    public final int resultCodeDelete = 99;

    public List<ContactRow> socialRows = null;
    public List<ContactRow> dateRows = null;
    public List<ContactRow> noteRows = null;
    /**
     * Label tables keyed by category code, loaded in initData; getIdByName and getNameById
     * translate between the label text shown on screen and the numeric type stored with each
     * value.
     */
    public Map<Integer, IdNameRegistry> typeOptions = null;
    /**
     * Row most recently created; fillContactInfo assigns it inside the addRow call so it can set
     * the row's text on the next line.
     */
    public ContactRow lastRow = null;

    /**
     * Built and handed to setResult by the message-0 handler, carrying the contact id, source flag
     * and an update flag back to the caller.
     */
    public Intent resultIntent;
    public String photoAction;
    /**
     * Number passed in by the caller; when present it changes the title and is appended as an
     * extra phone row.
     */
    public String initialNumber;
    public LoadingDialog progressDialog;

    public UserSession appService;
    public ContactDetails contactInfo;
    public ContactList contactStore;
    public FriendList2 friendManager;
    /**
     * Photo file path: set for camera capture, album pick and after cropping, and passed to
     * savePhoto when a new bitmap is saved.
     */
    public String headPath;
    /**
     * Cropped photo decoded in onActivityResult; getPhotoBytes encodes it when present, and it is
     * recycled before replacement, on removal and in onDestroy.
     */
    public Bitmap headBitmap;
    /**
     * True when the contact should end up without a photo; set when no photo loads or the user
     * removes it, cleared when a cropped image decodes, and read by getPhotoBytesIfKept.
     */
    public boolean headRemoved;
    /**
     * Ids matched by the switch in showConvertDialog to choose which dialog to build;
     * showMoveDialog passes the first one.
     */
    public final int dialogIdConvertTip1 = 536870913;
    public final int dialogIdConvertTip2 = 536870914;
    /**
     * Equals the type showMoveDialog passes to showConvertDialog, so the -2 handler finishes the
     * screen only for that flow.
     */
    public final int fromTypeMove = 2;

    /**
     * Message code posted by RefreshGroupsThread when deletion is complete.
     */
    public final int msgSaveDone = 1365;

    /**
     * Sent back to the caller as the contacts_update extra by the -2 and msgSaveDone handlers.
     */
    public boolean contactsUpdated = false;
    /**
     * Id from the contacts_id extra, -1 when absent; also used as the key for the cached photo
     * file.
     */
    public long contactId;
    /**
     * True when the contact comes from the app store, false for a system contact; chooses the
     * loader in initData and the lookup in onResume, and also decides whether the last name alone
     * counts in hasInput.
     */
    public boolean fromContacts;
    public int groupId;
    public LoadingDialog waitDialog = null;
    /**
     * Date-picker working values; before the dialog opens pickMonth is zero-based as Calendar
     * uses, and after a date is set it holds the one-based month.
     */
    public int pickYear;
    public int pickMonth;
    public int pickDay;
    /**
     * Country last returned by the country list, sent back to that screen so it can show the
     * current choice.
     */
    public Country selectedCountry;

    /**
     * Created as a field, so its no-argument constructor binds it to the main thread's looper; the
     * worker threads post here so dialog, broadcast, setResult and finish all run on the UI
     * thread.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Result of SaveContactThread (move flow). hasMove is true whenever the update
                // returned a positive id; the screen finishes only for fromType 2, and RESULT_OK
                // is set only if the move succeeded.
                case -2:
                    BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_PRIVATE_CONTACT_INFO, ContactsDetailsEditActivity1.this);
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                        waitDialog = null;
                    }
                    Bundle data = msg.getData();
                    if (data != null) {
                        int fromType = data.getInt("fromType", 0);
                        boolean hasMove = data.getBoolean("hasMove", false);
                        if (fromType == fromTypeMove) {
                            if (hasMove) {
                                // Refreshes contactId from contactInfo before building the result.
                                contactId = contactInfo.contactId;
                                Intent intent = new Intent(ContactsDetailsEditActivity1.this, FriendActivity.class);
                                intent.putExtra("group_id", groupId);
                                intent.putExtra("contacts_update", contactsUpdated);
                                setResult(RESULT_OK, intent);
                            }
                            finish();
                        }
                    }
                    break;
                // Posted by either worker after it changed the matched-friend table, so listeners
                // reload friend data.
                case 819:
                    BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_MATCHFRIEND_DATA, ContactsDetailsEditActivity1.this);
                    break;
                // Completion of saveContact's worker: closes the progress dialog, broadcasts the
                // change and returns the contact id, source flag and update flag with
                // resultCodeDelete.
                case 0:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_PRIVATE_CONTACT_INFO, ContactsDetailsEditActivity1.this);
                    resultIntent = new Intent(ContactsDetailsEditActivity1.this, PrivateContactDetailActivity.class);
                    resultIntent.putExtra("contacts_id", contactInfo.contactId);
                    resultIntent.putExtra("contacts_from", contactInfo.local);
                    resultIntent.putExtra("contacts_update", true);
                    setResult(resultCodeDelete, resultIntent);
                    finish();
                    break;
                // Completion of RefreshGroupsThread after a delete; the result carries the group
                // id and the source flag as isFromHidden.
                case msgSaveDone:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                        waitDialog = null;
                    }
                    BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_PRIVATE_CONTACT_INFO, ContactsDetailsEditActivity1.this);
                    Intent intent = new Intent();
                    intent.putExtra("group_id", groupId);
                    intent.putExtra("isFromHidden", fromContacts);
                    intent.putExtra("contacts_update", contactsUpdated);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Attached to the first-name field and to every row's value field in the ContactRow
     * constructor, so any edit re-evaluates whether Done is shown.
     */
    public TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Visibility is changed only when it differs, so each keystroke does not re-set the
            // same state.
            if (hasInput()) {
                if (View.GONE == titleRightLayout.getVisibility()) {
                    titleRightLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (titleRightLayout.getVisibility() == View.VISIBLE) {
                    titleRightLayout.setVisibility(View.GONE);
                }
            }
        }
    };

    public final int countryRequestCode = 100;

    /**
     * Delete worker started by deleteContact: removes contactInfo from the shared contact list,
     * purges group messages for each of its numbers, drops its matched-friend entry if one exists,
     * then posts 819 (only when something was removed) and msgSaveDone.
     */
    public class RefreshGroupsThread extends Thread {
        @Override
        public void run() {
            Contact con = contactInfo;
            int curUserId = UserSession.getInstance().getCurrentUserId();
            MessagePurger messagePurger = new MessagePurger();
            new CallRecordCleaner();
            // Matched friends are read for the current user before the removal so
            // findFriendByContactId can match them by this contact's id.
            ArrayList<Friend> matchedFriends = MatchedFriendTable.getFriendsByAuthorityId(curUserId, ContactsDetailsEditActivity1.this);
            ContactList contactlist = UserSession.getInstance().getContacts();
            contactlist.removeContact(con, ContactsDetailsEditActivity1.this);
            // A contact with no numbers has nothing to purge, so the null check skips the loop.
            if (con.numbers != null) {
                for (int i = 0; i < con.numbers.size(); i++) {
                    String number = con.numbers.get(i).number;
                    messagePurger.purgeGroupMessages(ContactsDetailsEditActivity1.this, number,
                        curUserId, con.contactId);
                }
            }
            Friend friend = findFriendByContactId(matchedFriends, con.contactId);
            boolean hasDelete = false;
            if (friend != null) {
                MatchedFriendTable.deleteByLocalId(con.contactId, ContactsDetailsEditActivity1.this);
                hasDelete = true;
            }
            // 819 is sent before msgSaveDone on the same handler, so the friend-data broadcast
            // goes out before the screen finishes.
            if (hasDelete) {
                Message matchedFriendMsg = uiHandler.obtainMessage();
                matchedFriendMsg.what = 819;
                uiHandler.sendMessage(matchedFriendMsg);
            }
            Message msg = uiHandler.obtainMessage();
            msg.what = msgSaveDone;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Called internally as part of {@link #onCreate}
     */
    public final void initData() {
        // initData must run after initViews, since initListeners sets listeners on views that
        // initViews looks up.
        appService = UserSession.getOrCreate(this);

        Intent intent = getIntent();
        initialNumber = intent.getStringExtra("number");
        contactId = intent.getLongExtra("contacts_id", -1);
        // A missing extra defaults to true, so the contact is loaded from the app store unless the
        // caller says otherwise.
        fromContacts = getIntent().getBooleanExtra("contacts_from", true);
        if (fromContacts) {
            contactInfo = new ContactDetails(contactId, true, ContactsDetailsEditActivity1.this);
        } else {
            contactInfo = SystemContacts.loadContactDetail(ContactsDetailsEditActivity1.this, contactId);
        }
        // Must be loaded before fillContactInfo or any ContactRow is built, because bindRow and
        // nextOptionId read these tables.
        typeOptions = ContactLabels.getTipLabels(ContactsDetailsEditActivity1.this);
        initListeners();
    }

    /**
     * Hooks label pickers to the fixed fields; each callback shows the chosen name and stores the
     * matching type id as the view's tag.
     */
    public void initListeners() {
        homepageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(pickerTypeHomepage, new ValuePickedCallback() {
                    @Override
                    public void onValueSelected(String value) {
                        homepageView.setText(value);
                        // Looks the id up by the picked text in the email labels (key 1); the
                        // boxed Integer is stored in the tag as it is.
                        Integer type = typeOptions.get(1).getIdByName(value);
                        homepageView.setTag(type);
                    }
                }, null);
            }
        });
        addressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(pickerTypeAddress, new ValuePickedCallback() {
                    @Override
                    public void onValueSelected(String value) {
                        addressView.setText(value);
                        Integer type = typeOptions.get(3).getIdByName(value);
                        addressView.setTag(type);
                    }
                }, null);
            }
        });
        birthdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 5 opens a date picker; with a null value it starts on today's date, and the
                // result is written as year-month-day with two-digit month and day.
                showPicker(5, new ValuePickedCallback() {
                    @Override
                    public void onValueSelected(String value) {
                        birthdayView.setText(value);
                    }
                }, null);
            }
        });
        anniversaryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(5, new ValuePickedCallback() {
                    @Override
                    public void onValueSelected(String value) {
                        anniversaryView.setText(value);
                    }
                }, null);
            }
        });
        socialNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both social and instant-message labels use table 2, so the two fields share one
                // list of names.
                showPicker(pickerTypeSocial, new ValuePickedCallback() {
                    @Override
                    public void onValueSelected(String value) {
                        socialNameView.setText(value);
                        Integer type = typeOptions.get(2).getIdByName(value);
                        socialNameView.setTag(type);
                    }
                }, null);
            }
        });
        messageNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(pickerTypeSocial, new ValuePickedCallback() {
                    @Override
                    public void onValueSelected(String value) {
                        messageNameView.setText(value);
                        Integer type = typeOptions.get(2).getIdByName(value);
                        messageNameView.setTag(type);
                    }
                }, null);
            }
        });
        // Opens the country list with the current selection; the result comes back in
        // onActivityResult under countryRequestCode (100).
        countryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContactsDetailsEditActivity1.this, CountryListActivity.class);
                intent.putExtra("tag", "ContactsDetailsEditActivity");
                intent.putExtra("country", selectedCountry);
                startActivityForResult(intent, countryRequestCode);
            }
        });
    }

    /**
     * Finds all views and creates the row lists; the title text becomes "Done", and the header
     * image and the add-phone, move and delete controls use this activity as their click listener.
     */
    public final void initViews() {
        titleRightLayout = (RelativeLayout) findViewById(R.id.common_title_right_rl);
        titleRightView = (TextView) findViewById(R.id.title_right_view);
        titleRightView.setText("Done");
        noteEdit = (EditText) findViewById(R.id.note_view);
        headImage = (ImageView) findViewById(R.id.contacts_details_edit_head_image);
        headImage.setOnClickListener(this);
        phoneContainer = (LinearLayout) findViewById(R.id.contacts_details_edit_add_contact_phone_linearlayout);

        firstNameEdit = ((EditText) findViewById(R.id.add_contact_first_name_textview));
        firstNameEdit.addTextChangedListener(nameWatcher);

        titleTextView = (TextView) findViewById(R.id.common_title_tv);
        titleTextView.setText(R.string.contacts_details_top_info);

        homepageView = (TextView) findViewById(R.id.homepage_view);
        homepageEdit = (EditText) findViewById(R.id.homepage_item_view);
        addPhoneLayout = (RelativeLayout) findViewById(R.id.contacts_details_edit_add_contact_phone_add_RelativeLayout);
        addPhoneLayout.setOnClickListener(this);
        phoneRows = new ArrayList<>();
        emailRows = new ArrayList<>();
        websiteRows = new ArrayList<>();
        socialRows = new ArrayList<>();
        dateRows = new ArrayList<>();
        noteRows = new ArrayList<>();
        moveButton = (TextView) findViewById(R.id.move_button);
        moveButton.setOnClickListener(this);
        deleteButton = (TextView) findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this);
        lastNameEdit = (EditText) findViewById(R.id.add_contact_item_last_name_edittext);
        addressView = (TextView) findViewById(R.id.address_view);
        socialEdit = (EditText) findViewById(R.id.social_view);
        streetEdit = (EditText) findViewById(R.id.street_view);
        cityEdit = (EditText) findViewById(R.id.city_view);
        stateEdit = (EditText) findViewById(R.id.state_view);
        zipEdit = (EditText) findViewById(R.id.zip_view);
        countryView = (TextView) findViewById(R.id.country_view);
        birthdayView = (TextView) findViewById(R.id.birthday_view);
        anniversaryView = (TextView) findViewById(R.id.anniversary_view);
        socialNameView = (TextView) findViewById(R.id.social_name_view);
        messageNameView = (TextView) findViewById(R.id.message_name_view);
        messageEdit = (EditText) findViewById(R.id.message_view);
        noteEdit = (EditText) findViewById(R.id.note_view);
        homepageEdit = (EditText) findViewById(R.id.homepage_item_view);
    }

    /**
     * Moving needs contact write access: when WRITE_CONTACTS is denied, read and write are
     * requested and the move dialog appears only after they are granted; a denial does nothing.
     */
    public void onMoveClicked() {
        if (PermissionManager.isPermissionDenied(this, Manifest.permission.WRITE_CONTACTS)) {
            checkAndRequestPermissions("PermissionContactInfoActivity", "contact", true, new String[]
                    {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, new PermissionManager.ResultCallback() {
                @Override
                public void onAllowed(PermissionManager.RequestResult requestResult) {
                    showMoveDialog();
                }

                @Override
                public void onDenied(PermissionManager.RequestResult requestResult, boolean b) {

                }
            });
        } else {
            showMoveDialog();
        }
    }

    /**
     * App-store contacts read the photo cached under the contact id string, system contacts decode
     * the stored bytes. With no photo, headRemoved is set so a save without a new picture deletes
     * the photo, and the default avatar is shown.
     */
    public final void loadHeadImage() {
        Bitmap bmp = null;
        if (contactInfo.local) {
            bmp = contactInfo.loadPhoto("" + contactInfo.contactId);
        } else {
            byte[] picture = contactInfo.loadPhotoBytes(ContactsDetailsEditActivity1.this);
            if (picture != null && picture.length > 0) {
                bmp = BitmapFactory.decodeByteArray(picture, 0, picture.length);
            }
        }
        if (bmp == null) {
            headRemoved = true;
            headImage.setImageResource(R.drawable.account_avatar_default_pic);
            return;
        }
        try {
            final Bitmap bitmap000 = bmp;
            // Rounding and setting the bitmap are queued to run on the view's thread; if rounding
            // throws, the error is logged and the view keeps its current image.
            headImage.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap roundedBitmap = null;
                    try {
                        if (bitmap000 != null) {
                            roundedBitmap = BitmapUtils.toRoundedBitmap(bitmap000, 2000);
                        }
                    } catch (Throwable e) {
                        Logger.logError(PrivateContactDetailActivity.class.getSimpleName(), "BitmapUtil.toRoundCorner OOM");
                    }
                    if (roundedBitmap != null) {
                        headImage.setImageBitmap(roundedBitmap);
                    }
                }
            });
        } catch (Throwable throwable) {
            Logger.logException(throwable);
        }
    }

    /**
     * With a number passed in, the title switches to adding that number to the contact; otherwise
     * the title from initViews stays.
     */
    public final void updateTitle() {
        if (!TextUtil.isEmpty(initialNumber)) {
            titleTextView.setText(R.string.pn_add_number_to_contact);
        }
    }

    /**
     * Shows the stored contact data in the input fields.
     */
    public final void fillContactInfo() {
        // Only the first email is shown: its label from table 1 and its value.
        loadHeadImage();
        firstNameEdit.setText(contactInfo.firstName);
        lastNameEdit.setText(contactInfo.lastName);
        List<PhoneNumber2> emails = contactInfo.emails;
        if (emails != null && emails.size() > 0) {
            homepageView.setText(typeOptions.get(1).getNameById(contactInfo.emails.get(0).typeCode));
            homepageEdit.setText(contactInfo.emails.get(0).number);
        }
        List<app.contacts.ContactRow> addresses = contactInfo.addresses;
        if (addresses != null && addresses.size() > 0) {
            try {
                // The address is stored as a JSON string in the firstName field of the first
                // address row, with keys street, city, country, postCode and region; a parse
                // failure leaves the address fields blank without notice.
                String addressJson = contactInfo.addresses.get(0).firstName;
                JSONObject jsonObject = new JSONObject(addressJson);
                streetEdit.setText(jsonObject.optString("street"));
                cityEdit.setText(jsonObject.optString("city"));
                countryView.setText(jsonObject.optString("country"));
                zipEdit.setText(jsonObject.optString("postCode"));
                stateEdit.setText(jsonObject.optString("region"));
            } catch (Exception e) {
            }
        }
        List<PhoneNumber2> events = contactInfo.events;
        if (events != null && events.size() > 0) {
            for (PhoneNumber2 event : contactInfo.events) {
                // Event type 3 fills birthday and type 1 fills anniversary, the same codes
                // collectContactInfo writes back; other types are ignored and a later match
                // overwrites an earlier one.
                if (event.typeCode == 3) {
                    birthdayView.setText(event.number);
                }
                if (event.typeCode == 1) {
                    anniversaryView.setText(event.number);
                }
            }
        }
        List<PhoneNumber2> ims = contactInfo.ims;
        if (ims != null && ims.size() > 0) {
            try {
                if (contactInfo.ims.get(0) != null) {
                    // A type of -1 on the first entry or -2 on the second shows a fixed label
                    // instead of a name from table 2; index 0 always fills the social field and
                    // index 1 the message field.
                    if (contactInfo.ims.get(0).typeCode == -1) {
                        socialNameView.setText("Social Name");
                    } else {
                        socialNameView.setText(typeOptions.get(2).getNameById(contactInfo.ims.get(0).typeCode));
                    }
                    socialEdit.setText(contactInfo.ims.get(0).number);
                }
                if (contactInfo.ims.size() >= 2 && contactInfo.ims.get(1) != null) {
                    if (contactInfo.ims.get(1).typeCode == -2) {
                        messageNameView.setText("Instant Message");
                    } else {
                        messageNameView.setText(typeOptions.get(2).getNameById(contactInfo.ims.get(1).typeCode));
                    }
                    messageEdit.setText(contactInfo.ims.get(1).number);
                }
            } catch (Exception e) {
            }
        }
        noteEdit.setText(contactInfo.note);
        // Each non-empty item becomes a row; date items (category 5) put their value in
        // secondaryLabel because date rows hide valueEdit.
        for (PhoneNumber2 entry : contactInfo.items) {
            if (!TextUtil.isEmpty(entry.number)) {
                addRow(lastRow = new ContactRow(entry.category, entry.typeCode));
                if (entry.category == 5) {
                    lastRow.secondaryLabel.setText(entry.number);
                    continue;
                }
                lastRow.valueEdit.setText(entry.number);
            }
        }
        // The passed-in number is appended as a new phone row with the next label from
        // nextOptionId.
        if (!TextUtil.isEmpty(initialNumber)) {
            addRow(lastRow = new ContactRow(0, nextOptionId(0)));
            lastRow.valueEdit.setText(initialNumber);
        }
        // Guarantees at least one phone row and one email row; the email row is only kept in
        // emailRows, because addRow attaches phone rows alone to the screen.
        if (phoneRows.isEmpty()) {
            addRow(lastRow = new ContactRow(0, nextOptionId(0)));
        }
        if (emailRows.isEmpty()) {
            addRow(lastRow = new ContactRow(1, nextOptionId(1)));
        }
        // Safe because the step above ensures phoneRows is not empty.
        phoneRows.get(0).rowView.requestFocus();
    }

    /**
     * which is the index of the tapped item in the list built by getOptionNames for the same type;
     * a null name at that index falls back to the "other" string.
     */
    public final String getOptionName(int type, int which) {
        IdNameRegistry publicNames = typeOptions.get(type);
        String label = publicNames.getNames().get(which);
        if (label == null) {
            return getResources().getString(R.string.im_tip_other);
        }
        return label;
    }

    public final String[] getOptionNames(int type) {
        IdNameRegistry publicNames = typeOptions.get(type);
        List<String> options = publicNames.getNames();
        return options.toArray(new String[0]);
    }

    /**
     * Picks the label id for a new row. l is the row count for the type and b the last row's
     * option id. Since index is l while l is below the table size, the table's ids are handed out
     * in order; once the rows reach the table size the last id repeats. If the last row's id is 0
     * a random index is used. Example: ids of size 4, one phone row with id 2: index 1. With four
     * rows: index 3. Note rows never set b.
     */
    public final int nextOptionId(int type) {
        List<Integer> typeIds = typeOptions.get(type).getIds();
        int b = -1;
        int l = 0;
        switch (type) {
            case 0:
                l = phoneRows.size();
                if (l > 0) {
                    b = phoneRows.get(l - 1).optionId;
                }
                break;
            case 1:
                l = emailRows.size();
                if (l > 0) {
                    b = emailRows.get(l - 1).optionId;
                }
                break;
            case 3:
                l = websiteRows.size();
                if (l > 0) {
                    b = websiteRows.get(l - 1).optionId;
                }
                break;
            case 2:
                l = socialRows.size();
                if (l > 0) {
                    b = socialRows.get(l - 1).optionId;
                }
                break;
            case 5:
                l = dateRows.size();
                if (l > 0) {
                    b = dateRows.get(l - 1).optionId;
                }
                break;
            case 4:
                l = noteRows.size();
                break;
        }
        int index = l % typeIds.size();

        if (l >= typeIds.size()) {
            index = typeIds.size() - 1;
        } else if (b != -1) {
            if (b == 0) {
                index = new Random().nextInt(typeIds.size());
            }
        }
        return typeIds.get(index);
    }

    /**
     * Copies the screen into con. Phone numbers and the address are appended to con's existing
     * lists, so clearContactFields must run first or old entries stay; emails, events and instant
     * messages get new lists. Always returns true.
     */
    public final boolean collectContactInfo(ContactDetails con) {
        con.firstName = firstNameEdit.getText().toString().trim();
        con.lastName = lastNameEdit.getText().toString().trim();
        // Sort key comes from the formatted name of the just-trimmed first and last names.
        con.sortKey = TextCodec.encodeOrPlaceholder(con.formatName());
        Md5Hasher md5Hasher = new Md5Hasher();
        boolean friendFound = false;
        // Each phone row becomes a number only when it contains digits; the friend search still
        // runs for every row until a match is found.
        for (ContactRow row : phoneRows) {
            PhoneNumber2 pn = new PhoneNumber2();
            pn.typeCode = row.optionId;
            pn.category = row.type;
            pn.number = row.valueEdit.getText().toString().trim();
            String fullNumberDigits = PhoneNumberHelper.extractDigits(pn.number);
            if (!TextUtil.isEmpty(fullNumberDigits)) {
                String emailDigitsHash = md5Hasher.md5ToString(fullNumberDigits.getBytes());
                String rawNumberDigits = PhoneNumberHelper.stripCountryCode(fullNumberDigits, Jucore.getInstance()
                    .getPhoneNumberParser().GetCountryCode(fullNumberDigits));
                String rawHash = md5Hasher.md5ToString(rawNumberDigits.getBytes());
                // The search key is two MD5 hex strings joined by one space: the hash of all
                // digits, then the hash of the digits left after stripCountryCode removes the
                // country code the phone number parser reports.
                pn.searchKey = emailDigitsHash + " " + rawHash;
                con.numbers.add(pn);
            }
            // The first friend whose number matches any row supplies friendId; once found, later
            // rows skip the search, and with no match the id is reset to 0.
            if (!friendFound) {
                for (Friend f : friendManager) {
                    if (f != null && PhoneNumberHelper.isSameNumber(f.number, pn.number, this)) {
                        con.friendId = f.kID;
                        friendFound = true;
                        break;
                    }
                }
            }
        }
        if (!friendFound) {
            con.friendId = 0;
        }
        con.emails = new ArrayList<>();
        if (!TextUtils.isEmpty(homepageEdit.getText())) {
            String emailValue = homepageEdit.getText().toString().trim();
            PhoneNumber2 pn = new PhoneNumber2();
            // When the label text is not in table 1 the type code is left at PhoneNumber2's
            // default.
            if (typeOptions.get(1).getIdByName(homepageView.getText().toString()) != null) {
                pn.typeCode = typeOptions.get(1).getIdByName(homepageView.getText().toString());
            }
            pn.category = 1;
            pn.number = emailValue;
            con.emails.add(pn);
        }
        // The address label's id goes in rowId and the fields go into JSON with only non-empty
        // keys; "{}" means nothing was entered, so no address is added.
        app.contacts.ContactRow postalAddress = new app.contacts.ContactRow();
        if (typeOptions.get(3).getIdByName(addressView.getText().toString()) != null) {
            postalAddress.rowId = typeOptions.get(3).getIdByName(addressView.getText().toString());
        }
        try {
            JSONObject jsonObject = new JSONObject();
            if (!TextUtils.isEmpty(streetEdit.getText())) {
                jsonObject.put("street", streetEdit.getText().toString());
            }
            if (!TextUtils.isEmpty(cityEdit.getText())) {
                jsonObject.put("city", cityEdit.getText().toString());
            }
            if (!TextUtils.isEmpty(countryView.getText())) {
                jsonObject.put("country", countryView.getText().toString());
            }
            if (!TextUtils.isEmpty(zipEdit.getText())) {
                jsonObject.put("postCode", zipEdit.getText().toString());
            }
            if (!TextUtils.isEmpty(stateEdit.getText())) {
                jsonObject.put("region", stateEdit.getText().toString());
            }
            if (!TextUtils.isEmpty(jsonObject.toString())) {
                if (!TextUtils.equals(jsonObject.toString(), "{}")) {
                    postalAddress.firstName = jsonObject.toString();
                    con.addresses.add(postalAddress);
                }
            }
        } catch (Exception e) {

        }
        con.events = new ArrayList<>();
        // Birthday is saved with type 3 and category 5, anniversary with type 1, matching the
        // codes fillContactInfo reads.
        if (!TextUtils.isEmpty(birthdayView.getText())) {
            PhoneNumber2 pn = new PhoneNumber2();
            pn.typeCode = 3;
            pn.category = 5;
            pn.number = birthdayView.getText().toString();
            con.events.add(pn);
        }
        if (!TextUtils.isEmpty(anniversaryView.getText())) {
            PhoneNumber2 pn = new PhoneNumber2();
            pn.typeCode = 1;
            pn.number = anniversaryView.getText().toString();
            con.events.add(pn);
        }
        // Social goes first and the instant-message field second, in the order fillContactInfo
        // reads them by index.
        con.ims = new ArrayList<>();
        if (!TextUtils.isEmpty(socialEdit.getText())) {
            PhoneNumber2 pn = new PhoneNumber2();
            if (typeOptions.get(2).getIdByName(socialNameView.getText().toString()) != null) {
                pn.typeCode = typeOptions.get(2).getIdByName(socialNameView.getText().toString());
            }
            pn.number = socialEdit.getText().toString();
            con.ims.add(pn);
        }
        if (!TextUtils.isEmpty(messageEdit.getText())) {
            PhoneNumber2 pn = new PhoneNumber2();
            if (typeOptions.get(2).getIdByName(messageNameView.getText().toString()) != null) {
                pn.typeCode = typeOptions.get(2).getIdByName(messageNameView.getText().toString());
            }
            pn.number = messageEdit.getText().toString();
            con.ims.add(pn);
        }
        // A blank note leaves the empty string set by clearContactFields.
        if (!TextUtils.isEmpty(noteEdit.getText())) {
            con.note = noteEdit.getText().toString();
        }
        return true;
    }

    /**
     * Linear search returning the first friend whose contactsId equals id, or null when none
     * matches or the list is empty.
     */
    public final Friend findFriendByContactId(ArrayList<Friend> friends, long id) {
        for (Friend friend : friends) {
            if (friend.contactsId == id) {
                return friend;
            }
        }
        return null;
    }

    /**
     * Add the new row (e.g. a new phone number) to the screen.
     *
     * @param row the row to add
     */
    public final void addRow(ContactRow row) {
        // Phone rows are added to phoneContainer; the other types are only tracked in their lists.
        // Each new row requests focus.
        switch (row.type) {
            case 0:
                phoneRows.add(row);
                phoneContainer.addView(row.rowView);
                row.rowView.requestFocus();
                break;
            case 1:
                emailRows.add(row);
                row.rowView.requestFocus();
                break;
            case 3:
                websiteRows.add(row);
                row.rowView.requestFocus();
                break;
            case 2:
                socialRows.add(row);
                row.rowView.requestFocus();
                break;
            case 5:
                dateRows.add(row);
                row.rowView.requestFocus();
                int desireId = typeOptions.get(5).getIds().size();
                int l = dateRows.size();
                break;
            case 4:
                noteRows.add(row);
                row.rowView.requestFocus();
                int l1 = noteRows.size();
                break;
        }
    }

    /**
     * Removes the row from its list and, for phone rows, from the screen.
     *
     * @param row the row to remove
     */
    public final void removeRow(ContactRow row) {
        switch (row.type) {
            case 0:
                // ContactRow does not override equals, so remove drops this exact row instance.
                phoneRows.remove(row);
                phoneContainer.removeView(row.rowView);
                break;
            case 1:
                emailRows.remove(row);
                break;
            case 3:
                websiteRows.remove(row);
                break;
            case 2:
                socialRows.remove(row);
                break;
            case 5:
                dateRows.remove(row);
                break;
            case 4:
                noteRows.remove(row);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        switch (requestCode) {
            case 1:
                if (resultCode == 2) {
                    setResult(2);
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    // The chooser returns an action name that starts capture (request 4), album
                    // pick (request 5), or removes the photo at once.
                    photoAction = result.getStringExtra("result");
                    if ("takePhoto".equals(photoAction)) {
                        headPath = PhotoUtil.createArchivePath();
                        PhotoUtil.captureImage(this, headPath, 4);
                    } else if ("choosePhoto".equals(photoAction)) {
                        PhotoUtil.pickPhotoFromAlbum(this, 5);
                    } else if ("deletePhoto".equals(photoAction)) {
                        headPath = null;
                        if (headBitmap != null && !headBitmap.isRecycled()) {
                            headBitmap.recycle();
                            headBitmap = null;
                        }
                        headImage.setImageBitmap(null);
                        headRemoved = true;
                    }
                }
                break;

            case 4:
                if (resultCode == RESULT_OK) {
                    // Runs the duplicate scan on the captured file before it is handed to the crop
                    // screen.
                    scanAndDeleteDuplicate(this, headPath);
                    Intent intent = new Intent(this, CropPictureActivity.class);
                    intent.putExtra("headPath", headPath);
                    intent.putExtra("come", "ContactsDetailsEditActivity");
                    startActivityForResult(intent, 6);
                }
                break;

            case 5:
                if (resultCode == RESULT_OK) {
                    Uri uri = result.getData();
                    // No uri means nothing was picked, so the crop step is skipped.
                    if (uri == null) {
                        break;
                    }
                    headPath = PhotoUtil.getRealPathFromUri(this, uri);
                    Intent intent = new Intent(this, CropPictureActivity.class);
                    intent.putExtra("headPath", headPath);
                    intent.putExtra("come", "ContactsDetailsEditActivity");
                    intent.putExtra("uriPhoto", uri);
                    startActivityForResult(intent, 6);
                }
                break;

            case 6:
                if (resultCode == RESULT_OK) {
                    byte[] photo = result.getByteArrayExtra("bitmap");
                    // The path is set to the cached file for this contact id, which savePhoto
                    // receives later with the new bytes.
                    headPath = PhotoUtil.getCachedPhotoPath("" + contactId);
                    if (photo != null) {
                        // The old bitmap is recycled before the new one is decoded, so only one
                        // full-size copy is kept.
                        if (headBitmap != null && !headBitmap.isRecycled()) {
                            headBitmap.recycle();
                            headBitmap = null;
                        }
                        headBitmap = null;
                        try {
                            headBitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
                            // headRemoved is cleared once decoding returns without throwing; a
                            // decode error is logged and the field stays null.
                            headRemoved = false;
                        } catch (Throwable throwable) {
                            Logger.logException(throwable);
                        }

                        // The view's drawing cache is recycled before the new rounded image is
                        // set.
                        Bitmap bitmap = headImage.getDrawingCache();
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        bitmap = headBitmap;
                        if (bitmap != null) {
                            headImage.setImageBitmap(BitmapUtils.toRoundedBitmap(bitmap, 2000));
                        }
                    }
                }
                break;
            case countryRequestCode:
                if (resultCode == RESULT_OK) {
                    // The country list returns a Serializable Country; its English name is shown
                    // and the object kept for the next visit.
                    Country country = (Country) result.getSerializableExtra("country");
                    selectedCountry = country;
                    if (selectedCountry != null) {
                        countryView.setText(country.englishName);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * @see android.app.Activity#onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        KexinApp app = (KexinApp) getApplication();
        // Without a started session the screen finishes at once and sets up nothing.
        if (!KexinApp.sessionStarted) {
            Logger.logInfo("MainActivity", "app not initialized, skip");
            finish();
            return;
        }

        // The window feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contacts_details_edit);

        // The contact store and friend list are fetched before initViews and initData;
        // collectContactInfo later searches friendManager.
        appService = UserSession.getOrCreate(this);
        contactStore = appService.getContacts();
        friendManager = appService.getOwnFriends();

        // Order matters: views first, then data and listeners, then the title and field contents.
        initViews();
        initData();

        updateTitle();
        fillContactInfo();
    }

    @Override
    public void onDestroy() {
        // Frees the cropped photo; recycleBitmap receives headBitmap even when it is null.
        BitmapUtils2.recycleBitmap(headBitmap);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looks the contact up again by id in its source; if it has been deleted elsewhere the
        // screen finishes.
        Object c = fromContacts ? contactStore.getById(contactInfo.contactId) : SystemContacts
            .getSimpleContact(this, contactInfo.contactId);
        if (c == null) {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStopped in onStop, so the service is told when this screen is
        // visible.
        GenericService.coreService.activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        GenericService.coreService.activityStopped();
    }

    @Override
    public void onClick(View v) {
        // Taps that come too soon after the last one are ignored, so one tap cannot run an action
        // twice.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                SoftInputUtil.hideKeyboard(ContactsDetailsEditActivity1.this);
                finish();
                break;
            case R.id.common_title_right_rl:
                // hide keyboard when user click done since keyboard might be shown
                onDoneClicked();
                break;

            case R.id.contacts_details_edit_head_image:
                onHeadImageClicked();
                break;

            case R.id.contacts_details_edit_add_contact_phone_add_RelativeLayout:
                // Adds an empty phone row with the next label from nextOptionId.
                addRow(lastRow = new ContactRow(0, nextOptionId(0)));
                break;
            case R.id.delete_button:
                onDeleteClicked();
                break;
            case R.id.move_button:
                onMoveClicked();
                break;
            default:
                break;

        }
    }

    public final void onDeleteClicked() {
        // Dialog id 2 is the delete confirmation in showContactDialog.
        showContactDialog(2);
    }

    public final void onDoneClicked() {
        saveContact();
    }

    /**
     * Click the head image
     */
    public final void onHeadImageClicked() {
        String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // If permissions are missing they are requested and the method returns; the granted
        // callback calls this method again, which then reaches the photo dialog.
        if (!checkAndRequestPermissions("ContactsDetailEditActivityClickHeadImg", "camera", true, permissions, new
            PermissionManager.ResultCallback() {
            @Override
            public void onAllowed(PermissionManager.RequestResult requestResult) {
                onHeadImageClicked();
            }

            @Override
            public void onDenied(PermissionManager.RequestResult requestResult, boolean b) {

            }
        })) {
            return;
        }
        // The flag tells the dialog whether a photo is shown now. The callbacks open the album
        // (request 5), reset to the default avatar and mark the photo removed, or start the camera
        // (request 4).
        PremiumDialogs.showPhoneOptionsDialog(ContactsDetailsEditActivity1.this,
            headImage != null && headImage.getDrawable() != null && !headRemoved, new ContactActionListener() {
                @Override
                public void onItemAction() {
                    PhotoUtil.pickPhotoFromAlbum(ContactsDetailsEditActivity1.this, 5);
                }

                @Override
                public void onItemRefresh() {
                    headPath = null;
                    if (headBitmap != null && !headBitmap.isRecycled()) {
                        headBitmap.recycle();
                        headBitmap = null;
                    }
                    headImage.setImageResource(R.drawable.account_avatar_default_pic);
                    headRemoved = true;
                }

                @Override
                public void onItemClear() {
                    headPath = PhotoUtil.createArchivePath();
                    PhotoUtil.captureImage(ContactsDetailsEditActivity1.this, headPath, 4);
                }
            });
    }

    public final void showMoveDialog() {
        // The move flow passes needMove false and type 2, which the -2 handler recognizes as
        // fromTypeMove.
        showConvertDialog(dialogIdConvertTip1, false, 2);
    }

    /**
     * The chosen buttons show a wait dialog that cannot be cancelled, then start SaveContactThread
     * with the given needMove and type and no user notification; the cancel button only closes the
     * dialog.
     */
    public final void showConvertDialog(int dialogId, final boolean needMove, final int type) {
        switch (dialogId) {
            case dialogIdConvertTip1:
                MessageDialog msg = new MessageDialog(this);
                msg.setTitle(R.string.info);
                msg.setMessage(R.string.pull_in_convert_tip1);
                msg.setNegativeButton(R.string.cancel, null);
                msg.setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ClickDebounce.isFastDoubleClick()) {
                            return;
                        }
                        // One wait dialog is kept in waitDialog and reused; the -2 and msgSaveDone
                        // handlers dismiss it and set it back to null.
                        if (waitDialog == null) {
                            waitDialog = new LoadingDialog(ContactsDetailsEditActivity1.this);
                            waitDialog.setCancelable(false);
                        }
                        waitDialog.show();
                        new SaveContactThread(needMove, type, false).start();
                    }
                });
                msg.show();
                break;

            case dialogIdConvertTip2:
                MessageDialog msg1 = new MessageDialog(this);
                msg1.setTitle(R.string.info);
                msg1.setMessage(R.string.pull_in_convert_tip2);
                msg1.setPositiveButton(R.string.pull_in_convert_save, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ClickDebounce.isFastDoubleClick()) {
                            return;
                        }
                        if (waitDialog == null) {
                            waitDialog = new LoadingDialog(ContactsDetailsEditActivity1.this);
                            waitDialog.setCancelable(false);
                        }
                        waitDialog.show();
                        new SaveContactThread(needMove, type, false).start();
                    }
                });
                msg1.setNegativeButton(R.string.pull_in_convert_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ClickDebounce.isFastDoubleClick()) {
                            return;
                        }
                        if (waitDialog == null) {
                            waitDialog = new LoadingDialog(ContactsDetailsEditActivity1.this);
                            waitDialog.setCancelable(false);
                        }
                        waitDialog.show();
                        new SaveContactThread(needMove, type, false).start();
                    }
                });
                msg1.show();
                break;
            default:
                break;
        }
    }

    /**
     * Validate the inputs and if valid write the contact.
     */
    public final void saveContact() {
        SoftInputUtil.hideKeyboard(ContactsDetailsEditActivity1.this);
        // When every field is blank nothing is saved and the screen stays open.
        if (hasInput()) {
            progressDialog = new LoadingDialog(ContactsDetailsEditActivity1.this);
            showProgressDialog(progressDialog, ContactsDetailsEditActivity1.this);
            // showProgressDialog makes the dialog cancelable; this line sets it back to not
            // cancelable after it is shown.
            progressDialog.setCancelable(false);
            // The save runs off the UI thread; message 0 then finishes the screen on the UI
            // thread.
            Thread saveASyncThread = new Thread() {
                @Override
                public void run() {
                    saveContactData();
                    uiHandler.sendEmptyMessage(0);
                }
            };
            saveASyncThread.start();
        }
    }

    /**
     * Only id 2 builds a dialog: the delete confirmation.
     */
    public void showContactDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                final MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.contacts_context_menu_delete);
                dialog.setMessage(R.string.contacts_delete_context);
                dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabling the button stops a second tap from starting another delete
                        // before the dialog closes.
                        v.setEnabled(false);
                        deleteContact();
                        dialog.dismiss();
                    }
                });
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.show();
                break;
            default:
                break;
        }
    }

    public final void showProgressDialog(final LoadingDialog dialog, final Context cx) {
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Shows the shared wait dialog and runs the delete on RefreshGroupsThread, which posts
     * msgSaveDone when done.
     */
    public final void deleteContact() {
        if (waitDialog == null) {
            waitDialog = new LoadingDialog(ContactsDetailsEditActivity1.this);
            waitDialog.setCancelable(false);
        }
        waitDialog.show();
        new RefreshGroupsThread().start();
    }

    /**
     * Move worker: ContactsUpdateUtil.updatePhoto returns the new id, and a value above 0 counts
     * as success. On success without needMove the old id is removed from the active contacts, and
     * a matched friend is moved to the new id with the hidden flag. A -2 message then reports
     * fromType and hasMove.
     */
    public class SaveContactThread extends Thread {
        public boolean notifyUser = false;
        public boolean needMove;
        public int fromType;

        public SaveContactThread(boolean moveDst, int fromType, boolean notifyUser) {
            this.needMove = moveDst;
            this.fromType = fromType;
            this.notifyUser = notifyUser;
        }

        @Override
        public void run() {
            ArrayList<Friend> friends = MatchedFriendTable.getFriendsByAuthorityId(UserSession.getInstance()
                    .getCurrentUserId(),
                ContactsDetailsEditActivity1.this);
            // The matched friend is found by the id held before the update, while it still
            // matches.
            Friend matchedFriend = findFriendByContactId(friends, contactInfo.contactId);
            // Keeps the id from before the update; it is the id removed from the active contacts.
            long l = contactInfo.contactId;
            long id = ContactsUpdateUtil.updatePhoto(contactInfo, this.needMove, ContactsDetailsEditActivity1.this);
            if (!this.needMove && id > 0 && UserSession.getInstance().getActiveContacts() != null) {

                UserSession.getInstance().getActiveContacts().removeById(l);
            }

            if (matchedFriend != null && id > 0) {
                MatchedFriendTable.updateLocalIdAndHidden(matchedFriend.id, id, this.needMove, ContactsDetailsEditActivity1.this);
                Message matchedFriendMsg = uiHandler.obtainMessage();
                matchedFriendMsg.what = 819;
                uiHandler.sendMessage(matchedFriendMsg);
            }

            boolean hasMove = false;
            if (id > 0 && !this.needMove && contactInfo.numbers != null) {
                for (int i = 0; i < contactInfo.numbers.size(); i++) {
                    String number = contactInfo.numbers.get(i).number;
                }
            }
            Message msg = uiHandler.obtainMessage();
            msg.what = -2;
            msg.arg1 = notifyUser ? 1 : 0;
            Bundle b = new Bundle();
            b.putInt("fromType", fromType);
            // hasMove is true exactly when the update returned a positive id.
            b.putBoolean("hasMove", id > 0 ? true : hasMove);
            msg.setData(b);
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Update the database with the edited contact.
     */
    public final boolean saveContactData() {
        byte[] contactPhoto = null;
        // The lists are cleared first because collectContactInfo appends numbers and the address
        // to them.
        clearContactFields(contactInfo);
        collectContactInfo(contactInfo);
        // The photo is resolved before save; a null result means no photo, so the stored photo and
        // the cached file for contactId are deleted after saving.
        contactPhoto = getPhotoBytesIfKept(contactInfo);
        contactInfo.save(this);

        if (contactPhoto != null) {
            contactInfo.setPhoto(contactPhoto, this);
        } else {
            contactInfo.delete2(this);
            PhotoUtil.deleteCachedPhoto(this, contactId);
        }

        ContactList contactList = appService.getContacts();
        // The in-memory entry is updated in place so lists show the new name without a reload;
        // getById is expected to find the contact.
        Contact con = contactList.getById(contactInfo.contactId);

        /**
         * This is the new contact display information.
         */
        con.firstName = contactInfo.firstName;
        con.lastName = contactInfo.lastName;
        con.numbers = contactInfo.numbers;
        con.friendId = contactInfo.friendId;
        con.modifyTime = 0;
        // A non-empty display name is cleared and the new sort key copied, then the whole list is
        // re-sorted so the renamed contact moves to its new place.
        if (!"".equals(con.displayName)) {
            con.displayName = "";
            con.sortKey = contactInfo.sortKey;
            Collections.sort(contactList);
        }
        return true;
    }

    public final byte[] getPhotoBytesIfKept(Contact contact) {
        // Returns null when the photo was removed, which saveContactData treats as delete.
        return headRemoved ? null : getPhotoBytes(contact);
    }

    public final byte[] getPhotoBytes(Contact con) {
        byte[] contactPhoto;

        // A new cropped bitmap is encoded as JPEG and written with headPath under the contact's
        // account id; otherwise the stored bytes are loaded, which may be null when there is no
        // photo.
        if (headBitmap != null) {
            contactPhoto = BitmapUtils2.toJpegBytes(headBitmap);
            contactInfo.savePhoto(contactPhoto, headPath, ContactsDetailsEditActivity1.this, con.accountId);
        } else {// get the exist photo
            contactPhoto = contactInfo.loadPhotoBytes(ContactsDetailsEditActivity1.this);
        }

        return contactPhoto;
    }

    /**
     * Each list is emptied, or created when null, so collectContactInfo can append; the note
     * becomes empty in both branches.
     */
    public final void clearContactFields(ContactDetails con) {

        if (con.numbers != null) {
            con.numbers.clear();
        } else {
            con.numbers = new ArrayList<PhoneNumber2>();
        }
        if (con.emails != null) {
            con.emails.clear();
        } else {
            con.emails = new ArrayList<PhoneNumber2>();
        }
        if (con.ims != null) {
            con.ims.clear();
        } else {
            con.ims = new ArrayList<PhoneNumber2>();
        }
        if (con.addresses != null) {
            con.addresses.clear();
        } else {
            con.addresses = new ArrayList<app.contacts.ContactRow>();
        }
        if (con.events != null) {
            con.events.clear();
        } else {
            con.events = new ArrayList<>();
        }
        if (con.note != null) {
            con.note = "";
        } else {
            con.note = new String();
        }
    }

    /**
     * Returns true at the first non-blank value: first name, then last name (app-store contacts
     * only), then any row's value field. Example: a system contact with only a last name gives
     * false, so Done stays hidden and saveContact does nothing.
     */
    public final boolean hasInput() {

        if (!"".equals(firstNameEdit.getText().toString().trim())) {

            return true;
        }
        if ((fromContacts) && !"".equals(lastNameEdit.getText().toString().trim())) {

            return true;
        }
        if (phoneRows != null && !phoneRows.isEmpty()) {
            for (ContactRow row : phoneRows) {

                if (!"".equals(row.valueEdit.getText().toString().trim())) {

                    return true;
                }
            }
        }
        if (emailRows != null && !emailRows.isEmpty()) {
            for (ContactRow row : emailRows) {

                if (!"".equals(row.valueEdit.getText().toString().trim())) {

                    return true;
                }
            }
        }
        if (websiteRows != null && !websiteRows.isEmpty()) {
            for (ContactRow row : websiteRows) {

                if (!"".equals(row.valueEdit.getText().toString().trim())) {
                    return true;
                }
            }
        }
        if (socialRows != null && !socialRows.isEmpty()) {
            for (ContactRow row : socialRows) {
                if (!"".equals(row.valueEdit.getText().toString().trim())) {
                    return true;
                }
            }
        }
        if (dateRows != null && !dateRows.isEmpty()) {
            for (ContactRow row : dateRows) {
                if (!"".equals(row.valueEdit.getText().toString().trim())) {
                    return true;
                }
            }
        }
        if (noteRows != null && !noteRows.isEmpty()) {
            for (ContactRow row : noteRows) {
                if (!"".equals(row.valueEdit.getText().toString().trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Receives the text chosen in showPicker: a label name, or a date written as year-month-day.
     */
    public interface ValuePickedCallback {
        void onValueSelected(String text);
    }

    /**
     * One editable row of contact data (phone, email, date, ...).
     */
    public class ContactRow {

        /**
         * Category code, choosing the row list, the label table and the input style in bindRow.
         */
        public int type;

        /**
         * Id of the row's label within typeOptions.get(type); it is replaced when the user picks
         * another label.
         */
        public int optionId;

        /**
         * Inflated with no parent; addRow attaches phone rows to phoneContainer.
         */
        public View rowView;

        public TextView labelView;

        /**
         * Holds the value for date rows, which hide valueEdit and show this view instead.
         */
        public TextView secondaryLabel;

        public EditText valueEdit;

        /**
         * Tapping it removes this row through removeRow.
         */
        public ImageView pickButton;

        /**
         * Shared by the label, secondary label and button of one row. The tapped view is disabled
         * while handled and enabled again right after, because showPicker only shows the dialog
         * and returns.
         */
        public View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ClickDebounce.isFastDoubleClick()) {
                    return;
                }
                v.setEnabled(false);
                switch (v.getId()) {
                    case R.id.add_contact_item_mobile_textview:
                        // After a label pick, the id is looked up by name and stored in optionId,
                        // then bindRow refreshes label and hint.
                        showPicker(type, new ValuePickedCallback() {
                            @Override
                            public void onValueSelected(String value) {
                                labelView.setText(value);
                                int typeId = typeOptions.get(type).getIdByName(value);
                                optionId = typeId;
                                bindRow();
                            }
                        }, null);
                        break;

                    case R.id.add_contact_item_mobile_textview2:
                        // Passes the current text so the date picker opens on the stored date
                        // instead of today.
                        showPicker(type, new ValuePickedCallback() {
                            @Override
                            public void onValueSelected(String value) {
                                secondaryLabel.setText(value);
                            }
                        }, ((TextView) v).getText().toString().trim());
                        break;

                    case R.id.add_contact_item_mobile_Button:
                        removeRow(ContactRow.this);
                        break;
                }
                v.setEnabled(true);
            }
        };

        /**
         * typeOptions must be loaded first, since the constructor ends with bindRow, which reads
         * the table for this type.
         */
        public ContactRow(int type, int optionId) {
            this.type = type;
            this.optionId = optionId;
            this.rowView = getLayoutInflater().inflate(R.layout.add_contact_item, null);
            this.labelView = (TextView) rowView.findViewById(R.id.add_contact_item_mobile_textview);
            this.secondaryLabel = (TextView) rowView.findViewById(R.id.add_contact_item_mobile_textview2);
            this.valueEdit = (EditText) rowView.findViewById(R.id.add_contact_item_mobile_edittext);
            this.valueEdit.addTextChangedListener(nameWatcher);
            this.pickButton = (ImageView) rowView.findViewById(R.id.add_contact_item_mobile_Button);
            this.pickButton.setOnClickListener(clickListener);
            bindRow();
        }

        /**
         * Note rows (type 4) use fixed strings. Other types show the label name for optionId, or
         * "other" when it has none, with the table's current value as hint. Date rows swap
         * valueEdit for secondaryLabel and disable the label picker; phone and email rows get
         * matching keyboards.
         */
        public final void bindRow() {
            if (type != 4) {
                String rowLabel = typeOptions.get(type).getNameById(optionId);
                String currentTipType = typeOptions.get(type).current;
                if (rowLabel == null) {
                    rowLabel = getResources().getString(R.string.im_tip_other);
                }
                labelView.setText(rowLabel);
                valueEdit.setHint(currentTipType);
                labelView.setOnClickListener(clickListener);
                switch (type) {
                    case 5:
                        labelView.setOnClickListener(null);
                        secondaryLabel.setOnClickListener(clickListener);
                        valueEdit.setVisibility(View.GONE);
                        secondaryLabel.setVisibility(View.VISIBLE);
                        secondaryLabel.setHint(currentTipType);
                        break;
                    case 0:
                        valueEdit.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
                        break;
                    case 1:
                        valueEdit.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                            | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        break;
                }
            } else {
                String tips = getResources().getString(R.string.note_tip_signin);
                String other = getResources().getString(R.string.add_contact_other);
                valueEdit.setHint(other);
                labelView.setText(tips);
            }

        }
    }

    /**
     * Type 5 opens a date picker, any other type a list of names from typeOptions. A value is
     * split on "-" into year, month and day: a month part of 3 becomes 2 because DatePickerDialog
     * months start at zero. A value without three numeric parts makes the parse throw.
     */
    public final void showPicker(final int type, final ValuePickedCallback callback, String value) {
        if (type == 5) {
            if (TextUtil.isEmpty(value)) {
                Calendar calendar = Calendar.getInstance();
                pickYear = calendar.get(Calendar.YEAR);
                pickMonth = calendar.get(Calendar.MONTH);
                pickDay = calendar.get(Calendar.DAY_OF_MONTH);
            } else {
                String array[] = value.split("-");
                pickYear = Integer.parseInt(array[0]);
                pickMonth = Integer.parseInt(array[1]) - 1;
                pickDay = Integer.parseInt(array[2]);
            }
            new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    pickYear = year;
                    // The picker's zero-based month is moved back to one-based and padded:
                    // monthOfYear 2 becomes "03", and day 7 becomes "07".
                    pickMonth = monthOfYear + 1;
                    pickDay = dayOfMonth;
                    String month = pickMonth < 10 ? "0" + pickMonth : "" + pickMonth;
                    String day = pickDay < 10 ? "0" + pickDay : "" + pickDay;
                    String date = "" + pickYear + "-" + month + "-" + day;
                    callback.onValueSelected(date);
                }
            }, pickYear, pickMonth, pickDay).show();
        } else {
            new AlertDialog.Builder(this)
                .setTitle(R.string.please_choose)
                .setItems(getOptionNames(type),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The tapped index goes through getOptionName, so a null name reaches
                            // the callback as the "other" string.
                            callback.onValueSelected(getOptionName(type, which));
                        }
                    })
                .show();
        }
    }

}
