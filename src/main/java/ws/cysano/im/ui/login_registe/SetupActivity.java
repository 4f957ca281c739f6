/*
 * Collects the user's phone number, checks it, and starts activation with the server before
 * handing off to ActivateActivity. Digits come from an on-screen keypad grid rather than the soft
 * keyboard, and the keypad click listener and a TextWatcher share cursorPos to keep dash grouping
 * for +86 and +1 numbers. Continue runs local checks, the parser's area-code lookup and a
 * confirmation dialog. Confirming pings and connects when isSecondaryNumber is 0; Jucore callbacks
 * then reach the Handler, which sends the Register command and opens the next screen. The Handler
 * is wired to Jucore only between onResume and onPause. Up to three distinct numbers are
 * remembered, each with a stored counter that lets a repeated confirmation skip straight to
 * ActivateActivity.
 */
package ws.cysano.im.ui.login_registe;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.PreferenceStore;
import app.session.UserSession;
import app.crypto.CryptoManager;
import j.a.a.g.model.Country;
import app.ui.adapter.KeypadAdapter2;
import app.ui.dialog.MessageDialog;
import app.util.AppInstallUtil;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PathConfig;
import app.util.PhoneCallUtil;
import app.util.SoftInputUtil;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IsValidNumberReturnValue;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PhoneNumber;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;
import ws.cysano.im.ui.others.CountryListActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.NumberGridView;

public class SetupActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    /**
     * Used as the log tag and passed as the "tag" extra to CountryListActivity.
     */
    public static String TAG14 = "SetupActivity";
    private TextView countryCodeText;
    private RelativeLayout countryCodeLayout;
    private RelativeLayout phoneNumberLayout;
    private EditText phoneEditText;
    private LoadingDialog progressDialog;
    private Button continueButton;
    private NumberGridView numberGridView;
    private KeypadAdapter2 numberAdapter;

    /**
     * Set from the SIM in loadDefaultCountry and replaced by the picker result; its phoneCode
     * drives formatting, validation and every command sent to the server.
     */
    private Country country;
    /**
     * Area code from the last successful validateAreaCode; reset to 0 on each Continue press, then
     * sent in RegisterCmd and, in link mode, to ActivateActivity.
     */
    private int areaCode;
    /**
     * Digits-only form of the phone field, rebuilt by readPhoneInput on every text change and on
     * Continue.
     */
    private String phoneNum;
    private Jucore jucore;

    /**
     * Link-phone mode is on only when this extra equals the string "linkPhone"; it changes the
     * title, buttons, tip text, the command sent and the extras passed on.
     */
    private String linkPhone;
    private LinearLayout buttonLayout;
    private LinearLayout linkButtonLayout;
    private Button linkContinueButton;
    private boolean activateFlag; // set to true if activate given.
    /**
     * Fetched in onResume, so ping, connect and command calls need the activity to have been
     * resumed.
     */
    private IClientInstance clientInst;
    private UserSession statusManager;
    /**
     * Field text as displayed (dashes kept, trimmed); shown in the confirmation dialogs and passed
     * on as formatNum.
     */
    private String formatPhoneNum;
    /**
     * Set true just before pingServerLong; the connect callback only sends the activation request
     * while it is true, and nothing here sets it back.
     */
    boolean connected;

    /**
     * Constant fields so they can serve as case labels in showTipDialog's switch.
     */
    private final int dialogCode1 = 1;
    private final int dialogCode2 = 2;
    private final int dialogCode3 = 3;
    private final int dialogCode4 = 4;
    private final int dialogCode5 = 5;
    private final int dialogCode6 = 6;
    private final int dialogCode7 = 7;
    private final int dialogCode8 = 8;
    private final int dialogCode9 = 9;
    private final int dialogCode10 = 10;
    private final int dialogCode11 = 11;
    private final int dialogCode12 = 12;
    private final int dialogCode13 = 13;

    /**
     * Count of filled slots in registeredNumbers, 0 to 3; onClick refuses a fourth distinct
     * number, so the array never overflows through that path.
     */
    private int registeredCount = 0;
    /**
     * Counts failed connection attempts for the life of the activity; handleConnectFailure uses it
     * to stop offering retries.
     */
    private int timeoutCount = 0;
    /**
     * Slot i pairs with preference key Number(i+1)Regist, which holds that number's
     * completed-request count.
     */
    private String[] registeredNumbers;

    /**
     * initialize data and other
     */
    private void initData() {
        // Runs after initViews, because it touches buttonLayout, linkButtonLayout and
        // numberGridView, which are looked up there.
        final Intent intent = getIntent();
        statusManager = UserSession.getInstance();
        if (intent != null) {
            activateFlag = intent.getExtras().getBoolean("activate", false);
            linkPhone = intent.getStringExtra("linkPhone");
        }
        // Link mode swaps the normal Continue button for the link one and overrides the title set
        // in onCreate. Otherwise isWifiOnly is set on the shared session, and onDestroy sets it
        // back to false.
        if (linkPhone != null && linkPhone.equals("linkPhone")) {
            setCommonTitle(getString(R.string.link_phone_setup_title));
            buttonLayout.setVisibility(View.GONE);
            linkButtonLayout.setVisibility(View.VISIBLE);
        } else {
            statusManager.isWifiOnly = true;
        }
        jucore = Jucore.getInstance();
        registeredNumbers = new String[3];
        // The adapter gets both keypad listeners: a tap edits the number, and a long press on
        // delete clears it.
        numberAdapter = new KeypadAdapter2(this, itemClickListener, itemLongClickListener);
        numberGridView.setAdapter(numberAdapter);
        // Order matters: loadDefaultPhoneNumber reads country.phoneCode to strip the prefix from
        // the SIM number.
        loadDefaultCountry();
        loadDefaultPhoneNumber();
    }

    /**
     * initialize views control
     */
    private void initViews() {
        // On a 320x480 display the explanation text is hidden, presumably to leave room for the
        // keypad.
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (dm.widthPixels == 320 && dm.heightPixels == 480) {
            TextView textView = (TextView) this.findViewById(R.id.activate_explain_textview);
            textView.setVisibility(View.GONE);
        }

        countryCodeText = (TextView) this.findViewById(R.id.setup_countrycode_textview);
        buttonLayout = (LinearLayout) this.findViewById(R.id.setup_button_layout);
        linkButtonLayout = (LinearLayout) this.findViewById(R.id.setup_link_button_layout);
        countryCodeLayout = (RelativeLayout) this.findViewById(R.id.setup_countrycode_relativelayout);
        countryCodeLayout.setOnClickListener(this);

        phoneNumberLayout = (RelativeLayout) this.findViewById(R.id.setup_phonenumber_relativelayout);

        // The field takes no soft keyboard and no long press; all input arrives through
        // itemClickListener and setText.
        phoneEditText = (EditText) this.findViewById(R.id.setup_phonenumber_editview);
        phoneEditText.addTextChangedListener(phoneTextWatcher);
        phoneEditText.setLongClickable(false);
        SoftInputUtil.disableSoftInput(this, phoneEditText);

        continueButton = (Button) this.findViewById(R.id.setup_continue_btn);
        continueButton.setOnClickListener(this);
        linkContinueButton = (Button) this.findViewById(R.id.setup_link_continue_btn);
        linkContinueButton.setOnClickListener(this);
        countryCodeLayout.setVisibility(View.VISIBLE);
        phoneNumberLayout.setVisibility(View.VISIBLE);
        progressDialog = new LoadingDialog(this);
        // Only looked up here; its adapter is attached later in initData.
        numberGridView = (NumberGridView) this.findViewById(R.id.setup_number_gridview);
    }

    /**
     * Adds or removes grouping dashes after each change. Comparing the text length with the digit
     * count from readPhoneInput tells how many dashes are present, and cursorPos is shifted to
     * stay on the same digit.
     */
    private TextWatcher phoneTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            // Refreshes phoneNum and formatPhoneNum first, so every rule below compares against
            // the current text.
            readPhoneInput();
            StringBuilder number = new StringBuilder();
            number.append(s.toString());
            boolean change = false;
            if (!TextUtil.isEmpty(number.toString())) {
                // For +86 the layout is 3-4-4, e.g. 13812345678 shows as 138-1234-5678. Typing the
                // fourth digit of "1381" finds 4 digits in 4 characters, so a dash goes in at
                // index 3, giving "138-1".
                if (country.phoneCode.equals("86")) {
                    if (number.length() >= 4 && phoneNum.length() == number.length()) {
                        number.insert(3, "-");
                        if (cursorPos > 3) {
                            cursorPos++;
                        }
                        change = true;
                    }
                    // Backspacing to "138-" leaves 3 digits in 4 characters, so the trailing dash
                    // is removed.
                    if ((number.length() == 4) && (phoneNum.length() == 3)) {
                        number.deleteCharAt(3);
                        if (cursorPos > 3) {
                            cursorPos--;
                        }
                        change = true;
                    }
                    // "138-1234-" has 7 digits in 9 characters, so the dangling second dash at
                    // index 8 is dropped.
                    if ((number.length() == 9) && (phoneNum.length() == 7)) {
                        number.deleteCharAt(8);
                        if (cursorPos > 8) {
                            cursorPos--;
                        }
                        change = true;
                    }
                    // "138-12345" has 8 digits in 9 characters, meaning only one dash, so the
                    // second goes in at index 8: "138-1234-5".
                    if (number.length() >= 9 && phoneNum.length() == (number.length() - 1)) {
                        number.insert(8, "-");
                        if (cursorPos > 8) {
                            cursorPos++;
                        }
                        change = true;
                    }
                } else if (country.phoneCode.equals("1")) {
                    if (number.length() >= 4 && phoneNum.length() == number.length()) {
                        number.insert(3, "-");
                        if (cursorPos > 3) {
                            cursorPos++;
                        }
                        change = true;
                    }
                    if ((number.length() == 4) && (phoneNum.length() == 3)) {
                        number.deleteCharAt(3);
                        if (cursorPos > 3) {
                            cursorPos--;
                        }
                        change = true;
                    }
                    if ((number.length() == 8) && (phoneNum.length() == 6)) {
                        number.deleteCharAt(7);
                        if (cursorPos > 7) {
                            cursorPos--;
                        }
                        change = true;
                    }
                    if (number.length() >= 8 && phoneNum.length() == (number.length() - 1)) {
                        number.insert(7, "-");
                        if (cursorPos > 7) {
                            cursorPos++;
                        }
                        change = true;
                    }
                }

                // setText re-enters this watcher, but after one insertion or deletion none of the
                // rules match again, so the recursion stops after one extra pass. The adjusted
                // cursorPos is applied by the keypad listener's setSelection.
                if (change) {
                    phoneEditText.setText(number.toString());
                    if (cursorPos < 0) {
                        cursorPos = 0;
                    }
                }
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

    };

    /**
     * Jucore callback handler
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages are delivered by the callback registered in onResume; each case below is
            // keyed on the what value it uses.
            switch (msg.what) {

                // Connect result: the activation request is sent only for result 0 and only if
                // this activity started the connection through pingServerLong.
                case 100000: {
                    ClientConnectedIndication clientConnected = (ClientConnectedIndication) msg.getData().getSerializable("connect");
                    if (clientConnected.result == 0 && connected) {
                        sendActivationCode();
                    }
                    break;
                }

                // Error codes -1, -2 and -99 count as a failed connection; other codes are
                // ignored. Finishing activities skip dialogs.
                case 100002: {
                    int errorCode = msg.getData().getInt("errorCode");
                    if (isFinishing()) {
                        return;
                    }
                    if (errorCode == -1 || errorCode == -2 || errorCode == -99) {
                        handleConnectFailure();
                    }
                    break;
                }

                // Treated as a connection failure, with the same retry counting.
                case 19: {
                    if (isFinishing()) {
                        return;
                    }
                    handleConnectFailure();
                    break;
                }

                // Shows a timeout notice and drops the progress dialog. The retry counter is not
                // touched.
                case 16: {
                    if (isFinishing()) {
                        return;
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MessageDialog timeoutDialog = new MessageDialog(SetupActivity.this);
                    timeoutDialog.setTitle(R.string.timeout_title);
                    timeoutDialog.setMessage(R.string.timeout_content);
                    timeoutDialog.setSingleButton(R.string.ok, null);
                    timeoutDialog.show();
                    break;
                }

                // In normal mode sendActivationCode only calls CheckActivaterUser; the Register
                // command itself is sent from here when this message arrives with arg1 0. Any
                // other arg1 shows dialog 13.
                case 27: {
                    if (msg.arg1 == 0) {
                        sendRegisterCmd(phoneNum, getActivateFlag());
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showTipDialog(dialogCode13);
                    }
                    break;
                }

                // Bumps the stored counter for the current number, so a later confirmation of the
                // same number goes straight to ActivateActivity without another request.
                case 1: {
                    int i = findNumberIndex();
                    incrementRegistCount(i);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    openActivateActivity();
                    break;
                }

            }
        }
    };

    /**
     * Detect the default country and show it.
     */

    private void loadDefaultCountry() {
        // If no country can be detected, country stays null and the label keeps its layout text.
        country = PhoneCallUtil.detectSimCountry(SetupActivity.this);
        if (country != null) {
            StringBuilder mBuilder = new StringBuilder();
            String countryName = null;
            // A device locale whose country is CN shows the Chinese country name; any other locale
            // shows the English one. The label reads, for example, "name(+86)".
            if ("CN".equalsIgnoreCase(getResources().getConfiguration().locale.getCountry())) {
                countryName = country.chineseName;
            } else {
                countryName = country.englishName;
            }

            countryCodeText.setText(mBuilder.append(countryName).append("(+").append(country.phoneCode).append(")"));
        }
    }

    /**
     * Load the default phoneNumber for device.
     */
    private void loadDefaultPhoneNumber() {
        // Strips the country prefix from the SIM number. With code "86", "+8613812345678" gives
        // startIndex 3 and leaves "13812345678"; without a plus, a leading "86" is removed
        // instead.
        phoneNum = PhoneCallUtil.getPhoneNumber(SetupActivity.this);
        if (phoneNum != null) {
            String phoneCode = country.phoneCode;
            if (phoneNum.startsWith("+")) {
                int phoneCodeLen = phoneCode.length();
                int startIndex = phoneCodeLen + 1;
                // A number no longer than "+" plus the code is kept whole and only logged.
                if (startIndex < phoneNum.length()) {
                    phoneNum = phoneNum.substring(startIndex, phoneNum.length());
                } else {
                    Logger.logError(TAG14, "getDefaultPhoneNumber(), phoneNum len is shorter than phoneCode.");
                }
            } else {
                if (phoneNum.startsWith(phoneCode)) {
                    phoneNum = phoneNum.substring(phoneCode.length());
                }
            }
            // setText fires the watcher, which sets formatPhoneNum (dashes included), so the
            // selection lands at the end of the formatted text.
            phoneEditText.setText(phoneNum);
            phoneEditText.setSelection(formatPhoneNum.length());
        }
    }

    /**
     * Generate a dialog
     */
    public void showTipDialog(int code) {
        MessageDialog mDialog;
        switch (code) {
            // The help text has a link-mode variant with a different title and second line, and no
            // fourth line.
            case dialogCode2:
                // info
                mDialog = new MessageDialog(SetupActivity.this);
                String content = "";
                if (linkPhone != null && linkPhone.equals("linkPhone")) {
                    mDialog.setTitle(R.string.setup_tip_title2);
                    content += getString(R.string.setup_tip_one) + "\n" + getString(R.string.setup_tip_two2) + "\n" + getString(R.string.setup_tip_three);
                } else {
                    mDialog.setTitle(R.string.setup_tip_title);
                    content += getString(R.string.setup_tip_one) + "\n" + getString(R.string.setup_tip_two) + "\n" + getString(R.string.setup_tip_three) + "\n" + getString(R.string.setup_tip_four);
                }
                mDialog.setMessageText(content);
                mDialog.setSingleButton(R.string.ok, null);
                mDialog.setMessageLeftAligned();
                mDialog.show();
                break;
            case dialogCode3:
                mDialog = new MessageDialog(SetupActivity.this);
                mDialog.setTitle(R.string.info);
                mDialog.setMessage(R.string.setup_enter_phone);
                mDialog.setSingleButton(R.string.ok, null);
                mDialog.show();
                break;
            case dialogCode4:
                mDialog = new MessageDialog(SetupActivity.this);
                mDialog.setTitle(R.string.setup_invalid_phone_tip);
                mDialog.setMessage(R.string.setup_cant_start_zero);
                mDialog.setSingleButton(R.string.ok, null);
                mDialog.show();
                break;
            case dialogCode5:
                mDialog = new MessageDialog(SetupActivity.this);
                mDialog.setTitle(R.string.setup_invalid_phone_tip);
                mDialog.setMessage(R.string.setup_valid_number);
                mDialog.setSingleButton(R.string.ok, null);
                mDialog.show();
                break;
            // Builds the confirmation line, e.g. "  +86 138-1234-5678", using the dashed form.
            case dialogCode6:
                StringBuilder b = new StringBuilder();
                b.append("  ");
                b.append("+" + country.phoneCode);
                b.append(" ");
                b.append(formatPhoneNum);
                String message = getString(R.string.setup_verification_content, b.toString());
                mDialog = new MessageDialog(SetupActivity.this);
                mDialog.setTitle(R.string.setup_verification_tip);
                mDialog.setMessageText(message);
                mDialog.setNegativeButton(R.string.setup_wrong_number, null);
                // OK records the number and reads its stored counter. On 0 it shows progress and
                // either connects first (status 0) or sends the request on the existing
                // connection. On any other count it goes directly to ActivateActivity.
                mDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        recordRegisteredNumber();
                        int id = findNumberIndex();
                        int count = getRegistCount(id);
                        if (count == 0) {
                            progressDialog.show();
                            if (isStatusIdle()) {
                                Logger.logInfo(TAG14, "connectToServer");
                                connected = true;
                                pingServerLong();
                            } else {
                                sendActivationCode();
                            }
                        } else {
                            openActivateActivity();
                        }
                    }
                });
                mDialog.show();
                break;
            // Reached when the area-code lookup fails; the user may still continue to the normal
            // confirmation.
            case dialogCode7:
                String phoneN = "+" + country.phoneCode + " " + formatPhoneNum;
                String note = getString(R.string.setup_not_right_number, phoneN);
                mDialog = new MessageDialog(SetupActivity.this);
                mDialog.setTitle(R.string.warning);
                mDialog.setMessageText(note);
                mDialog.setNegativeButton(R.string.setup_wrong_number, null);
                mDialog.setPositiveButton(R.string.setup_continue, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showTipDialog(dialogCode6);
                    }
                });
                mDialog.show();
                break;
            case dialogCode8:
                mDialog = new MessageDialog(SetupActivity.this);
                mDialog.setTitle(R.string.warning);
                mDialog.setMessage(R.string.setup_warn);
                mDialog.setSingleButton(R.string.ok, null);
                mDialog.show();
                break;
            case dialogCode9:
                mDialog = new MessageDialog(SetupActivity.this);
                mDialog.setTitle(R.string.net_error_title);
                mDialog.setMessage(R.string.net_error);
                mDialog.setSingleButton(R.string.ok, null);
                mDialog.show();
                break;
            // Each failure under the limit offers this dialog, and its OK retries with
            // pingServerShort.
            case dialogCode10:
                mDialog = new MessageDialog(SetupActivity.this);
                mDialog.setTitle(R.string.net_error_title2);
                mDialog.setMessage(R.string.net_error2);
                mDialog.setSingleButton(R.string.ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        pingServerShort();
                    }
                });
                mDialog.show();
                break;
            // Shown from the third failure on; neither button has a listener, so both just close
            // the dialog.
            case dialogCode11:
                mDialog = new MessageDialog(SetupActivity.this);
                mDialog.setTitle(R.string.net_error_title2);
                mDialog.setMessage(R.string.net_error3);
                mDialog.setNegativeButton(R.string.ok, null);
                mDialog.setPositiveButton(R.string.report, null);
                mDialog.show();
                break;
            // Asks whether the typed digits already include the country code; Yes continues to
            // confirmation with the number unchanged.
            case dialogCode12:
                String contentContainCode = String.format(getString(R.string.setup_contain_countrycode), phoneNum, country.phoneCode);
                mDialog = new MessageDialog(SetupActivity.this);
                mDialog.setTitle(R.string.setup_your_phonenumber);
                mDialog.setMessageText(contentContainCode);
                mDialog.setNegativeButton(R.string.no, null);
                mDialog.setPositiveButton(R.string.yes, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showTipDialog(dialogCode6);
                    }
                });
                mDialog.show();
                break;
            case dialogCode13:
                mDialog = new MessageDialog(SetupActivity.this);
                mDialog.setTitle(R.string.setup_verification_tip);
                mDialog.setMessage(R.string.Key_6620_phone_error1);
                mDialog.setSingleButton(R.string.ok, null);
                mDialog.show();
                break;
        }
    }

    /**
     * Open ActivateActivity.java, and pass values to the newAct.
     */
    private void openActivateActivity() {
        // ActivateActivity receives the country, both number forms and the slot index, which is -2
        // when the number was never recorded.
        Intent intent = new Intent(SetupActivity.this, ActivateActivity.class);
        intent.putExtra("country", country);
        intent.putExtra("phoneNum", phoneNum);
        intent.putExtra("formatNum", formatPhoneNum);
        intent.putExtra("NumIndex", findNumberIndex());
        // whether it's a link phone activate
        if (linkPhone != null && linkPhone.equals("linkPhone")) {
            intent.putExtra("linkPhone", "linkPhone");
            String fullPhoneNumber = buildWholeNumber(phoneNum, country.phoneCode);
            intent.putExtra("wholePhoneNumber", fullPhoneNumber);
            intent.putExtra("areaCode", areaCode);
        }

        startActivity(intent);
    }

    private void recordRegisteredNumber() {
        // A number already in the list is not added again and its counter is left alone. A new
        // number takes the next slot and resets that slot's counter to 0. With one stored, a
        // second distinct number makes registeredCount 2 and resets Number2Regist; a third resets
        // Number3Regist.
        if (registeredCount != 0) {
            boolean registered = false;
            for (int x = 0; x < registeredCount; x++) {
                if (registeredNumbers[x].equals(phoneNum)) {
                    registered = true;
                }
            }
            if (!registered) {
                registeredNumbers[registeredCount++] = phoneNum;
                if (registeredCount == 2) {
                    PreferenceStore.putInt2("Number2Regist", 0, this);
                } else {
                    PreferenceStore.putInt2("Number3Regist", 0, this);
                }
            }
        } else {
            registeredNumbers[registeredCount++] = phoneNum;
            PreferenceStore.putInt2("Number1Regist", 0, this);
        }
    }

    /**
     * Check the validation of phoneNumber.
     */
    private boolean validatePhoneNumber(String phoneNo) {
        // Checks the phoneNum field, which the caller has just rebuilt. Each failure shows its own
        // dialog and returns false, and the first failing rule wins.
        if (TextUtil.isEmpty(phoneNum)) {
            showTipDialog(dialogCode3);
            return false;
        }

        if (phoneNum.startsWith("0")) {
            showTipDialog(dialogCode4);
            return false;
        }

        // China numbers must be exactly 11 digits and must not start with 86; US numbers must be
        // 10 digits and must not start with 1.
        if (country.domainName.equals("CN")) {
            if (phoneNum.startsWith("86")) {
                showTipDialog(dialogCode4);
                return false;
            }
            if (phoneNum.length() != 11) {
                showTipDialog(dialogCode5);
                return false;
            }
        }

        if (country.domainName.equals("US")) {
            if (phoneNum.startsWith("1")) {
                showTipDialog(dialogCode4);
                return false;
            }
            if (phoneNum.length() != 10) {
                showTipDialog(dialogCode5);
                return false;
            }
        }

        // Every country needs at least 7 digits.
        if (phoneNum.length() < 7) {
            showTipDialog(dialogCode5);
            return false;
        }
        // For +52 a leading 1 and for +54 a leading 9 trigger the same "includes country code?"
        // question as an actual code prefix. With +33, "33612345678" starts with the code and is
        // asked about too.
        if (country.phoneCode.equals("52")) {
            if (phoneNum.startsWith("1")) {
                showTipDialog(dialogCode12);
                return false;
            }
        }
        if (country.phoneCode.equals("54")) {
            if (phoneNum.startsWith("9")) {
                showTipDialog(dialogCode12);
                return false;
            }
        }
        if (phoneNum.startsWith(country.phoneCode)) {
            showTipDialog(dialogCode12);
            return false;
        }

        return true;
    }

    /**
     * Check if the phone number's area code can be found
     */
    public boolean validateAreaCode(String countryCode, String phoneN) {
        // Short.parseShort throws NumberFormatException for a non-numeric code. The result is true
        // only with a non-null reply, errCode 0 and a non-negative area code, which is stored in
        // areaCode.
        IsValidNumberReturnValue value = jucore.getPhoneNumberParser().IsValidNumber(Short.parseShort(countryCode), phoneN);
        if (value == null) {
            return false;
        } else {
            if (value.errCode == 0) {
                if (value.areaCode >= 0) {
                    areaCode = (int) value.areaCode;
                    return true;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    public int findNumberIndex() {
        // -2 marks a number not in the list; getRegistCount turns it into 0 and
        // incrementRegistCount ignores it.
        int index = -2;
        for (int x = 0; x < registeredCount; x++) {
            if (registeredNumbers[x].equals(phoneNum)) {
                return x;
            }
        }
        return index;
    }

    /**
     * Shared by itemClickListener, which sets it from the selection and applies it, and the
     * watcher, which shifts it when dashes move.
     */
    private int cursorPos;

    private void readPhoneInput() {
        // Keeps the displayed text in formatPhoneNum and every digit character in phoneNum, so
        // "138-1234" yields "1381234".
        formatPhoneNum = phoneEditText.getText().toString().trim();
        StringBuffer digits = new StringBuffer();
        for (int i = 0; i < formatPhoneNum.length(); i++) {
            char c = formatPhoneNum.charAt(i);
            if (Character.isDigit(c)) {
                digits.append(c);
            }
        }
        phoneNum = digits.toString();
    }

    // Stored registration count of the number at the given index
    private int getRegistCount(int index) {
        if (index == 0) {
            return PreferenceStore.getInt2("Number1Regist", this);
        } else if (index == 1) {
            return PreferenceStore.getInt2("Number2Regist", this);
        } else if (index == 2) {
            return PreferenceStore.getInt2("Number3Regist", this);
        }
        // Any index other than 0 to 2, including -2, reads as no requests made.
        return 0;
    }

    private void incrementRegistCount(int index) {
        // Read-then-write of the stored value, e.g. 0 becomes 1 after the first request for that
        // slot.
        if (index == 0) {
            PreferenceStore.putInt2("Number1Regist", PreferenceStore.getInt2("Number1Regist", this) + 1, this);
        } else if (index == 1) {
            PreferenceStore.putInt2("Number2Regist", PreferenceStore.getInt2("Number2Regist", this) + 1, this);
        } else if (index == 2) {
            PreferenceStore.putInt2("Number3Regist", PreferenceStore.getInt2("Number3Regist", this) + 1, this);
        }
    }

    // Jucore interface
    private final String buildWholeNumber(String localNum, String countryCode) {
        String phoneNumber = null;
        PhoneNumber pN = new PhoneNumber();
        // The country code is narrowed to short; area code is left 0 and the parser builds the
        // full number from the local digits.
        pN.countryCode = (short) Integer.parseInt(countryCode);
        pN.areacode = 0;
        pN.localNumLen = (byte) localNum.length();
        pN.wholePhoneNum = localNum;
        phoneNumber = jucore.getPhoneNumberParser().BuildWholeNumber(localNum, pN, 1);
        // An empty parser result falls back to plain concatenation, e.g. "1" and "5551234567" give
        // "15551234567".
        if (phoneNumber.length() == 0) {
            phoneNumber = countryCode + localNum;
        }
        return phoneNumber;
    }

    private final int getActivateFlag() {
        // Converts the activate extra to 1 or 0, which is sent as reaskActiveCode.
        return activateFlag ? 1 : 0;
    }

    private final void sendRegisterCmd(String phoneNum, int reaskActiveCode) {
        CryptoManager cman = new CryptoManager();
        Logger.logDebug(TAG14, "sendPhoneNum");
        // Records an analytics event before the command is built, so it fires even when the send
        // is made with a repeated number.
        AnalyticsReporter.trackFirstInstall(this,
                "code1_ga",
                "Activation", "first_time_to_get_activate_code",
                null);
        RegisterCmd regCmd = new RegisterCmd();
        // get country function.
        regCmd.countryCode = Integer.parseInt(country.phoneCode);

        // area code found for the number, never negative.
        if (areaCode < 0) {
            regCmd.areaCode = 0;
        } else {
            regCmd.areaCode = areaCode;
        }
        regCmd.deviceOSVer = Build.VERSION.SDK;
        regCmd.deviceName = Build.DISPLAY; // device name;
        // The model string is prefixed with Pad_ or Phone_ depending on FileUtils.isTablet.
        if (FileUtils.isTablet(this)) {
            regCmd.deviceModel = "Pad_" + Build.MODEL; // device model;
        } else {
            regCmd.deviceModel = "Phone_" + Build.MODEL; // device model;
        }
        String tel = PathConfig.basePath;
        regCmd.osType = 2;
        // get phoneNumber from user input
        regCmd.wholephoneNum = buildWholeNumber(phoneNum, country.phoneCode);

        // activationcode related fields
        regCmd.reaskActiveCode = reaskActiveCode;
        regCmd.enum_activecode_through = 1;
        regCmd.enum_activecode_language = 0;
        // Link-phone mode registers the number against this device without a key. Otherwise a
        // 2048-bit RSA key is checked first, and its public key is sent with Register. Each
        // command takes a fresh cookie and tag.
        if (linkPhone != null && linkPhone.equals("linkPhone")) {
            clientInst.RegisterPrimaryPhoneNumberWithDevice(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), regCmd.wholephoneNum, regCmd.countryCode, regCmd.areaCode, regCmd.reaskActiveCode);
        } else {
            cman.isRSAKeyValid(2048, this);
            regCmd.publicKey = cman.getMyPubKeyString();
            clientInst.Register(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), regCmd);
        }
    }

    private final void checkActivateUser() {
        // Sends the code plus digits, e.g. "86" and "13812345678" as "8613812345678". If country
        // or digits are missing, an empty string is sent instead.
        String deviceId = Jucore.getInstance().getClientInstance().GetDeviceID("", 0);
        String phoneNum = null;
        if (country != null && !TextUtil.isEmpty(this.phoneNum)) {
            phoneNum = country.phoneCode + this.phoneNum;
        } else {
            phoneNum = "";
        }
        clientInst.CheckActivaterUser(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), 2, Integer.parseInt(country.phoneCode), deviceId, "com.kexing.im", phoneNum);
    }

    private final void sendActivationCode() {
        // Link mode sends the Register command at once; normal mode first asks CheckActivaterUser
        // and waits for the Handler.
        if (linkPhone != null && linkPhone.equals("linkPhone")) {
            sendRegisterCmd(phoneNum, getActivateFlag());
        } else {
            checkActivateUser();
        }
    }

    private final void pingServerLong() {
        // isSecondaryNumber is 3 while pinging, 1 after a successful Connect request, and 0 after
        // error -1 or -2. Any other error code leaves it at 3 and the progress dialog showing.
        UserSession.getInstance().isSecondaryNumber = 3;
        // Ping returns its result directly, so this runs on the calling (UI) thread; the best
        // server and port from the reply feed Connect.
        PingRespond pingRespond = clientInst.Ping(12000);
        int retCode = pingRespond.errorCode;
        if (retCode == 0) {
            UserSession.getInstance().isSecondaryNumber = 1;
            clientInst.Connect(pingRespond.bestServerPing, pingRespond.nPort);
        } else {
            if (retCode == -1 || retCode == -2) {
                UserSession.getInstance().isSecondaryNumber = 0;
                handleConnectFailure();
            }
        }
    }

    private final void pingServerShort() {
        // Called from dialog 10 after handleConnectFailure has hidden the progress dialog, so it
        // shows it again before retrying with a shorter value than pingServerLong.
        progressDialog.show();
        UserSession.getInstance().isSecondaryNumber = 3;
        PingRespond pingRespond = clientInst.Ping(10000);
        int retCode = pingRespond.errorCode;
        if (retCode == 0) {
            clientInst.Connect(pingRespond.bestServerPing, pingRespond.nPort);
            UserSession.getInstance().isSecondaryNumber = 1;
        } else {
            if (retCode == -1 || retCode == -2) {
                UserSession.getInstance().isSecondaryNumber = 0;
                handleConnectFailure();
            }
        }
    }

    private final boolean isStatusIdle() {
        // Only status 0 counts as idle. The other values set in this activity (1, 3, 4) make the
        // confirmation send the request without reconnecting.
        if (statusManager.isSecondaryNumber == 0) {
            return true;
        } else {
            return false;
        }
    }

    private final void handleConnectFailure() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The counter is incremented before the test: failures 1 and 2 show the retry dialog, and
        // failure 3 (3 > 2) shows dialog 11 and sets status 4, which no longer counts as idle.
        if (++timeoutCount > 2) {
            showTipDialog(dialogCode11);
            UserSession.getInstance().isSecondaryNumber = 4;
        } else {
            showTipDialog(dialogCode10);
        }
    }

    /**
     * Get the return value when another activity finish with the result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the country picker started from onClick; cancelling leaves the
        // previous country in place.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                country = (Country) data.getSerializableExtra("country");
                if (country != null) {
                    StringBuilder eBuilder = new StringBuilder();
                    String countryName = null;
                    if ("CN".equalsIgnoreCase(getResources().getConfiguration().locale.getCountry())) {
                        countryName = country.chineseName;
                    } else {
                        countryName = country.englishName;
                    }
                    eBuilder.append(countryName).append("(+").append(country.phoneCode).append(")");
                    countryCodeText.setText(eBuilder);
                    // Clearing the field fires the watcher, which empties phoneNum, so a number
                    // typed for the old country is not reused.
                    phoneEditText.setText("");
                }
            }
        }
    }

    /**
     * when button clicked.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The current country is passed so the picker can start from it.
            case R.id.setup_countrycode_relativelayout:
                Intent carListIntent = new Intent(this, CountryListActivity.class);
                carListIntent.putExtra("tag", TAG14);
                carListIntent.putExtra("country", country);
                // jump and get result
                startActivityForResult(carListIntent, 1);
                break;
            case R.id.setup_continue_btn:
            case R.id.setup_link_continue_btn:
                // Re-reads the field and resets areaCode so a previous lookup cannot leak into
                // this attempt.
                readPhoneInput();
                areaCode = 0;
                int x = findNumberIndex();
                // A fourth distinct number is refused with dialog 8; any of the three already
                // recorded may still proceed.
                if (registeredCount >= 3 && x < 0) {
                    showTipDialog(dialogCode8);
                    break;
                }
                String phoneNo = phoneNum;
                if (validatePhoneNumber(phoneNo)) {
                    // Without a network the device network settings are opened and no dialog is
                    // shown.
                    if (FileUtils.isNetworkAvailable(this)) {
                        // A failed area-code lookup does not block: dialog 7 warns and then leads
                        // to the same confirmation.
                        if (validateAreaCode(country.phoneCode, phoneNo)) {
                            AnalyticsReporter.trackFirstInstall(this,
                                    "continue1_ga",
                                    "Activation", "continue_after_input_phone_number",
                                    null);
                            showTipDialog(dialogCode6);
                        } else {
                            showTipDialog(dialogCode7);
                        }
                    } else {
                        FileUtils.openNetworkSettings(this);
                    }
                }
                break;
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.common_title_right_question_rl:
                showTipDialog(dialogCode2);
                break;
        }
    }

    /**
     * Set up the views and data when the activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, and initViews must run before
        // initData, which uses the views it finds.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setup);
        initViews();
        setCommonTitle(getString(R.string.Key_6571_incomplete_restore));
        initData();
    }

    @Override
    public void onDestroy() {
        // Undoes the isWifiOnly flag set in initData; the progress dialog is dismissed so it is
        // not left attached to a finished window.
        statusManager.isWifiOnly = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the Jucore callback, so Handler messages stop until onResume registers a new
        // one.
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        clientInst = jucore.getClientInstance();
        // The vault package uses its own callback class; both feed the same handler.
        if (AppInstallUtil.isVaultPackage(this)) {
            MyVaultClientInstCallback mServerInst = new MyVaultClientInstCallback(this);
            mServerInst.registHandler(handler);
            jucore.registInstCallback(mServerInst);
        } else {
            MyClientInstCallback mServerInst = new MyClientInstCallback(this);
            mServerInst.registHandler(handler);
            jucore.registInstCallback(mServerInst);
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false, so touches are never consumed here.
        return false;
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Each key's tag is "down", "delete" or the digit text to insert. The text is split at
            // the cursor into forward and last.
            String item = (String) v.getTag();
            StringBuffer phoneNumBuilder = new StringBuffer();
            cursorPos = phoneEditText.getSelectionEnd();
            int length = phoneEditText.getText().length();
            String forward = phoneEditText.getText().toString().substring(0, cursorPos);
            String last = null;
            if (length > cursorPos) {
                last = phoneEditText.getText().toString().substring(cursorPos, length);
            } else {
                last = "";
            }
            phoneNumBuilder.append(forward);

            if (!item.equals("down")) {
                if (item.equals("delete")) {
                    // Backspace removes the character before the cursor, or, if that is a dash,
                    // the dash and the digit before it. Dashes after the cursor move one place
                    // right to follow the digits shifting left.
                    if (forward.length() > 0) {
                        char lastChar = forward.charAt(forward.length() - 1);
                        if (lastChar == '-') {
                            // With "138-1234" and the cursor after the dash, forward becomes "13"
                            // and last "-1234". The dash is then moved to give "1-234", so the
                            // text is "131-234" with the cursor at 3.
                            forward = phoneNumBuilder.substring(0, phoneNumBuilder.length() - 2);
                            last = "-" + last;
                        } else {
                            forward = phoneNumBuilder.substring(0, phoneNumBuilder.length() - 1);
                        }
                        // Example: "138-1234-5678" with the cursor after "138-1": forward "138-",
                        // last "234-5678" becomes "2345-678", giving "138-2345-678" with the
                        // cursor at 4.
                        if (last.contains("-")) {
                            int first = last.indexOf("-");
                            int lastFirst = last.lastIndexOf("-");
                            StringBuffer b = new StringBuffer(last);
                            b.deleteCharAt(first);
                            if ((first + 1) <= b.length()) {
                                b.insert(first + 1, '-');
                                if (lastFirst != first) {
                                    b.deleteCharAt(lastFirst);
                                    b.insert(lastFirst + 1, '-');
                                }
                            }
                            last = b.toString();
                        }
                        phoneNumBuilder.setLength(0);
                        phoneNumBuilder.append(forward);
                        if (cursorPos > 0) {
                            cursorPos--;
                        }
                        phoneNumBuilder.append(last);
                        phoneEditText.setText(phoneNumBuilder.toString());
                    }
                } else {
                    // Insertion stops at full length: 13 characters for +86 and 12 for +1. Other
                    // codes have no cap. This return also skips the setSelection below.
                    if (country.phoneCode.equals("86")) {
                        if (length == 13) {
                            return;
                        }
                    } else if (country.phoneCode.equals("1")) {
                        if (length == 12) {
                            return;
                        }
                    }

                    // Dashes after the cursor move one place left, because the new digit pushes
                    // digits right. With "138-1234-567" and the cursor after "138-1", pressing 9
                    // makes last "23-4567" and the text "138-1923-4567".
                    if (last.contains("-")) {
                        int first = last.indexOf("-");
                        int lastFirst = last.lastIndexOf("-");
                        StringBuffer b = new StringBuffer(last);
                        b.deleteCharAt(first);
                        if (first > 0) {
                            b.insert(first - 1, '-');
                        } else {
                            phoneNumBuilder.append("-");
                            cursorPos++;
                            lastFirst--;
                        }
                        if (lastFirst != first && lastFirst > 0) {
                            b.deleteCharAt(lastFirst);
                            b.insert(lastFirst - 1, '-');
                        }
                        last = b.toString();
                    }
                    // setText runs the watcher synchronously, so by the time setSelection runs,
                    // cursorPos already includes any dash it added or removed.
                    phoneNumBuilder.append(item).append(last);
                    cursorPos++;
                    phoneEditText.setText(phoneNumBuilder.toString());
                }

            }
            // An out-of-range position is caught and ignored, leaving the cursor where setText
            // left it.
            try {
                phoneEditText.setSelection(cursorPos);
            } catch (Exception e) {
            }
        }
    };
    private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            String delete = (String) v.getTag();
            // A long press on delete clears the whole number, and the watcher then empties
            // phoneNum. It returns false, so the press is not consumed.
            if (delete.equals("delete")) {
                phoneEditText.setText("");
            }
            return false;
        }
    };

}
