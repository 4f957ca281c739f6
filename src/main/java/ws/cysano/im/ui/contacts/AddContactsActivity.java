/*
 * Collects a new contact's names, phone rows, address, dates, IM handles, note and photo from a
 * form, then saves it either to the app's hidden contact list or, when the "Contacts" extra is
 * true, through SystemContacts. onCreate runs initViews, then initData, then bindListeners,
 * because initData fills views that initViews found and needs typeMap before it builds the first
 * phone row. Each edit in a watched field calls hasInput to show or hide the Done button. Tapping
 * Done goes through validateAndSave to saveContact, whose worker thread builds the record with
 * createContactEntry and posts message 3 (success) or 4 (failure) to the handler. Choosing a photo
 * chains camera or album, then crop, then onActivityResult, which leaves the bytes in faceData for
 * the save.
 */
package ws.cysano.im.ui.contacts;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.AnalyticsReporter;
import app.call.intercept.BroadcastSender;
import app.briveto.codec.PhoneNumberUtils;
import j.a.a.k.i.callback.ContactActionListener;
import app.contacts.search.ContactSearchUtils;
import app.ui.dialog.MessageDialog;
import app.session.UserSession;
import app.contacts.Contact;
import app.contacts.ContactDetails;
import app.contacts.ContactList;
import app.contacts.PhoneNumber2;
import app.contacts.SystemContacts;
import app.crypto2.Md5Hasher;
import j.a.a.g.model.Country;
import j.a.a.g.model.IdNameRegistry;
import app.permission.PermissionManager;
import app.util.BitmapUtils;
import app.util.ClickDebounce;
import app.util.ContactLabels;
import app.util.Logger;
import app.util.LoadingDialog;
import app.util.PhoneCallUtil;
import app.util.PhoneNumberHelper;
import app.util.PremiumDialogs;
import app.util.PhotoUtil;
import app.util.SoftInputUtil;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.others.CountryListActivity;
import ws.cysano.im.ui.others.CropPictureActivity;
import ws.cysano.im.ui.view.BaseActivity;
import static app.phone.PhoneNumberUtils.getCountryCode;
import static app.chat.util.PhotoUtil.scanAndDeleteDuplicate;

public class AddContactsActivity extends BaseActivity implements OnClickListener {
    /**
     * Keys of typeMap: 1 selects the homepage labels used by homepageView and by the
     * details.emails entry; the pickers also use 2 for IM labels and 3 for address labels.
     */
    public final int homepageType = 1;
    // true: the contact is saved to the system contacts instead of the hidden list
    public boolean contactsMode = false;
    /**
     * 5 is both the date kind in typeMap and the value that makes showPicker open a date picker
     * instead of a list.
     */
    public final int birthdayType = 5;

    /**
     * Request codes checked in onActivityResult; the country list (1) and the photo option result
     * (5) are matched there as literals instead.
     */
    public final int takePhotoRequest = 6;
    public final int choosePhotoRequest = 7;
    public final int cropRequest = 8;
    /**
     * Last "result" string from a request-5 result; onActivityResult acts on takePhoto,
     * choosePhoto or deletePhoto.
     */
    public String lastResultValue;
    public TextView titleText;
    public RelativeLayout titleRightLayout;
    /**
     * Scratch date shared with showPicker: month is zero-based while the dialog is open and
     * one-based after a date has been set.
     */
    public int year;
    public int month;
    public int day;
    /**
     * Progress dialog shown by saveContact; dismissLoadingDialog3 closes it on either handler
     * message or in onDestroy.
     */
    public LoadingDialog loadingDialog8;
    public EditText firstNameEdit, lastNameEdit;
    public LinearLayout phoneContainer;
    /**
     * The most recently added phone row; initData uses it to prefill the passed number.
     */
    public ContactRow newRow;
    /**
     * These lists stay null until initData runs, which is why hasInput null-checks each of them.
     */
    public List<ContactRow> phoneRows = null;
    public List<ContactRow> emailRows = null;
    public List<ContactRow> socialRows = null;
    public List<ContactRow> dateRows = null;
    /**
     * Path of the avatar image: a new archive path for the camera, the resolved album path, or the
     * per-id cache path set during a hidden save; it becomes null after the photo is removed.
     */
    public String headPath;
    public UserSession manager;
    public ContactList contacts;
    public ImageView headImage;
    public TextView titleRightView;
    public ImageView addPhoneButton;
    public String phoneNumber;
    public TextView homepageView;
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
    public EditText messageEdit;
    public TextView messageNameView;
    public EditText noteEdit;
    public EditText homepageItemEdit;
    /**
     * Id of the saved contact; the handler sets it from the message bundle and finishWithResult
     * returns it.
     */
    public long contactId;
    /**
     * Cropped avatar bytes from the crop result; while this is null, the save writes no photo.
     */
    public byte[] faceData;

    /**
     * Label registries per row kind, loaded by ContactLabels.getTipLabels in initData; every
     * getIdByName and getNameById lookup in this class depends on it.
     */
    public Map<Integer, IdNameRegistry> typeMap = null;

    /**
     * Turns a kind's label names into an array for the list dialog. The positions match getType,
     * so a dialog click index maps back to the same name. The kind must be a key of typeMap;
     * otherwise get returns null and the call throws NullPointerException.
     */
    public final String[] getTypes(int type) {
        return typeMap.get(type).getNames().toArray(new String[0]);
    }

    public final String getType(int i, int position) {
        return typeMap.get(i).getNames().get(position);
    }

    /**
     * Needs initViews to have run first, since it writes titleText and adds the first phone row to
     * phoneContainer. If there is no contact list, the activity finishes at once and nothing else
     * is set up.
     */
    public final void initData() {
        manager = UserSession.getOrCreate(this);
        contacts = manager.getContacts();
        if (contacts == null) {
            finish();
            return;
        }
        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra("number");
        contactsMode = intent.getBooleanExtra("Contacts", false);
        if (contactsMode) {
            titleText.setText(R.string.pull_in_add_a_hidden);
        } else {
            titleText.setText(R.string.pull_in_add_a_hidden);
        }

        // The lists must exist before nextItemType and addItem read them on the lines below.
        phoneRows = new ArrayList<ContactRow>();
        emailRows = new ArrayList<ContactRow>();
        socialRows = new ArrayList<ContactRow>();
        dateRows = new ArrayList<ContactRow>();
        typeMap = ContactLabels.getTipLabels(this);
        // With no rows yet, nextItemType returns the first phone type id.
        newRow = new ContactRow(0, nextItemType(0));
        addItem(newRow);
        // prefill the first phone field with the passed number
        if (!TextUtil.isEmpty(phoneNumber)) {
            newRow.valueEdit.setText(phoneNumber);
        }
    }

    /**
     * First number of the saved contact. It is written on the save thread, and the handler reads
     * it to decide what finishWithResult returns; a failure clears it.
     */
    public String savedPhone;

    /**
     * Each label view opens showPicker for its kind. For list kinds, the picked name becomes the
     * view text and its id becomes the view tag. The birthday and anniversary views instead
     * receive a yyyy-MM-dd string from the date picker. The country view starts
     * CountryListActivity with request code 1, passing the current country; the choice comes back
     * through onActivityResult.
     */
    public void bindListeners() {
        homepageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(homepageType, new OnValuePickedListener() {
                    @Override
                    public void onValuePicked(String type) {
                        homepageView.setText(type);
                        // save the type id to tag
                        homepageView.setTag(typeMap.get(homepageType).getIdByName(type));
                    }
                }, null);
            }
        });

        addressView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(3, new OnValuePickedListener() {
                    @Override
                    public void onValuePicked(String type) {
                        addressView.setText(type);
                        // save the type id to tag
                        addressView.setTag(typeMap.get(3).getIdByName(type));
                    }
                }, null);
            }
        });

        birthdayView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // time is null here, so the picker opens on today's date.
                showPicker(birthdayType, new OnValuePickedListener() {
                    @Override
                    public void onValuePicked(String type) {
                            birthdayView.setText(type);
                    }
                }, null);
            }
        });

        anniversaryView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(birthdayType, new OnValuePickedListener() {
                    @Override
                    public void onValuePicked(String type) {
                        anniversaryView.setText(type);
                    }
                }, null);
            }
        });

        socialNameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(2, new OnValuePickedListener() {
                    @Override
                    public void onValuePicked(String type) {
                        socialNameView.setText(type);
                        // save the type id to tag
                        socialNameView.setTag(typeMap.get(2).getIdByName(type));
                    }
                }, null);
            }
        });

        messageNameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(2, new OnValuePickedListener() {
                    @Override
                    public void onValuePicked(String type) {
                        messageNameView.setText(type);
                        // save the type id to tag
                        messageNameView.setTag(typeMap.get(2).getIdByName(type));
                    }
                }, null);
            }
        });

        countryView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddContactsActivity.this, CountryListActivity.class);
                intent.putExtra("tag", "AddContactsActivity");
                intent.putExtra("country", country);
                startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * Done starts disabled and is enabled only when nameWatcher sees input. The first and last
     * name fields share nameWatcher with every phone row, so any edit re-checks the Done state.
     */
    public final void initViews() {
        titleRightLayout = (RelativeLayout) findViewById(R.id.common_title_right_rl);
        titleRightLayout.setEnabled(false);

        titleText = (TextView) findViewById(R.id.common_title_tv);
        titleRightView = (TextView) findViewById(R.id.title_right_view);
        titleRightView.setText("Done");

        firstNameEdit = (EditText) findViewById(R.id.add_contact_first_name_textview);
        firstNameEdit.addTextChangedListener(nameWatcher);

        headImage = (ImageView) findViewById(R.id.contacts_details_edit_head_image);
        headImage.setOnClickListener(this);
        homepageView = (TextView) findViewById(R.id.homepage_view);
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
        messageEdit = (EditText) findViewById(R.id.message_view);
        messageNameView = (TextView) findViewById(R.id.message_name_view);
        noteEdit = (EditText) findViewById(R.id.note_view);
        homepageItemEdit = (EditText) findViewById(R.id.homepage_item_view);

        lastNameEdit = (EditText) findViewById(R.id.add_contact_item_last_name_edittext);
        lastNameEdit.addTextChangedListener(nameWatcher);

        phoneContainer = (LinearLayout) findViewById(R.id.add_contact_phone_linearlayout);
        addPhoneButton = (ImageView) findViewById(R.id.add_contact_phone_add_Imageview);
        addPhoneButton.setOnClickListener(this);
    }

    /**
     * Returns RESULT_OK with the saved contactId; the InvitePhone extra is added only for a
     * non-empty number.
     */
    public final void finishWithResult(String phone) {
        Intent intent = new Intent(AddContactsActivity.this, FriendActivity.class);
        intent.putExtra("contactId", contactId);
        if (!TextUtil.isEmpty(phone)) {
            intent.putExtra("InvitePhone", phone);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Builds a ContactDetails from the form and stores it: hidden mode adds it to the app contact
     * list, and system mode hands it to SystemContacts. It runs on saveContact's worker thread,
     * which reads the result as a Contact and treats a contactId above zero as success.
     */
    public final ContactDetails createContactEntry() {
        ContactDetails details = new ContactDetails();

        details.firstName = firstNameEdit.getText().toString().trim();
        details.lastName = lastNameEdit.getText().toString().trim();

        details.numbers = new ArrayList<PhoneNumber2>();
        // Each phone row with at least one digit becomes a number; rows left empty after
        // keepDigits are skipped.
        for (ContactRow phoneElem : phoneRows) {
            Md5Hasher md5Hasher = new Md5Hasher();
            String number = PhoneNumberUtils.keepDigits(phoneElem.valueEdit.getText().toString().trim());
            if (!TextUtil.isEmpty(number)) {
                PhoneNumber2 p = new PhoneNumber2();
                p.typeCode = phoneElem.typeIndex;
                // In the CN domain, a number starting with 1 gets the 86 prefix; for example,
                // "13800000000" is stored as "8613800000000".
                if (number.startsWith("1") && "CN".equals(PhoneCallUtil.getDomainName(this))) {
                    number = "86" + number;
                }
                p.number = number;
                // searchKey holds two MD5 strings joined by a space. The first covers all the
                // digits; the second covers the digits left after stripCountryCode removes the
                // code that getCountryCode found.
                String digit = PhoneNumberHelper.extractDigits(number);
                if (!TextUtil.isEmpty(digit)) {
                    String fullHash = md5Hasher.md5ToString(digit.getBytes());
                    String nationalHash = md5Hasher.md5ToString(PhoneNumberHelper.stripCountryCode(digit, getCountryCode(digit)).getBytes());
                    nationalHash = " " + nationalHash;
                    p.searchKey = fullHash + nationalHash;
                }
                details.numbers.add(p);
            }
        }
        details.emails = new ArrayList<PhoneNumber2>();
        // The homepage field becomes one entry in details.emails. Its typeCode is the id of the
        // label shown in homepageView, or stays at its default when that text matches no label.
        if (!TextUtils.isEmpty(homepageItemEdit.getText())) {
            String emailStr = homepageItemEdit.getText().toString().trim();
            PhoneNumber2 p = new PhoneNumber2();
            if (typeMap.get(homepageType).getIdByName(homepageView.getText().toString()) != null) {
                p.typeCode = typeMap.get(homepageType).getIdByName(homepageView.getText().toString());
            }
            p.number = emailStr;
            details.emails.add(p);
        }
        // One address row is always built. Its rowId is the id of the label in addressView. Its
        // firstName carries the parts as JSON under street, city, country, postCode and region,
        // each key present only when its field has text.
        details.addresses = new ArrayList<app.contacts.ContactRow>();
        app.contacts.ContactRow addressRow = new app.contacts.ContactRow();
        if (typeMap.get(3).getIdByName(addressView.getText().toString()) != null) {
            addressRow.rowId = typeMap.get(3).getIdByName(addressView.getText().toString());
        }
        // If building the JSON throws, the catch skips adding the address row and the save carries
        // on.
        try {
            JSONObject addressObject = new JSONObject();
            if (!TextUtils.isEmpty(streetEdit.getText())) {
                addressObject.put("street", streetEdit.getText().toString());
            }
            if (!TextUtils.isEmpty(cityEdit.getText())) {
                addressObject.put("city", cityEdit.getText().toString());
            }
            if (!TextUtils.isEmpty(countryView.getText())) {
                addressObject.put("country", countryView.getText().toString());
            }
            if (!TextUtils.isEmpty(zipEdit.getText())) {
                addressObject.put("postCode", zipEdit.getText().toString());
            }
            if (!TextUtils.isEmpty(stateEdit.getText())) {
                addressObject.put("region", stateEdit.getText().toString());
            }
            addressRow.firstName = addressObject.toString();

            details.addresses.add(addressRow);
        } catch (Exception ex) {
        }

        // Dates are stored as the picker's yyyy-MM-dd text with the platform event type codes;
        // only the birthday entry also sets category 5.
        details.events = new ArrayList<PhoneNumber2>();
        if (!TextUtils.isEmpty(birthdayView.getText())) {
            PhoneNumber2 p = new PhoneNumber2();
            p.typeCode = android.provider.ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
            p.category = 5;
            p.number = birthdayView.getText().toString();
            details.events.add(p);
        }
        if (!TextUtils.isEmpty(anniversaryView.getText())) {
            PhoneNumber2 p = new PhoneNumber2();
            p.typeCode = android.provider.ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY;
            p.number = anniversaryView.getText().toString();
            details.events.add(p);
        }

        // Each IM entry uses the id of its picked label. When the label text matches no id, the
        // first field falls back to -1 and the second to -2.
        details.ims = new ArrayList<PhoneNumber2>();
        if (!TextUtils.isEmpty(socialEdit.getText())) {
            PhoneNumber2 p = new PhoneNumber2();
            if (typeMap.get(2).getIdByName(socialNameView.getText().toString()) != null) {
                p.typeCode = typeMap.get(2).getIdByName(socialNameView.getText().toString());
            } else {
                p.typeCode = -1;
            }
            p.number = socialEdit.getText().toString();
            details.ims.add(p);
        }
        if (!TextUtils.isEmpty(messageEdit.getText())) {
            PhoneNumber2 p = new PhoneNumber2();
            if (typeMap.get(2).getIdByName(messageNameView.getText().toString()) != null) {
                p.typeCode = typeMap.get(2).getIdByName(messageNameView.getText().toString());
            } else {
                p.typeCode = -2;
            }
            p.number = messageEdit.getText().toString();
            details.ims.add(p);
        }
        if (!TextUtils.isEmpty(noteEdit.getText())) {
            details.note = noteEdit.getText().toString();
        }

        // Friend matching runs before the record is stored, so the stored record already carries
        // friendId.
        fillFriendId(details, this);
        // In system mode the record goes to SystemContacts and is marked non-local. Otherwise it
        // is tagged with the current user's account id, added to the hidden list and marked local.
        if (contactsMode) {
            SystemContacts.getDetailId(this, details);
            details.local = false;
        } else {
            details.accountId = UserSession.getOrCreate(this).getCurrentUserId();
            contacts.addContact(details.firstName, "", details.lastName, null, details, details, this);
            details.local = true;
        }
        return details;
    }

    /**
     * isPrivate picks the lookup: the hidden list by id, or a system contact by id. Nothing is
     * written when there are no cropped bytes or when the lookup returns null.
     */
    public final void uploadAvatar(long id, boolean isPrivate) {
        Contact contact = isPrivate ? contacts.getById(id) : SystemContacts.getSimpleContact(this, id);
        if (faceData != null && contact != null) {
            contact.setPhoto(faceData, this);
        }
    }

    /**
     * For birthdayType this opens a date picker; every other kind opens a list of that kind's
     * label names. A given time must be yyyy-MM-dd with numeric parts, since each part goes
     * through Integer.parseInt. An empty or null time starts the picker at today.
     */
    public final void showPicker(final int type, final OnValuePickedListener listener, String time) {
        if (type == birthdayType) {
            if (TextUtil.isEmpty(time)) {
                Calendar calendar = Calendar.getInstance();
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
            } else {
                String[] times = time.split("-");
                year = Integer.parseInt(times[0]);
                // DatePickerDialog takes a zero-based month, so "03" becomes 2.
                month = Integer.parseInt(times[1]) - 1;
                day = Integer.parseInt(times[2]);
            }
            new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int yearAt, int monthOfYearAt, int dayOfMonthAt) {
                    year = yearAt;
                    // Back to a one-based, zero-padded month: monthOfYear 2 gives month 3 and the
                    // string "03", and day 7 gives "07".
                    month = monthOfYearAt + 1;
                    day = dayOfMonthAt;

                    String monthStr = month < 10 ? "0" + month : "" + month;
                    String dayStr = day < 10 ? "0" + day : "" + day;
                    String date = year + "-" + monthStr + "-" + dayStr;
                    listener.onValuePicked(date);
                }
            }, year, month, day).show();
        } else {
            // The clicked index is mapped back to a name through getType, which reads the same
            // list that getTypes shows.
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.please_choose);
            builder.setItems(getTypes(type), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String value = getType(type, which);
                    listener.onValuePicked(value);
                }
            }).show();
        }
    }

    /**
     * Receives a picked label name, or a yyyy-MM-dd string from the date picker.
     */
    public interface OnValuePickedListener {
        public void onValuePicked(String value);
    }

    /**
     * The window has no title bar; the layout supplies its own title views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_contact);
        initViews();
        initData();
        bindListeners();
    }

    /**
     * Closes any open progress dialog before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        dismissLoadingDialog3();
        super.onDestroy();
    }

    /**
     * Hides the soft keyboard whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        SoftInputUtil.hideKeyboard(this);
    }

    /**
     * True once a cropped photo is set and false after removal; it is passed to the photo options
     * dialog.
     */
    public boolean avatarChanged = false;

    /**
     * One inflated form row of a kind: a type label, a value field (or, for dates, a second label)
     * and a delete button. Its typeIndex is what createContactEntry stores as the typeCode for
     * phone rows.
     */
    public class ContactRow {
        public TextView typeLabel;
        public TextView secondaryLabel;
        public EditText valueEdit;
        public ImageView deleteButton;
        // row kind, a key of typeMap
        public int kind;
        // type id within the kind
        public int typeIndex;
        public View rowView;

        /**
         * Inflates the row without a parent; addItem later puts phone rows into phoneContainer.
         * valueEdit shares nameWatcher, so its text counts toward the Done state.
         */
        public ContactRow(int kind, int typeIndex) {
            this.kind = kind;
            this.typeIndex = typeIndex;
            rowView = getLayoutInflater().inflate(R.layout.add_contact_item, null);
            typeLabel = (TextView) rowView.findViewById(R.id.add_contact_item_mobile_textview);
            secondaryLabel = (TextView) rowView.findViewById(R.id.add_contact_item_mobile_textview2);
            valueEdit = (EditText) rowView.findViewById(R.id.add_contact_item_mobile_edittext);
            valueEdit.addTextChangedListener(nameWatcher);
            deleteButton = (ImageView) rowView.findViewById(R.id.add_contact_item_mobile_Button);
            deleteButton.setOnClickListener(clickListener);
            bindRow();
        }

        /**
         * Kind 4 shows fixed resource strings and has no picker. Other kinds show the name for
         * typeIndex, use the registry's current text as the hint and let the label open the
         * picker. Date rows (kind 5) hide the edit field and make the second label the tappable
         * value; phone rows (kind 0) get phone input.
         */
        public final void bindRow() {
            if (kind != 4) {
                String pn = typeMap.get(kind).getNameById(typeIndex);
                String pn2 = typeMap.get(kind).current;
                typeLabel.setText(pn);
                valueEdit.setHint(pn2);
                typeLabel.setOnClickListener(clickListener);
                if (kind == 5) {
                    // Date rows are picked through the second label, so the type label's listener
                    // is removed.
                    typeLabel.setOnClickListener(null);
                    secondaryLabel.setOnClickListener(clickListener);
                    valueEdit.setVisibility(View.GONE);
                    secondaryLabel.setVisibility(View.VISIBLE);
                    secondaryLabel.setHint(pn2);

                }
                if (kind == 0) {
                    valueEdit.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
                }
            } else {
                String tapTip = getResources().getString(R.string.note_tip_signin);
                String value = getResources().getString(R.string.add_contact_other);
                valueEdit.setHint(value);
                typeLabel.setText(tapTip);
            }
        }

        /**
         * Shared by the type label, the second label and the delete button, which are told apart
         * by view id; fast double taps are dropped.
         */
        public OnClickListener clickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ClickDebounce.isFastDoubleClick()) {
                    return;
                }
                switch (v.getId()) {
                    case R.id.add_contact_item_mobile_textview:
                        showPicker(kind, new OnValuePickedListener() {
                            public void onValuePicked(String value) {
                                typeLabel.setText(value);
                                // Stores the id of the picked name and redraws the row so the
                                // label and hint match.
                                typeIndex = typeMap.get(kind).getIdByName(value);
                                bindRow();
                            }
                        }, null);
                        break;
                    case R.id.add_contact_item_mobile_textview2:
                        // The label's current text seeds the date picker, so it must be empty or
                        // yyyy-MM-dd.
                        String time = ((TextView) v).getText().toString().trim();
                        showPicker(kind, new OnValuePickedListener() {
                            public void onValuePicked(String value) {
                                secondaryLabel.setText(value);
                            }
                        }, time);
                        break;
                    case R.id.add_contact_item_mobile_Button:
                        // Takes the row out of its list and, for phone rows, out of the layout.
                        removeItem(ContactRow.this);
                        break;
                }
            }
        };

    }

    /**
     * Returns true as soon as a tracked field has non-blank text: the first name, the last name
     * (hidden mode only) or any row value. The address, date, IM, note and homepage fields are not
     * checked, so text in them alone does not enable Done.
     */
    public final boolean hasInput() {


        if (!"".equals(firstNameEdit.getText().toString().trim())) {
            return true;
        }
        if (!contactsMode && !"".equals(lastNameEdit.getText().toString().trim())) {
            return true;
        }

        if (phoneRows != null && !phoneRows.isEmpty()) {
            for (ContactRow ContactRow : phoneRows) {
                if (!"".equals(ContactRow.valueEdit.getText().toString().trim())) {
                    return true;
                }
            }
        }

        if (emailRows != null && !emailRows.isEmpty()) {
            for (ContactRow ContactRow : emailRows) {
                if (!"".equals(ContactRow.valueEdit.getText().toString().trim())) {
                    return true;
                }
            }
        }

        if (socialRows != null && !socialRows.isEmpty()) {
            for (ContactRow ContactRow : socialRows) {
                if (!"".equals(ContactRow.valueEdit.getText().toString().trim())) {
                    return true;
                }
            }
        }

        if (dateRows != null && !dateRows.isEmpty()) {
            for (ContactRow ContactRow : dateRows) {
                if (!"".equals(ContactRow.valueEdit.getText().toString().trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * After each edit, this toggles the Done layout's enabled state and visibility together; the
     * isEnabled checks skip updates that would change nothing.
     */
    public TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (hasInput()) {
                if (!titleRightLayout.isEnabled()) {
                    titleRightLayout.setEnabled(true);
                    titleRightLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (titleRightLayout.isEnabled()) {
                    titleRightLayout.setEnabled(false);
                    titleRightLayout.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Shows a non-cancelable progress dialog, then runs createContactEntry, the avatar writes and
     * the result checks on a new thread. That thread reports back only through the handler:
     * message 3 with the id in the bundle, or message 4 when the id is not positive or anything
     * throws.
     */
    public final void saveContact() {
        loadingDialog8 = new LoadingDialog(this);
        loadingDialog8.setMessage(getResources().getString(R.string.addnewcontacts_insaving));
        loadingDialog8.setIndeterminate(true);
        loadingDialog8.setCancelable(false);
        loadingDialog8.show();

        new Thread() {
            public void run() {

                Contact contact;
                try {
                    contact = createContactEntry();
                    long contactId = contact.contactId;
                    // A non-positive id after createContactEntry is reported as a failure.
                    if (contactId > 0) {
                        int type = -1;
                        if (contactsMode) {
                            type = -1;
                            uploadAvatar(contactId, false);
                        } else {
                            uploadAvatar(contactId, true);
                            headPath = PhotoUtil.getCachedPhotoPath(contactId + "");
                            if (faceData != null) {
                                contact.savePhoto(faceData, headPath, AddContactsActivity.this, contact.accountId);
                            }
                            type = 1;
                        }

                        if (contact.numbers != null && !contact.numbers.isEmpty()) {
                            savedPhone = contact.numbers.get(0).number;
                        }
                        // arg1 is 1 for a hidden contact and -1 for a system contact, and isHidden
                        // in the bundle mirrors it.
                        Message msg = handler.obtainMessage();
                        msg.what = 3;
                        msg.arg1 = type;
                        Bundle bundle = new Bundle();
                        bundle.putLong("id", contactId);
                        bundle.putBoolean("isHidden", contactsMode ? false : true);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(4);
                    }
                } catch (Throwable ex) {
                    handler.sendEmptyMessage(4);
                }

            }
        }.start();
    }

    /**
     * Runs on the thread that created the activity. Message 3 closes the dialog, broadcasts
     * ACTION_UPDATE_PRIVATE_CONTACT_INFO, records contactId and finishes. Message 4 clears
     * savedPhone, closes the dialog and shows a toast, leaving the form open for another try.
     */
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    dismissLoadingDialog3();
                    BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_PRIVATE_CONTACT_INFO,
                            AddContactsActivity.this);
                    contactId = msg.getData().getLong("id");
                    // The first saved number goes back as InvitePhone only when
                    // isNotGooglePlayVersion is true and the SIM flag is set; otherwise the result
                    // carries just the id.
                    if (!TextUtil.isEmpty(savedPhone)) {
                        if (ContactSearchUtils.isNotGooglePlayVersion(AddContactsActivity.this) && PhoneCallUtil.simEnabled) {

                            finishWithResult(savedPhone);
                        } else {
                            finishWithResult(null);
                        }
                    } else {
                        finishWithResult(null);
                    }
                    break;
                case 4:
                    savedPhone = null;
                    dismissLoadingDialog3();
                    Toast.makeText(AddContactsActivity.this, R.string.addnewcontacts_add_faild, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Sets friendId from the first own friend whose number isSameNumber matches against one of the
     * contact's phones. Phones are tried in order and the search stops at the first match, so an
     * earlier phone wins over later ones. If friendId is already non-zero on entry, no matching is
     * done.
     */
    public final void fillFriendId(ContactDetails contact, Context context) {
        for (PhoneNumber2 phone : contact.numbers) {
            if (contact.friendId != 0) {
                break;
            }
            for (Friend friend : UserSession.getOrCreate(context).getOwnFriends()) {
                if (phone != null && friend != null) {
                    if (PhoneNumberHelper.isSameNumber(phone.number, friend.number, context)) {
                        contact.friendId = friend.kID;
                        break;
                    }
                }
            }
        }
    }


    /**
     * Last country chosen in CountryListActivity; it is sent back there on the next open, and its
     * englishName fills countryView.
     */
    public Country country;

    /**
     * Request 1 sets the country. Requests 6 and 7 hand the captured or picked image to
     * CropPictureActivity under request 8, and request 8 takes the cropped bytes. Request 5
     * dispatches a photo option by its result string. Any result other than RESULT_OK changes
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    country = (Country) data.getSerializableExtra("country");
                    if (country != null) {
                        countryView.setText(country.englishName);
                    }
                }
                break;
            case takePhotoRequest:
                if (resultCode == RESULT_OK) {
                    // The camera has already written to headPath; scanAndDeleteDuplicate runs on
                    // that file before cropping.
                    scanAndDeleteDuplicate(this, headPath);
                    Intent intent = new Intent(this, CropPictureActivity.class);
                    intent.putExtra("headPath", headPath);
                    intent.putExtra("come", "AddContactsActivity");
                    startActivityForResult(intent, cropRequest);
                }
                break;
            case choosePhotoRequest:
                if (resultCode == RESULT_OK) {
                    // Album results arrive as a Uri; both the resolved path and the Uri are passed
                    // to the cropper.
                    headPath = PhotoUtil.getRealPathFromUri(AddContactsActivity.this, data.getData());
                    Intent intent = new Intent(AddContactsActivity.this, CropPictureActivity.class);
                    intent.putExtra("headPath", headPath);
                    intent.putExtra("come", "AddContactsActivity");
                    intent.putExtra("uriPhoto", data.getData());
                    startActivityForResult(intent, cropRequest);
                }
                break;
            case cropRequest:
                if (resultCode == RESULT_OK) {
                    avatarChanged = true;
                    // The bytes are kept even if decoding fails, so the save still writes them
                    // while the preview stays unchanged.
                    faceData = data.getByteArrayExtra("bitmap");
                    Bitmap bitmap = null;
                    if (faceData != null) {
                        try {
                            bitmap = BitmapFactory.decodeByteArray(faceData, 0, faceData.length);
                        } catch (Throwable e) {
                            Logger.logException(e);
                        }
                    }
                    // Any bitmap in the view's drawing cache is recycled before the new preview is
                    // set.
                    Bitmap oldBitmap = headImage.getDrawingCache();
                    if (null != oldBitmap && !oldBitmap.isRecycled()) {
                        oldBitmap.recycle();
                    }
                    if (null != bitmap) {
                        headImage.setImageBitmap(BitmapUtils.toRoundedBitmap(bitmap, 2000));
                    }
                }
                break;
            case 5:
                if (resultCode == RESULT_OK) {
                    lastResultValue = data.getStringExtra("result");
                    // takePhoto makes a new archive path for the camera, choosePhoto opens the
                    // album, and deletePhoto resets the avatar to the default picture.
                    if ("takePhoto".equals(lastResultValue)) {
                        headPath = PhotoUtil.createArchivePath();
                        PhotoUtil.captureImage(this, headPath, takePhotoRequest);
                    } else if ("choosePhoto".equals(lastResultValue)) {
                        PhotoUtil.pickPhotoFromAlbum(this, choosePhotoRequest);
                    } else if ("deletePhoto".equals(lastResultValue)) {
                        headPath = null;
                        faceData = null;
                        headImage.setImageResource(R.drawable.account_avatar_default_pic);
                        avatarChanged = false;
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Checks camera and storage permissions first. When they are missing it returns, and onAllowed
     * calls chooseAvatar again once they are granted. With permission it opens the options dialog:
     * onItemAction picks from the album, onItemRefresh removes the photo and onItemClear takes a
     * new one with the camera.
     */
    public final void chooseAvatar() {
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        boolean isAllow = checkAndRequestPermissions("AddContactsActivityClickHeadImg", "camera", true, new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, new PermissionManager.ResultCallback() {
            @Override
            public void onAllowed(PermissionManager.RequestResult result) {
                chooseAvatar();
            }

            @Override
            public void onDenied(PermissionManager.RequestResult requestResult, boolean isAlwaysDenied) {

            }
        });
        if (!isAllow) {
            return;
        }
        PremiumDialogs.showPhoneOptionsDialog(this, avatarChanged, new ContactActionListener() {
            @Override
            public void onItemAction() {
                PhotoUtil.pickPhotoFromAlbum(AddContactsActivity.this, choosePhotoRequest);
            }

            @Override
            public void onItemRefresh() {
                headPath = null;
                faceData = null;
                headImage.setImageResource(R.drawable.account_avatar_default_pic);
                avatarChanged = false;
            }

            @Override
            public void onItemClear() {
                headPath = PhotoUtil.createArchivePath();
                PhotoUtil.captureImage(AddContactsActivity.this, headPath, takePhotoRequest);
            }
        });
    }

    /**
     * Handles the Done layout, the add-phone button, the back layout and the avatar; fast repeat
     * taps are ignored.
     */
    @Override
    public void onClick(View v) {
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.common_title_right_rl:
                validateAndSave();
                break;
            case R.id.add_contact_phone_add_Imageview:
                // Each added phone row takes the next phone type id from nextItemType.
                newRow = new ContactRow(0, nextItemType(0));
                addItem(newRow);
                break;
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.contacts_details_edit_head_image:
                chooseAvatar();
                break;
            default:
                break;
        }
    }

    /**
     * Saves only when hasInput is true. For the first hidden contact (an empty hidden list), it
     * shows a warning whose single button starts the save; otherwise it saves at once. In hidden
     * mode the analytics call runs even when nothing is saved.
     */
    public final void validateAndSave() {
        if (!contactsMode) {
            AnalyticsReporter.trackFirstTimeMarkets(AddContactsActivity.this, "Validate");
        }

        if (hasInput()) {
            if (!contactsMode && contacts.isEmpty()) {
                MessageDialog messageDialog = new MessageDialog(AddContactsActivity.this);
                messageDialog.setTitle(R.string.warning);
                messageDialog.setMessage(R.string.pull_in_add_contact_firsttime);
                messageDialog.setMessageLeftAligned();
                messageDialog.setSingleButton(R.string.ok, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        saveContact();
                    }
                });
                messageDialog.show();
            } else {
                saveContact();
            }
        }
    }


    /**
     * Adds a row to the list for its kind, and only phone rows are also placed on screen, in
     * phoneContainer. Kinds not listed here are ignored.
     */
    public final void addItem(ContactRow rowElem) {
        switch (rowElem.kind) {
            case 0:
                phoneRows.add(rowElem);
                phoneContainer.addView(rowElem.rowView);
                break;
            case 3:
                emailRows.add(rowElem);
                break;
            case 2:
                socialRows.add(rowElem);
                break;
            case 5 /*dateType*/:
                dateRows.add(rowElem);
                break;
        }
    }

    /**
     * List.remove matches by identity here, since ContactRow does not override equals.
     */
    public final void removeItem(ContactRow rowElem) {
        switch (rowElem.kind) {
            case 0:
                phoneRows.remove(rowElem);
                phoneContainer.removeView(rowElem.rowView);
                break;
            case 3:
                emailRows.remove(rowElem);
                break;
            case 2:
                socialRows.remove(rowElem);
                break;
            case 5:
                dateRows.remove(rowElem);
                break;
        }
    }

    /**
     * Clears the field only when the dialog was showing.
     */
    public final void dismissLoadingDialog3() {
        if (loadingDialog8 != null && loadingDialog8.isShowing()) {
            loadingDialog8.dismiss();
            loadingDialog8 = null;
        }
    }

    // picks the next type id for a new row of the kind; the last one repeats once all are used
    public final int nextItemType(int kind) {
        // index is the number of rows that already exist for this kind, and kinds not in the
        // switch use 0. With three ids, counts 0, 1 and 2 give the first, second and third id, and
        // any larger count gives the third.
        List<Integer> typeList = typeMap.get(kind).getIds();
        int index = 0;

        switch (kind) {
            case 0/*phone*/:
                index = phoneRows.size();
                break;
            case 2:
                index = socialRows.size();
                break;
            case 3:
                index = emailRows.size();
                break;
            case 5/*dateType*/:
                index = dateRows.size();
                break;
        }
        // For index 3 with three ids, 3 % 3 is 0, but the check below overrides it to 2, the last
        // position.
        int order = index % typeList.size();
        if (index >= typeList.size()) {
            order = typeList.size() - 1;
        }
        return typeList.get(order);
    }
}
