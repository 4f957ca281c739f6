/*
 * Collects a location hint for the super password. When opened with the "from" extra modifypwd, it
 * rebuilds the account's secure cookie and sends a change-password command; otherwise it stores
 * the hint and opens the email setup screen. A click on the next button drives the change: connect
 * if needed, get the cookie from storage or the server, then call changeSuperPassword. That method
 * restores, rewraps or freshly generates the content key depending on the cookie's version and
 * field count. Results return as broadcasts to resultReceiver and as client callbacks to
 * messageHandler, both registered in onResume and removed in onPause.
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
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import app.telvivex.db.KexinUserTable;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import j.a.a.g.crypto.AesCipher;
import j.a.a.g.crypto.AesStringCodec;
import app.config2.KeyInfoIndex;
import app.config2.StorageConfig;
import app.config2.StoragePaths;
import app.crypto.AesKeyManager;
import app.crypto2.KeyManager;
import app.superpassword.SuperPasswordHelper;
import app.ui.dialog.MessageDialog;
import app.util.locale.LocaleFileWriter;
import app.sync.tasks.CloudKeyUploadThread;
import app.util.AccountHelper;
import app.util.AppInstallUtil;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.SoftInputUtil;
import app.util.TextUtil;
import app.util.ToastUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ChangeSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.view.BaseActivity;

public class SuperPasswordInputAlertContentActivity extends BaseActivity implements View.OnClickListener {

    public EditText locationInput;
    public TextView rightTitleView;
    public IClientInstance clientInstance;
    public UserSession appConfig;
    public String email;
    /**
     * Dialog ids accepted by showAlertDialog; ids 7 and 8 are passed there as literal numbers for
     * the network retry and the final network error dialogs.
     */
    public final int dialogFenceWarning = 0;
    public final int dialogVerifyFail = 2;
    public final int dialogLockedHours = 3;

    public final int dialogMasterWarning = 4;
    public final int dialogPasswordWarning = 5;

    /**
     * Remaining attempts reported by a failed verify broadcast; 3 or more selects the master
     * warning, anything lower the password warning.
     */
    public int leftTime;
    /**
     * Lockout length in whole hours, rounded up from the seconds carried by the broadcast and
     * substituted into the locked dialog text.
     */
    public int leftHours;

    /**
     * Value of the "from" extra; progressDialog is created only when it equals modifypwd, and only
     * that value runs the password change path.
     */
    public String fromSource;
    public LoadingDialog progressDialog;
    /**
     * Set by the click path before pingAndConnect, so the connect indication in messageHandler
     * knows to continue with changeSuperPassword.
     */
    public boolean connecting;
    /**
     * Dot-separated secure cookie, loaded from AccountHelper on click or taken from the
     * GET_SPACEURL broadcast; its version field and field count choose how changeSuperPassword
     * handles keys.
     */
    public String secureCookie;
    /**
     * Base64 URL-safe content key wrapped under a key derived from the new password; written by
     * generateKeys or deriveKeys and placed as the sixth field of the new cookie.
     */
    public String encryptedKey;
    /**
     * Content key wrapped under a key derived from the email, coordinates and security question;
     * written by the key helpers and used as the seventh cookie field.
     */
    public String encryptedLocation;
    public Jucore jucore;
    /**
     * Handles the three server results this screen waits for: the password change itself, storing
     * the space URL, and fetching the cookie and space URL.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD".equals(intent.getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A missing errCode reads as -1 and falls to the default case, so only the
                // progress dialog is dismissed.
                int errCode = intent.getIntExtra("errCode", -1);
                switch (errCode) {
                    case 0:
                        // Persists the new cookie that changeSuperPassword left in the session, so
                        // a later change starts from it.
                        AccountHelper.saveString(SuperPasswordInputAlertContentActivity.this, UserSession.getInstance().
                                loadContacts);
                        // keysGenerated is set only by generateKeys for a three-field version1
                        // cookie; then a fresh keys file must be uploaded and the space URL
                        // registered, and finishing waits for the SET_SPACEURL broadcast.
                        if (keysGenerated)
                            setupSpaceUrl(context);
                        else {
                            saveKeysAndFinish();
                            email = SettingTable.getStringSetting(PreferenceStore.bindedEmail, SuperPasswordInputAlertContentActivity.this);
                            // The upload thread receives the triple-MD5 password token that
                            // changeSuperPassword stored in the session.
                            Thread t = new CloudKeyUploadThread(SuperPasswordInputAlertContentActivity.this, UserSession.getInstance().getSlideshowSettings, email);
                            t.start();
                        }
                        break;
                    case 80853: {
                        leftTime = intent.getIntExtra("extra_left_time", -1);
                        // With the default -1 when the extra is absent, the final branch runs and
                        // the password warning is shown.
                        if (leftTime >= 3) {
                            showAlertDialog(dialogMasterWarning);
                        } else if (leftTime >= 1) {
                            showAlertDialog(dialogPasswordWarning);
                        } else {
                            showAlertDialog(dialogPasswordWarning);
                        }
                        // The verify-fail toast follows whichever warning dialog was chosen above.
                        showAlertDialog(dialogVerifyFail);
                    }
                    break;
                    case 80865: {
                        // Seconds become hours rounded up: 5400 gives 1.5, shown as 2; an absent
                        // extra (-1) gives 0.
                        leftHours = (int) Math.ceil(intent.getIntExtra("extra_left_hour", -1) / 3600.0);
                        showAlertDialog(dialogLockedHours);
                    }
                    break;
                    default:
                        break;
                }
            } else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(intent.getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                int errCode = intent.getIntExtra("errCode", -1);
                // Only success finishes the screen; any other code leaves it open with the
                // progress dialog gone.
                if (errCode == 0) saveKeysAndFinish();
            } else if ("ws.cysano.im.model.constant.GET_SPACEURL".equals(intent.getAction())) {
                // Reply to the getSpaceUrl request that onClick sends when no cookie is stored.
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    secureCookie = intent.getStringExtra("extra_user_secure_cookie");
                    String spaceUrl = intent.getStringExtra("extra_user_space_url");

                    if (spaceUrl != null)
                        SettingTable.saveSetting(StorageConfig.cloudSpaceUrlKey, spaceUrl, context);

                    // The cookie is saved and assigned to the field before changeSuperPassword
                    // reads the field.
                    AccountHelper.saveString(SuperPasswordInputAlertContentActivity.this, secureCookie);
                    changeSuperPassword();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns early when the base activity reports the app is not initialized, leaving views,
        // jucore and clientInstance unset.
        if (!super.isAppInitialized())
            return;

        // Window features must be requested before content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.set_super_password_input_location_alert_layout);
        setCommonTitle(getString(R.string.Key_6415_set_up_geo_fence));

        // initFromIntent also fetches jucore and clientInstance, which onResume and the click
        // handler rely on.
        initViews();
        initFromIntent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receiver and callback are registered on each resume and removed in onPause, so
        // broadcasts and connect results reach the screen only while it is in the foreground.
        registerReceiver6();

        // The vault package uses its own callback class; both forward client events to
        // messageHandler.
        if (AppInstallUtil.isVaultPackage(this)) {
            MyVaultClientInstCallback callback = new MyVaultClientInstCallback(this);
            callback.registHandler(messageHandler);
            jucore.registInstCallback(callback);
        } else {
            MyClientInstCallback callback = new MyClientInstCallback(this);
            callback.registHandler(messageHandler);
            jucore.registInstCallback(callback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        jucore.unRegistInstCallback();
        unregisterReceiver(resultReceiver);

        dismissWaiting();
    }

    public final void registerReceiver6() {
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.SET_SPACEURL");
        intentFilter.addAction("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD");
        intentFilter.addAction("ws.cysano.im.model.constant.GET_SPACEURL");
        registerReceiver(resultReceiver, intentFilter);
    }

    public final void initFromIntent() {
        Intent intent = getIntent();
        fromSource = intent.getStringExtra("from");
        // Only the password change path shows a progress dialog, so it is created only here and
        // can be cancelled by the user.
        if ("modifypwd".equals(fromSource)) {
            progressDialog = new LoadingDialog(this);
            progressDialog.setCancelable(true);
        }
        KexinApp myApp = (KexinApp) getApplication();
        appConfig = UserSession.getInstance();
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        email = SettingTable.getStringSetting(PreferenceStore.bindedEmail, this);
    }

    public final void initViews() {
        locationInput = (EditText) findViewById(R.id.geo_fence_input_location_tip_content);

        rightTitleView = (TextView) findViewById(R.id.common_title_right_tv);

        rightTitleView.setText(R.string.Key_5159_next);
        findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
    }

    public final void changeSuperPassword() {
        KexinApp myApp = (KexinApp) getApplication();
        UserSession appConfig = UserSession.getInstance();
        ChangeSuperPasswordCmd cmd = new ChangeSuperPasswordCmd();
        // The new password token is MD5 applied three times to the pending password; the cookie
        // token uses two rounds, the same input the key derivations below use.
        String newPassToken = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(UserSession.pendingToken)));
        String secureCookiesToken = clientInstance.MD5Digest(clientInstance.MD5Digest(UserSession.pendingToken));
        cmd.deviceId = clientInstance.GetDeviceID(null, 0);
        cmd.userId = clientInstance.GetUserID();
        cmd.token = clientInstance.GetLoginToken();
        cmd.emailMd5 = clientInstance.MD5Digest(email);
        // authToken, hashed once here as the old token, is also the password restoreKeys uses to
        // unwrap the existing key.
        cmd.oldPasswordToken = clientInstance.MD5Digest(appConfig.authToken);
        // Coordinates are truncated to whole degrees before becoming strings, so 31.97 becomes
        // "31"; the key helpers build the geo answer from these strings, so they must be set
        // first.
        cmd.latitude = String.valueOf((long) myApp.lastLatitude);
        cmd.longitude = String.valueOf((long) myApp.lastLongitude);
        cmd.radius = 1;

        AesCipher cipher = new AesCipher();

        // The location hint typed on this screen is encrypted with the app key material and sent
        // as a URL-safe Base64 string.
        byte[] encryptedHint = cipher.encryptAesWithIv(appConfig.backgroundUrl.getBytes(), KexinApp.keyMaterial);
        cmd.gpsHint = Base64.encodeToString(encryptedHint, Base64.NO_WRAP | Base64.URL_SAFE);
        // Kept in the session so the success broadcast can hand it to the cloud key upload.
        UserSession.getInstance().getSlideshowSettings = newPassToken;

        if (secureCookie != null) {
            // Splits the stored cookie on dots; KeyInfoIndex gives the position of each field.
            String[] keys = secureCookie.split("\\.");
            String version = keys[KeyInfoIndex.VERSION];
            String userKey = keys[KeyInfoIndex.USER_KEY];
            KeyManager keyMgr = new KeyManager();
            // version2 and six-field version1 cookies already hold an encrypted key: restoreKeys
            // unwraps it with the old password material and deriveKeys rewraps it for the new
            // password. A three-field version1 cookie holds none, so generateKeys creates fresh
            // keys and a keys file.
            if ("version2".equals(version)) {
                restoreKeys(appConfig, keys, keyMgr);
                deriveKeys(appConfig, cmd, keyMgr);

            } else if ("version1".equals(version)) {
                if (keys.length == 3) {
                    generateKeys(appConfig, cmd, keyMgr);

                } else if (keys.length == 6) {
                    restoreKeys(appConfig, keys, keyMgr);
                    deriveKeys(appConfig, cmd, keyMgr);
                }
            }
        }

        try {
            cipher = new AesCipher();
            byte[] field = cipher.encryptAesWithIv(secureCookiesToken.getBytes(), KexinApp.keyMaterial);
            String token = Base64.encodeToString(field, Base64.NO_WRAP | Base64.URL_SAFE);
            String version = "version2";
            String numSalt = "200";
            String method = "algver1";
            // The new cookie has seven dot-separated fields: version2, salt count 200, the
            // encrypted double-MD5 token, the method name, the salt in initContacts, encryptedKey
            // and encryptedLocation.
            cmd.secureCookie = version + "." + numSalt + "." + token + "." + method + "." + appConfig.initContacts + "." +
                    encryptedKey + "." + this.encryptedLocation;

            Logger.logInfo("SuperPasswordInputAlertContentActivity", "change superpassword new secureCookie created");
            // Held in the session until the MODIFY_SUPERPASSWORD success case saves it through
            // AccountHelper.
            UserSession.getInstance().loadContacts = cmd.secureCookie;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        cmd.passwordToken = newPassToken;
        cmd.secureQAs = buildSecureQAs();
        // The outcome arrives as the MODIFY_SUPERPASSWORD broadcast handled by resultReceiver.
        clientInstance.ChangeSuperPassword(0L, 7, cmd, 0L);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the SetupEmailActivity launch; on success its data is passed back to
        // this screen's caller.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_title_back_rl:
                SoftInputUtil.hideKeyboard(this);
                finish();
                break;
            case R.id.common_title_right_tv_rl:
                boolean isNetConnected = FileUtils.isNetworkConnected(this);
                // Without a network the click is ignored and no message is shown.
                if (!isNetConnected) {
                    break;
                }
                String location;
                location = locationInput.getText().toString();
                if (TextUtil.isEmpty(location)) {
                    showAlertDialog(dialogFenceWarning);
                } else {
                    if ("modifypwd".equals(fromSource)) {
                        UserSession appConfig = UserSession.getInstance();
                        // The typed hint goes into the session before changeSuperPassword encrypts
                        // it into gpsHint.
                        appConfig.backgroundUrl = location;

                        secureCookie = AccountHelper.getStoredString(SuperPasswordInputAlertContentActivity.this);
                        // When not connected, the change continues from messageHandler once the
                        // connect indication reports success.
                        if (!UserSession.getInstance().isConnected()) {
                            progressDialog.show();
                            connecting = true;
                            pingAndConnect();
                        } else {
                            progressDialog.show();
                            if (secureCookie != null)
                                changeSuperPassword();
                            else {
                                // Without a stored cookie, the server is asked for it using the
                                // MD5 of the email and of authToken; the GET_SPACEURL broadcast
                                // then calls changeSuperPassword.
                                String emailMd5 = clientInstance.MD5Digest(email);
                                String deviceIdMd5 = clientInstance.MD5Digest(appConfig.authToken);
                                clientInstance.getSpaceUrl(0L,
                                        15, emailMd5,
                                        deviceIdMd5, 0L);
                            }
                        }
                    } else {
                        // Outside the change path the hint is only stored, and the email screen's
                        // result decides whether this screen finishes.
                        UserSession.getInstance().backgroundUrl = location;
                        Intent intent = new Intent(this, SetupEmailActivity.class);
                        startActivityForResult(intent, 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void dismissWaiting() {
        // Drops a pending what-1 message, which would otherwise call this method again later.
        if ((messageHandler != null) && (messageHandler.hasMessages(1))) messageHandler.removeMessages(1);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

    }

    public Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    dismissWaiting();
                    break;

                // Client connect indication; a zero result continues the change only if this
                // screen started the connection.
                case 100000:
                    Bundle connectBundle = msg.getData();
                    ClientConnectedIndication connectInd = (ClientConnectedIndication) connectBundle.getSerializable(
                            "connect");
                    if (connectInd.result == 0) {
                        if (connecting) {
                            changeSuperPassword();
                        }
                    }
                    break;
            }
        }
    };

    public void showAlertDialog(int id) {
        switch (id) {
            case dialogFenceWarning: {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.Key_5168_security_fences_warning_1);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
            }
            break;
            case dialogMasterWarning: {
                MessageDialog dialog = new MessageDialog(this);
                // The title differs depending on whether a super password already exists; the
                // message is the same.
                if (SuperPasswordHelper.hasSuperPassword()) {
                    dialog.setTitle(R.string.rewrite_Key_5101_master_password_login_box_warning_1_title);
                } else
                    dialog.setTitle(R.string.Key_5101_master_password_login_box_warning_1_title);
                dialog.setMessage(R.string.Key_5174_login_password_box_warning);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
            }
            break;
            case dialogPasswordWarning: {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.Key_5174_login_password_box_warning);

                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
            }
            break;
            case dialogLockedHours: {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.Key_5105_master_password_login_box_warning_3_title);
                dialog.setMessageText(getString(R.string.Key_5106_master_password_login_box_warning_3_content,
                        "" + leftHours));
                dialog.setSingleButton(R.string.cancel, null);
                dialog.show();
            }
            break;
            case dialogVerifyFail:
                ToastUtils.showToast(this, "password verify fail");
                break;
            // Retry dialog: its OK button runs connectWithDialog for another ping and connect.
            case 7:
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.net_error_title2);
                dialog.setMessage(R.string.net_error2);
                dialog.setSingleButton(R.string.ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        connectWithDialog();

                    }
                });
                dialog.show();
                break;
            // Final network error dialog after repeated failures; its buttons have no click
            // actions.
            case 8:
                MessageDialog netErrDlg = new MessageDialog(this);
                netErrDlg.setTitle(R.string.net_error_title2);
                netErrDlg.setMessage(R.string.net_error3);
                netErrDlg.setNegativeButton(R.string.ok, null);
                netErrDlg.setPositiveButton(R.string.report, null);
                netErrDlg.show();
                break;
        }
    }

    public final void connectWithDialog() {
        progressDialog.show();
        // isSecondaryNumber tracks connection state here: 3 while pinging, 1 once Connect is
        // called, 0 after a failed ping.
        UserSession.getInstance().isSecondaryNumber = 3;
        PingRespond respond = clientInstance.Ping(10000);
        if (respond.errorCode == 0) {
            clientInstance.Connect(respond.bestServerPing, respond.nPort);
            UserSession.getInstance().isSecondaryNumber = 1;
        } else if (respond.errorCode == -1 || respond.errorCode == -2) {
            UserSession.getInstance().isSecondaryNumber = 0;
            handleConnectFailure();
        }
    }

    /**
     * Failed connection attempts during this activity's life; nothing shown here resets it.
     */
    public int retryCount;

    public final void handleConnectFailure() {
        if (isFinishing()) return;
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // First and second failures (count 1 and 2) offer the retry dialog; the third (count 3)
        // shows the final error and sets state 4.
        retryCount++;
        if (retryCount > 2) // too many failed attempts, show the network error dialog
        {
            UserSession.getInstance().isSecondaryNumber = 4;
            showAlertDialog(8);
        } else {
            showAlertDialog(7);
        }
    }

    /**
     * First connection attempt from the click path, with a longer ping timeout than
     * connectWithDialog; success is reported through messageHandler.
     */
    public final void pingAndConnect() {
        UserSession.getInstance().isSecondaryNumber = 3;
        PingRespond respond = clientInstance.Ping(12000);
        if (respond.errorCode == 0) {
            UserSession.getInstance().isSecondaryNumber = 1;
            clientInstance.Connect(respond.bestServerPing, respond.nPort);
        } else if (respond.errorCode == -1 || respond.errorCode == -2) {
            handleConnectFailure();
        }
    }

    /**
     * Set by generateKeys and read by the MODIFY_SUPERPASSWORD success case to pick between
     * uploading new keys and finishing at once.
     */
    public boolean keysGenerated = false;

    public final void saveKeysAndFinish() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // The stored main hint is decoded with authToken, then re-encrypted with the double-MD5 of
        // the new pending password, so it follows the new password.
        AesStringCodec codec = new AesStringCodec();
        String hint = KexinUserTable.getMainHint(this);
        byte[] value = codec.decryptBase64Aes(UserSession.getInstance().authToken, hint);

        IClientInstance ci = this.clientInstance;
        KexinUserTable.setMainHint(this, codec.encryptToBase64(
                ci.MD5Digest(ci.MD5Digest(UserSession.getInstance().pendingToken)),
                value));
        // The success screen is opened only when the session's isPaused flag is set; the result is
        // returned either way.
        if (UserSession.getInstance().isPaused)
            startActivity(new Intent(this, SetSuperPasswordSuccessActivity.class));
        setResult(RESULT_OK);
        FileUtils.clearCache(this);
        finish();
    }

    public final void setupSpaceUrl(final Context context) {
        // Uses the stored space URL, or asks the storage layer to create a root URL for the email
        // when none is stored.
        String spaceUrl = SettingTable.getStringSetting(StorageConfig.cloudSpaceUrlKey, context);
        if (TextUtil.isEmpty(spaceUrl))
            spaceUrl = Jucore.getInstance().getS3StorageInstance().CreateStorageSpaceRootUrl(this.email);

        if (!TextUtil.isEmpty(spaceUrl)) {
            SettingTable.saveSetting(StorageConfig.cloudSpaceUrlKey, spaceUrl, context);
            IClientInstance ci = this.clientInstance;
            // The triple-MD5 token is URL-encoded before being sent with the space URL; the reply
            // comes as the SET_SPACEURL broadcast.
            String passToken = ci.MD5Digest(ci.MD5Digest(ci.MD5Digest(UserSession.pendingToken)));
            String emailMd5 = this.clientInstance.MD5Digest(email);
            try {
                passToken = URLEncoder.encode(passToken, "utf-8");
                Jucore.getInstance().getClientInstance().setSpaceUrl(0L,
                        14, emailMd5,
                        passToken, spaceUrl, 0L);
                // The keys file written by generateKeys is uploaded off the main thread, reading
                // the space URL saved just above.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        AesKeyManager mgr = new AesKeyManager();
                        byte[] theKey = mgr.generateAes256Key();
                        String spaceUrl = SettingTable.getStringSetting(StorageConfig.cloudSpaceUrlKey, SuperPasswordInputAlertContentActivity.this);
                        int i;
                        // up to three upload attempts
                        for (i = 0; i < 3; i++) {
                            if (Jucore.getInstance().getS3StorageInstance().UploadSmallFileToCloud(StoragePaths.keysDirPath + "keys.txt",
                                    "keys.txt", null, null, null, "text/plain", email, spaceUrl).completed)
                                break;
                        }

                        // The uploadCloud flag is saved once the loop ends.
                        SettingTable.saveBooleanSetting("uploadCloud", true, SuperPasswordInputAlertContentActivity.this);
                    }
                };
                new Thread(runnable).start();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            // Shown when neither stored nor created space URL is available; nothing is sent to the
            // server.
            ToastUtils.showToast(this, "获取 spaceUrl失败");
        }
    }

    /**
     * Creates a fresh 128-bit content key and a random 16-character salt stored in initContacts.
     * The key is wrapped twice: under PBKDF2 of the double-MD5 new password with salt plus apiKey,
     * and under PBKDF2 of the MD5 geo answer with salt plus apiSecret. A separate 256-bit main key
     * is encrypted under a key derived from the Base64 content key and written to keys.txt for
     * upload.
     */
    public final void generateKeys(UserSession appConfig, ChangeSuperPasswordCmd cmd, KeyManager keyMgr) {
        AesKeyManager kexinMgr = new AesKeyManager();
        byte[] rawKey = kexinMgr.generateAes128Key();
        String salt = TextUtil.randomString(16);
        appConfig.initContacts = salt;
        byte token2[] = keyMgr.pbkdf2Bytes(this.clientInstance.MD5Digest(
                this.clientInstance.MD5Digest(UserSession.pendingToken)), (salt +
                appConfig.apiKey).getBytes(), appConfig.initAll, 256);
        AesCipher cipher = new AesCipher();
        byte[] field = cipher.encryptAesWithIv(rawKey, token2);
        encryptedKey = Base64.encodeToString(field, Base64.NO_WRAP | Base64.URL_SAFE);

        // Geo answer joins email, truncated latitude and longitude, question and answer with
        // underscores, such as email_31_121_question_answer.
        String geoAnswer = this.email + "_" + cmd.latitude + "_" + cmd.longitude + "_" + appConfig.question + "_" + appConfig.answer;
        appConfig.fallbackSecret = this.clientInstance.MD5Digest(geoAnswer);
        byte[] location = keyMgr.pbkdf2Bytes(appConfig.fallbackSecret, (salt + appConfig.apiSecret).getBytes(),
                appConfig.iterations, 256);

        field = cipher.encryptAesWithIv(rawKey, location);
        encryptedLocation = Base64.encodeToString(field, Base64.NO_WRAP | Base64.URL_SAFE);
        // The main key is encrypted without an IV under the backup key, with initBilling as the
        // iteration count.
        byte[] mainKey = kexinMgr.generateAes256Key();
        byte[] backupKey = keyMgr.pbkdf2Bytes(Base64.encodeToString(rawKey, Base64.NO_WRAP),
                (salt + appConfig.backupKey).getBytes(), appConfig.initBilling,
                256);
        field = cipher.encryptAes(mainKey, backupKey);
        String keys = Base64.encodeToString(field, Base64.NO_WRAP);
        LocaleFileWriter textFileWriter = new LocaleFileWriter();
        try {
            textFileWriter.writeFile(StoragePaths.keysDirPath, "keys.txt", keys);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Tells the success broadcast handler that keys.txt exists and must be uploaded via
        // setupSpaceUrl.
        this.keysGenerated = true;
    }

    /**
     * Rewraps the existing content key in avatarBytes, restored by restoreKeys, under the new
     * password and the geo answer, reusing the salt from the old cookie; no keys file is written.
     */
    public final void deriveKeys(UserSession appConfig, ChangeSuperPasswordCmd cmd, KeyManager keyMgr) {
        byte token2[] = keyMgr.pbkdf2Bytes(this.clientInstance.MD5Digest(
                this.clientInstance.MD5Digest(UserSession.pendingToken)), (appConfig.initContacts +
                appConfig.apiKey).getBytes(), appConfig.initAll, 256);
        AesCipher cipher = new AesCipher();
        byte[] field = cipher.encryptAesWithIv(appConfig.avatarBytes, token2);
        encryptedKey = Base64.encodeToString(field, Base64.NO_WRAP | Base64.URL_SAFE);

        String geoAnswer = this.email + "_" + cmd.latitude + "_" + cmd.longitude + "_" + appConfig.question + "_" + appConfig.answer;
        appConfig.fallbackSecret = this.clientInstance.MD5Digest(geoAnswer);
        byte[] location = keyMgr.pbkdf2Bytes(appConfig.fallbackSecret, (appConfig.initContacts + appConfig.apiSecret).getBytes(),
                appConfig.iterations, 256);

        field = cipher.encryptAesWithIv(appConfig.avatarBytes, location);
        encryptedLocation = Base64.encodeToString(field, Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * Takes the salt from the old cookie and unwraps the content key with PBKDF2 of authToken, the
     * old password material, over salt plus apiKey. If decryption yields null, a new 128-bit key
     * replaces it, so deriveKeys always receives a key.
     */
    public final void restoreKeys(UserSession appConfig, String[] keys, KeyManager keyMgr) {
        appConfig.initContacts = keys[KeyInfoIndex.SALT];
        String cloudKeyPBK = appConfig.authToken;
        byte[] derivedKey = keyMgr.pbkdf2Bytes(cloudKeyPBK, (appConfig.initContacts +
                appConfig.apiKey).getBytes(), appConfig.initAll, 256);
        byte[] keyMaterial = Base64.decode(keys[KeyInfoIndex.ENCRYPTED_KEY], Base64.NO_WRAP | Base64.URL_SAFE);
        AesCipher cipher = new AesCipher();
        appConfig.avatarBytes = (cipher.decryptAes(keyMaterial, derivedKey));
        if (appConfig.avatarBytes == null) {
            AesKeyManager aesMgr = new AesKeyManager();
            appConfig.avatarBytes = aesMgr.generateAes128Key();
        }
    }

    /**
     * Builds a one-element JSON array holding double-MD5 hashes of the session's question as q and
     * answer as a.
     */
    public final String buildSecureQAs() {
        UserSession appSession = UserSession.getInstance();
        JSONArray questions = new JSONArray();
        try {
            JSONObject hashedQA = new JSONObject();
            hashedQA.put("q", this.clientInstance.MD5Digest(this.clientInstance.MD5Digest(appSession.question)));
            hashedQA.put("a", this.clientInstance.MD5Digest(this.clientInstance.MD5Digest(appSession.answer)));

            List<JSONObject> arrayList = new ArrayList<JSONObject>();
            arrayList.add(hashedQA);
            questions.addAll(arrayList);
            return questions.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when building the JSON throws; the command then carries a null secureQAs.
        return null;
    }
}
