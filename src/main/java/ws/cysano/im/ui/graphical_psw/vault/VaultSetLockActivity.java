/*
 * Screen for a per-user dot-pattern lock and the features it covers, kept in KexinUserTable.
 * onCreate finds the views, loads the stored flag string and lock state into lockSettings and the
 * checkboxes, and listens for PIN broadcasts. Turning the lock on goes through e-mail setup or the
 * security question, which returns a pattern; sendPinEmail then mails a random code, and
 * messageHandler saves the code and pattern when the send succeeds. Checkbox changes are written
 * to the table only while listeners are bound, which happens only while locked is true.
 */
package ws.cysano.im.ui.graphical_psw.vault;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.telvivex.db.KexinUserTable;
import app.dropbox.transfer.DropboxHelper;
import app.lock.dot.DotLockHelper;
import app.session.UserSession;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.contacts.EditHiddenContactsPopActivity;
import ws.cysano.im.ui.graphical_psw.DrawDotLockActivity;
import ws.cysano.im.ui.graphical_psw.SecurityQuestionActivity;
import ws.cysano.im.ui.graphical_psw.TurnOffGraphicalPswActivity;
import ws.cysano.im.ui.others.EmailSetActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

public class VaultSetLockActivity extends BaseActivity implements View.OnClickListener {
    /**
     * True once a pattern is stored, either read in loadSettings or set after a successful e-mail
     * reply; onClick uses it to choose between turning the lock off and starting the setup flow.
     */
    public boolean locked  = false;

    public Button backButton;
    public CMCheckBox photoCheckBox;
    public CMCheckBox videoCheckBox;
    public CMCheckBox notepadCheckBox;
    public CMCheckBox docCheckBox;
    public CMCheckBox pwCheckBox;
    public CMCheckBox recCheckBox;
    public CMCheckBox applockCheckBox;

    public RelativeLayout removeDropboxLayout;
    public RelativeLayout turnOnLayout;
    public RelativeLayout changeLayout;

    public ImageView coverImageView;

    /**
     * Non-cancelable progress shown while the e-mail send is pending; messageHandler and onDestroy
     * dismiss it and clear the reference.
     */
    public LoadingDialog    pinDialog;

    /**
     * Request codes for the child screens; onActivityResult tells their results apart by these
     * values, so they must stay distinct.
     */
    public final int requestDotLock = 1;
    public final int requestTurnOffPsw = 2;
    public final int requestVerifyDotLock = 3;
    public final int requestEmailSet = 4;
    public final int requestRemoveDropbox = 5;

    public MyVaultClientInstCallback vaultCallback;
    /**
     * Gets replies from the vault client callback it is registered with; what 1 is the answer to
     * the e-mail sent by sendPinEmail, and arg1 0 means success.
     */
    public Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            if(msg.what == 1) {
                Logger.logInfo("VaultSetLockActivity", "WHAT_SEND_MAIL_BACK");
                // Replies can arrive while the screen is closing; touching views and saving
                // settings is skipped then.
                if (isFinishing()) {
                    return;
                }
                if ((pinDialog != null) && pinDialog.isShowing()) {
                    pinDialog.dismiss();
                    pinDialog = null;
                }
                if (msg.arg1 == 0) {
                    // Stores the mailed code and the pattern only after the send succeeded, so a
                    // failed send leaves the table without a half-set lock.
                    KexinUserTable.setData1(UserSession.getInstance().getCurrentUserId(), VaultSetLockActivity.this, generatedPin);
                    KexinUserTable.setData5(UserSession.getInstance().getCurrentUserId(), VaultSetLockActivity.this, pendingPin);

                    TextView tv = (TextView) turnOnLayout.findViewById(R.id.turn_on_tv);
                    tv.setText(R.string.shape_psw_off);

                    bindCheckBoxListeners();
                    coverImageView.setVisibility(View.GONE);
                    // Listeners were bound just above, so this check already writes the flags
                    // once; the explicit blockContactPasswd write below stores them again, with the same
                    // value.
                    pwCheckBox.setChecked(true);

                    // update lock setting into db
                    lockSettings.blockContactPasswd = true;
                    // The flags are re-encoded from lockSettings and saved as a decimal string, so
                    // an encoded value of 5 is stored as "5".
                    int flag = DotLockHelper.encodeFlags(lockSettings);
                    String flagString = "" + flag;
                    KexinUserTable.setData2(UserSession.getInstance().getCurrentUserId(), VaultSetLockActivity.this, flagString);
                    Toast.makeText(VaultSetLockActivity.this, R.string.shape_psw_lock_set_ok, Toast.LENGTH_SHORT).show();

                    // Finally, set to true
                    locked = true;
                    // Both values are cleared only on success; on failure they stay in the fields
                    // and the lock stays off.
                    pendingPin = null;
                    generatedPin = null;

                } else {

                    // notify failure.
                    Toast.makeText(VaultSetLockActivity.this, R.string.shape_psw_set_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Must run before loadSettings and the listener methods, since those use the fields filled
     * here; changeLayout gets its click listener only through bindCheckBoxListeners.
     */
    public final void findViews() {
        backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        photoCheckBox = (CMCheckBox) findViewById(R.id.photo_checkbox);
        videoCheckBox = (CMCheckBox) findViewById(R.id.video_checkbox);
        notepadCheckBox = (CMCheckBox) findViewById(R.id.notepad_checkbox);
        docCheckBox = (CMCheckBox) findViewById(R.id.doc_checkbox);
        pwCheckBox = (CMCheckBox) findViewById(R.id.pw_checkbox);
        recCheckBox = (CMCheckBox) findViewById(R.id.rec_checkbox);
        applockCheckBox = (CMCheckBox) findViewById(R.id.applock_checkbox);

        removeDropboxLayout = (RelativeLayout) findViewById(R.id.remove_dropbox_layout);
        removeDropboxLayout.setOnClickListener(this);

        turnOnLayout = (RelativeLayout) findViewById(R.id.turn_on_layout);
        turnOnLayout.setOnClickListener(this);

        changeLayout = (RelativeLayout) findViewById(R.id.change_layout);
        coverImageView = (ImageView) findViewById(R.id.cover_imageview);
    }

    // open dot lock
    public final void openDrawDotLock()
    {
        // Opens the pattern screen only to check the current pattern; the answer comes back under
        // requestVerifyDotLock.
        Intent intent = new Intent(this, DrawDotLockActivity.class);
        intent.putExtra("need_open_door", false);
        startActivityForResult(intent, requestVerifyDotLock);
    }

    // code sent by e-mail and the pattern waiting to be saved
    public String generatedPin = null;
    /**
     * Holds the pattern from the security-question screen until the e-mail reply decides whether
     * it is saved.
     */
    public String pendingPin = null;
    /**
     * Keeps the pattern, makes a fresh random code, formats it into the localized body and sends
     * it to the address in settingsStore; the answer arrives later in messageHandler, not here.
     */
    public final void sendPinEmail(String pin) {
        Logger.logInfo("VaultSetLockActivity", "sendPIN, send Email");

        pendingPin = pin;
        generatedPin = DotLockHelper.randomDigits();
        String subject = getResources().getString(R.string.reset_pin_email_subject);
        String content = String.format(getResources().getString(R.string.reset_pin_content),
                generatedPin);
        Jucore.getInstance()
                .getClientInstance()
                .SendEmail(
                        0L, 0,
                        UserSession.getInstance().settingsStore.email,
                        subject,
                        content, null, null, null);

        // The dialog is made non-cancelable so the user stays on this screen until the send result
        // arrives.
        pinDialog = new LoadingDialog(this);
        pinDialog.show();
        pinDialog.setCancelable(false);
    }

    /**
     * Shared state of the feature flags: the checkbox listener, loadSettings, turnOffLock and
     * messageHandler all read or change this one object.
     */
    public DotLockHelper.DotLockState lockSettings = new DotLockHelper.DotLockState();

    public CMCheckBox.OnCheckedChangeListener checkedChangeListener = new CMCheckBox.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CMCheckBox view, boolean isChecked) {
            // Each checkbox ID sets one field as listed; an ID not listed changes nothing but
            // still rewrites the stored flag.
            switch (view.getId()) {
                case R.id.doc_checkbox:
                    lockSettings.locationSharing = isChecked;
                    break;
                case R.id.notepad_checkbox:
                    lockSettings.phoneCall = isChecked;
                    break;
                case R.id.photo_checkbox:
                    lockSettings.audio = isChecked;
                    break;
                case R.id.pw_checkbox:
                    lockSettings.blockContactPasswd = isChecked;
                    break;
                case R.id.rec_checkbox:
                    lockSettings.smsSharing = isChecked;
                    break;
                case R.id.video_checkbox:
                    lockSettings.video = isChecked;
                    break;
                case R.id.applock_checkbox:
                    lockSettings.emailSharing = isChecked;
                    break;
                default:
                    break;
            }
            // Every single change is saved at once, so the table always matches the checkboxes
            // while listeners are bound.
            int flag = DotLockHelper.encodeFlags(lockSettings);
            String flagString = "" + flag;
            KexinUserTable.setData2(UserSession.getInstance().getCurrentUserId(), VaultSetLockActivity.this, flagString);
        }

    };

    /**
     * Called once the lock is on; from then on checkbox changes are saved and the change-pattern
     * row becomes clickable.
     */
    public final void bindCheckBoxListeners() {
        notepadCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        videoCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        photoCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        docCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        pwCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        recCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        applockCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        changeLayout.setOnClickListener(this);
    }

    /**
     * Each listener is removed before its box is cleared, so clearing the boxes writes nothing to
     * the table that turnOffLock has just cleared.
     */
    public final void unbindCheckBoxListeners() {
        notepadCheckBox.setOnCheckedChangeListener(null);
        notepadCheckBox.setChecked(false);
        videoCheckBox.setOnCheckedChangeListener(null);
        videoCheckBox.setChecked(false);
        photoCheckBox.setOnCheckedChangeListener(null);
        photoCheckBox.setChecked(false);
        docCheckBox.setOnCheckedChangeListener(null);
        docCheckBox.setChecked(false);
        pwCheckBox.setOnCheckedChangeListener(null);
        pwCheckBox.setChecked(false);
        recCheckBox.setOnCheckedChangeListener(null);
        recCheckBox.setChecked(false);
        applockCheckBox.setOnCheckedChangeListener(null);
        applockCheckBox.setChecked(false);
        changeLayout.setOnClickListener(null);
    }

    public final void openTurnOffPsw() {
        Intent intent = new Intent(this, TurnOffGraphicalPswActivity.class);
        startActivityForResult(intent, requestTurnOffPsw);
    }

    /**
     * Without saved settings nothing happens; without an e-mail address the user first sets one,
     * otherwise the security question starts and its result comes back as requestDotLock.
     */
    public final void chooseRecoveryMethod() {
        // pick the recovery way.
        if (UserSession.getInstance().settingsStore == null) {
            return;
        } else if (TextUtil.isEmpty(UserSession.getInstance().settingsStore.email)) {
            Intent intent = new Intent(this, EmailSetActivity.class);
            startActivityForResult(intent, requestEmailSet);
        } else {
            Intent intent = new Intent(this, SecurityQuestionActivity.class);
            startActivityForResult(intent, requestDotLock);
        }
    }

    /**
     * Clears the user's row and the in-memory flags, puts the screen back in its locked-off look
     * and then closes it.
     */
    public final void turnOffLock() {
        // clear db and restore to initial state
        KexinUserTable.clearById(UserSession.getInstance().getCurrentUserId(), this);
        lockSettings.reset();
        TextView tv = (TextView) turnOnLayout.findViewById(R.id.turn_on_tv);
        tv.setText(R.string.shape_psw_turn_on_lock);

        unbindCheckBoxListeners();
        coverImageView.setVisibility(View.VISIBLE);

        locked = false;
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each case handles the result of the screen started with that request code.
        switch (requestCode) {
            case requestTurnOffPsw:
                if (resultCode == Activity.RESULT_OK) {
                    turnOffLock();
                }
                break;
            case requestDotLock:
                // A non-empty pattern triggers the e-mail step only when the session allows
                // sending; an empty pattern is ignored.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String pin = data.getStringExtra("dot_lock_value");
                    if (!TextUtil.isEmpty(pin)) {
                        if (UserSession.getInstance().canSendEmail) {
                            sendPinEmail(pin);
                        } else {
                            Toast.makeText(this, R.string.shape_psw_set_error, Toast.LENGTH_SHORT).show();
                            return;
                        }

                    }
                }
                break;

            case requestVerifyDotLock:
                // A correct pattern without the forget flag restarts the security question to
                // choose a new pattern; with the forget flag the lock is turned off; a wrong
                // pattern does nothing.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    boolean openOk = data.getBooleanExtra("input_correct", false);
                    boolean forget = data.getBooleanExtra("forget", false);
                    if (openOk) {
                        if (!forget) {
                            Intent intent = new Intent(this, SecurityQuestionActivity.class);
                            startActivityForResult(intent, requestDotLock);

                        } else {// forget pin, close option
                            turnOffLock();
                        }
                    }
                }
                break;
            // The result code is ignored; the address is checked again because the e-mail screen
            // may have closed without one being saved.
            case requestEmailSet:
                // must check again
                if (UserSession.getInstance().settingsStore == null) {
                    return;
                } else if (TextUtil.isEmpty(UserSession.getInstance().settingsStore.email)) {
                    return;
                } else {
                    Intent intent = new Intent(this, SecurityQuestionActivity.class);
                    startActivityForResult(intent, requestDotLock);
                }
                break;
            case requestRemoveDropbox:
                // Dropbox is unlinked only after the confirmation screen opened with type 3
                // returns OK.
                if (resultCode == Activity.RESULT_OK) {
                    DropboxHelper.unlink(this);
                    removeDropboxLayout.setVisibility(View.GONE);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that come too fast after the last one are dropped, so a child screen is not opened
        // twice.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;

            case R.id.change_layout:
                openDrawDotLock();
                break;
            case R.id.remove_dropbox_layout:
                Intent pinIntent = new Intent(this, EditHiddenContactsPopActivity.class);
                pinIntent.putExtra("type", 3);
                startActivityForResult(pinIntent, requestRemoveDropbox);
                break;

            case R.id.turn_on_layout:
                // The flag is set before either branch, so it is set both when turning the lock
                // off and when starting setup.
                FileUtils.setFlag(true);
                if (locked) {
                    openTurnOffPsw();
                } else {
                    chooseRecoveryMethod();
                }
                break;
            default:
                break;
        }
    }

    public final void loadSettings() {

        // The remove-Dropbox row is shown only for a linked account and is otherwise left as the
        // layout defines it.
        if (DropboxHelper.isLinked(this, UserSession.getInstance().getCurrentUserId())) {
            removeDropboxLayout.setVisibility(View.VISIBLE);
        }

        // switch on/off
        String[] profile = KexinUserTable.getDecryptedFields(UserSession.getInstance().getCurrentUserId(), this);
        // Runs before any listener is bound, so restoring the checkboxes here writes nothing back
        // to the table.
        if (profile != null) {
            if (!TextUtil.isEmpty(profile[1])) {
                String flag = profile[1];
                int f = 0;
                try {
                    // If the stored text is not a number, for example "12x", the error is logged
                    // and f stays 0, so the flags are decoded from 0.
                    f = Integer.valueOf(flag);
                } catch (Throwable e) {
                    Logger.logError("initData", "setlockactivity error");
                }
                DotLockHelper.decodeFlags(f, lockSettings);
                photoCheckBox.setChecked(lockSettings.audio);
                videoCheckBox.setChecked(lockSettings.video);
                notepadCheckBox.setChecked(lockSettings.phoneCall);
                docCheckBox.setChecked(lockSettings.locationSharing);
                pwCheckBox.setChecked(lockSettings.blockContactPasswd);
                recCheckBox.setChecked(lockSettings.smsSharing);
                applockCheckBox.setChecked(lockSettings.emailSharing);
            }

            // A non-empty fifth field counts as a stored pattern and marks the lock as on.
            if (!TextUtil.isEmpty(profile[4])) {

                locked = true;
                TextView tv = (TextView) turnOnLayout.findViewById(R.id.turn_on_tv);
                tv.setText(R.string.shape_psw_off);

            }

            if (locked) {
                bindCheckBoxListeners();
                coverImageView.setVisibility(View.GONE);
            }
        }

        // Created here during onCreate because onResume uses it, and onResume runs after onCreate.
        vaultCallback = new MyVaultClientInstCallback(this);
        vaultCallback.registHandler(messageHandler);
    }

    public BroadcastReceiver pinReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that reports a wrong PIN, or that has no input_correct extra and so
            // reads as false, closes the screen.
            if ("ws.cysano.im.model.constant.ACTION_PIN".equals(intent.getAction())) {
                // input pin correct
                boolean correct = intent.getBooleanExtra("input_correct", false);
                if (!correct) {
                    // pin is wrong, finish action.
                    finish();
                }
            }
        }
    };

    /**
     * Registered in onCreate and removed in onDestroy, so it listens for the whole life of the
     * screen.
     */
    public final void registerPinReceiver() {

        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN");
        registerReceiver(pinReceiver, filter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, or the call fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.vault_setting_layout);
        findViews();
        loadSettings();
        registerPinReceiver();
        DotLockHelper.checkAndLaunch(this, 255, 15);
    }

    @Override
    public void onDestroy() {
        // Removes the receiver registered in onCreate and closes any pending dialog so it does not
        // outlive the screen.
        unregisterReceiver(pinReceiver);
        if (pinDialog != null && pinDialog.isShowing()) {
            pinDialog.dismiss();
            pinDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The client callback is active only while the screen is in the foreground; onResume
        // registers it again.
        Jucore.getInstance().unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is registered again before the callback itself, so replies that arrive after
        // resuming reach messageHandler.
        vaultCallback.registHandler(messageHandler);
        Jucore.getInstance().registInstCallback(vaultCallback);
    }

}
