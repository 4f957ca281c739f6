/*
 * Collects an email address and sends the account's super-password setup command, built from
 * wrapped keys, a hashed security question and location data, through the core client instance.
 * onCreate binds the views and loads state, onResume registers the core callback and the result
 * receiver, and onPause removes both. A confirm click checks the email and either asks before
 * replacing a saved address or calls buildSetupCommand. Core results come back through the handler
 * and the broadcast receiver, which show error dialogs, start the cloud key upload, and open
 * ConfirmEmailActivity. A confirmed result from that screen closes this one with RESULT_OK.
 */
package ws.cysano.im.ui.my_account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import j.a.a.g.crypto.AesCipher;
import j.a.a.g.model.Country;
import j.a.a.g.session.PinGenerator;
import app.crypto.AesKeyManager;
import app.crypto2.KeyManager;
import app.config2.StoragePaths;
import app.sync.tasks.CloudKeyUploadThread;
import app.ui.dialog.MessageDialog;
import app.util.AccountHelper;
import app.util.AppInstallUtil;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.SoftInputUtil;
import app.util.TextUtil;
import app.util.ToastUtils;
import app.util.locale.LocaleFileWriter;
import app.im.core.model.record.SetupSuperPasswordRecord;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.simple.JSONArray;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SetupSuperPasswordCmd;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.view.BaseActivity;

public class SetupEmailActivity extends BaseActivity implements View.OnClickListener {

    public EditText emailEdit;
    public Button confirmButton;
    /**
     * Set to a fresh PinGenerator value on each confirm click that reaches buildSetupCommand.
     */
    public String requestToken;
    public TextView timeTv;
    public Jucore jucore;
    public IClientInstance clientInstance;
    /**
     * Comes from detectSimCountry; its phoneCode must parse as an int for buildEmailJson.
     */
    public Country accountInfo;
    /**
     * Copied from the application's last known position in initState and truncated to whole
     * degrees when placed in the command.
     */
    public double latitude;
    public double longitude;
    public boolean msg_flag = false;
    /**
     * Bound email read from settings at start; a different new address triggers the replace dialog
     * instead of a direct setup.
     */
    public String savedEmail;
    public LoadingDialog progressDialog = null;

    /**
     * Receives messages from the core callback registered in onResume; each message code maps to
     * one UI action.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 50:
                    confirmButton.setVisibility(View.VISIBLE);
                    break;

                case 30:
                    finish();
                    break;
                case 60:
                    timeTv.setText(String.valueOf(msg.arg1));
                    break;

                // Result of the core operation started from the replace dialog: arg1 zero clears
                // the stored bound email and goes on to send the setup command for the new
                // address, and one nonzero code gets its own dialog.
                case 32:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (msg.arg1 == 0) {
                        SettingTable.saveSetting(PreferenceStore.bindedEmail, "", SetupEmailActivity.this);
                        buildSetupCommand();
                    } else if (msg.arg1 == 60320) {
                        showMessageDialog(6);
                    } else {
                        showMessageDialog(7);
                    }
                    break;
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_link_email);
        setCommonTitle(getString(R.string.Key_5127_set_email));

        // bindViews must run before initState, which writes the saved email into emailEdit.
        bindViews();
        initState();
    }

    /**
     * Fills a SetupSuperPasswordCmd, derives and wraps the key material, saves a copy of the
     * command and the cookie, then sends it. Any exception in the key step dismisses the progress
     * dialog, shows dialog 7 and returns before anything is sent.
     */
    public final void buildSetupCommand() {
        KexinApp app = (KexinApp) this.getApplication();
        UserSession userSession = UserSession.getInstance();
        SetupSuperPasswordCmd cmd = new SetupSuperPasswordCmd();

        // Triple MD5 of the pending token; the double MD5 used below as kek is one step short of
        // this value.
        String password = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(UserSession.pendingToken)));

        cmd.deviceId = clientInstance.CopyDeviceID();
        cmd.userId = clientInstance.GetUserID();
        cmd.token = clientInstance.GetLoginToken();
        cmd.noCode = "0";
        try {
            // If encoding fails only the stack trace is printed, so json, secureQAs and
            // passwordToken stay unset on cmd.
            String json = URLEncoder.encode(buildEmailJson(), "utf-8");
            String secureQAs = URLEncoder.encode(buildSecureQAJson(), "utf-8");
            String password2 = URLEncoder.encode(password, "utf-8");
            cmd.secureQAs = secureQAs;
            cmd.json = json;
            cmd.passwordToken = password2;
            // Stored for the upload thread that the receiver starts when the setup result is zero.
            UserSession.getInstance().getSlideshowSettings = password;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The cast truncates toward zero, so 31.87 becomes "31" and -0.6 becomes "0"; secret1
        // below uses these strings, so only whole degrees feed into it.
        cmd.latitude = String.valueOf((long) latitude);
        cmd.longitude = String.valueOf((long) longitude);
        cmd.radius = 1;
        cmd.gpsHint = Base64.encodeToString((new AesCipher()).encryptAesWithIv(userSession.backgroundUrl.getBytes(), KexinApp.keyMaterial), 10);
        cmd.clientIP = jucore.getSystemContext().getLocalIpAddress();

        try {
            // A random 128-bit key is wrapped twice, once under a key derived from the password
            // token and once under a key derived from the email, location and question/answer
            // secret, so both ciphertexts hold the same key.
            AesKeyManager km = new AesKeyManager();
            byte[] decryptedKey = km.generateAes128Key();
            // Random 16-character salt that also goes into the cookie as plain text so the
            // derivations can be repeated.
            String saltAndCt = TextUtil.randomString(16);
            KeyManager pbkdfKeys = new KeyManager();

            String emailStr = emailEdit.getText().toString().trim().toLowerCase();

            String secret1 = emailStr + "_" + cmd.latitude + "_" + cmd.longitude + "_" + userSession.question + "_"
                    + userSession.answer;
            String secret1Md5 = clientInstance.MD5Digest(secret1);
            String kek = clientInstance.MD5Digest(clientInstance.MD5Digest(UserSession.pendingToken));

            // The salt is the random string joined to userSession.apiKey; the other arguments are
            // userSession.initAll and 256.
            byte[] passwordPbkdf = pbkdfKeys.pbkdf2Bytes(kek, (saltAndCt + userSession.apiKey).getBytes(),
                    userSession.initAll, 256);
            String passwordCt = Base64.encodeToString((new AesCipher()).encryptAesWithIv(decryptedKey, passwordPbkdf), 10);

            // The MD5 of secret1 is kept on the session before it is used as the secret input
            // below.
            userSession.fallbackSecret = secret1Md5;
            byte[] secret1Pbkdf = pbkdfKeys.pbkdf2Bytes(secret1Md5, (saltAndCt + userSession.apiSecret).getBytes(),
                    userSession.sessionSalt, 256);
            String secretCt = Base64.encodeToString((new AesCipher()).encryptAesWithIv(decryptedKey, secret1Pbkdf), 10);

            // A separate 256-bit key is wrapped under a key derived from the Base64 text of the
            // 128-bit key, so opening it needs that key first.
            byte[] dbKey = km.generateAes256Key();
            byte[] backupPbkdf = pbkdfKeys.pbkdf2Bytes(Base64.encodeToString(decryptedKey, Base64.NO_WRAP), (saltAndCt + userSession.backupKey).getBytes(),
                    userSession.initBilling, 256);
            // Unlike the others, this ciphertext uses encryptAes and NO_WRAP.
            String backupCt = Base64.encodeToString((new AesCipher()).encryptAes(dbKey, backupPbkdf), Base64.NO_WRAP);

            // version, encrypted password token, algorithm version, salt and both encrypted keys, dot separated
            StringBuffer secureCookie = new StringBuffer();
            // Fields are appended in a fixed order and joined by dots; the salt is the fourth
            // field and the two wrapped keys come last.
            secureCookie.append("version2.200").append(".");
            secureCookie.append(Base64.encodeToString((new AesCipher()).encryptAesWithIv(clientInstance.MD5Digest(clientInstance.MD5Digest(UserSession.pendingToken)).getBytes(),
                    KexinApp.keyMaterial), 10)).append(".");
            secureCookie.append("algver1").append(".");
            secureCookie.append(saltAndCt).append(".");
            secureCookie.append(passwordCt).append(".");
            secureCookie.append(secretCt);
            cmd.secureCookie = secureCookie.toString();

            // The wrapped 256-bit key is written to keys.txt in the key directory rather than sent
            // in the command.
            new LocaleFileWriter().writeFile(StoragePaths.keyDir, "keys.txt", backupCt);
            // kek is stored in settings only in encrypted form, under keyMaterial.
            SettingTable.saveSetting("encryptpasswordtoken", Base64.encodeToString((new AesCipher()).encryptAesWithIv(kek.getBytes(), KexinApp.keyMaterial), 10), this);
        } catch (Exception e) {
            e.printStackTrace();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showMessageDialog(7);
            return;
        }

        Logger.logInfo("SetupSuperPassword", "deviceId =" + cmd.deviceId + ", userId=" + cmd.userId + ", json=" + cmd.json
                + ", gpsHint=" + cmd.gpsHint);

        // The command fields plus the double-MD5 token are saved under "setSuperPasswordCmd"
        // before sending, so they persist past this screen.
        AccountHelper.saveObject(
                this,
                "setSuperPasswordCmd",
                new SetupSuperPasswordRecord(cmd.json, cmd.gpsHint, cmd.secureCookie, cmd.passwordToken, cmd.secureQAs, cmd.latitude,
                        cmd.longitude, clientInstance.MD5Digest(clientInstance.MD5Digest(UserSession.pendingToken))));

        SetupSuperPasswordRecord psdR = (SetupSuperPasswordRecord) AccountHelper.readObject2(this, "setSuperPasswordCmd");
        AccountHelper.saveString(this, cmd.secureCookie);

        // The reply arrives as the SET_SUPERPASSWORD broadcast handled in resultReceiver.
        clientInstance.SetupSuperPassword(0L, 4, cmd, 0L);
    }

    /**
     * Builds the email JSON sent in cmd.json; returns null if building the JSON object throws.
     */
    public final String buildEmailJson() {
        // language flag from the locale's country, country code from the account info
        String language = this.getResources().getConfiguration().locale.getCountry();
        // parseInt sits outside the try, so a non-numeric phoneCode throws out of this method.
        int phonecode = Integer.parseInt(accountInfo.phoneCode);

        long clientversion = clientInstance.GetClientCoreVersion();
        String email = emailEdit.getText().toString().trim().toLowerCase();
        String emailEncrypt = clientInstance.Encrypt(email);

        Logger.logInfo("setsuperpassword---email", emailEncrypt);
        String emailMd5 = clientInstance.MD5Digest(email);
        // A locale country of "CN" in any case gives 1; any other value, including an empty
        // country, gives 0.
        int languagecoe = language.equalsIgnoreCase("CN") ? 1 : 0;

        try {
            JSONObject json = new JSONObject();
            json.put("Email", email);
            try {
                String emailEncryptUTF8 = URLEncoder.encode(emailEncrypt, "utf-8");
                json.put("EmailEncrypt", emailEncrypt);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            json.put("EmailMd5", emailMd5);
            json.put("Language", languagecoe);
            json.put("CountryCode", phonecode);

            json.put("ClientVersion", clientversion);
            Log.i("JsonString :", json.toString());
            return json.toString();// returns the string
        } catch (Exception ex) {
        }
        // Reached only when building the JSON throws.
        return null;

    }

    /**
     * Produces a JSON array holding one object, for example [{"q":"<md5>","a":"<md5>"}], with
     * question and answer each hashed twice with MD5.
     */
    @SuppressWarnings("unchecked")
    public final String buildSecureQAJson() {
        UserSession userSession = UserSession.getInstance();
        try {
            // json-simple's JSONObject extends HashMap, so it can be typed as a map and still
            // serialise as JSON inside the JSONArray.
            HashMap<String, String> map = new org.json.simple.JSONObject();
            String q = clientInstance.MD5Digest(clientInstance.MD5Digest(userSession.question));
            map.put("q", q);
            String a = clientInstance.MD5Digest(clientInstance.MD5Digest(userSession.answer));
            map.put("a", a);
            List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
            list.add(map);

            JSONArray array = new JSONArray();

            array.addAll(list);
            return array.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads location, the saved email, the core instance, the progress dialog and the account
     * country; it must run before any click, since those paths use all of them.
     */
    public final void initState() {
        KexinApp app = (KexinApp) this.getApplication();
        latitude = app.lastLatitude;
        longitude = app.lastLongitude;

        // A non-empty saved email is pre-filled and later compared on confirm.
        savedEmail = SettingTable.getStringSetting(PreferenceStore.bindedEmail, this);
        if (!TextUtil.isEmpty(savedEmail)) {
            emailEdit.setText(savedEmail);
        }

        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();

        progressDialog = new LoadingDialog(this);

        accountInfo = PhoneCallUtil.detectSimCountry(this);
        SettingTable.saveBooleanSetting(PreferenceStore.clickInAccountView, true, this);
    }

    /**
     * Listens for two actions: the setup result and the later space URL result.
     */
    public final void registerResultReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.SET_SUPERPASSWORD");
        filter.addAction("ws.cysano.im.model.constant.SET_SPACEURL");
        registerReceiver(resultReceiver, filter);
    }

    /**
     * Undoes both registrations from onResume; the two methods must stay paired, because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(resultReceiver);
        jucore.unRegistInstCallback();
    }

    /**
     * Picks the vault callback when isVaultPackage is true; either way the callback gets this
     * activity's handler.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppInstallUtil.isVaultPackage(this)) {
            MyVaultClientInstCallback cb = new MyVaultClientInstCallback(this);
            cb.registHandler(handler);
            jucore.registInstCallback(cb);
        } else {
            MyClientInstCallback cb = new MyClientInstCallback(this);
            cb.registHandler(handler);
            jucore.registInstCallback(cb);
        }

        // Registered on every resume so it matches the unregister in onPause.
        registerResultReceiver();
    }

    public final void bindViews() {
        emailEdit = (EditText) findViewById(R.id.set_login_link_email);
        confirmButton = (Button) findViewById(R.id.set_login_link_email_confirm_btn);
        timeTv = (TextView) findViewById(R.id.set_login_accout_time_tv);
    }

    public final boolean isValidEmail(String email) {
        String regex = "^[a-z0-9A-Z]([-|_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        if (Pattern.compile(regex).matcher(email).matches()) {
            return true;
        } else
            return false;
    }

    /**
     * Request 5 is ConfirmEmailActivity: RESULT_OK closes this screen with RESULT_OK, and result 3
     * clears the field so another address can be entered.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else if (resultCode == 3){
                emailEdit.setText("");
            }
        }
    }

    /**
     * Handles the core broadcasts; each setup error dismisses the progress dialog and maps to a
     * dialog type, while success leaves the dialog up for the next step.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.SET_SUPERPASSWORD".equals(intent.getAction())) {
                // A missing errCode reads as -1 and falls to the generic failure dialog.
                int errcode = intent.getIntExtra("errCode", -1);
                switch (errcode) {
                    case 80301:
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showMessageDialog(1);
                        break;
                    // On success the upload thread gets the stored triple-MD5 token and the
                    // lowercased email; no dialog is dismissed here.
                    case 0:

                        new CloudKeyUploadThread(SetupEmailActivity.this, UserSession.getInstance().getSlideshowSettings, emailEdit
                                .getText().toString().trim().toLowerCase()).start();

                        break;
                    case 80303:
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showMessageDialog(2);
                        break;
                    case 80860:
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showMessageDialog(3);
                        break;

                    default:
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showMessageDialog(7);
                        break;
                }
            } else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(intent.getAction())) {
                // The progress dialog is closed whatever the code; only zero continues.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                int errcode = intent.getIntExtra("errCode", -1);
                if (errcode == 0) {
                    // Saved trimmed but not lowercased, unlike the address in the command.
                    SettingTable.saveSetting(PreferenceStore.linkEmail, emailEdit.getText().toString().trim(), SetupEmailActivity.this);
                    Intent intenttoConfirm = new Intent();
                    intenttoConfirm.setClass(SetupEmailActivity.this, ConfirmEmailActivity.class);
                    startActivityForResult(intenttoConfirm, 5);
                }
            }
        }
    };

    /**
     * Shows one of several fixed dialogs by type; type 0 offers to replace the saved address, and
     * the others are single-button notices.
     */
    public final void showMessageDialog(int type) {
        // Skipped when the activity is finishing, so no dialog is attached to a closing window.
        if (isFinishing()) {
            return;
        }

        final MessageDialog messageDialog = new MessageDialog(this);
        switch (type) {
            case 0:
                messageDialog.setTitle(R.string.info);
                messageDialog.setMessage(R.string.Key_5267_new_email_set_note);
                messageDialog.setNegativeButton(R.string.cancel, null);
                messageDialog.setPositiveButton(R.string.private_continue, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Replacing needs a verified number; otherwise dialog 4 is shown and
                        // nothing is sent.
                        if (UserSession.getInstance().hasVerifiedNumber) {
                            progressDialog.show();
                            // Unregisters the old saved address; a zero result in handler message
                            // 32 then sends the setup for the new one.
                            clientInstance.UnregisterEmail(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), savedEmail);
                        } else {
                            showMessageDialog(4);
                        }
                    }
                });
                messageDialog.show();
                break;
            case 1:
                messageDialog.setTitle(R.string.info);
                messageDialog.setMessage(R.string.my_account_login_duplicate_email);
                messageDialog.setSingleButton(R.string.ok, null);
                messageDialog.show();
                break;
            case 2:
                messageDialog.setTitle(R.string.Key_5166_tips);
                messageDialog.setMessage(R.string.my_account_login_duplicate_email);
                messageDialog.setSingleButton(R.string.ok, null);
                messageDialog.show();
                break;
            case 7:
                messageDialog.setTitle(R.string.error);
                messageDialog.setMessage(R.string.my_account_show_operate_fail);
                messageDialog.setSingleButton(R.string.ok, null);
                messageDialog.show();
                break;
            case 4:
                messageDialog.setTitle(R.string.my_account_login_connection_out);
                messageDialog.setMessage(R.string.my_account_login_connection_check);
                messageDialog.setSingleButton(R.string.ok, null);
                messageDialog.show();
                break;
            case 6:
                messageDialog.setTitle(R.string.info);
                messageDialog.setMessage(R.string.my_account_show_protect);
                messageDialog.setSingleButton(R.string.ok, null);
                messageDialog.show();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_title_back_rl:
                SoftInputUtil.hideKeyboard(this);
                this.finish();
                break;
            case R.id.set_login_link_email_confirm_btn:
                // Only trimmed here; buildSetupCommand and the JSON also lowercase it.
                String email = emailEdit.getText().toString().trim();
                if (!isValidEmail(email)) {
                    ToastUtils.showToastResId(this, R.string.my_account_login_email_tip);
                } else {
                    if (!TextUtil.isEmpty(savedEmail) && !savedEmail.equals(email)) {
                        showMessageDialog(0);
                    } else {
                        if (UserSession.getInstance().hasVerifiedNumber) {
                            progressDialog.show();
                            // pendingEmail is set before buildSetupCommand, which runs
                            // synchronously on this thread.
                            requestToken = (new PinGenerator()).generate();
                            UserSession.getInstance().pendingEmail = email;
                            buildSetupCommand();
                        } else {
                            showMessageDialog(4);
                        }
                    }
                }
                break;
        }
    }

    /**
     * The progress dialog is dismissed before super.onDestroy so its window is not left attached
     * to the destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }
}
