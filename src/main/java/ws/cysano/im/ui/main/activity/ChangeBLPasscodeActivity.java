/*
 * Runs the keypad flow for changing the four-digit passcode: an optional old-passcode step, a new
 * entry, and a confirming re-entry. Each step collects into its own digit list, and all three are
 * drawn into the same four fields. The keypad's onSelectText and onClearClick use the two step
 * flags to pick the current list, and each add method moves the flags on once its list holds four
 * digits. A matching confirmation calls startPasscodeChange, which either re-encrypts the stored
 * key directly through applyNewPasscode or hands both passcodes to SuperPasswordChanger, in which
 * case applyNewPasscode runs only when passwordChangeReceiver gets errCode 0. A shared Handler
 * masks each shown digit after 300 ms and restores the fields 700 ms after an error.
 */
package ws.cysano.im.ui.main.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.telvivex.db.KexinUserTable;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import user.profile.FileRecord;
import app.crypto2.KeyLookup;
import app.crypto2.KeyManager;
import j.a.a.g.session.BlPasswordManager;
import app.superpassword.SuperPasswordChanger;
import app.superpassword.SuperPasswordHelper;
import j.a.a.g.crypto.AesStringCodec;
import app.ui.dialog.MessageDialog;
import app.sync.tasks.CloudKeyUploadThread;
import app.drawer.callback.ActionListener;
import app.util.AccountHelper;
import app.util.FileUtils;
import app.util.Logger;
import app.util.LoadingDialog;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.main.widget.KeyBoardPassView;
import ws.cysano.im.ui.view.BaseActivity;

public class ChangeBLPasscodeActivity extends BaseActivity implements ActionListener {
    public TextView cancelView;

    public EditText passNum1View;
    public EditText passNum2View;
    public EditText passNum3View;
    public EditText passNum4View;
    public KeyBoardPassView keyBoardView;
    public TextView passDescView;
    public TextView passErrorDescView;

    /**
     * Current user record from UserSession; applyNewPasscode re-encrypts its data and, after a
     * successful reset, updates data and localPath in memory.
     */
    public FileRecord userInfo;
    public UserSession configFetcher;
    public TextView titleView;

    public List<String> oldPasscodeDigits;
    public List<String> newPasscodeDigits;
    public List<String> confirmPasscodeDigits;
    /**
     * Result of resolveUserRole; only 0 lets startPasscodeChange take the super password path, and
     * then only when a super password is set.
     */
    public int passcodeMode;
    /**
     * Step flags read by resolvePasscodeScanPhase: oldPasscodeStep wins over newPasscodeStep, and
     * both false means the confirmation step. oldPasscodeStep starts equal to confirmOldPwd, so
     * without that extra the flow opens at the new entry.
     */
    public boolean oldPasscodeStep;
    public boolean newPasscodeStep;
    /**
     * From the confirmOldPwd intent extra; when true the old passcode must be entered and verified
     * first, and startPasscodeChange finishes on an empty old passcode instead of falling back to
     * a default.
     */
    public boolean confirmOldPwd;
    /**
     * Set only once the confirmation matches, just before startPasscodeChange.
     */
    public String newPasscode;
    /**
     * Set when the old-step check passes; it is kept across an aborted change, so a retried new
     * entry reuses it.
     */
    public String oldPasscode;
    public IClientInstance clientInstance;
    /**
     * From the OldVersionUpgrade extra; switches the old-passcode check from
     * BlPasswordManager.checkPassword to a KeyLookup key-entry lookup.
     */
    public boolean oldVersionUpgrade;
    /**
     * Bound email setting, read on errCode 0 and passed to the CloudKeyUploadThread.
     */
    public String sessionToken;

    private static final String TAG = "ChangeBLPasscodeActivity";

    private static final int DIGITS_COUNT = 4;

    /**
     * Non-cancelable while a change runs; dismissed by abortPasscodeChange on failure, or in
     * onDestroy after the successful finish.
     */
    public LoadingDialog loadingDialog20;
    public SuperPasswordChanger changeTask;

    // Masks a digit field after a short delay, or resets the input views on message 6
    public Handler inputTypeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    passNum1View.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;

                case 2:
                    passNum2View.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;

                case 3:
                    passNum3View.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;

                case 4:
                    passNum4View.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;

                // Posted 700 ms after showErrorState, so the red fields and error text stay that
                // long before titles, colors and texts come back; the digit lists are cleared by
                // the caller, not here.
                case 6:
                    resetInputView();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Which digit list the keypad writes to, as picked by resolvePasscodeScanPhase.
     */
    private enum PasscodeScanPhase {
        SHOW_OLD, SHOW_NEW, SHOW_CONFIRM;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_lock_screen_page_view);
        // findViews must come before initData, since initData wires the keypad and calls
        // resetInputView on these views.
        findViews();
        initData();
        registerPasswordReceiver();
    }

    public void initData() {
        loadingDialog20 = new LoadingDialog(this);
        configFetcher = UserSession.getOrCreate(this);
        userInfo = configFetcher.getCurrentUser();
        passcodeMode = configFetcher.resolveUserRole(userInfo, this);
        clientInstance = Jucore.getInstance().getClientInstance();
        confirmOldPwd = getIntent().getBooleanExtra("confirmOldPwd", false);
        oldVersionUpgrade = getIntent().getBooleanExtra("OldVersionUpgrade", false);

        oldPasscodeDigits = new ArrayList<>();
        newPasscodeDigits = new ArrayList<>();
        confirmPasscodeDigits = new ArrayList<>();
        // Both flags must be set before resetInputView below, which picks the title from them.
        newPasscodeStep = true;
        oldPasscodeStep = confirmOldPwd;

        // From here the keypad delivers keys to onSelectText and onClearClick.
        keyBoardView.setKeyBoardMonitor(this);
        resetInputView();

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeBLPasscodeActivity.this.finish();
            }
        });
    }

    @Override
    public void onClearClick() {
        // Removes the last digit of the current step's list, if it has one, and redraws the four
        // fields from that list.
        PasscodeScanPhase phase = resolvePasscodeScanPhase();

        switch (phase) {
            case SHOW_OLD:
                if (oldPasscodeDigits.size() > 0) {
                    oldPasscodeDigits.remove(oldPasscodeDigits.size() - 1);
                }
                showOldDigits();
                break;

            case SHOW_NEW:
                if (newPasscodeDigits.size() > 0) {
                    newPasscodeDigits.remove(newPasscodeDigits.size() - 1);
                }
                showNewDigits();
                break;

            case SHOW_CONFIRM:
                if (confirmPasscodeDigits.size() > 0) {
                    confirmPasscodeDigits.remove(confirmPasscodeDigits.size() - 1);
                }
                showConfirmDigits();
                break;
        }
    }

    /**
     * Blanks all four fields and refills them by index, so ["3","7"] fills fields one and two and
     * leaves three and four empty; showOldDigits and showConfirmDigits do the same for their
     * lists.
     */
    public void showNewDigits() {
        passNum4View.setText("");
        passNum3View.setText("");
        passNum2View.setText("");
        passNum1View.setText("");
        if (newPasscodeDigits.size() == 0) {
            return;
        }
        for (int i = 0; i < newPasscodeDigits.size(); i++) {
            switch (i) {
                case 0:
                    passNum1View.setText(newPasscodeDigits.get(i));
                    break;

                case 1:
                    passNum2View.setText(newPasscodeDigits.get(i));
                    break;

                case 2:
                    passNum3View.setText(newPasscodeDigits.get(i));
                    break;

                case 3:
                    passNum4View.setText(newPasscodeDigits.get(i));
                    break;

                default:
                    break;
            }
        }
    }

    public void showOldDigits() {
        passNum4View.setText("");
        passNum3View.setText("");
        passNum2View.setText("");
        passNum1View.setText("");
        if (oldPasscodeDigits.size() == 0) {
            return;
        }
        for (int i = 0; i < oldPasscodeDigits.size(); i++) {
            switch (i) {
                case 0:
                    passNum1View.setText(oldPasscodeDigits.get(i));
                    break;

                case 1:
                    passNum2View.setText(oldPasscodeDigits.get(i));
                    break;

                case 2:
                    passNum3View.setText(oldPasscodeDigits.get(i));
                    break;

                case 3:
                    passNum4View.setText(oldPasscodeDigits.get(i));
                    break;

                default:
                    break;
            }
        }
    }

    public void showConfirmDigits() {
        passNum4View.setText("");
        passNum3View.setText("");
        passNum2View.setText("");
        passNum1View.setText("");
        if (confirmPasscodeDigits.size() == 0) {
            return;
        }
        for (int i = 0; i < confirmPasscodeDigits.size(); i++) {
            switch (i) {
                case 0:
                    passNum1View.setText(confirmPasscodeDigits.get(i));
                    break;

                case 1:
                    passNum2View.setText(confirmPasscodeDigits.get(i));
                    break;

                case 2:
                    passNum3View.setText(confirmPasscodeDigits.get(i));
                    break;

                case 3:
                    passNum4View.setText(confirmPasscodeDigits.get(i));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Old step first, then new, else confirm; for example, confirmOldPwd false and newPasscodeStep
     * cleared after four new digits gives SHOW_CONFIRM.
     */
    private PasscodeScanPhase resolvePasscodeScanPhase() {
        if (oldPasscodeStep) {
            return PasscodeScanPhase.SHOW_OLD;
        }
        if (newPasscodeStep) {
            return PasscodeScanPhase.SHOW_NEW;
        }
        return PasscodeScanPhase.SHOW_CONFIRM;
    }

    @Override
    public void onSelectText(String content) {
        PasscodeScanPhase phase = resolvePasscodeScanPhase();

        switch (phase) {
            case SHOW_OLD:
                addOldDigit(content);
                break;

            case SHOW_NEW:
                addNewDigit(content);
                break;

            case SHOW_CONFIRM:
                addConfirmDigit(content);
                break;
        }
    }

    /**
     * Ignores empty keys and any key once four digits are held. Each digit shows as plain text and
     * is masked 300 ms later by the handler.
     */
    public void addNewDigit(String passwordDigit) {
        if (TextUtils.isEmpty(passwordDigit) || newPasscodeDigits.size() >= DIGITS_COUNT) {
            return;
        }

        newPasscodeDigits.add(passwordDigit);
        int size = newPasscodeDigits.size();

        switch (size) {
            case 1:
                passNum1View.setInputType(InputType.TYPE_CLASS_TEXT);
                passNum1View.setText(newPasscodeDigits.get(0));
                scheduleHideDigit(1);
                break;

            case 2:
                passNum2View.setInputType(InputType.TYPE_CLASS_TEXT);
                passNum2View.setText(newPasscodeDigits.get(1));
                scheduleHideDigit(2);
                break;

            case 3:
                passNum3View.setInputType(InputType.TYPE_CLASS_TEXT);
                passNum3View.setText(newPasscodeDigits.get(2));
                scheduleHideDigit(3);
                break;

            case 4:
                passNum4View.setInputType(InputType.TYPE_CLASS_TEXT);
                passNum4View.setText(newPasscodeDigits.get(3));
                break;

            default:
                break;
        }

        // Four digits move on to the confirmation step; resetInputView switches the title and
        // blanks the fields, while newPasscodeDigits is kept for the comparison.
        if (newPasscodeDigits.size() == 4) {
            newPasscodeStep = false;
            resetInputView();
        }
    }

    /**
     * Restores the normal look and the current step's title and blanks the fields without touching
     * any digit list; callers that need a list emptied clear it themselves.
     */
    public void resetInputView() {
        updateTitles();
        passNum4View.setBackgroundResource(R.drawable.search_top_grey_bg_white);
        passNum3View.setBackgroundResource(R.drawable.search_top_grey_bg_white);
        passNum2View.setBackgroundResource(R.drawable.search_top_grey_bg_white);
        passNum1View.setBackgroundResource(R.drawable.search_top_grey_bg_white);
        passNum4View.setTextColor(Color.parseColor("#000000"));// 0,0,0
        passNum3View.setTextColor(Color.parseColor("#000000"));
        passNum2View.setTextColor(Color.parseColor("#000000"));
        passNum1View.setTextColor(Color.parseColor("#000000"));
        passNum4View.setText("");
        passNum3View.setText("");
        passNum2View.setText("");
        passNum1View.setText("");
    }

    public void addOldDigit(String passwordDigit) {
        if (TextUtils.isEmpty(passwordDigit) || oldPasscodeDigits.size() >= DIGITS_COUNT) {
            return;
        }

        oldPasscodeDigits.add(passwordDigit);
        int size = oldPasscodeDigits.size();

        switch (size) {
            case 1:
                passNum1View.setInputType(InputType.TYPE_CLASS_TEXT);
                passNum1View.setText(oldPasscodeDigits.get(0));
                scheduleHideDigit(1);
                break;

            case 2:
                passNum2View.setInputType(InputType.TYPE_CLASS_TEXT);
                passNum2View.setText(oldPasscodeDigits.get(1));
                scheduleHideDigit(2);
                break;

            case 3:
                passNum3View.setInputType(InputType.TYPE_CLASS_TEXT);
                passNum3View.setText(oldPasscodeDigits.get(2));
                scheduleHideDigit(3);
                break;

            case 4:
                passNum4View.setInputType(InputType.TYPE_CLASS_TEXT);
                passNum4View.setText(oldPasscodeDigits.get(3));
                break;

            default:
                break;
        }

        // Four digits are checked at once. With oldVersionUpgrade, a passcode that finds a key
        // entry is also saved through BlPasswordManager before moving on.
        if (oldPasscodeDigits.size() == 4) {
            boolean isValid = false;
            String candidate = joinDigits(oldPasscodeDigits);

            if (oldVersionUpgrade) {
                if (new KeyLookup().findKeyEntry(candidate) != null) {
                    isValid = true;
                    BlPasswordManager.savePassword(candidate);
                }
            } else {
                isValid = BlPasswordManager.checkPassword(candidate);
            }

            // Valid: move to the new entry and keep the passcode for the re-encryption. Invalid:
            // the list is emptied now, but the fields keep showing the digits in red until the 700
            // ms reset.
            if (isValid) {
                newPasscodeStep = true;
                oldPasscodeStep = false;
                oldPasscode = candidate;
                resetInputView();
            } else {
                showErrorTip(1);
                oldPasscodeDigits.clear();
            }
        }
    }

    public void addConfirmDigit(String digit) {
        if (TextUtils.isEmpty(digit) || confirmPasscodeDigits.size() >= DIGITS_COUNT) {
            return;
        }

        confirmPasscodeDigits.add(digit);
        int size = confirmPasscodeDigits.size();

        switch (size) {
            case 1:
                passNum1View.setInputType(InputType.TYPE_CLASS_TEXT);
                passNum1View.setText(confirmPasscodeDigits.get(0));
                scheduleHideDigit(1);
                break;

            case 2:
                passNum2View.setInputType(InputType.TYPE_CLASS_TEXT);
                passNum2View.setText(confirmPasscodeDigits.get(1));
                scheduleHideDigit(2);
                break;

            case 3:
                passNum3View.setInputType(InputType.TYPE_CLASS_TEXT);
                passNum3View.setText(confirmPasscodeDigits.get(2));
                scheduleHideDigit(3);
                break;

            case 4:
                passNum4View.setInputType(InputType.TYPE_CLASS_TEXT);
                passNum4View.setText(confirmPasscodeDigits.get(3));
                scheduleHideDigit(4);
                break;

            default:
                break;
        }

        // Equal strings, such as "1234" and "1234", start the change; a mismatch shows the error
        // and sends both lists back to an empty new entry. On a match this list stays full, so
        // further keys are dropped while the change runs.
        if (confirmPasscodeDigits.size() == 4) {
            String firstInput = joinDigits(confirmPasscodeDigits);
            String expectedInput = joinDigits(newPasscodeDigits);

            if (firstInput.equals(expectedInput)) {
                newPasscode = expectedInput;
                startPasscodeChange();
            } else {
                showErrorTip(2);
                newPasscodeStep = true;
                newPasscodeDigits.clear();
                confirmPasscodeDigits.clear();
            }
        }
    }

    /**
     * Concatenates in entry order, so ["1","2","3","4"] gives "1234".
     */
    public final String joinDigits(List<String> digits) {
        StringBuffer sb = new StringBuffer();
        for (String digit : digits) {
            sb.append(digit);
        }
        return sb.toString();
    }

    /**
     * The field number doubles as the message code, so 1 to 4 select the field the handler masks.
     */
    public void scheduleHideDigit(int passNumId) {
        inputTypeHandler.sendEmptyMessageDelayed(passNumId, 300);
    }

    /**
     * Turns the fields and text red, swaps the description for the error text, and posts message 6
     * to undo all of it after 700 ms.
     */
    public void showErrorState() {
        passNum4View.setBackgroundResource(R.drawable.key_board_red_bg_white);
        passNum3View.setBackgroundResource(R.drawable.key_board_red_bg_white);
        passNum2View.setBackgroundResource(R.drawable.key_board_red_bg_white);
        passNum1View.setBackgroundResource(R.drawable.key_board_red_bg_white);
        passNum4View.setTextColor(Color.parseColor("#FF2444"));
        passNum3View.setTextColor(Color.parseColor("#FF2444"));
        passNum2View.setTextColor(Color.parseColor("#FF2444"));
        passNum1View.setTextColor(Color.parseColor("#FF2444"));
        passErrorDescView.setVisibility(View.VISIBLE);
        passDescView.setVisibility(View.GONE);
        inputTypeHandler.sendEmptyMessageDelayed(6, 700);
    }

    /**
     * Hashes the old and new passcodes, re-encrypts the user's key data from the old to the new
     * passcode, and has KexinUserTable swap the record. The in-memory user and the saved passcode
     * change only after that reports success.
     */
    public final void applyNewPasscode() {
        String oldKey = this.oldPasscode;
        String newKey = this.newPasscode;
        String oldHash = new KeyLookup().resolveHashedName(oldKey);
        String newHash = new KeyLookup().hashWithSalt(newKey);

        KeyManager manager = new KeyManager();
        byte[] reencryptedKey = manager.reencryptKey(
                oldKey,
                newKey,
                userInfo.data,
                newHash,
                userInfo.recordId
        );

        // Success ends the activity; failure returns to an empty new entry with the old passcode
        // kept.
        boolean success = KexinUserTable.resetPassword(oldHash, newHash, reencryptedKey, this);
        if (success) {
            userInfo.localPath = newHash;
            userInfo.data = reencryptedKey;
            BlPasswordManager.savePassword(newPasscode);
            BlPasswordManager.setPasswordRequired(true);
            FileUtils.refreshState(this);
            finish();
        } else {
            abortPasscodeChange();
        }
    }

    /**
     * Also the failure path for every non-zero result in passwordChangeReceiver.
     */
    private void abortPasscodeChange() {
        loadingDialog20.dismiss();
        newPasscodeStep = true;
        newPasscodeDigits.clear();
        confirmPasscodeDigits.clear();
        resetInputView();
    }

    /**
     * 1 is a wrong old passcode and 2 a mismatched confirmation; any other value keeps the
     * previous error text but still shows the error state.
     */
    public final void showErrorTip(int type) {
        if (1 == type) {
            passErrorDescView.setText(R.string.key_bl_wrong_pwd_tip);
        } else if (2 == type) {
            passErrorDescView.setText(R.string.key_bl_pwd_not_match_tip);
        }
        showErrorState();
    }

    public void findViews() {
        passNum1View = (EditText) findViewById(R.id.pass_num1_view);
        passNum2View = (EditText) findViewById(R.id.pass_num2_view);
        passNum3View = (EditText) findViewById(R.id.pass_num3_view);
        passNum4View = (EditText) findViewById(R.id.pass_num4_view);
        keyBoardView = (KeyBoardPassView) findViewById(R.id.key_board_view);
        passDescView = (TextView) findViewById(R.id.pass_desc_view);
        cancelView = (TextView) findViewById(R.id.cancel_view);
        passErrorDescView = (TextView) findViewById(R.id.pass_error_desc_view);
        titleView = (TextView) findViewById(R.id.title_view);
    }

    /**
     * oldPasscodeStep can only be true when confirmOldPwd is, so the first branch is the old step;
     * otherwise newPasscodeStep picks between first entry and re-entry.
     */
    public final void updateTitles() {
        passDescView.setVisibility(View.VISIBLE);
        passErrorDescView.setVisibility(View.GONE);
        if (confirmOldPwd && oldPasscodeStep) {
            titleView.setText(R.string.key_bl_change_passcode);
            passDescView.setText(R.string.key_bl_enter_old_pwd);
        } else {
            if (newPasscodeStep) {
                titleView.setText(R.string.key_bl_pwd_set);
                passDescView.setText(R.string.key_bl_enter_first_pwd);
            } else {
                titleView.setText(R.string.key_bl_pwd_confirm);
                passDescView.setText(R.string.key_bl_reenter_pwd);
            }
        }
    }

    public final void startPasscodeChange() {
        loadingDialog20.setCancelable(false);
        loadingDialog20.show();

        // With confirmOldPwd the old passcode was already verified, so an empty one ends the
        // screen; the loading dialog shown above is then dismissed in onDestroy.
        if (confirmOldPwd) {
            if (TextUtil.isEmpty(oldPasscode)) {
                Logger.logError(TAG, "oldpassword null");
                this.finish();
                return;
            }
        } else {
            // No old passcode was entered, so the default one is assumed
            if (TextUtil.isEmpty(oldPasscode)) {
                oldPasscode = "1111";
            }
        }

        // Only mode 0 with a super password set goes through SuperPasswordChanger. On that path
        // applyNewPasscode is not called here, and in this class it runs only from
        // passwordChangeReceiver on errCode 0.
        if (passcodeMode == 0) {
            if (SuperPasswordHelper.isSuperPasswordSet()) {
                changeTask = new SuperPasswordChanger();
                changeTask.changeSuperPassword(newPasscode, oldPasscode, this,
                        Jucore.getInstance().getClientInstance());
            } else {
                applyNewPasscode();
            }
        } else {
            applyNewPasscode();
        }
    }

    /**
     * Decrypts the stored main hint with the session's authToken as key, then encrypts it again
     * under the MD5 of the MD5 of pendingToken and writes it back. Runs on errCode 0, before
     * applyNewPasscode.
     */
    public final void storePasscode() {
        AesStringCodec codec = new AesStringCodec();
        String savedHint = KexinUserTable.getMainHint(this);
        String deviceId = UserSession.getInstance().authToken;
        byte[] hint = codec.decryptBase64Aes(deviceId, savedHint);

        IClientInstance clientInstance = this.clientInstance;
        String tokenHash = clientInstance.MD5Digest(
                clientInstance.MD5Digest(UserSession.getInstance().pendingToken)
        );

        String encryptedHint = codec.encryptToBase64(tokenHash, hint);
        KexinUserTable.setMainHint(this, encryptedHint);
        FileUtils.refreshState(this);
    }

    /**
     * Handles the super password change result. Only errCode 0 continues, and two codes show the
     * network error dialog. Any other code, including -1 for a missing extra, restarts the new entry.
     */
    public BroadcastReceiver passwordChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD_REWRITE".equals(intent.getAction())) {
                int errCode = intent.getIntExtra("errCode", -1);
                switch (errCode) {
                    case 0:
                        // Order matters: account data is saved and the hint re-encrypted before
                        // the key upload starts and before applyNewPasscode finishes the activity.
                        AccountHelper.saveString(ChangeBLPasscodeActivity.this, UserSession.getInstance().loadContacts);

                        storePasscode();
                        sessionToken = SettingTable.getStringSetting(PreferenceStore.bindedEmail, ChangeBLPasscodeActivity.this);
                        new CloudKeyUploadThread(ChangeBLPasscodeActivity.this, UserSession.getInstance().getSlideshowSettings, sessionToken).start();

                        applyNewPasscode();
                        break;

                    case 80853:
                        abortPasscodeChange();
                        showNetErrorDialog();
                        break;

                    case 80865:
                        abortPasscodeChange();
                        showNetErrorDialog();
                        break;
                    default:
                        abortPasscodeChange();
                        break;
                }
            }
        }
    };

    /**
     * Shown after abortPasscodeChange has already reset the entry and dismissed the loading
     * dialog.
     */
    public final void showNetErrorDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.net_error_title2);
        dialog.setMessage(R.string.net_error3);
        dialog.setNegativeButton(R.string.ok,null);
        dialog.setPositiveButton(R.string.report,null);
        dialog.show();
    }

    /**
     * Called from onCreate and paired with unregisterReceiver in onDestroy. From API 33 (TIRAMISU)
     * the flag form is used, and RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from
     * reaching the receiver.
     */
    public final void registerPasswordReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD_REWRITE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(passwordChangeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(passwordChangeReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending mask or reset messages are dropped so the handler does not touch views after
        // destruction; a loading dialog that is still showing is dismissed so its window is not
        // left attached.
        unregisterReceiver(passwordChangeReceiver);
        if (inputTypeHandler != null) {
            inputTypeHandler.removeCallbacksAndMessages(null);
        }
        if (loadingDialog20 != null && loadingDialog20.isShowing()) {
            loadingDialog20.dismiss();
        }
    }
}
