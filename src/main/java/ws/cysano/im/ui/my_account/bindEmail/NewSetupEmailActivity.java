/*
 * Binds an email address to the account and then builds and sends the recovery ("super password")
 * setup for it. Tapping confirm validates the address and asks the core client whether it is
 * already bound; the answer reaches ResultHandler as message 27. If the address is free, the
 * security-question screen opens. Its result, or the later SET_SPACEURL broadcast that opens
 * ConfirmEmailActivity, returns through request code 5. After an email is unregistered (message
 * 32), setupSuperPassword wraps a fresh key several ways, stores copies locally and sends the
 * command; its outcome arrives as a SET_SUPERPASSWORD broadcast, received only between onResume
 * and onPause.
 */
package ws.cysano.im.ui.my_account.bindEmail;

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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.call.intercept.BroadcastSender;
import app.session.UserSession;
import app.im.core.model.record.SetupSuperPasswordRecord;
import j.a.a.g.model.Country;
import j.a.a.g.crypto.AesCipher;
import app.crypto2.KeyManager;
import app.crypto.AesKeyManager;
import j.a.a.g.session.PinGenerator;
import app.config2.StoragePaths;
import app.ui.dialog.MessageDialog;
import app.util.locale.LocaleFileWriter;
import app.sync.tasks.CloudKeyUploadThread;
import app.util.AccountHelper;
import app.util.AppInstallUtil;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.SoftInputUtil;
import app.util.TextUtil;
import app.util.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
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
import ws.cysano.im.ui.my_account.ConfirmEmailActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class NewSetupEmailActivity extends BaseActivity implements OnClickListener {

    public EditText emailEditText;
    public Button confirmButton;// 邮箱激活确认
    public TextView countdownTextView;// 邮箱激活倒计时
    public RelativeLayout backLayout;// 返回
    public RelativeLayout closeLayout;// close

    public TextView closeTextView;
    /**
     * Receives core-client results as Messages. It is registered with the instance callback in
     * onResume and dropped in onPause, so results that arrive while the screen is paused reach no
     * handler here.
     */
    public Handler handler = new ResultHandler(this);

    public boolean pending = false;

    public IClientInstance clientInstance;
    public Jucore jucore;

    public LoadingDialog progressDialog = null;
    /**
     * Copied once in initData from the application's last known position. setupSuperPassword later
     * truncates both to whole degrees.
     */
    public double lantitude;
    public double longtitude;
    public String setupToken;
    public String email;
    public Country userInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_link_email_new);
        setCommonTitle(getString(R.string.Key_5127_set_email));

        initViews();
        initData();
    }

    /**
     * When launched with the "fromConfirm" extra, the title bar shows the close control instead of
     * back. Close broadcasts its own action before finishing, which back does not.
     */
    @Override
    public void onStart() {
        super.onStart();

        Intent intent = getIntent();
        if (intent.hasExtra("fromConfirm")) {
            if (closeLayout != null && backLayout != null) {
                closeLayout.setVisibility(View.VISIBLE);
                backLayout.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The setup and cloud-space answers arrive as broadcasts while this screen is in front.
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.SET_SUPERPASSWORD");
        filter.addAction("ws.cysano.im.model.constant.SET_SPACEURL");
        registerReceiver(resultReceiver, filter);
        // Vault builds and normal builds use different callback classes, but both forward results
        // to the same handler. Registering in onResume and unregistering in onPause keeps exactly
        // one callback active while the screen is visible.
        if (AppInstallUtil.isVaultPackage(this)) {
            MyVaultClientInstCallback clientInstCallback = new MyVaultClientInstCallback(NewSetupEmailActivity.this);
            clientInstCallback.registHandler(handler);
            jucore.registInstCallback(clientInstCallback);
        } else {
            MyClientInstCallback myClientInstCallback = new MyClientInstCallback(NewSetupEmailActivity.this);
            myClientInstCallback.registHandler(handler);
            jucore.registInstCallback(myClientInstCallback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must mirror the registerReceiver in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two calls have to stay paired across
        // the lifecycle.
        unregisterReceiver(resultReceiver);
        jucore.unRegistInstCallback();
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps a still-visible loading dialog from outliving its window when the
        // activity is destroyed mid-request.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Request code 5 is used for both the security-question screen and ConfirmEmailActivity.
     * RESULT_OK passes success up to the caller and closes this screen. Result code 3 clears the
     * typed address so the user can enter another.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else if (resultCode == 3) {
                emailEditText.setText("");
            }
        }
    }

    public final void initViews() {
        emailEditText = (EditText) findViewById(R.id.set_login_link_email);
        confirmButton = (Button) findViewById(R.id.set_login_link_email_confirm_btn);
        countdownTextView = (TextView) findViewById(R.id.set_login_accout_time_tv);

        closeTextView = (TextView) findViewById(R.id.common_title_right_tv);
        closeTextView.setText(R.string.close);
        closeLayout = (RelativeLayout) findViewById(R.id.common_title_right_tv_rl);
        backLayout = (RelativeLayout) findViewById(R.id.common_title_back_rl);
    }

    public final void initData() {
        KexinApp kexinApp = (KexinApp) getApplication();
        lantitude = kexinApp.lastLatitude;
        longtitude = kexinApp.lastLongitude;

        // Prefills the field with the previously bound address. The same value stays in the email
        // field and is what the unregister dialog sends, even if the user edits the text box.
        email = SettingTable.getStringSetting(PreferenceStore.bindedEmail, this);
        if (!TextUtil.isEmpty(email)) {
            emailEditText.setText(email);
        }

        // jucore must be set here because onResume and onPause call it, and onCreate always runs
        // before them.
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();

        progressDialog = new LoadingDialog(this);

        // The SIM country's phoneCode is later parsed as an int in checkActivateUser and
        // buildEmailJson. A non-numeric code would throw NumberFormatException there.
        userInfo = PhoneCallUtil.detectSimCountry(NewSetupEmailActivity.this);

        SettingTable.saveBooleanSetting(PreferenceStore.clickInAccountView, true, NewSetupEmailActivity.this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                SoftInputUtil.hideKeyboard(NewSetupEmailActivity.this);
                finish();
                break;
            case R.id.set_login_link_email_confirm_btn// 确认
                    :
                if (isValidEmail(emailEditText.getText().toString().trim())) {
                    // Without a verified number no request is sent; the connection dialog (key 4)
                    // is shown instead, and the progress dialog is never opened.
                    if (UserSession.getInstance().hasVerifiedNumber) {
                        progressDialog.show();
                        PinGenerator generator = new PinGenerator();
                        setupToken = generator.generate();
                        checkActivateUser();
                    } else {
                        showResultDialog(4);
                    }
                } else {
                    ToastUtils.showToastResId(NewSetupEmailActivity.this, R.string.my_account_login_email_tip);
                }
                break;
            case R.id.common_title_right_tv_rl:
                BroadcastSender.sendBroadcast("action_new_link_email_activity_close_btn", this);
                finish();
                break;
            default:
                break;
        }
    }

    public final void setupSuperPassword() {
        KexinApp kexinApp = (KexinApp) getApplication();
        UserSession userSession = UserSession.getInstance();

        SetupSuperPasswordCmd cmd = new SetupSuperPasswordCmd();
        // The recovery password token is MD5 applied three times to the pending token. It is kept
        // in the session so the upload thread started on a successful SET_SUPERPASSWORD broadcast
        // can reuse it.
        String passwordWord = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(UserSession.pendingToken)));
        cmd.deviceId = clientInstance.CopyDeviceID();
        cmd.userId = clientInstance.GetUserID();
        cmd.token = clientInstance.GetLoginToken();
        cmd.noCode = "0";
        // UTF-8 is a charset every Java platform must support, so this catch is not expected to
        // run.
        try {
            cmd.json = URLEncoder.encode(buildEmailJson(), "utf-8");
            cmd.secureQAs = URLEncoder.encode(buildSecureQuestionsJson(), "utf-8");
            cmd.passwordToken = URLEncoder.encode(passwordWord, "utf-8");
            UserSession.getInstance().getSlideshowSettings = passwordWord;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Casting to long drops the fraction toward zero, e.g. 31.97 becomes "31" and -0.6 becomes
        // "0". These strings also feed the derived password below, so it depends only on whole
        // degrees.
        cmd.latitude = String.valueOf((long) lantitude);
        cmd.longitude = String.valueOf((long) longtitude);
        cmd.radius = 1;
        String geneHint = userSession.geneHint;
        // URL_SAFE with NO_WRAP yields a single line using '-' and '_' instead of '+' and '/'. The
        // same encoding is used for each cookie part below.
        cmd.gpsHint = android.util.Base64.encodeToString(new AesCipher().encryptAesWithIv(geneHint.getBytes(),
                KexinApp.keyMaterial), android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);
        cmd.clientIP = jucore.getSystemContext().getLocalIpAddress();

        // encrypt key to store on server
        String secureCookie1;
        String secureCookie2;
        String salt;
        String encryptedAesKey;
        byte[] aesKey;
        byte[] derivedKey;
        try {
            AesKeyManager keyManager = new AesKeyManager();
            // One random AES-128 key is wrapped twice under different derived keys. It can
            // therefore be recovered either from the pending token or from the email, location and
            // security answer.
            aesKey = keyManager.generateAes128Key();
            salt = TextUtil.randomString(16);
            KeyManager k = new KeyManager();
            String user_pendingPasswordToken = clientInstance.MD5Digest(clientInstance.MD5Digest(UserSession.pendingToken));
            // First wrapping key: PBKDF2 over MD5(MD5(pendingToken)), salted with the random
            // 16-character salt plus apiKey, using initAll iterations and a 256-bit output.
            derivedKey = k.pbkdf2Bytes(user_pendingPasswordToken,
                    (salt + userSession.apiKey).getBytes(), userSession.initAll, 256);
            secureCookie1 = Base64.encodeToString(new AesCipher().encryptAesWithIv(aesKey,
                    derivedKey), Base64.NO_WRAP | Base64.URL_SAFE);

            String pending_username_lat_long_email_password = (emailEditText
                    .getText().toString().trim()).toLowerCase() + "_"
                    + cmd.latitude + "_" + cmd.longitude + "_"
                    + userSession.question + "_"
                    + userSession.answer;

            String user_DerivativePassword = clientInstance.MD5Digest(pending_username_lat_long_email_password);
            userSession.fallbackSecret = user_DerivativePassword;
            // Second wrapping key: the same salt, but joined with apiSecret and run for
            // keyIterations iterations, so it differs from the first even for equal inputs.
            derivedKey = k.pbkdf2Bytes(user_DerivativePassword,
                    (salt + userSession.apiSecret).getBytes(),
                    userSession.keyIterations, 256);
            secureCookie2 = Base64.encodeToString(new AesCipher().encryptAesWithIv(aesKey,
                    derivedKey), Base64.NO_WRAP | Base64.URL_SAFE);

            // A separate AES-256 key is encrypted under a key derived from the Base64 text of the
            // AES-128 key, salt plus backupKey and initBilling iterations. Only this encrypted
            // form is written to keys.txt, so reading it back needs that same AES-128 key.
            byte[] key = keyManager.generateAes256Key();
            String secureCookie3 = Base64.encodeToString(aesKey,
                    Base64.NO_WRAP);
            byte[] aes256Key = k.pbkdf2Bytes(secureCookie3,
                    (salt + userSession.backupKey).getBytes(),
                    userSession.initBilling, 256);
            String encryptKey = Base64.encodeToString(new AesCipher().encryptAes(key,
                    aes256Key), Base64.NO_WRAP);

            // The value encrypted here is the double-MD5 pending token under the application's key
            // material, not the generated AES key.
            encryptedAesKey = Base64.encodeToString(new AesCipher().encryptAesWithIv(
                    clientInstance.MD5Digest(clientInstance.MD5Digest(UserSession.pendingToken)).getBytes(),
                    KexinApp.keyMaterial), Base64.NO_WRAP | Base64.URL_SAFE);
            // Cookie layout is "version2.200.<token>.algver1.<salt>.<cookie1>.<cookie2>". The
            // Base64 parts contain no '.', so the dots separate the fields.
            cmd.secureCookie = "version2.200." + encryptedAesKey + ".algver1."
                    + salt + "." + secureCookie1 + "." + secureCookie2;

            LocaleFileWriter localeFileWriter = new LocaleFileWriter();
            localeFileWriter.writeFile(StoragePaths.directory, "keys.txt",
                    encryptKey);

            // store encrypted token in DB
            String encryptedPasswordToken = Base64.encodeToString(new AesCipher().encryptAesWithIv(
                    user_pendingPasswordToken.getBytes(), KexinApp.keyMaterial), Base64.NO_WRAP | Base64.URL_SAFE);
            SettingTable.saveSetting("encryptpasswordtoken", encryptedPasswordToken, this);
        } catch (Exception e) {
            e.printStackTrace();
            showResultDialog(7);
            return;
        }

        Logger.logInfo("SetupSuperPassword", "deviceId =" + cmd.deviceId + ", "
                + "userId=" + cmd.userId + ", json=" + cmd.json
                + ", secureQAs=" + cmd.secureQAs + ", gpsHint=" + cmd.gpsHint);
        // store object in account helper
        SetupSuperPasswordRecord setupData = new SetupSuperPasswordRecord(cmd.json, cmd.gpsHint, cmd.secureCookie,
                cmd.passwordToken, cmd.secureQAs, cmd.latitude, cmd.longitude,
                clientInstance.MD5Digest(clientInstance.MD5Digest(UserSession.pendingToken)));
        // The assembled fields are saved under "setSuperPasswordCmd" and the cookie is saved
        // separately before the request goes out, so they exist locally even if no reply arrives.
        AccountHelper.saveObject(this, "setSuperPasswordCmd", setupData);
        SetupSuperPasswordRecord cmdd = (SetupSuperPasswordRecord) AccountHelper
                .readObject2(NewSetupEmailActivity.this, "setSuperPasswordCmd");
        AccountHelper.saveString(this, cmd.secureCookie);
        clientInstance.SetupSuperPassword(0L, 4, cmd, 0L);
    }

    public final void checkActivateUser() {
        // Both the check and the later setup lowercase the email, so the address checked here
        // matches the one stored in pendingEmail.
        String deviceId = Jucore.getInstance().getClientInstance().GetDeviceID("", 0);
        String email = emailEditText.getText().toString().trim().toLowerCase();
        clientInstance.CheckActivaterUser(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), 1,
                Integer.parseInt(userInfo.phoneCode), deviceId, "com.kexing.im", email);
    }

    public final String buildEmailJson() {
        Locale locale = getResources().getConfiguration().locale;
        // getCountry returns the region code, not the language. Only "CN" (any case) gives
        // Language 1, so for example "US" or an empty region gives 0.
        String language = locale.getCountry();
        int countryCode = Integer.parseInt(userInfo.phoneCode);

        long version = clientInstance.GetClientCoreVersion();
        String email = emailEditText.getText().toString().trim().toLowerCase();
        String emailEnc = clientInstance.Encrypt(email);
        Logger.logInfo("setsuperpassword---email", emailEnc);
        // The JSON carries the plain email, its client-encrypted form and its MD5, plus the
        // country calling code and core version.
        String emailMd5 = clientInstance.MD5Digest(email);
        int lang = 0;
        if (language.equalsIgnoreCase("CN")) {
            lang = 1;
        }

        JSONObject json;
        try {
            json = new JSONObject();
            json.put("Email", email);
            try {
                URLEncoder.encode(emailEnc, "utf-8");
                json.put("EmailEncrypt", emailEnc);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            json.put("EmailMd5", emailMd5);
            json.put("Language", lang);
            json.put("CountryCode", countryCode);
            json.put("ClientVersion", version);
            Log.i("JsonString :", json.toString());
        } catch (Exception e) {
            // Any JSON error yields null instead of a partial document.
            return null;
        }

        return json.toString();
    }

    /**
     * Produces a one-element array such as [{"q":MD5(MD5(question)),"a":MD5(MD5(answer))}]. Only
     * the hashes leave the device, never the question or answer text.
     */
    public final String buildSecureQuestionsJson() {
        UserSession userSession = UserSession.getInstance();
        // build secureQuestions
        try {
            org.json.simple.JSONObject object = new org.json.simple.JSONObject();
            object.put("q", clientInstance.MD5Digest(clientInstance.MD5Digest(userSession.question)));
            object.put("a", clientInstance.MD5Digest(clientInstance.MD5Digest(userSession.answer)));

            List<org.json.simple.JSONObject> secureQAlist = new ArrayList<org.json.simple.JSONObject>();
            secureQAlist.add(object);

            JSONArray array = new JSONArray();
            array.addAll(secureQAlist);

            return array.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public final boolean isValidEmail(String email) {
        String reg1 = "^[a-z0-9A-Z]([-|_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        Pattern pattern = Pattern.compile(reg1);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Keys 1, 2, 4, 6, 7 and 0 each build a one-off dialog; any other key shows nothing. The
     * isFinishing guard avoids showing a dialog on a closing activity.
     */
    public final void showResultDialog(int key) {
        if (isFinishing()) {
            return;
        }

        MessageDialog dialog = new MessageDialog(this);
        switch (key) {
            case 1:
                dialog.setTitle(R.string.info);
                dialog.setMessage(R.string.my_account_login_duplicate_email);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                break;
            case 2:
                dialog.setTitle(R.string.Key_5166_tips);
                dialog.setMessage(R.string.my_account_login_duplicate_email);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                break;
            case 4:
                dialog.setTitle(R.string.my_account_login_connection_out);
                dialog.setMessage(R.string.my_account_login_connection_check);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                break;
            case 6:
                dialog.setTitle(R.string.info);
                dialog.setMessage(R.string.my_account_show_protect);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                break;
            case 7:
                dialog.setTitle(R.string.error);
                dialog.setMessage(R.string.my_account_show_operate_fail);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                break;
            case 0:
                dialog.setTitle(R.string.info);
                dialog.setMessage(R.string.Key_5267_new_email_set_note);
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.setPositiveButton(R.string.private_continue, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Continue re-checks the verified number. It then unregisters the stored
                        // email, and the reply comes back to the handler as message 32.
                        if (UserSession.getInstance().hasVerifiedNumber) {
                            progressDialog.show();
                            clientInstance.UnregisterEmail(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), email);
                        } else {
                            showResultDialog(4);
                        }
                    }
                });

                dialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Static with a soft reference, so queued messages do not keep a destroyed activity strongly
     * reachable. Messages for a cleared or finishing activity are dropped.
     */
    public static class ResultHandler extends Handler {

        public SoftReference<NewSetupEmailActivity> activityRef;

        public ResultHandler(NewSetupEmailActivity setupMailActivity) {
            activityRef = new SoftReference<NewSetupEmailActivity>(setupMailActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            NewSetupEmailActivity newSetupMailActivity = activityRef.get();
            if (newSetupMailActivity == null || newSetupMailActivity.isFinishing()) {
                return;
            }

            int arg1 = msg.arg1;
            switch (msg.what) {
                case 27:
                    // result of the activated user check
                    if (newSetupMailActivity.progressDialog != null && newSetupMailActivity.progressDialog.isShowing()) {
                        newSetupMailActivity.progressDialog.dismiss();
                    }
                    // arg1 0 means the address is already taken, so the flow stops at the
                    // duplicate dialog. Any other value stores the lowercased address for the next
                    // screen and opens it under request code 5.
                    if (arg1 == 0) {
                        newSetupMailActivity.showResultDialog(1);
                        AnalyticsReporter.sendLogEvent(newSetupMailActivity, "bind email", "已经绑定到其他用户", null, 0L);
                    } else {
                        UserSession.getInstance().pendingEmail = newSetupMailActivity.emailEditText.getText().toString().trim().toLowerCase();
                        Intent intent = new Intent(newSetupMailActivity, NewSuperPasswordSecurityQuestionActivity.class);
                        newSetupMailActivity.startActivityForResult(intent, 5);
                    }
                    break;
                case 32:
                    if (newSetupMailActivity.progressDialog != null && newSetupMailActivity.progressDialog.isShowing()) {
                        newSetupMailActivity.progressDialog.dismiss();
                    }
                    // A successful unregister clears the stored bound email before starting the
                    // setup, so a later failure leaves no stale binding. Code 60320 gets its own
                    // dialog (key 6); every other code falls back to the failure dialog (key 7).
                    if (arg1 == 0) {
                        SettingTable.saveSetting(PreferenceStore.bindedEmail, "", newSetupMailActivity);
                        newSetupMailActivity.setupSuperPassword();
                    } else if (arg1 == 60320) {
                        newSetupMailActivity.showResultDialog(6);
                    } else {
                        newSetupMailActivity.showResultDialog(7);
                    }
                    break;
                case 60:
                    // countdown
                    newSetupMailActivity.countdownTextView.setText(String
                            .valueOf(arg1));
                    break;
                case 50:
                    // 恢复发送按钮
                    newSetupMailActivity.confirmButton.setVisibility(View.VISIBLE);
                    break;
                case 30:
                    newSetupMailActivity.finish();
                    break;

                default:
                    break;
            }
        }
    }

    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.SET_SUPERPASSWORD".equals(intent.getAction())) {
                // A missing errCode defaults to -1 and falls to the failure dialog.
                int errorCode = intent.getIntExtra("errCode", -1);
                switch (errorCode) {
                    // On success the progress dialog stays open while the key upload thread runs;
                    // the SET_SPACEURL branch below dismisses it.
                    case 0:
                        CloudKeyUploadThread updateThread = new CloudKeyUploadThread(NewSetupEmailActivity.this,
                                UserSession.getInstance().getSlideshowSettings, emailEditText.getText().toString().trim().toLowerCase());
                        updateThread.start();
                        break;
                    case 80303:
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showResultDialog(2);
                        break;
                    case 80301:
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showResultDialog(1);
                        break;
                    case 80860:
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showResultDialog(3);
                        break;
                    default:
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showResultDialog(7);
                        break;
                }

            } else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(intent.getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Only errCode 0 records the address as the linked email and opens the
                // confirmation screen under request code 5. Other codes just close the progress
                // dialog.
                int errorCode = intent.getIntExtra("errCode", -1);
                if (errorCode == 0) {
                    SettingTable.saveSetting(PreferenceStore.linkEmail,
                            (emailEditText.getText().toString().trim()).toLowerCase(),
                            NewSetupEmailActivity.this);
                    Intent confirmIntent = new Intent();
                    confirmIntent.setClass(NewSetupEmailActivity.this,
                            ConfirmEmailActivity.class);
                    startActivityForResult(confirmIntent, 5);
                }
            }
        }
    };
}
