/*
 * Lets the user turn call forwarding on or off for one of their private numbers and set the
 * forwarding destination and its country. onCreate builds the views and then loads the number's
 * stored PhoneBean into them, looked up by the current user id and the phone_number extra. Typed
 * digits are kept in inputNumber. Saving checks them with the Jucore phone number parser and
 * passes the bean to a PhoneBeanHandler. A SET_PRIVATE_NUMBER_PARAM broadcast reports the outcome;
 * on success with command tag 3 the bean is written to the local table and the screen is reloaded
 * from it. The destination country comes either from a full country list or from a short fixed
 * picker, depending on the number's own country code.
 */
package ws.cysano.im.ui.telvivex;

import static app.phone.PhoneNumberUtils.isSpecialCountry;
import static app.briveto.codec.PhoneNumberUtils.isSpainOrUk;
import static app.briveto.codec.PhoneNumberUtils.getCountryNameRes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import j.a.a.g.model.Country;
import app.phone.number.PhoneBeanHandler;
import app.phone.number.TelviVexSetterImpl;
import app.ui.dialog.MessageDialog;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.SoftInputUtil;
import app.util.TextUtil;
import app.util.ToastUtils;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IsValidNumberReturnValue;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.others.CountryListActivity;
import ws.cysano.im.ui.view.CMCheckBox;

public class PrivateTransferActivity extends BasePrivateActivity implements View.OnClickListener {

    /**
     * Request code for the full CountryListActivity; the short PrivateSelectCountryActivity picker
     * uses the literal 1 instead.
     */
    public final int countryRequestCode = 2;
    public PhoneBeanHandler forwardManager;
    /**
     * The destination digits without "-" separators. The TextWatcher keeps this in sync, and it is
     * what gets validated and submitted.
     */
    public String inputNumber = "";
    /**
     * Set only by submitForward. A successful broadcast closes the screen only when this is true,
     * so toggling the switch alone leaves the user on the page.
     */
    public boolean submitted = false;
    public EditText numberEdit;
    public TextView countryText;
    public CMCheckBox forwardSwitch;
    public LinearLayout transferLayout;
    public LoadingDialog progressDialog;
    public PhoneNumberUtil phoneNumberUtil;
    public Jucore jucore;
    public PhoneBean phoneBean;

    public RelativeLayout titleRightLayout;

    public TextView noticeText;

    /**
     * Country code of the private number itself, taken from the country_code extra (-1 when
     * absent). It is distinct from phoneBean.forwardCountryCode, which belongs to the destination.
     */
    public int countryCode;
    public boolean multiCountry;

    public Country country;

    private void registerSetParamReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        registerReceiverSafely(receiver, filter);
    }

    /**
     * The progress dialog is dismissed only from this receiver, so every request that shows it
     * relies on a broadcast arriving here.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts are ignored without a verified number or while the base class disallows
            // dialogs. In that case any progress dialog stays up.
            if (!UserSession.getInstance().hasVerifiedNumber) {
                return;
            }

            if (!isDialogAllowed()) {
                return;
            }

            String action = intent.getAction();
            int commandTag = intent.getIntExtra("command_tag", 0);
            if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                boolean status = intent.getBooleanExtra("param_staus", false);
                if (status) {
                    // Saves the in-memory bean, then initServices re-reads it from the table, so
                    // the views show what was actually stored.
                    if (commandTag == 3) {
                        saveDestination(phoneBean);

                        initServices();

                        dismissProgress();

                        if (submitted) {
                            onBackPressed();

                        }
                    }

                } else {
                    ToastUtils.showToastResId(context, R.string.private_toast_server_failure);
                    dismissProgress();
                }
            }

        }
    };

    /**
     * Reads the intent extras and reloads the bean every time it runs. It also runs after each
     * successful save, which resets the switch, the number field and the country to the stored
     * values.
     */
    public final void initServices() {
        final String number = getIntent().getStringExtra("phone_number");
        countryCode = getIntent().getIntExtra("country_code", -1);
        multiCountry = isSpainOrUk(countryCode);

        phoneBean = TelviVexTableOperation.queryActivePhoneBean(String.valueOf(UserSession.getInstance()
                .getCurrentUserId()), number);
        // With no active bean for this user and number, the screen closes, because every later
        // step dereferences phoneBean.
        if (phoneBean == null) {
            finish();
            return;
        }

        // A stored destination with a nonzero code keeps its country. Otherwise the SIM's country
        // is the starting guess.
        if (!TextUtil.isEmpty(phoneBean.forwardNumber) && phoneBean.forwardCountryCode != 0) {
            country = PhoneCallUtil.findCountryByCode(PrivateTransferActivity.this, phoneBean.forwardCountryCode);
        } else {
            country = PhoneCallUtil.detectSimCountry(PrivateTransferActivity.this);
        }

        // Must run before the number is formatted below, because formatNumber picks its layout
        // from the countryText label set here.
        updateCountryDisplay();

        if (phoneBean.callForwardFlag) {
            forwardSwitch.setChecked(true);
            transferLayout.setVisibility(View.VISIBLE);
        } else {
            forwardSwitch.setChecked(false);
            transferLayout.setVisibility(View.INVISIBLE);
        }

        if (!TextUtil.isEmpty(phoneBean.forwardNumber)) {
            // The stored forwardNumber is the country code followed by the local digits, so the
            // code's digit count is cut off. For example, "8613812345678" with code 86 becomes
            // "13812345678".
            String forwardPhoneNumber = phoneBean.forwardNumber.substring(String.valueOf(phoneBean.forwardCountryCode)
                    .length());

            // numbers of these countries are shown without separators
            if (isSpecialCountry(phoneBean.forwardCountryCode)) {
                // setText fires the TextWatcher, which copies these digits into inputNumber and
                // shows the save button.
                numberEdit.setText(forwardPhoneNumber);
            } else {
                numberEdit.setText(formatNumber(forwardPhoneNumber));
            }
        }

        // Hides the save button that the setText above just revealed, so it reappears only after
        // the user changes the number.
        titleRightLayout.setVisibility(View.GONE);

        phoneNumberUtil = PhoneNumberUtil.getInstance();

        noticeText.setText(getResources().getString(R.string.Key_5037_call_forwarding_notes));
        // For Spain or the UK the destination country is locked to the number's own code. The
        // country row is made unclickable and its arrow hidden, and this overrides whatever
        // updateCountryDisplay chose.
        if (multiCountry) {
            noticeText.setText(getResources().getString(R.string.Key_6557_call_forwarding_notes_multi_country,
                    getString(getCountryNameRes(countryCode))));

            countryText.setText(getResources().getString(getCountryNameRes(countryCode)) + "(" + countryCode + ")");
            phoneBean.forwardCountryCode = countryCode;
            ((RelativeLayout)findViewById(R.id.private_transfer_country_rl)).setClickable(false);
            ((ImageView)findViewById(R.id.country_select_arrow)).setVisibility(View.INVISIBLE);
        }

        Logger.i("PrivateTransferActivity", "------destinit--->" + phoneBean.forwardDestCode);
    }

    public final void hideKeyboard() {
        numberEdit.clearFocus();
        SoftInputUtil.hideKeyboard(this);
    }

    public final void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    public final void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    /**
     * Inserts "-" separators into the number, with a separate layout for China.
     */
    public final String formatNumber(String oldNumber) {
        StringBuilder newNumber = new StringBuilder(oldNumber);
        int length = newNumber.length();
        // The layout is chosen by comparing the visible label with the China string, not by
        // forwardCountryCode. This is why callers set the label before formatting.
        if (countryText.getText().toString().equals(getString(R.string.private_forward_china))) {
            if (length > 0 && oldNumber.charAt(0) == '0') {
                // A leading 0 followed by 1 or 2 gets a three-digit area prefix ("0102345678"
                // becomes "010-2345678"). Any other leading-0 number longer than four digits gets
                // a four-digit prefix.
                if (length > 3 && (oldNumber.charAt(1) == '1' || oldNumber.charAt(1) == '2')) {
                    newNumber.insert(3, "-");// 010-2345678
                } else if (length > 4) {
                    newNumber.insert(4, "-");// 0123-45678 or 0123-456789
                }
            } else {
                if (length > 3) {
                    newNumber.insert(3, "-");// 123-4567890
                    // length tracks the growing builder so the next check and insert position
                    // account for the dash just added. "13812345678" becomes "138-12345678" and
                    // then "138-1234-5678"; at length 13 no third dash is added.
                    length++;
                }
                if (length > 8) {
                    newNumber.insert(8, "-");
                    length++;
                }
                if (length > 13) {
                    newNumber.insert(13, "-");
                }
            }
        } else {
            // Same stepping for other countries. "2125550123" becomes "212-5550123" and then
            // "212-555-0123"; at length 12 the check against 12 adds nothing.
            if (length > 3) {
                newNumber.insert(3, "-");
                length++;
            }
            if (length > 7) {
                newNumber.insert(7, "-");// 123-456-7890
                length++;
            }
            if (length > 12) {
                newNumber.insert(12, "-");
            }
        }
        return newNumber.toString();
    }

    public final void initJucore() {
        jucore = Jucore.getInstance();
        forwardManager = new TelviVexSetterImpl();
    }

    public final void initViews() {

        transferLayout = (LinearLayout) findViewById(R.id.ll_transfer);
        numberEdit = (EditText) findViewById(R.id.edt_number);
        forwardSwitch = (CMCheckBox) findViewById(R.id.checkbox_forward_switch);

        numberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // For editor action id 6 the keyboard is hidden and the event consumed. Other
                // actions fall through to default handling.
                if (actionId == 6) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            }
        });

        numberEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Dashes are removed before comparing, so reformatting the same digits (as the
                // focus listener does) neither changes inputNumber nor shows the save button.
                if (s.toString().trim().length() > 0) {
                    String number = s.toString().trim().replaceAll("-", "");
                    if (!number.equalsIgnoreCase(inputNumber)) {
                        inputNumber = number;
                        titleRightLayout.setVisibility(View.VISIBLE);
                    }

                } else {
                    titleRightLayout.setVisibility(View.GONE);
                    inputNumber = "";
                }
            }
        });

        numberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While focused the field shows bare digits for editing; on losing focus it shows
                // the formatted form. Either setText passes through the TextWatcher without
                // changing inputNumber.
                if (hasFocus) {
                    numberEdit.setText(inputNumber);
                } else {
                    numberEdit.setText(formatNumber(inputNumber));

                }
            }
        });

        titleRightLayout = (RelativeLayout) findViewById(R.id.common_title_right_tv_rl);
        TextView titleRightTV = (TextView) findViewById(R.id.common_title_right_tv);
        titleRightTV.setText(R.string.save);

        countryText = (TextView) findViewById(R.id.private_transfer_country_tv);

        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);

        noticeText = (TextView) findViewById(R.id.forward_notice);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Result of the short picker. Indexes 0 (US) and 2 (Canada) both map to code 1, 1 maps
            // to 86 (China) and 3 to 52 (Mexico).
            case 1:
                if (resultCode == RESULT_OK) {
                    int index = data.getIntExtra("selectIndex", 0);
                    switch (index) {
                        case 0:
                        case 2:

                            if (index == 0) {
                                countryText.setText(R.string.private_forward_us);
                            } else {
                                countryText.setText(R.string.private_forward_canada);
                            }

                            // The label is set first so formatNumber uses the new country's
                            // layout. Existing input is reformatted and the save button shown only
                            // when switching away from code 86.
                            if (phoneBean.forwardCountryCode == 86 && (!TextUtil.isEmpty(inputNumber))) {
                                numberEdit.setText(formatNumber(inputNumber));
                                titleRightLayout.setVisibility(View.VISIBLE);
                            }

                            phoneBean.forwardCountryCode = 1;
                            break;
                        case 1:
                            countryText.setText(R.string.private_forward_china);
                            // Reformats only when coming from code 1. The code is updated after
                            // formatting, and formatting reads the label, not the code.
                            if (phoneBean.forwardCountryCode == 1 && (!TextUtil.isEmpty(inputNumber))) {
                                titleRightLayout.setVisibility(View.VISIBLE);
                                numberEdit.setText(formatNumber(inputNumber));
                            }
                            phoneBean.forwardCountryCode = 86;

                            break;
                        case 3:
                            countryText.setText(R.string.private_forward_mexico);
                            if (phoneBean.forwardCountryCode == 1 && (!TextUtil.isEmpty(inputNumber))) {
                                titleRightLayout.setVisibility(View.VISIBLE);
                                numberEdit.setText(formatNumber(inputNumber));
                            }
                            phoneBean.forwardCountryCode = 52;

                            break;
                    }

                }

                break;
            case countryRequestCode:
                if (resultCode == RESULT_OK) {
                    Country newCountry = (Country) data.getSerializableExtra("country");

                    // With no current country the selection always applies. Otherwise it applies only
                    // when the phone code differs.
                    if (country == null || !country.phoneCode.equals(newCountry.phoneCode)) {
                        country = newCountry;
                        updateCountryDisplay();
                    }
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {
        SoftInputUtil.hideKeyboard(this);
        Intent data = new Intent();
        // Returns RESULT_OK even when nothing was saved, such as when leaving through the back
        // button.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                onBackPressed();
                break;
            case R.id.common_title_right_tv_rl:

                showNetworkErrorDialog();

                if (!UserSession.getInstance().hasVerifiedNumber) {
                    return;
                }

                // Removes one leading zero before validation, so "0123" becomes "123". This runs
                // before the number is joined with the country code.
                if (inputNumber.indexOf("0") == 0) {
                    inputNumber = inputNumber.substring(1);
                }

                // The check is skipped (forced to true) when the private number's own country
                // code, not the destination's, is one of the special countries.
                boolean isValid = isValidNumber(String.valueOf(phoneBean.forwardCountryCode), inputNumber);
                if (phoneBean != null) {
                    if (isSpecialCountry(phoneBean.countryCode)) {
                        isValid = true;
                    }
                }
                if (isValid) {
                    // Country code and digits are joined as decimal text; for example, 1 and
                    // "2125550123" give "12125550123". initServices later strips the code back off
                    // by its digit count.
                    String forwardNumber = phoneBean.forwardCountryCode + inputNumber;
                    phoneBean.forwardDestCode = phoneBean.forwardCountryCode;
                    Logger.i("PrivateTransferActivity", "------onClick--->" + phoneBean.forwardCountryCode);
                    hideKeyboard();
                    submitForward(forwardNumber);
                } else {
                    // forward number is not valid
                    Logger.i("PrivateTransferActivity", "forward number is not valid " + phoneBean.forwardCountryCode
                            + phoneBean.forwardNumber);
                    showInvalidNumberDialog();
                }

                break;
            case R.id.checkbox_forward_switch:
                showNetworkErrorDialog();

                if (!UserSession.getInstance().hasVerifiedNumber) {
                    forwardSwitch.setChecked(forwardSwitch.isChecked());
                    return;
                }

                // When the box reads unchecked at click time, forwarding is switched on. An
                // already stored destination is re-sent right away; with none stored, the box is
                // just set to match the flag and the user must enter a number and save.
                if (!forwardSwitch.isChecked()) {
                    transferLayout.setVisibility(View.VISIBLE);
                    phoneBean.callForwardFlag = true;

                    if (!TextUtil.isEmpty(phoneBean.forwardNumber)) {
                        showProgress();
                        forwardManager.bindPhone(phoneBean.forwardCountryCode, phoneBean.forwardCountryCode,
                                phoneBean.forwardNumber, phoneBean);
                    } else {
                        forwardSwitch.setChecked(phoneBean.callForwardFlag);
                    }
                } else {
                    // Switching off always goes to the server and waits for the broadcast, with
                    // the progress dialog shown.
                    transferLayout.setVisibility(View.INVISIBLE);
                    showProgress();
                    phoneBean.callForwardFlag = false;
                    forwardManager.setPhoneEnabled(false, phoneBean);
                }
                break;
            case R.id.private_transfer_input_number_rl:
                // Gaining focus makes the focus listener swap in the bare digits first, so the
                // cursor goes to the end of that text.
                numberEdit.requestFocus();
                if (numberEdit.getText() != null) {
                    numberEdit.setSelection(numberEdit.getText().toString().length());
                }

                SoftInputUtil.showKeyboard(numberEdit, PrivateTransferActivity.this);
                break;

            case R.id.private_transfer_country_rl:
                hideKeyboard();

                // Special-country numbers use the full country list, which returns a Country
                // object. All others use the short picker, which returns an index.
                if (isSpecialCountry(countryCode)) {

                    Intent listIntent = new Intent(this, CountryListActivity.class);
                    listIntent.putExtra("tag", "PrivateTransferActivity");
                    listIntent.putExtra("country", country);
                    startActivityForResult(listIntent, countryRequestCode);

                } else {
                    openCountrySelect();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_private_transfer);
        setCommonTitle(getString(R.string.private_title_transfer));
        // The views must exist before initServices writes into them. The receiver is registered
        // last, once the bean and forwardManager are ready.
        initViews();
        initServices();
        initJucore();
        registerSetParamReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        switch (action) {

            // A press that reaches the activity itself, outside any view that consumes it, hides
            // the keyboard while a focused view is attached to a window.
            case MotionEvent.ACTION_DOWN:

                if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
                    hideKeyboard();

                break;
        }

        return super.onTouchEvent(event);
    }

    public final void submitForward(String forwardNumber) {
        submitted = true;
        showProgress();
        // The bean holds the new number before the request. If the save fails, the in-memory value
        // is not rolled back until initServices reloads it.
        phoneBean.forwardNumber = forwardNumber;
        forwardManager.bindPhone(phoneBean.forwardCountryCode, phoneBean.forwardCountryCode, forwardNumber, phoneBean);
    }

    public final void openCountrySelect() {
        Intent intent = new Intent(PrivateTransferActivity.this, PrivateSelectCountryActivity.class);

        int selectIndex = 0;
        // The index comes from the current label. Any label other than China or US, including
        // Canada and Mexico, maps to 2.
        if (countryText.getText().toString().equals(getString(R.string.private_forward_china))) {
            selectIndex = 1;
        } else if (countryText.getText().toString().equals(getString(R.string.private_forward_us))) {
            selectIndex = 0;
        } else {
            selectIndex = 2;
        }

        intent.putExtra("selectIndex", selectIndex);
        startActivityForResult(intent, 1);
    }

    public final void saveDestination(PhoneBean phoneBean) {
        if (phoneBean == null) {
            return;
        }

        String userId = String.valueOf(UserSession.getInstance().getCurrentUserId());
        TelviVexTableOperation.updatePhoneNumberSettings(userId, phoneBean);

        Logger.i("PrivateTransferActivity", "------ dest back--->" + phoneBean.forwardDestCode);
    }

    public final void updateCountryDisplay() {
        // The localized name path applies only when a country was resolved and the private number
        // is a special country; there forwardCountryCode comes from the chosen Country.
        if (country != null && isSpecialCountry(countryCode)) {
            final Configuration conf = getResources().getConfiguration();
            String countryName = "CN".equalsIgnoreCase(conf.locale.getCountry()) ? country.chineseName
                    + "(+" + country.phoneCode + ")" : country.englishName + "(+"
                    + country.phoneCode + ")";
            countryText.setText(countryName);
            phoneBean.forwardCountryCode = Integer.parseInt(country.phoneCode);
            return;
        }
        // Otherwise only 1 and 86 are represented. Any other code, for example 52, is shown as
        // China and reset to 86.
        if (phoneBean.forwardCountryCode == 1) {
            countryText.setText(R.string.private_forward_us);
        } else {
            countryText.setText(R.string.private_forward_china);
            phoneBean.forwardCountryCode = 86;
        }
    }

    /**
     * popup invalid number warning dialog
     */
    public final void showInvalidNumberDialog() {
        MessageDialog dialogMsg = new MessageDialog(this);
        dialogMsg.setTitle(R.string.private_forward_invalid);
        // Multi-country numbers get a message that names their fixed country; all others get the
        // generic invalid-number text.
        if (multiCountry) {
            dialogMsg.setMessageText(getString(R.string.choose_phone_number_invalid_mulit_country,
                    getString(getCountryNameRes(countryCode))));
        } else {
            dialogMsg.setMessage(R.string.pn_choose_friend_activity_phone_number_invalid);
        }
        dialogMsg.setSingleButton(R.string.ok, null);
        dialogMsg.show();
    }

    /**
     * Checks the number against the given country code with the phone number parser.
     *
     * @return true if valid
     */
    public final boolean isValidNumber(String countryCode, String string) {

        // The country code is parsed as a short, and the number counts as valid only when the
        // parser returns a result whose errCode is 0.
        IsValidNumberReturnValue numRet = jucore.getPhoneNumberParser()
                .IsValidNumber(Short.parseShort(countryCode), string);
        if (numRet != null && numRet.errCode == 0) {
            return true;
        } else {
            return false;
        }
    }
}
