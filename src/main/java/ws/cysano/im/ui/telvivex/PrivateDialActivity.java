/*
 * Runs the outbound dial pad for a user's private number. Keypad taps append digits to
 * dialedNumber, which is reformatted for display by the selected country code and checked when the
 * call button is pressed. A number that passes leads to the guide page, the get-a-number page, or,
 * after a microphone permission check, PrivateCallActivity with the local and target numbers. The
 * phone bean loaded from the intent's localPhoneNumber decides the formatting rules, the country
 * selector and the balance text, and is reloaded when a balance broadcast answers the request sent
 * in onCreate. Tone playback runs on worker threads and shares toneGenerator with onDestroy under
 * toneLock.
 */
package ws.cysano.im.ui.telvivex;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.Phonenumber;

import app.analytics.DtAnalytics;
import app.call.intercept.BroadcastSender;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.SettingTable;
import app.phone.adapter.DialAdapter;
import app.ui.country.CountryPopupWindow;
import app.session.UserSession;
import app.consent.ConsentHelper;
import app.guide.GuideManager;
import j.a.a.g.model.Country;
import app.telvivex.gift.PhoneNumberGiftController;
import app.phone.PhoneNumberUtils;
import app.billing3.CallingPlan;
import app.permission.PermissionManager;
import app.util.AppStateUtil;
import app.util.FileUtils;
import app.util.Logger;
import app.util.PhoneNumberHelper;
import app.util.PremiumDialogs;
import app.util.TelviVexUtil;
import app.util.TextUtil;
import app.util.ToastUtils;
import app.util.display.DisplayUtil;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.contacts.private_number.DialChooseContactsActivity;
import ws.cysano.im.ui.guide_page_new.GuidePageNewTelviVexActivity;
import ws.cysano.im.ui.others.CountryListActivity;
import ws.cysano.im.ui.view.BaseActivity;
import static app.briveto.codec.PhoneNumberUtils.isNorthAmericaChinaMexico;
import static app.briveto.codec.PhoneNumberUtils.isSpainOrUk;
import static app.briveto.codec.PhoneNumberUtils.isValidWithLibrary;

/**
 * Besides its own buttons, the activity is the click listener for the country popup rows and the
 * from-number view, which all route through the single onClick switch.
 */
public class PrivateDialActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, OnLongClickListener {
    /**
     * Twelve-cell keypad adapter; onItemClick reads each cell's number by grid position.
     */
    public DialAdapter keypadAdapter;
    public GridView keyboardGrid;
    public TextView phoneNumberView;
    public TextView countryCodeView;
    public ImageView countryFlagView;
    public TextView fromNumberView;
    public TextView minutesLeftView;
    /**
     * Created once in initKeypad and released in onDestroy; null when creation failed, in which
     * case playTone only logs.
     */
    public ToneGenerator toneGenerator;
    /**
     * Mirrors the system "DTMF tone when dialing" setting, read once in initKeypad; when false,
     * playTone returns before starting a thread.
     */
    public boolean dtmfToneEnabled;
    /**
     * Guards every read, create and release of toneGenerator, because playTone uses it from
     * background threads while onDestroy may release it on the main thread.
     */
    public Object toneLock = new Object();
    public View deleteButton;
    public TextView closeButton;
    public ImageView callButton;
    /**
     * Filled in callAfterPermission from the country code text with its leading '+' removed, e.g.
     * "+86" gives "86".
     */
    public String targetCountryCode = "";
    /**
     * Raw digits the user has entered; phoneNumberView shows formatNumber of this value, so every
     * edit must update both.
     */
    public String dialedNumber = "";
    private final static String TAG = "PrivateDialActivity";
    /**
     * Lets onResume play the slide-in animation only on the first resume, not on returns from
     * other screens.
     */
    public boolean firstResume = true;
    public PhoneBean phoneBean = null;
    /**
     * Read from the intent's "count" extra and handed to showPhoneInfo on every refresh.
     */
    public int callCount = 0;
    public String localPhoneNumber = "";
    public String activityType = "";
    public boolean fromGuidePage = false;
    public CountryPopupWindow countryPopup;
    /**
     * Country returned by CountryListActivity (request 104); when set, openCountryList preselects
     * it instead of the bean's country.
     */
    public Country selectedCountry = null;

    /**
     * Clears the dialed number when a call ends and refreshes the number info after a balance query.
     */
    public BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both call-end actions clear the number, but only once views are bound, since
            // phoneNumberView is null before bindViews.
            if (BroadcastSender.ACTION_VIRTUAL_NUMBER_CHAT_END_CALL.equals(action) ||
                    BroadcastSender.ACTION_VIRTUAL_NUMBER_RECEIVE_CALL_HANGUP.equals(action)) {
                if (phoneNumberView != null) {
                    dialedNumber = "";
                    phoneNumberView.setText("");
                }
            } else if ("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS".equals(action)) {
                // Tag 24 matches the second argument queryBalance passes to GetMyBalance, so only
                // replies to that request reload the bean; errCode falls back to -1 when the extra
                // is missing, which counts as a failure.
                int command_tag = intent.getIntExtra("command_tag", 0);
                int errCode = intent.getIntExtra("errCode", -1);  // 0 为成功
                if (command_tag == 24
                        && errCode == 0) {
                    refreshFromPhoneBean();
                }
            }
        }
    };

    /**
     * Call to a public line needs permission before executing.
     *
     * @param phoneNumber The phone number which will be called.
     */
    private void callAfterPermission(final String phoneNumber) {
        // The country code is re-read from the view at call time, so a country picked after typing
        // still applies. For "+1" and "4155550100" the target becomes "14155550100".
        Intent details = new Intent(this, PrivateCallActivity.class);
        targetCountryCode = countryCodeView.getText().toString();
        targetCountryCode = targetCountryCode.substring(1);
        String phoneCountryCodeAndNumber = targetCountryCode + phoneNumber;
        // Stops without opening the call screen when there is no phone bean or its number is
        // empty, since the call screen needs a local number to call from.
        if (phoneBean == null
                || (phoneBean != null && (TextUtil.isEmpty(phoneBean.phoneNumber) || TextUtil.isEmpty(String.valueOf(phoneBean.countryCode))))) {
            return;
        }

        details.putExtra("localNumber", phoneBean.phoneNumber);
        details.putExtra("localCountryCode", String.valueOf(phoneBean.countryCode));
        details.putExtra("phoneNumber", phoneCountryCodeAndNumber);
        details.putExtra("targetCountryCode", targetCountryCode);
        startActivity(details);
    }

    /**
     * point "Call Number" triggler this function: notify that user try to invoke the function 'call number'.
     */
    public final void startCall(final String phoneNumber) {
        // When the check returns true the call goes ahead at once. Otherwise onAllowed calls
        // startCall again, so the permission check runs a second time before callAfterPermission.
        // A denial does nothing.
        if (checkAndRequestPermissions("PrivateDialActivityClickCall", "microphone", true, new String[]{Manifest.permission.RECORD_AUDIO}, new PermissionManager.ResultCallback() {
            @Override
            public void onAllowed(PermissionManager.RequestResult result) {
                startCall(phoneNumber);
            }

            @Override
            public void onDenied(PermissionManager.RequestResult result, boolean userCheck) {
            }
        })) {
            callAfterPermission(phoneNumber);
        }
    }

    // A point triggles this function : check the validation: not empty, valid length, kinds of inputs
    public final void validateAndCall() {
        // Expects the view to hold '+' followed by digits; Short.valueOf throws on anything else,
        // such as an empty text.
        String countryCodeStr = countryCodeView.getText().toString();
        boolean isSpainOrUk = false;
        short countryCode = Short.valueOf(countryCodeStr.substring(1));
        int validateTipId = R.string.toast_phonenumber_error;
        if (phoneBean != null) {
            isSpainOrUk = isSpainOrUk(phoneBean.countryCode);
            if (isSpainOrUk) {
                validateTipId = R.string.toast_phonenumber_error_multi_country;
            }
            // With a bean that reports usedMessages of zero or more and seven or fewer remaining
            // minutes, the call stops here whenever checkSubscriptionAndPrompt returns true.
            if (phoneBean != null && phoneBean.usedMessages >= 0) {
                if (phoneBean.remainingMinutes <= 7) {
                    if (PremiumDialogs.checkSubscriptionAndPrompt(this)) {
                        return;
                    }
                }
            }
        } else {
            validateTipId = R.string.toast_phonenumber_error_multi_country;
        }
        String phoneNumber = dialedNumber;
        // Drops one leading zero only, so "0212555" is checked as "212555" and "00212" as "0212".
        if (!phoneNumber.isEmpty()) {
            if (phoneNumber.indexOf("0") == 0) {
                phoneNumber = phoneNumber.substring(1);
            }
        }

        if (phoneBean != null) {
            // Special-country beans get only the isValidLength check; every other bean gets the
            // "+1" ten-digit rule, the 5 to 11 length rule and, for Spain or UK beans calling
            // outside North America, China or Mexico, the library check.
            if (PhoneNumberUtils.isSpecialCountry(phoneBean.countryCode)) {
                if (!PhoneNumberUtils.isValidLength(phoneNumber)) {
                    ToastUtils.showToastResId(this, R.string.toast_phonenumber_error_multi_country);
                    return;
                }
            } else {
                // A "+1" target needs exactly 10 digits after the leading-zero strip, e.g.
                // "4155550100" passes and "415555010" shows validateTipId.
                if ("+1".equals(countryCodeView.getText().toString()) && phoneNumber != null && phoneNumber.length() != 10) {
                    ToastUtils.showToastResId(this, validateTipId);
                    return;
                }

                if (!TelviVexUtil.isValidLength5to11(phoneNumber)) {
                    ToastUtils.showToastResId(this, validateTipId);
                    return;
                }
                if (phoneBean != null && isSpainOrUk(phoneBean.countryCode)) {
                    if (!isNorthAmericaChinaMexico(countryCode)) {
                        if (!isValidWithLibrary(phoneNumber, countryCode)) {
                            ToastUtils.showToastResId(this, validateTipId);
                            return;
                        }
                    }
                }
            }
        } else {
            // Without a bean the same "+1" and length rules apply, but the message is always the
            // multi-country one chosen above.
            if ("+1".equals(countryCodeView.getText().toString()) && phoneNumber != null && phoneNumber.length() != 10) {
                ToastUtils.showToastResId(this, validateTipId);
                return;
            }

            if (!TelviVexUtil.isValidLength5to11(phoneNumber)) {
                ToastUtils.showToastResId(this, validateTipId);
                return;
            }
        }
        // Each gate below returns early; the network check stops the call when it returns true.
        if (TelviVexUtil.checkNetworkAvailable(this)) {
            return;
        }

        if (!PhoneNumberGiftController.getInstance().isIdle()) {
            Logger.logInfo(TAG, "can not enter TelviVex");
            Toast.makeText(PrivateDialActivity.this, getString(R.string.Key_7000), Toast.LENGTH_SHORT).show();
            return;
        }
        // Non-premium users are sent to the guide page when the dialer came from the guide or they
        // have no call or phone numbers yet. Everyone else goes to the get-a-number page if they
        // have none, or else on to the permission check and call.
        if (ConsentHelper.isNotPremiumUser() && (fromGuidePage || !GuideManager.hasCallOrPhoneNumbers())) {
            Intent intent = new Intent(PrivateDialActivity.this, GuidePageNewTelviVexActivity.class);
            intent.putExtra("from", "callKeyPad");
            startActivity(intent);
        } else {
            if (!GuideManager.hasCallOrPhoneNumbers()) {

                Intent getApnIntent = new Intent();

                getApnIntent.setClass(this, PrivateGetAPhoneNumberActivity.class);
                getApnIntent.putExtra("jumpClearTop", true);
                startActivity(getApnIntent);
            } else {
                startCall(phoneNumber);
            }
        }

    }


    /**
     * Sends the balance request with tag 24; the reply is expected as the broadcast handled in
     * packageReceiver, which then reloads the phone bean.
     */
    public final void queryBalance() {
        try {
            Jucore.getInstance().getBriveToInst().GetMyBalance(0L, 24);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, e.getMessage());
        } //end catch
    } //end function queryBalance()


    //init interface
    //Input: void
    //Return: void
    public final void initKeypad() {
        // Restores the last country code saved by onCountrySelected before readIntentExtras may
        // overwrite it with the bean's own code.
        keypadAdapter = new DialAdapter(this, 12);
        keyboardGrid.setAdapter(keypadAdapter);
        String savedCountryCode = SettingTable.getStringSetting(PreferenceStore.selectedDialCountryCode, PrivateDialActivity.this);
        setCountryCode(savedCountryCode);
        ContentResolver contentResolver = getContentResolver();
        // Defaults to 1 (tones on) when the system setting is absent.
        int dtmfToneType = Settings.System.getInt(contentResolver, Settings.System.DTMF_TONE_WHEN_DIALING, 1);
        dtmfToneEnabled = dtmfToneType == 1;
        synchronized (toneLock) {
            if (toneGenerator == null) {
                try {
                    // Volume 80 on the ToneGenerator scale of 0 to 100. Creation can throw at
                    // runtime, so a failure leaves the generator null rather than ending the
                    // activity.
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);

                } catch (RuntimeException e) {
                    Logger.logError(TAG, "Exception caught while creating local tone generator: " + e);
                    toneGenerator = null;
                }
            }
        }
    }

    public final void bindListeners() {
        keyboardGrid.setOnItemClickListener(this);
        callButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        // Clears the number without touching the country code. Returning false leaves the long
        // press unconsumed, so the delete click may still run on release; on an empty number it
        // removes nothing.
        deleteButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                dialedNumber = "";
                phoneNumberView.setText("");
                return false;
            }
        });
    }

    public final void bindViews() {
        phoneNumberView = (TextView) findViewById(R.id.edt_phone);
        countryCodeView = (TextView) findViewById(R.id.btn_code);
        keyboardGrid = (GridView) findViewById(R.id.gv_keyboard);
        deleteButton = findViewById(R.id.delete_btn);
        callButton = (ImageView) findViewById(R.id.call_btn);
        closeButton = (TextView) findViewById(R.id.close_btn);
        countryFlagView = (ImageView) findViewById(R.id.country_pic_view);
        fromNumberView = (TextView) findViewById(R.id.from_number);
        minutesLeftView = (TextView) findViewById(R.id.minute_left);
        try {
            // Posting defers the resize until after layout, when getMeasuredHeight returns a real
            // value; it makes the field 10 pixels taller than its measured height.
            phoneNumberView.post(new Runnable() {
                @Override
                public void run() {
                    phoneNumberView.getLayoutParams().height = phoneNumberView.getMeasuredHeight() + 10;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Pairs with the slide-in in onResume: the screen slides out downward with no enter
        // animation for the screen below.
        this.overridePendingTransition(0, R.anim.push_bottom_out);
    }

    public final void playTone(final int tone) {
        if (!dtmfToneEnabled) return;
        // Runs off the main thread so audio manager calls and tone start never block key handling.
        // Each tap starts its own thread, and the lock serializes access to the generator.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AudioManager audioManager = (AudioManager) PrivateDialActivity.this.getSystemService(Context.AUDIO_SERVICE);
                int ringerMode = audioManager.getRingerMode();
                // Silent and vibrate ringer modes mute keypad tones even when the DTMF setting is
                // on.
                if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    return;
                }
                // Sets the music stream volume to its current value, so the level is unchanged.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 0);
                synchronized (toneLock) {
                    if (toneGenerator == null) {
                        Logger.logDebug(TAG, "playTone: mToneGenerator == null, tone: " + tone);
                        return;
                    }
                    // Each tone lasts 150 ms; a new tone started before that ends replaces the
                    // previous one on the same generator.
                    toneGenerator.startTone(tone, 150);
                }
            }
        }).start();
    }

    // keys without a digit play no tone
    public final void playDigitTone(int index) {
        int myTone;
        // Grid positions 0 to 8 map to digits 1 to 9 and position 10 to digit 0; positions 9 and
        // 11 fall to the default.
        switch (index) {
            case 0:
                myTone = ToneGenerator.TONE_DTMF_1;
                break;
            case 1:
                myTone = ToneGenerator.TONE_DTMF_2;
                break;
            case 2:
                myTone = ToneGenerator.TONE_DTMF_3;
                break;
            case 3:
                myTone = ToneGenerator.TONE_DTMF_4;
                break;
            case 4:
                myTone = ToneGenerator.TONE_DTMF_5;
                break;
            case 5:
                myTone = ToneGenerator.TONE_DTMF_6;
                break;
            case 6:
                myTone = ToneGenerator.TONE_DTMF_7;
                break;
            case 7:
                myTone = ToneGenerator.TONE_DTMF_8;
                break;
            case 8:
                myTone = ToneGenerator.TONE_DTMF_9;
                break;
            case 10:
                myTone = ToneGenerator.TONE_DTMF_0;
                break;
            default:
                return;
        }

        playTone(myTone);
    }

    public final void registerPackageReceiver() {
        // Listens for both call-end actions and the balance-details action that queryBalance's
        // reply arrives on.
        IntentFilter intentFilter = new IntentFilter(BroadcastSender.ACTION_VIRTUAL_NUMBER_CHAT_END_CALL);
        intentFilter.addAction(BroadcastSender.ACTION_VIRTUAL_NUMBER_RECEIVE_CALL_HANGUP);
        intentFilter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        registerReceiver(packageReceiver, intentFilter);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.view_private_dial);
        // Views must be bound first, because every later step reads or writes them.
        bindViews();
        initKeypad();
        bindListeners();
        readIntentExtras();

        // The receiver is registered before queryBalance, so a reply broadcast that arrives
        // afterwards reaches it.
        registerPackageReceiver();

        queryBalance();

        DtAnalytics.trackEventNoLabel("call", "dial_view");

        // Runs last so the flag matches the code text after both the saved setting and the intent
        // bean have been applied.
        initCountryCode();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the exception is ignored so the tone generator below is still released.
            unregisterReceiver(packageReceiver);
        } catch (Exception ex) {
        }
        synchronized (toneLock) {
            if (toneGenerator != null) {
                toneGenerator.release();
                toneGenerator = null;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        playDigitTone(position);
        // Appends the cell's number with no length limit; validation at call time enforces length.
        String phoneNumber = dialedNumber + keypadAdapter.getItem(position).number;
        dialedNumber = phoneNumber;
        phoneNumberView.setText(formatNumber(dialedNumber));
    }

    /**
     * 格式化号码
     */
    public final String formatNumber(String phone) {
        StringBuilder builder = new StringBuilder(phone);
        int length = builder.length();
        // North American layout, e.g. "2125551234" becomes "(212)555-1234": brackets after the
        // first three digits, then a dash at index 8. Length is updated after each insert so later
        // positions count the added characters.
        if ("+1".equals(countryCodeView.getText().toString())) {

            if (length > 3) {
                builder.insert(0, "(");
                length++;
                builder.insert(4, ")");
                length++;
            }
            if (length > 7) {
                builder.insert(8, "-");
                length++;
            }
            if (length > 13) {
                builder.insert(13, "-");

            }
        } else if (phoneBean == null || PhoneNumberUtils.isSpecialCountry(phoneBean.countryCode)) {
            // no format without a phone bean or for special countries
        } else {

            // A leading zero uses a three-digit area prefix when the second digit is 1 or 2, e.g.
            // "01012345678" gives "010-12345678", and otherwise four digits, e.g. "05711234567"
            // gives "0571-1234567".
            if (length > 0 && phone.charAt(0) == '0') {
                if (length > 3 && (phone.charAt(1) == '1' || phone.charAt(1) == '2')) {
                    builder.insert(3, "-");
                } else if (length > 4) {
                    builder.insert(4, "-");
                }

            } else {
                // Other numbers are grouped 3-4-4 with further dashes, e.g. "13812345678" gives
                // "138-1234-5678".
                if (length > 3) {
                    builder.insert(3, "-");
                    length++;
                }
                if (length > 8) {
                    builder.insert(8, "-");
                    length++;
                }
                if (length > 13) {
                    builder.insert(13, "-");

                }
            }

        }

        return builder.toString();
    }


    @Override
    public boolean onLongClick(View v) {
        dialedNumber = "";
        phoneNumberView.setText(null);
        return false;
    }

    public final void onCountrySelected(View view) {
        // The popup row's tag must hold the bare numeric code; the reformat uses the new code, and
        // the string is saved so initKeypad restores it next time.
        String countryStr = "+" + (String) view.getTag();
        countryCodeView.setText(countryStr);
        phoneNumberView.setText(formatNumber(dialedNumber));
        SettingTable.saveSetting(PreferenceStore.selectedDialCountryCode, countryStr, this);

        if (countryPopup != null && countryPopup.isShowing()) {
            countryPopup.dismiss();
        }

        // Also saves the numeric flag code, which initCountryCode prefers over the code text on
        // the next visit.
        setCountryPic(view);

    }

    // read the intent contents from the starting activity
    public final void readIntentExtras() {
        // A non-empty activityType takes precedence, so localPhoneNumber is then not used to load
        // a bean and the dialer runs without one.
        if (getIntent().getStringExtra("activityType") != null) {
            activityType = getIntent().getStringExtra("activityType");
        }
        if (getIntent().getStringExtra("localPhoneNumber") != null) {
            localPhoneNumber = getIntent().getStringExtra("localPhoneNumber");
        }
        callCount = getIntent().getIntExtra("count", 0);

        if (!TextUtil.isEmpty(activityType)) {
            if (activityType.equals("AddTelviVexGuideActivity")) {
                fromGuidePage = true;
            }
        } else if (!TextUtil.isEmpty(localPhoneNumber)) {
            phoneBean = TelviVexTableOperation.queryActivePhoneBean(String.valueOf(UserSession.getInstance().getCurrentUserId()), localPhoneNumber);
            if (phoneBean == null) {
                return;
            }
            // Special-country beans set their code but keep the selector usable (it opens the full
            // country list); non-US beans lock the code by disabling both the code view and the
            // country row and hiding the arrow.
            showPhoneInfo(phoneBean, callCount);
            if (PhoneNumberUtils.isSpecialCountry(phoneBean.countryCode)) {
                String countryCode = "+" + phoneBean.countryCode;
                countryCodeView.setText(countryCode);
            } else if (phoneBean.isNonUsNumber()) {
                String countryCode = "+" + phoneBean.countryCode;
                countryCodeView.setText(countryCode);
                countryCodeView.setClickable(false);
                findViewById(R.id.btn_arrow_select).setVisibility(View.INVISIBLE);
                findViewById(R.id.ll_country).setClickable(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (firstResume) {
            overridePendingTransition(R.anim.push_bottom_in, 0);
        }

        firstResume = false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.call_btn:
                validateAndCall();
                // Logged on every press, whether or not validation lets the call through.
                DtAnalytics.trackEventNoLabel("category_tel", "call_pstn_tel_dials_page_events");
                break;
            case R.id.close_btn:
            case R.id.iv_back:
                finish();
                break;
            case R.id.delete_btn:
                String previous = dialedNumber;
                // Removes the last digit and never goes below empty, e.g. "123" gives "12" and ""
                // stays "".
                int keepLength = previous.length() - 1 > 0? previous.length() - 1 : 0;
                dialedNumber = previous.substring(0, keepLength);
                phoneNumberView.setText(formatNumber(dialedNumber));
                break;

            case R.id.btn_code:
            case R.id.ll_country:
                // Special-country beans pick from the full country list; everyone else picks from
                // the short popup.
                if (phoneBean != null && PhoneNumberUtils.isSpecialCountry(phoneBean.countryCode)) {
                    openCountryList();
                } else {
                    showCountryPopup();
                }
                break;

            case R.id.btn_contact:
                openContactPicker();
                break;

            case R.id.pop_cn_code_relativelayout:
            case R.id.pop_us_code_relativelayout:
            case R.id.pop_ca_code_relativelayout:
            case R.id.pop_mx_code_relativelayout:
                onCountrySelected(view);
                break;

            case R.id.from_number:
                openPhoneNumberSelect();
                break;

        }
    }

    public final void openCountryList() {
        Intent intent = new Intent(this, CountryListActivity.class);
        intent.putExtra("tag", TAG);
        if(selectedCountry != null){
            // phoneCode must parse as an int. The else branch reads the bean directly, which
            // onClick only reaches with a non-null special-country bean.
            int countryCode = Integer.parseInt(selectedCountry.phoneCode);
            intent.putExtra("countryCode", countryCode);
        } else {
            intent.putExtra("countryCode", phoneBean.countryCode);
        }
        startActivityForResult(intent, 104);
    }


    public final void openPhoneNumberSelect() {
        // Passes every phone bean of the current user; the picker is started without a result, so
        // a change of number does not come back through onActivityResult.
        ArrayList<PhoneBean> phoneBeans = TelviVexTableOperation.getAllPhoneBeansForUser(String.valueOf(UserSession.getInstance().getCurrentUserId()), "query_min");
        Intent intent = new Intent(this, PrivatePhoneNumberSelectToUseActivity.class);
        intent.putExtra("title", "query_min");
        intent.putExtra("extra_dest_type", 1);
        intent.putParcelableArrayListExtra("phone_list", phoneBeans);
        intent.putExtra("from", TAG);
        startActivity(intent);

    }

    public final void openContactPicker() {
        Intent intent = new Intent(this, DialChooseContactsActivity.class);
        if (phoneBean != null) {
            // Passes the bean's country code as a string so the contact picker can work with
            // numbers for that country.
            String modifyCountryCode = "" + phoneBean.countryCode;
            intent.putExtra("country_code", modifyCountryCode);
        }
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    dialedNumber = data.getStringExtra("phoneNumber");
                    String countryCodeTemp = data.getStringExtra("countryCode");
                    // Special-country beans take the picker's country code and let the phone
                    // number library reduce the number to its national part; if parsing yields
                    // nothing, the picked string is shown as is.
                    if (phoneBean != null && PhoneNumberUtils.isSpecialCountry(phoneBean.countryCode)) {
                        if (!TextUtil.isEmpty(countryCodeTemp)) {
                            String countryCodeStr = "+" + countryCodeTemp;
                            countryCodeView.setText(countryCodeStr);
                        }
                        Phonenumber.PhoneNumber info = PhoneNumberUtils.parseNumber(dialedNumber);
                        if (info != null) {
                            dialedNumber = String.valueOf(info.getNationalNumber());
                        }
                        phoneNumberView.setText(dialedNumber);
                    } else {
                        // remove all the dash symbols
                        dialedNumber = dialedNumber.replace("-", "");

                        int numberCountryCode = 0;
                        // When the picker reports a Spain or UK code, one of the listed two-digit
                        // prefixes is stripped, e.g. "447700900123" gives "7700900123"; the code
                        // view is left unchanged.
                        if (!TextUtil.isEmpty(countryCodeTemp) && isSpainOrUk(Integer.valueOf(countryCodeTemp))) {
                            if (dialedNumber.startsWith("44") || dialedNumber.startsWith("34") ||
                                    dialedNumber.startsWith("42") || dialedNumber.startsWith("46") ||
                                    dialedNumber.startsWith("31")) {
                                dialedNumber = dialedNumber.substring(2, dialedNumber.length()).trim();
                            }
                            phoneNumberView.setText(dialedNumber);
                        } else {
                            // Prefixes are checked in order and only the first match is stripped,
                            // e.g. "+14155550100" gives "4155550100" with "+1". A bare leading "1"
                            // counts as the +1 prefix only when the app language is English.
                            if (dialedNumber.startsWith("86")) {
                                dialedNumber = dialedNumber.substring(2, dialedNumber.length()).trim();
                                countryCodeView.setText("+86");
                                numberCountryCode = 86;
                            } else if (dialedNumber.startsWith("+86")) {
                                dialedNumber = dialedNumber.substring(3, dialedNumber.length()).trim();
                                countryCodeView.setText("+86");
                                numberCountryCode = 86;
                            } else if (dialedNumber.startsWith("+1")) {
                                dialedNumber = dialedNumber.substring(2, dialedNumber.length()).trim();
                                countryCodeView.setText("+1");
                                numberCountryCode = 1;
                            } else if ("en".equals(AppStateUtil.getLanguage2()) && dialedNumber.startsWith("1")) {
                                dialedNumber = dialedNumber.substring(1, dialedNumber.length()).trim();
                                countryCodeView.setText("+1");
                                numberCountryCode = 1;
                            } else if (dialedNumber.startsWith("44") || dialedNumber.startsWith("34") ||
                                    dialedNumber.startsWith("42") || dialedNumber.startsWith("46") ||
                                    dialedNumber.startsWith("31")) {
                                dialedNumber = dialedNumber.substring(2, dialedNumber.length()).trim();
                            }

                            // When no prefix matched, the picker's own code is used, but only "1"
                            // and "86" change the code view.
                            if (numberCountryCode == 0 && !TextUtil.isEmpty(countryCodeTemp)) {
                                if (countryCodeTemp.equals("1")) {
                                    numberCountryCode = 1;
                                    countryCodeView.setText("+1");
                                } else if (countryCodeTemp.equals("86")) {
                                    numberCountryCode = 86;
                                    countryCodeView.setText("+86");
                                }
                            }
                            // Keeps digits only after the prefix handling, then formats and
                            // updates the flag; a code of 0 hides the flag.
                            dialedNumber = PhoneNumberHelper.extractDigits(dialedNumber);
                            phoneNumberView.setText(formatNumber(dialedNumber));
                            updateCountryFlag(numberCountryCode);
                        }
                    }
                }

                break;

            case 102:
                if (resultCode != RESULT_OK) {
                    finish();
                } else {
                    // Reloads the active bean for the current user with dialedNumber as the number
                    // key, then refreshes the from-number and balance text.
                    phoneBean = TelviVexTableOperation.queryActivePhoneBean(String.valueOf(UserSession.getInstance().getCurrentUserId()), dialedNumber);
                    showPhoneInfo(phoneBean, callCount);
                }
                break;
            case 103:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;

            case 104:
                if (resultCode == RESULT_OK) {
                    // Kept so a later openCountryList preselects this country.
                    selectedCountry = (Country) data.getSerializableExtra("country");
                    if (selectedCountry != null) {
                        String countryCode = "+" + selectedCountry.phoneCode;
                        setCountryCode(countryCode);
                    }
                }
                break;
        }
    }

    public final void refreshFromPhoneBean() {
        // Re-reads the bean for the number given in the intent; when none is found, the previous
        // bean stays shown.
        phoneBean = TelviVexTableOperation.queryActivePhoneBean(String.valueOf(UserSession.getInstance().getCurrentUserId()), localPhoneNumber);
        if (phoneBean != null) {
            showPhoneInfo(phoneBean, callCount);
        }
    }

    public void setCountryPic(View view) {
        // Only TextView rows update the flag. The China, US and Canada rows map to 86, 1 and 11,
        // and any other row saves 0 and leaves the flag unchanged.
        if (view instanceof TextView) {
            int code = 0;
            if (view.getId() == R.id.pop_cn_code_relativelayout) {
                code = 86;
            }
            if (view.getId() == R.id.pop_us_code_relativelayout) {
                code = 1;
            }
            if (view.getId() == R.id.pop_ca_code_relativelayout) {
                code = 11;
            }
            SettingTable.saveIntSetting(PreferenceStore.selectedDialCountryRealCode, code, this);
            switch (code) {
                case 1:
                    countryFlagView.setImageResource(R.drawable.num_fragment_de_pic);
                    countryFlagView.setVisibility(View.VISIBLE);

                    break;
                case 11:
                    countryFlagView.setImageResource(R.drawable.dial_flag_canada_pic);
                    countryFlagView.setVisibility(View.VISIBLE);
                    break;
                case 86:
                    countryFlagView.setImageResource(R.drawable.dial_flag_china_pic);
                    countryFlagView.setVisibility(View.VISIBLE);
                    break;
            }

        }
    }

    public final void updateCountryFlag(int countryCode) {
        // Codes match those saved by setCountryPic, so 11 shows the Canada flag. Any other value
        // hides the flag with GONE so it takes no space.
        switch (countryCode) {
            case 1:
                countryFlagView.setImageResource(R.drawable.num_fragment_de_pic);
                countryFlagView.setVisibility(View.VISIBLE);
                break;
            case 11:
                countryFlagView.setImageResource(R.drawable.dial_flag_canada_pic);
                countryFlagView.setVisibility(View.VISIBLE);
                break;
            case 86:
                countryFlagView.setImageResource(R.drawable.dial_flag_china_pic);
                countryFlagView.setVisibility(View.VISIBLE);
                break;
            default:
                countryFlagView.setVisibility(View.GONE);
        }
    }

    public final void setCountryCode(String countryStr) {
        // An empty saved code sets "+86" only when FileUtils reports China as the default;
        // otherwise the code view keeps whatever it already shows.
        if (TextUtil.isEmpty(countryStr)) {
            if (FileUtils.isDefaultChina(this)) {
                countryCodeView.setText("+86");
            }
        } else {
            countryCodeView.setText(countryStr);
        }
    }

    /// init the country flag from the saved or shown country code
    public final void initCountryCode() {
        // A saved flag code wins. Zero means none saved, so the code text is parsed instead, e.g.
        // "+86" gives 86; a parse failure leaves 0 and the flag is hidden.
        int countryCode = SettingTable.getIntSetting(PreferenceStore.selectedDialCountryRealCode, PrivateDialActivity.this);
        if (countryCode == 0 && !TextUtils.isEmpty(countryCodeView.getText())) {
            String countryCodeStr = countryCodeView.getText().toString();
            try {
                if (countryCodeStr.contains("+")) {
                    countryCodeStr = countryCodeStr.substring(1, countryCodeStr.length());
                }
                countryCode = Integer.parseInt(countryCodeStr);
            } catch (Exception ex) {  // 抛异常之后，仍然继续运行器余代码，请看方法块
            }

        }
        updateCountryFlag(countryCode);
    }

    public final void showPhoneInfo(PhoneBean thePhoneBean, int countLimitedMins) {
        // A negative seatCount is shown as 0.
        int count = thePhoneBean.seatCount;
        if (count < 0) {
            count = 0;
        }
        String phoneFormat = thePhoneBean.getFormattedPhoneNumber();
        String fromStr = getResources().getString(R.string.notification_from);
        fromNumberView.setText(fromStr + ": " + phoneFormat);
        // The arrow and the click that opens openPhoneNumberSelect appear only when the user has
        // more than one phone; otherwise both are removed so a stale arrow does not remain.
        if (UserSession.getInstance().countPhones() > 1) {
            fromNumberView.setCompoundDrawables(null, null, DisplayUtil.getScaledDrawable(PrivateDialActivity.this, R.drawable.dail_arrow_from_pic), null);
            fromNumberView.setOnClickListener(this);
            fromNumberView.setClickable(true);
        } else {
            fromNumberView.setCompoundDrawables(null, null, null, null);
            fromNumberView.setClickable(false);
        }

        try {
            String residualStr;
            // Special-country beans show the count converted by CallingPlan.toWholeUnitsValue;
            // other beans show it as minutes. A formatting exception is swallowed and the previous
            // text stays.
            if (PhoneNumberUtils.isSpecialCountry(thePhoneBean.countryCode)) {
                residualStr = getString(R.string.Key_7259, String.valueOf(CallingPlan.toWholeUnitsValue(count)));
            } else {
                residualStr = getString(R.string.private_text_remain_mins, count);
            }
            SpannableStringBuilder builder = new SpannableStringBuilder(residualStr);
            minutesLeftView.setText(builder);
        } catch (Exception e) {
        }

    }

    public final void showCountryPopup() {
        // Created on first use and reused; each call shows it below the dial title row.
        if (countryPopup == null) {
            countryPopup = new CountryPopupWindow(PrivateDialActivity.this);
        }
        countryPopup.showAsDropDown(findViewById(R.id.dial_title_ll));

    }
}
