/*
 * Lets the user edit the whitelist or blacklist of numbers tied to one private number passed in
 * the intent. The visible list is rebuilt by refreshList from the stored table rows plus pending
 * edits held in the session's FilterCache, where status 1 marks an added entry and status 2 a
 * removal. Numbers come from the typed field under the selected country code or from contacts
 * picked in another activity. Each is checked by the Jucore phone parser and for duplicates before
 * being queued. Leaving the blacklist sends the merged blacklist and stored whitelist through
 * TelviVexSetterImpl, then waits for a SET_PRIVATE_NUMBER_PARAM broadcast or a five-second timeout
 * that offers a retry.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.session.UserSession;
import app.contacts.Contact;
import j.a.a.g.model.Country;
import app.phone.number.TelviVexSetterImpl;
import j.a.a.g.r0.filter.FilterCache;
import j.a.a.g.r0.filter.entry.FilterEntry;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.WhiteBlackListTable;
import app.ui.dialog.MessageDialog;
import app.briveto.codec.PhoneNumberUtils;
import app.util.CountryXmlParser;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.SoftInputUtil;
import app.util.TextUtil;
import app.util.ToastUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IsValidNumberReturnValue;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.others.CountryListActivity;

/**
 * Adds and deletes go into numberStore rather than the table; the table is read again on each
 * refreshList, so what is shown is always stored rows plus pending edits.
 */
public class PrivateSetNumListActivity extends BasePrivateActivity implements View.OnClickListener {
    public static String TAG = "PrivateSetNumListActivity";

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch-down while a view with a window token holds focus clears the number field's
        // focus and hides the soft keyboard. The event is still passed to super, so the touched
        // view handles it normally.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view != null && view.getWindowToken() != null) {
                hideKeyboard();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public EditText numberEditText;
    public TextView allowedCountTextView;
    public TextView countryCodeTextView;
    public LinearLayout allowedContactsLayout;
    public List<Country> countryCodes;
    public String phoneNumber;
    /**
     * Stored rows merged with pending edits, rebuilt by refreshList. Positions here are the tags
     * set on the delete buttons, so deleteEntry relies on them matching the last rebuild.
     */
    public List<FilterEntry> entries;
    /**
     * Starts as the SIM-detected country and is replaced by the country picker result. Its
     * phoneCode prefixes typed numbers and is the fallback code for contact numbers.
     */
    public Country selectedCountry;
    /**
     * Either whiteListType (1) or blackListType (2), read from the "type" extra with the whitelist
     * as default. It picks the table rows, the cache entries and what the back action does.
     */
    public int listType;
    /**
     * Assigned on each refreshList from the session. addContactNumber, addTypedNumber and
     * deleteEntry use it, so refreshList must have run first, as initServices ensures.
     */
    public FilterCache numberStore;
    public final int whiteListType = 1;
    public final int blackListType = 2;

    public final void initServices() {
        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra("phone_number");
        // 取得数据类型
        listType = intent.getIntExtra("type", whiteListType);

        // Only the blacklist changes these three labels; the whitelist keeps the layout's own
        // texts.
        if (blackListType == listType) {
            ((TextView) findViewById(R.id.private_setnumber_addnum_textview)).setText(R.string.private_blacklist_add_number);
            ((TextView) findViewById(R.id.common_title_tv)).setText(R.string.private_btn_blacklist);
            ((TextView) findViewById(R.id.private_setnumber_allowednum_textview)).setText(R.string.private_blacklist_added_number);

        }
        // This order matters: binding a row calls findCountryName, which reads selectedCountry and
        // countryCodes, so both must be loaded before refreshList builds any rows.
        loadDefaultCountry();
        loadCountryCodes();
        refreshList();
    }

    public final void hideKeyboard() {
        numberEditText.clearFocus();
        SoftInputUtil.hideKeyboard(this);
    }

    public final void refreshList() {
        // Starts from the stored rows, then replays pending cache edits in order. Status 1 appends
        // the entry; any other status removes the first row with the same full number and country
        // code. For example, a stored row with code 44 and number 447700900123 plus a pending
        // status-2 entry with the same values leaves that row out.
        entries = WhiteBlackListTable.getWhiteBlackList(listType, phoneNumber);
        numberStore = UserSession.getInstance().getMediaLoader();
        ArrayList<FilterEntry> filterEntries = numberStore.getEntries(listType, phoneNumber);
        if (filterEntries != null && filterEntries.size() > 0) {
            for (FilterEntry entry : filterEntries) {
                if (entry.getStatus() == 1) {
                    entries.add(entry);
                } else {
                    for (int i = 0; i < entries.size(); i++) {
                        FilterEntry storedEntry = entries.get(i);
                        if (storedEntry.getSpecifyPhoneNumber().equals(entry.getSpecifyPhoneNumber())
                                && storedEntry.getCountryCode().equals(entry.getCountryCode())) {
                            entries.remove(i);
                            break;
                        }
                    }
                }
            }
        }
        Logger.logInfo(TAG, "showList number is:" + entries.size());
        // Rows are rebuilt from scratch on every call, so old rows are cleared first to keep them
        // from piling up.
        allowedContactsLayout.removeAllViews();
        allowedCountTextView.setText("(" + entries.size() + ")");
        for (int i = 0; i < entries.size(); i++) {
            View view = getLayoutInflater().inflate(R.layout.private_designate_item, allowedContactsLayout, false);
            DesignatedItemHolder holder = new DesignatedItemHolder(view);
            View delImageView = view.findViewById(R.id.private_designate_del_imageView);
            delImageView.setOnClickListener(this);
            // The row index is stored as the tag so onClick can hand it to deleteEntry.
            delImageView.setTag(Integer.valueOf(i));
            // Only the last row hides its bottom margin view.
            if(i == entries.size() - 1){
            	View bottomView = view.findViewById(R.id.private_designate_bottom_margin);
            	bottomView.setVisibility(View.GONE);
            }
            holder.bind(entries.get(i));
            allowedContactsLayout.addView(view);
        }
    }

    /**
     * Only the contact's first number is used. Returns false when that number is empty after
     * normalizing, invalid or a duplicate, so onActivityResult can show a toast per rejected
     * contact.
     */
    public final boolean addContactNumber(Contact contact) {
        String number = normalizeNumber(contact.numbers.get(0).number);
        if (TextUtil.isEmpty(number)) {
            return false;
        }
        // A country code found in the number itself wins. Otherwise the selected country's code is
        // used and parsed to a short: with none found and +44 selected, code becomes 44 and
        // countryCode becomes "44".
        Short code = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(number);
        String countryCode = null;
        if (code > 0) {
            countryCode = String.valueOf(code);
        } else {
            countryCode = selectedCountry.phoneCode;
            code = Short.parseShort(countryCode);
        }
        // The code is stripped whether it is written bare or after a plus, leaving the national
        // part. For example, "+447700900123" with code 44 fails the first test and becomes
        // "7700900123" through the second.
        if (number.startsWith(countryCode)) {
            number = number.substring(countryCode.length());
        } else if (number.startsWith("+" + countryCode)) {
            number = number.substring(countryCode.length() + 1);
        }
        IsValidNumberReturnValue returnValue = Jucore.getInstance().getPhoneNumberParser()
                .IsValidNumber(code, number);
        // 号码无效
        if (returnValue == null || returnValue.errCode != 0) {
            return false;
        }
        // 号码已经存在
        if (isDuplicate(countryCode, number)) {
            return false;
        }

        // The local phoneNumber declared two lines below only shadows the field after its
        // declaration, so setPhoneNumber here still receives the private number from the intent.
        FilterEntry entry = new FilterEntry();
        entry.setPhoneNumber(phoneNumber);
        // From here on, phoneNumber is the local full number: country code followed by the
        // national part.
        String phoneNumber = countryCode + number;
        entry.setCountryCode(countryCode);
        entry.setSpecifyPhoneNumber(phoneNumber);
        entry.setSpecifyPhoneNumberName(contact.displayName);
        entry.setListType(listType);
        entry.setStatus(1);
        // The entry is queued in numberStore and appended to entries so later duplicate checks in
        // the batch see it. The caller rebuilds the list once after the whole batch.
        numberStore.addEntry(listType, entry);
        entries.add(entry);
        return true;
    }

    /**
     * Unlike the contact path, a typed number is always treated as national under selectedCountry.
     * One leading 0 is dropped, so "07700900123" becomes "7700900123".
     */
    public final void addTypedNumber() {
        hideKeyboard();

        String number = numberEditText.getText().toString().trim();
        if (number.startsWith("0")) {
            number = number.substring(1);
        }

        if (isValidNumber(number)) {
            // A duplicate returns quietly, leaving the text in the field and showing no toast.
            if (isDuplicate(selectedCountry.phoneCode, number)) {
                return;
            }

            FilterEntry entry = new FilterEntry();
            entry.setPhoneNumber(phoneNumber);
            entry.setCountryCode(selectedCountry.phoneCode);
            entry.setSpecifyPhoneNumber(selectedCountry.phoneCode + number);
            entry.setSpecifyPhoneNumberName("");
            entry.setListType(listType);
            entry.setStatus(1);
            numberStore.addEntry(listType, entry);
            // The list is rebuilt right away, and the new entry appears in it when the cache is
            // replayed.
            refreshList();
            numberEditText.setText("");
        } else {
            ToastUtils.showToastResId(this, R.string.private_forward_invalid);
        }
    }

    /**
     * Both parts must match: the national part, taken by cutting each entry's country code off its
     * full number, and the code itself. An entry with code 44 and number 447700900123 matches
     * ("44", "7700900123").
     */
    public final boolean isDuplicate(String countryCode, String number) {
        for (int i = 0; i < entries.size(); i++) {
            FilterEntry entry = entries.get(i);
            String specifyPhoneNumber = entry.getSpecifyPhoneNumber();
            String code = entry.getCountryCode();
            if (specifyPhoneNumber.substring(code.length()).equals(number)
                    && code.equals(countryCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The number is checked against selectedCountry's code. A null result or a nonzero errCode
     * counts as invalid, and so does an empty number.
     */
    public final boolean isValidNumber(String number) {
        if (TextUtil.isEmpty(number)) {
            return false;
        }
        IsValidNumberReturnValue returnValue = Jucore.getInstance().getPhoneNumberParser()
                .IsValidNumber(Short.parseShort(selectedCountry.phoneCode), number);
        // 号码无效
        if (returnValue == null || returnValue.errCode != 0) {
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the country picker and request 2 is the contact picker, both started from
        // onClick.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                selectedCountry = (Country) data.getSerializableExtra("country");
                // The code label is only updated when a country came back in the result.
                if (selectedCountry != null) {
                    countryCodeTextView.setText("+" + selectedCountry.phoneCode);
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                @SuppressWarnings("unchecked")
                ArrayList<Contact> contacts = (ArrayList<Contact>) data
                        .getSerializableExtra("contacts");
                // Accepted contacts are already in entries and the cache, so later ones in the
                // batch are checked against them. The single refreshList after the loop rebuilds
                // the rows for the whole batch.
                for (Contact contact : contacts) {
                    if (!addContactNumber(contact)) {
                        ToastUtils.showToastResId(this, R.string.private_forward_invalid);
                    }
                }
                refreshList();
            }
        }
    }

    @Override
    public void onBackPressed() {
        onBackOrCancel();
    }

    /**
     * For the blacklist, the loading dialog is shown and saving starts; the screen then closes
     * from the receiver or stays open for the failure dialog. The whitelist just finishes, and its
     * pending cache entries stay in place.
     */
    public final void onBackOrCancel() {

        if (blackListType == listType) {

            if (dialog != null) {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
            saveNumbers();
        } else {

            finish();
        }
    }

    public final void deleteEntry(int index) {
        Logger.logInfo(TAG, "delOneContacts position is:" + index);
        // The row is not removed from entries directly. A new entry built from the row is queued
        // with status 2, and refreshList drops the matching row when it replays the cache.
        FilterEntry entry = new FilterEntry(entries.get(index));
        entry.setStatus(2);
        numberStore.addEntry(listType, entry);
        refreshList();
    }

    @Override
    public void onClick(View v) {
        // This intent is used by the country branch; the contact branch builds its own.
        Intent intent = new Intent();
        switch (v.getId()) {
        case R.id.common_title_back_rl:
            onBackOrCancel();
            break;
        case R.id.private_setnumber_addnum_country:
            intent.setClass(PrivateSetNumListActivity.this, CountryListActivity.class);
            intent.putExtra("tag", TAG);
            intent.putExtra("country", selectedCountry);
            startActivityForResult(intent, 1);
            break;
        case R.id.private_setnumber_addnum_imageview:
            addTypedNumber();
            break;
        case R.id.private_setnumber_addcontact_relativelayout:
            intent = new Intent(PrivateSetNumListActivity.this,
                    PrivateSelectContactsActivity.class);
            startActivityForResult(intent, 2);
            break;
        case R.id.private_designate_del_imageView:
            // The tag holds the row index set in refreshList.
            int index = (Integer) v.getTag();
            deleteEntry(index);
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.private_set_number);

        // Registered before any save can start and unregistered again in onDestroy.
        registerSetNumberReceiver();

        setCommonTitle(getString(R.string.private_contact_permission));

        // The dialog must exist and the views must be found before initServices, which writes to
        // the labels and the list layout.
        createProgressDialog();
        findViews();
        initServices();

    }

    /**
     * Holds one row's three text views; bind fills them from an entry.
     */
    public class DesignatedItemHolder {
        public TextView numberTextView;
        public TextView nameTextView;
        public TextView areaTextView;

        public DesignatedItemHolder(View view) {
            numberTextView = (TextView) view.findViewById(R.id.private_designate_number_textview);
            nameTextView = (TextView) view.findViewById(R.id.private_designate_name_textview);
            areaTextView = (TextView) view.findViewById(R.id.private_designate_area_textview);
        }

        public void bind(FilterEntry entry) {
            // A short code is shown under +1 with the whole stored number. Other numbers show
            // +code, a space, and the number with the code cut off: code 44 with 447700900123
            // gives "+44 7700900123".
            if (PhoneNumberUtils.isShortCode(entry.getSpecifyPhoneNumber())) {
                numberTextView.setText("+1 " + entry.getSpecifyPhoneNumber());
            } else {
                numberTextView.setText("+" + entry.getCountryCode()
                        + " "
                        + entry.getSpecifyPhoneNumber()
                        .substring(entry.getCountryCode().length()));
            }
            if (TextUtil.isEmpty(entry.getSpecifyPhoneNumberName())) {
                nameTextView.setText(R.string.private_designated_name_null);
            } else {
                nameTextView.setText(entry.getSpecifyPhoneNumberName());
            }
            areaTextView.setText(findCountryName(entry.getCountryCode()));
        }
    }

    /**
     * Returns the Chinese name when the locale's country is CN and the English name otherwise. The
     * selected country is checked first, then countryCodes from the end, so among countries
     * sharing a code the last one listed wins. Returns null for an empty or unknown code.
     */
    public final String findCountryName(String countryCode) {
        String country = getResources().getConfiguration().locale.getCountry();
        if (!TextUtil.isEmpty(countryCode)) {
            if (selectedCountry.phoneCode.equals(countryCode)) {
                if (country != null && "CN".equals(country)) {
                    return selectedCountry.chineseName;
                } else {
                    return selectedCountry.englishName;
                }
            }
            for (int i = countryCodes.size() - 1; i >= 0; i--) {
                Country candidate = countryCodes.get(i);
                if (candidate.phoneCode.equals(countryCode)) {
                    if (country != null && "CN".equals(country)) {
                        return candidate.chineseName;
                    } else {
                        return candidate.englishName;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Parses the bundled country_code raw resource into the list that findCountryName searches.
     */
    public final void loadCountryCodes() {
        InputStream stream = this.getResources().openRawResource(R.raw.country_code);
        countryCodes = CountryXmlParser.parseCountries(stream);
    }

    public final void loadDefaultCountry() {
        // 系统自动获取用户所在国家编号
        this.selectedCountry = PhoneCallUtil.detectSimCountry(this);
        // Needs countryCodeTextView to be found already, which findViews does before initServices.
        countryCodeTextView.setText("+" + this.selectedCountry.phoneCode);
    }

    /**
     * 过滤掉电话中的非数字字符
     */
    public final String normalizeNumber(String number) {
        // Keeps digits, *, # and +, so "+1 (555) 010-9999" becomes "+15550109999".
        String regEx = "[^0-9*#+]";
        Pattern numberPattern = Pattern.compile(regEx);
        return numberPattern.matcher(number).replaceAll("").trim();
    }

    public final void createProgressDialog() {
        dialog = new LoadingDialog(this);
        dialog.setIndeterminate(true);
        // The dialog cannot be cancelled by the user. It closes only through the receiver, the
        // timeout task or the no-record path in saveNumbers.
        dialog.setCancelable(false);
    }

    public final void findViews() {
        countryCodeTextView = (TextView) findViewById(R.id.private_setnumber_addnum_code);
        numberEditText = (EditText) findViewById(R.id.private_setnumber_addnum_editview);
        allowedContactsLayout = (LinearLayout) findViewById(R.id.private_setnumber_allowed_contacts);
        allowedCountTextView = (TextView) findViewById(R.id.private_setnumber_allowedcount_textview);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterSetNumberReceiver();
        // Cancelling the timer discards any scheduled timeout, so it cannot show a dialog after
        // the activity is gone.
        timer.cancel();
    }

    /**
     * Acts only on the SET_PRIVATE_NUMBER_PARAM action with command_tag 8 and errCode 0; other
     * results are ignored, and the timeout then reports failure if the dialog is still up. The
     * cache is refreshed and cleared only when the loading dialog was still showing, but the
     * screen finishes in either case.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                int commandTag = intent.getIntExtra("command_tag", 0);
                if (commandTag == 8) {
                    int errCode = intent.getIntExtra("errCode", -1);
                    if (errCode == 0) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            // 同步到本地，刷新私密号码信息
                            UserSession.getInstance().getMediaLoader()
                                    .refresh(phoneNumber, 2);
                            UserSession.getInstance().getMediaLoader()
                                    .clearEntries(phoneNumber);
                        }
                        finish();
                    }
                }
            }
        }
    };

    public final void registerSetNumberReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        registerReceiver(receiver, filter);
    }

    public final void unregisterSetNumberReceiver() {
        // receiver is set to null after unregistering, so a second call does nothing. An
        // IllegalArgumentException for a receiver that is not registered is swallowed.
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
                receiver = null;
            } catch (IllegalArgumentException e) {

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public final void saveNumbers() {
        // Finds the active phone record for the current user and this private number;
        // syncPhoneContacts sends with it.
        PhoneBean phoneBean = TelviVexTableOperation.queryActivePhoneBean(
                String.valueOf(UserSession.getInstance().getCurrentUserId()),
                phoneNumber);
        // With no active number for the current user, nothing is sent and no timeout is scheduled;
        // the loading dialog is closed and the failure dialog is shown.
        if (phoneBean == null) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            showSaveFailedDialog();
            return;
        }
        ArrayList<FilterEntry> dbBlackList = WhiteBlackListTable.getWhiteBlackList(
                blackListType, phoneNumber);
        // The clone lets removals change blackList while the inner loop still walks the unchanged
        // dbBlackList.
        ArrayList<FilterEntry> blackList = (ArrayList<FilterEntry>) dbBlackList.clone();
        // Merges pending edits into a copy of the stored blacklist. Status 2 removes a stored or
        // pending match, and status 1 adds entries not already stored. The whitelist goes out exactly as
        // stored.
        ArrayList<FilterEntry> pendingEntries = UserSession.getInstance().getMediaLoader().getEntries(
                blackListType, phoneNumber);
        for (FilterEntry pendingEntry : pendingEntries) {
            boolean have = false;
            for (FilterEntry storedEntry : dbBlackList) {
                // Matching relies on FilterEntry.equals. A stored match with status 1 is left as
                // it is, so it is not added twice.
                if (storedEntry.equals(pendingEntry)) {
                    // 原有数据需要删除
                    if (2 == pendingEntry.getStatus()) {
                        blackList.remove(storedEntry);
                    }
                    have = true;
                }
            }
            if (!have) {

                if (1 == pendingEntry.getStatus()) {
                    blackList.add(pendingEntry);

                } else {
                    // A status-2 entry with no stored match removes an equal entry that an earlier
                    // pending status-1 entry added.
                    blackList.remove(pendingEntry);
                }
            }
        }
        ArrayList<FilterEntry> whiteList = WhiteBlackListTable.getWhiteBlackList(whiteListType,
                phoneNumber);
        TelviVexSetterImpl phoneNumberSetterImpl = new TelviVexSetterImpl();
        // The outcome is not returned here. It arrives later as the broadcast handled by receiver.
        phoneNumberSetterImpl.syncPhoneContacts(phoneBean, whiteList, blackList, 2, true);
        // Each call, retries included, schedules another five-second timeout on the same timer.
        timer.schedule(new SaveTimeoutTask(), 5000L);

    }

    // 保存黑名单超时任务
    public Timer timer = new Timer();

    /**
     * Runs on the Timer thread. If the loading dialog is still showing after five seconds, it
     * dismisses it and shows the failure dialog; if the receiver already dismissed it, nothing
     * happens.
     */
    public class SaveTimeoutTask extends TimerTask {

        @Override
        public void run() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                showSaveFailure(PrivateSetNumListActivity.this);
            }
        }

    }

    /**
     * Only forwards to showSaveFailedDialog on the given activity.
     */
    public static void showSaveFailure(final PrivateSetNumListActivity instance) {

        instance.showSaveFailedDialog();

    }

    public final void showSaveFailedDialog() {

        // Posted to the UI thread because the timeout task calls this from the Timer thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageDialog messageDialog = new MessageDialog(PrivateSetNumListActivity.this);
                messageDialog.setTitle(R.string.info);
                messageDialog.setMessage(R.string.private_number_save_black_white_list_failed);
                // The button labelled cancel drops the pending cache entries and closes the
                // screen.
                messageDialog.setPositiveButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserSession.getInstance().getMediaLoader().clearEntries(phoneNumber);
                        finish();
                    }
                });
                // The button labelled retry shows the loading dialog again and repeats
                // saveNumbers, which schedules a new timeout.
                messageDialog.setNegativeButton(R.string.retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null) {
                            if (!dialog.isShowing()) {
                                dialog.show();
                            }
                        }
                        retrySave(PrivateSetNumListActivity.this);
                    }
                });
                messageDialog.show();
            }
        });

    }

    /**
     * Only forwards to saveNumbers; the retry button uses it.
     */
    public static void retrySave(PrivateSetNumListActivity instance) {
        instance.saveNumbers();
    }

}
