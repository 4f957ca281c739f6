/*
 * Lets the user type and confirm a new super password, then either passes it on to a
 * security-question screen or, in the "forgetpwd" flow, resets it directly with the server. The
 * reset path builds a ResetSuperPasswordCmd from session values, MD5 digests and AES-encrypted key
 * copies, saves a record of it, and sends it through the client instance. The reset's reply
 * arrives as a broadcast handled by resetReceiver. initViews runs once in onCreate, while
 * initFromIntent runs on every onResume: it registers the receiver and binds jucore and
 * clientInstance, so both reset methods rely on it having run, and onPause unregisters the
 * receiver. passwordCipher, emailCipher and keysWritten are filled by the key helpers and read
 * later, when the secure cookie is built or the next screen is chosen.
 */
package ws.cysano.im.ui.my_account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import app.telvivex.db.SettingTable;
import app.session.UserSession;
import j.a.a.g.crypto.AesCipher;
import app.config2.KeyInfoIndex;
import app.config2.StorageConfig;
import app.config2.StoragePaths;
import j.a.a.g.model.Country;
import app.crypto2.KeyLookup;
import app.crypto2.KeyManager;
import app.crypto.AesKeyManager;
import user.profile.FileRecord;
import app.im.core.model.record.ResetSuperPasswordRecord;
import user.profile.UserProfile;
import app.superpassword.SuperPasswordHelper;
import app.ui.dialog.MessageDialog;
import app.util.locale.LocaleFileWriter;
import app.util.AccountHelper;
import app.util.ClickDebounce;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.SoftInputUtil;
import app.util.TextUtil;
import app.util.ToastUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.json.simple.JSONArray;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ResetSuperPasswordCmd;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.view.BaseActivity;

public class SetSuperPasswordActivity extends BaseActivity implements
		View.OnClickListener {
	public LoadingDialog loadingDialog = null;
	public TextView titleView;
	public EditText passwordEditText;
	public EditText confirmPasswordEditText;
	public String password;
	public String confirmPassword;
	public TextView titleRightView;
	public String fromSource;
	public UserSession userSession = null;

	/**
	 * Base64 URL-safe ciphertexts set by createKeyParts or encryptResetParts; the reset methods
	 * append them to the secure cookie.
	 */
	public String emailCipher;
	public String passwordCipher;
	/**
	 * Read from the "hasRegist" extra in initFromIntent.
	 */
	public boolean hasRegistered = false;
	public Country country;
	public KexinApp kexinApp;
	public Jucore jucore;
	public double latitude;
	public double longitude;
	/**
	 * Step codes for handleErrorCode; only stepFour is handled there.
	 */
	public final int stepFour = 4;
	public final int stepFive = 5;

	public IClientInstance clientInstance;
	public UserProfile userProfile;

	/**
	 * Becomes true only after createKeyParts has written keys.txt; it makes a successful reset
	 * upload that file before moving on.
	 */
	public boolean keysWritten = false;

	/**
	 * Handles both actions registered in registerResetReceivers. It dismisses the loading dialog
	 * first for either action. A missing errCode reads as -1 and falls to default, which does
	 * nothing more.
	 */
	public BroadcastReceiver resetReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if ("ws.cysano.im.model.constant.RESET_SUPERPASSWORD".equals(intent.getAction())) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				int resultCode = intent.getIntExtra("errCode", -1);
				switch (resultCode) {
				case 0:
					// Only the path that created new key parts has a keys.txt to upload, so it
					// goes through setupCloudSpace and waits for SET_SPACEURL; otherwise it goes
					// straight to the confirm screen.
					if(keysWritten){
						setupCloudSpace(context);
					}else{
						Intent intentConfirm = new Intent();
						intentConfirm.setClass(SetSuperPasswordActivity.this,
								ModifySuperPasswordConfirmEmailActivity.class);
						startActivityForResult(intentConfirm, 2);
						// The result is set before finish so the caller receives RESULT_OK.
						SetSuperPasswordActivity.this.setResult(RESULT_OK);
						finish();
					}

					break;
				// This code maps to stepFour, which shows a toast that the change is blocked.
				case 80865:
					handleErrorCode(stepFour);
					break;
				default:
					break;
				}
			} else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(intent.getAction())) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				int resultCode = intent.getIntExtra("errCode", -1);
				switch (resultCode) {
				case 0:
					Intent intentConfirm = new Intent();
					intentConfirm.setClass(SetSuperPasswordActivity.this,
							ModifySuperPasswordConfirmEmailActivity.class);
					startActivityForResult(intentConfirm, 2);
					SetSuperPasswordActivity.this.setResult(RESULT_OK);
					finish();
					break;
				default:
					break;
				}
			}
		}
	};

	public Handler handler = new Handler();
	
	/**
	 * Joins the command fields in a fixed order, each prefixed by "&", and ends with apiVersion=1.
	 * Values go in as they are, so json, secureQAs and passwordToken must already be URL-encoded,
	 * as the reset methods do. Example: deviceId "d1" and userId "7" give
	 * "&deviceId=d1&userId=7&noCode=...&apiVersion=1".
	 */
	public final String buildResetQuery(ResetSuperPasswordCmd reSetCmd){
		String params = "&deviceId=" + reSetCmd.deviceId
				+ "&userId=" + reSetCmd.userId
				+ "&noCode=" + reSetCmd.noCode
				+ "&json=" + reSetCmd.json
				+ "&clientIp=" + reSetCmd.clientIp
				+ "&oldPasswordToken=" + reSetCmd.oldPasswordToken
				+ "&secureCookie=" + reSetCmd.secureCookie
				+ "&passwordToken=" + reSetCmd.passwordToken
				+ "&secureQAs=" + reSetCmd.secureQAs
				+ "&apiVersion=1";
		return params;
	}
	
	// Takes the salt from the stored key parts and decrypts the stored key with the current password.
	public final void restoreKeyParts(UserSession userSession, String[] keyParts, KeyManager keyManager){
		// The salt is also kept in initContacts, which encryptResetParts uses in its PBKDF2 salts
		// and the reset methods copy into the secure cookie.
		userSession.initContacts = keyParts[KeyInfoIndex.saltIndex];
		// 256-bit key from PBKDF2 over authToken, salted with initContacts plus apiKey, run for
		// initAll iterations.
		byte[] key1 = keyManager.pbkdf2Bytes(userSession.authToken, (userSession.initContacts+userSession.apiKey).getBytes(), userSession.initAll, 256);
		AesCipher aesCipher = new AesCipher();
		// Holds the decoded encrypted-key entry, which decryptAes takes whole with key1.
		byte[] ivBytes = Base64.decode(keyParts[KeyInfoIndex.encryptedKeyIndex], Base64.URL_SAFE | Base64.NO_WRAP);
		// The plain key lands in avatarBytes, which encryptResetParts then re-encrypts, so this
		// must run before it.
		userSession.avatarBytes = aesCipher.decryptAes(ivBytes, key1);
	}
	
	// Generates a new key, encrypts it with the new password and with the account details,
	// and writes a wrapped master key to keys.txt.
	public final void createKeyParts(UserSession userSession, ResetSuperPasswordCmd reSetCmd, KeyManager keyManager) {
		AesKeyManager aesKeyManager = new AesKeyManager();
		byte[] rawKey = aesKeyManager.generateAes128Key();
		// A fresh 16-character salt replaces initContacts, so the cookie built afterwards carries
		// this new salt.
		userSession.initContacts = TextUtil.randomString(0x10);
		IClientInstance clientInstance = this.clientInstance;
		
		// In the forgetpwd flow, onClick has just stored the new password in currentUserEmail; its
		// double MD5 is the PBKDF2 input.
		String md5Enc = clientInstance.MD5Digest(this.clientInstance.MD5Digest(userSession.currentUserEmail));
		byte[] key = keyManager.pbkdf2Bytes(md5Enc, (userSession.initContacts+userSession.apiKey).getBytes(), userSession.initAll, 256);
		AesCipher aesCipher = new AesCipher();
		byte[] encryptedKey = aesCipher.encryptAesWithIv(rawKey, key);
		passwordCipher = Base64.encodeToString(encryptedKey, Base64.URL_SAFE | Base64.NO_WRAP);
		// A second copy of rawKey is keyed from an MD5 over name, secureCookieLat/Lng, question
		// and answer, salted with apiSecret and run for iterationCount iterations rather than
		// initAll.
		String md5Email = clientInstance.MD5Digest(userSession.currentUserName + "_" + userSession.secureCookieLat + "_" + userSession.secureCookieLng + "_" + userSession.question + "_" + userSession.answer);
		userSession.fallbackSecret = md5Email;
		byte[] emailKey = keyManager.pbkdf2Bytes(md5Email, (userSession.initContacts+userSession.apiSecret).getBytes(), userSession.iterationCount, 256);
		aesCipher = new AesCipher();
		byte[] encryptedEmailKey = aesCipher.encryptAesWithIv(rawKey, emailKey);
		emailCipher = Base64.encodeToString(encryptedEmailKey, Base64.URL_SAFE | Base64.NO_WRAP);
		
		
		// A separate 256-bit master key is encrypted under a key derived from the Base64 text of
		// rawKey, salted with initContacts plus backupKey; 0x100 is the same 256-bit length as
		// above.
		byte[] masterKey = aesKeyManager.generateAes256Key();
		String rawKey64= Base64.encodeToString(rawKey, Base64.NO_WRAP);
		byte[] deriveKey = keyManager.pbkdf2Bytes(rawKey64, (userSession.initContacts+userSession.backupKey).getBytes(), userSession.initBilling, 0x100);
		aesCipher = new AesCipher();
		byte[] enKeyKey = aesCipher.encryptAes(masterKey, deriveKey);
		String keyKeyB64 = Base64.encodeToString(enKeyKey, Base64.NO_WRAP);
		LocaleFileWriter fileWriterHelper = new LocaleFileWriter();
		try {
			fileWriterHelper.writeTextFile(StoragePaths.keysDirPath, "keys.txt", keyKeyB64);
			// Set only after the write returns; on IOException it stays false, and the receiver
			// then skips the cloud upload.
			keysWritten = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Encrypts the existing key with the new password and with the account details and location.
	public final void encryptResetParts(UserSession userSession, ResetSuperPasswordCmd reSetCmd, KeyManager keyManager){
		IClientInstance clientInstance = this.clientInstance;
		
		// Same derivation as in createKeyParts, applied to the existing key in avatarBytes, which
		// must already hold it.
		String md5Enc = clientInstance.MD5Digest(this.clientInstance.MD5Digest(userSession.currentUserEmail));
		byte[] key = keyManager.pbkdf2Bytes(md5Enc, (userSession.initContacts+userSession.apiKey).getBytes(), userSession.initAll, 256);
		AesCipher aesCipher = new AesCipher();
		byte[] encryptedKey = aesCipher.encryptAesWithIv(userSession.avatarBytes, key);
		passwordCipher = Base64.encodeToString(encryptedKey, Base64.URL_SAFE | Base64.NO_WRAP);
		// Here fallbackSecret is the joined text itself, not an MD5, and it takes latitude and
		// longitude from reSetCmd. resetSuperPasswordV200 sets those before this call;
		// resetSuperPasswordV100 does not.
		userSession.fallbackSecret = userSession.currentUserName + "_" + reSetCmd.latitude + "_" +reSetCmd.longitude + "_" + userSession.question + "_" + userSession.answer;
		byte[] emailKey = keyManager.pbkdf2Bytes(userSession.fallbackSecret, (userSession.initContacts+userSession.apiSecret).getBytes(), userSession.iterationCount, 256);
		aesCipher = new AesCipher();
		byte[] encryptedEmailKey = aesCipher.encryptAesWithIv(userSession.avatarBytes, emailKey);
		emailCipher = Base64.encodeToString(encryptedEmailKey, Base64.URL_SAFE | Base64.NO_WRAP);
	}

	/**
	 * Returns the email JSON as text, or null if building it throws. Language is 1 only when the
	 * locale's country is "CN" (any case), else 0.
	 */
	public final String buildEmailJson(){
		Locale current = getResources().getConfiguration().locale;
		String countryCode = current.getCountry();
		// phoneCode comes from the SIM country set in initFromIntent; a non-numeric value throws
		// here, outside the try.
		int countryInt = Integer.parseInt(country.phoneCode);
		long clientApiVersion = clientInstance.GetClientCoreVersion();
		String email = userSession.currentUserName;
		IClientInstance clientInstance = this.clientInstance;
		String emailEncrypt = clientInstance.Encrypt(email);
		Logger.logInfo("resetsuperpassword---email",emailEncrypt);
		String emailMd5 = clientInstance.MD5Digest(email);
		int isChinese = 0;
		if(countryCode.equalsIgnoreCase("CN")){
			isChinese = 1;
		}
		try {
			JSONObject emailJson = new JSONObject();
			URLEncoder.encode(emailEncrypt, "utf-8");
			emailJson.put("Email", email);
			emailJson.put("EmailEncrypt", emailEncrypt);
			emailJson.put("EmailMd5", emailMd5);
			emailJson.put("Language", isChinese);
			emailJson.put("CountryCode", countryInt);
			emailJson.put("ClientVersion", clientApiVersion);
			Log.i("JsonString :", emailJson.toString() );
			return emailJson.toString();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Produces a one-element array [{"q": MD5(MD5(question)), "a": MD5(MD5(answer))}], or null if
	 * anything throws.
	 */
	public final String buildSecurityQuestionsJson(){
		KexinApp app = (KexinApp)getApplication();
		String secureQAs = null;
		try {
			org.json.simple.JSONObject tmp = new org.json.simple.JSONObject();
			IClientInstance clientInstance = this.clientInstance;
			tmp.put("q",clientInstance.MD5Digest(clientInstance.MD5Digest(userSession.question)));
			clientInstance = this.clientInstance;
			tmp.put("a", clientInstance.MD5Digest(clientInstance.MD5Digest(userSession.answer)));
			List list = new ArrayList();
			list.add(tmp);
			JSONArray jsonArray = new JSONArray();
			jsonArray.addAll(list);
			secureQAs = jsonArray.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return secureQAs;
	}

	/**
	 * Runs on every onResume, so latitude and longitude are reloaded from the application each
	 * time. The receiver registration here is balanced by onPause. jucore and clientInstance are
	 * bound here, so no reset call may come before the first resume.
	 */
	public final void initFromIntent() {
		userProfile = userSession.getSettingsStore();
		kexinApp = (KexinApp)getApplication();
		latitude = kexinApp.lastLatitude;
		longitude = kexinApp.lastLongitude;
		registerResetReceivers();
		if (userSession.isPaused) {
			if (SuperPasswordHelper.hasSuperPassword()) {
				titleView.setText(getResources().getString(R.string.rewrite_Key_5104_master_password_login_box_warning_2_link));
			} else {
				titleView.setText(getResources().getString(R.string.Key_5104_master_password_login_box_warning_2_link));
			}
		}
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		// Replaces the dialog made in initViews with one that has no message set.
		loadingDialog = new LoadingDialog(SetSuperPasswordActivity.this);

		long kexinId = getIntent().getLongExtra("kexinId", 0);
		long tmpCountryID = getIntent().getLongExtra("userID", 0);
		hasRegistered = getIntent().getBooleanExtra("hasRegist", false);
		// Used by buildEmailJson for the CountryCode value.
		country = PhoneCallUtil.detectSimCountry(this);

	}

	public final void registerResetReceivers() {
		// One filter carries both actions, so one receiver instance serves the reset reply and the
		// space-URL reply.
		IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.SET_SPACEURL");
		intentFilter.addAction("ws.cysano.im.model.constant.RESET_SUPERPASSWORD");
		registerReceiver(resetReceiver, intentFilter);
	}

	/**
	 * The title depends on the "from" extra and on hasSuperPassword and isMuted. The forgetpwd
	 * flow also relabels the right button as submit, since that flow submits directly.
	 */
	public final void initViews() {
		userSession = UserSession.getOrCreate(this);
		passwordEditText = (EditText) findViewById(R.id.set_super_password_edittext);
		confirmPasswordEditText = (EditText) findViewById(R.id.set_super_password_confirm_edit);
		titleRightView = (TextView) findViewById(R.id.common_title_right_tv);
		titleRightView.setText(R.string.Key_5159_next);
		findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
		titleView = (TextView) findViewById(R.id.common_title_tv);
		Intent intent = getIntent();
		fromSource = intent.getStringExtra("from");
		if ("modifypwd".equals(fromSource)) {
			if (SuperPasswordHelper.hasSuperPassword()) {
				titleView.setText(getString(R.string.rewrite_Key_5238_change_master_password));
			} else {
				titleView.setText(getString(R.string.Key_5238_change_master_password));
			}
		}
		else if ("forgetpwd".equals(fromSource)) {
			if (SuperPasswordHelper.hasSuperPassword() || userSession.isMuted) {
				titleView.setText(getString(R.string.rewrite_Key_5104_master_password_login_box_warning_2_link));
			} else {
				titleView.setText(getString(R.string.Key_5104_master_password_login_box_warning_2_link));
			}
			titleRightView.setText(getString(R.string.Key_5218_submit));
		}
		else {
			if(!SuperPasswordHelper.hasSuperPassword() && !userSession.isMuted) {
				titleView.setText(getString(R.string.Key_5155_set_master_password_1_title));
			}else{
				titleView.setText(getString(R.string.rewrite_Key_5155_set_master_password_1_title));
			}
		}
		loadingDialog = new LoadingDialog(SetSuperPasswordActivity.this);
		loadingDialog.setMessage(getString(R.string.loading));
	}
	
	/**
	 * True only when KeyLookup finds an entry for the password and its tag is "decoy"; no entry
	 * gives false.
	 */
	public final boolean isDecoyPassword(String newPassword){
		KeyLookup keyLookup = new KeyLookup();
		FileRecord file = keyLookup.findKeyEntry(newPassword);
		
		if(file != null){
			if("decoy".equals(file.tag)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds and sends the full reset command: tokens, encoded JSON, location, gpsHint, key
	 * ciphers and the secure cookie. It saves a record and the cookie locally before sending, and
	 * the reply comes back as the RESET_SUPERPASSWORD broadcast.
	 */
	public final void resetSuperPasswordV200(){
		ResetSuperPasswordCmd reSetCmd = new ResetSuperPasswordCmd();
		// The new password token is a triple MD5 of currentUserEmail; newMD5Email, the double MD5,
		// is encrypted into the cookie.
		String newPasswordToken = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(userSession.currentUserEmail)));
		String newMD5Email = clientInstance.MD5Digest(clientInstance.MD5Digest(userSession.currentUserEmail));
		reSetCmd.deviceId = clientInstance.GetDeviceID(null, 0);
		reSetCmd.userId = userSession.userId;
		reSetCmd.noCode = "0";
		// If encoding throws, these three fields stay unset; "utf-8" is a standard charset, so
		// this catch is not expected to run.
		try {
			String json = URLEncoder.encode(buildEmailJson(), "utf-8");
			String secureQAs = URLEncoder.encode(buildSecurityQuestionsJson(), "utf-8");
			String passwordToken = URLEncoder.encode(newPasswordToken, "utf-8");
			reSetCmd.secureQAs = secureQAs;
			reSetCmd.json = json;
			reSetCmd.passwordToken = passwordToken;
		} catch (UnsupportedEncodingException e ) {
			e.printStackTrace();
		}
		reSetCmd.clientIp = jucore.getSystemContext().getLocalIpAddress();
		// The old token is a single MD5 of the current authToken.
		reSetCmd.oldPasswordToken = clientInstance.MD5Digest(userSession.authToken);
		reSetCmd.latitude = String.valueOf(latitude);
		reSetCmd.longitude = String.valueOf(longitude);
		reSetCmd.radius = 1;
		// Flag 10 is Base64.URL_SAFE (8) plus Base64.NO_WRAP (2), the same pair written out
		// elsewhere in this class.
		reSetCmd.gpsHint = Base64.encodeToString(new AesCipher().encryptAesWithIv(userSession.backgroundUrl.getBytes(), KexinApp.keyMaterial), 10);

		// initCalls picks the key scheme. "version2" re-encrypts the existing key. "version1" with
		// 3 languageCodes creates new key parts, and with 6 restores then re-encrypts. Any other
		// case leaves passwordCipher and emailCipher as they were.
		if ("version2".equals(userSession.initCalls)) {
			KeyManager keyManager = new KeyManager();
			encryptResetParts(userSession, reSetCmd, keyManager);
		}else if("version1".equals(userSession.initCalls)){
			KeyManager keyManager = new KeyManager();
			String[] parts = userSession.languageCodes;
			if(parts != null && parts.length == 3){
				createKeyParts(userSession, reSetCmd, keyManager);
			}else if(parts != null && parts.length == 6){
				restoreKeyParts(userSession, parts,keyManager);
				encryptResetParts(userSession, reSetCmd, keyManager);
			}
		}
		try {
			// Dot-separated cookie: "version2.200", the encrypted email digest, "algver1", salt,
			// passwordCipher, emailCipher. The Base64 alphabet has no '.', so the dots split
			// fields without ambiguity.
			reSetCmd.secureCookie = "version2.200." + Base64.encodeToString(new AesCipher().encryptAesWithIv(newMD5Email.getBytes(), KexinApp.keyMaterial), 10)+".algver1."+userSession.initContacts+"."+passwordCipher+"."+emailCipher;
			Logger.logInfo("SetAccountPasswordActivity", "forget superpassword reset new secureCookie created");
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		clientInstance.GetClientCoreVersion();
		Logger.logInfo("reSetupSuperPassword", "deviceId=" + reSetCmd.deviceId + ", userId=" + reSetCmd.userId
				+ ", json=" + reSetCmd.json
				+ ", gpsHint=" + reSetCmd.gpsHint);
		// The cookie goes into the session and both stores before the network call, so a later
		// step can read it back.
		userSession.loadContacts = reSetCmd.secureCookie;
		AccountHelper.saveObject(this, "reSetSuperPasswordCmd", new ResetSuperPasswordRecord(reSetCmd.userId, reSetCmd.json, reSetCmd.oldPasswordToken, reSetCmd.gpsHint, userSession.loadContacts, reSetCmd.passwordToken, reSetCmd.secureQAs, reSetCmd.latitude, reSetCmd.longitude,userSession.authToken, newMD5Email));
		AccountHelper.saveString(this, reSetCmd.secureCookie);
		// Sent through the client core; the RESET_SUPERPASSWORD broadcast carries the result.
		clientInstance.ResetSuperPassword(0, 9, reSetCmd, reSetCmd.userId);
	}
	/**
	 * Same preparation as resetSuperPasswordV200, except latitude, longitude, radius and gpsHint
	 * are not set. The cookie is tagged "version2.100" and has no emailCipher part. The command
	 * goes out as a REST call to "forgetPassword" with the query built by buildResetQuery.
	 */
	public final void resetSuperPasswordV100(){
		ResetSuperPasswordCmd reSetCmd = new ResetSuperPasswordCmd();
		String newPasswordToken = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(userSession.currentUserEmail)));
		String newMD5Email = clientInstance.MD5Digest(clientInstance.MD5Digest(userSession.currentUserEmail));
		reSetCmd.deviceId = clientInstance.GetDeviceID(null, 0);
		reSetCmd.userId = userSession.userId;
		reSetCmd.noCode = "0";
		try {
			String json = URLEncoder.encode(buildEmailJson(), "utf-8");
			String secureQAs = URLEncoder.encode(buildSecurityQuestionsJson(), "utf-8");
			String passwordToken = URLEncoder.encode(newPasswordToken, "utf-8");
			reSetCmd.secureQAs = secureQAs;
			reSetCmd.json = json;
			reSetCmd.passwordToken = passwordToken;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		reSetCmd.clientIp = jucore.getSystemContext().getLocalIpAddress();
		reSetCmd.oldPasswordToken = clientInstance.MD5Digest(userSession.authToken);

		if ("version2".equals(userSession.initCalls)) {
			KeyManager keyManager = new KeyManager();
			encryptResetParts(userSession, reSetCmd, keyManager);
		}else if("version1".equals(userSession.initCalls)){
			KeyManager keyManager = new KeyManager();
			String[] parts = userSession.languageCodes;
			if(parts != null && parts.length == 3){
				createKeyParts(userSession, reSetCmd, keyManager);
			}else if(parts != null && parts.length == 6){
				restoreKeyParts(userSession, parts,keyManager);
				encryptResetParts(userSession, reSetCmd, keyManager);
			}
		}
		try {
			reSetCmd.secureCookie = "version2.100." + Base64.encodeToString(new AesCipher().encryptAesWithIv(newMD5Email.getBytes(), KexinApp.keyMaterial), 10)+".algver1."+userSession.initContacts+"."+passwordCipher;
			Logger.logInfo("SetAccountPasswordActivity", "forget resetSupperPasswordRewrite reset new secureCookie created");
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		clientInstance.GetClientCoreVersion();
		Logger.logInfo("reSetupSuperPassword", "resetSupperPasswordRewrite deviceId=" + reSetCmd.deviceId + ", userId=" + reSetCmd.userId
				+ ", json=" + reSetCmd.json
				+ ", gpsHint=" + reSetCmd.gpsHint);
		userSession.loadContacts = reSetCmd.secureCookie;
		AccountHelper.saveObject(this, "reSetSuperPasswordCmd", new ResetSuperPasswordRecord(reSetCmd.userId, reSetCmd.json, reSetCmd.oldPasswordToken, reSetCmd.gpsHint, userSession.loadContacts, reSetCmd.passwordToken, reSetCmd.secureQAs, reSetCmd.latitude, reSetCmd.longitude,userSession.authToken, newMD5Email));
		AccountHelper.saveString(this, reSetCmd.secureCookie);
		String paramsString = buildResetQuery(reSetCmd);
		clientInstance.CommonRestCall(0, 31, paramsString,
				"forgetPassword", reSetCmd.userId);
	}

	/**
	 * Only step 4 shows a message; other steps do nothing.
	 */
	public void handleErrorCode(int step) {
		switch (step) {
		case 4:
			ToastUtils.showToast(this, "supperpassword change blocked");
			break;
		}
	}
	public final void showInvalidPasswordDialog(){
		final MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.info);
		dialog.setMessage(R.string.Key_5250_Invalid_password);
		dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	/**
	 * Reads the stored cloud space URL, or creates one from the user name, saves it, then uploads
	 * keys.txt on a background thread. If no URL can be had, it moves on only when keysWritten is
	 * true and otherwise shows a toast.
	 */
	public final void setupCloudSpace(final Context context){
		String spaceUrl = SettingTable.getStringSetting(
				StorageConfig.cloudSpaceUrlKey, getApplicationContext());
		if(TextUtil.isEmpty(spaceUrl)){
			spaceUrl = Jucore.getInstance().getS3StorageInstance().CreateStorageSpaceRootUrl(userSession.currentUserName);
		}
		if(!TextUtil.isEmpty(spaceUrl)){
			SettingTable.saveSetting(StorageConfig.cloudSpaceUrlKey,
					spaceUrl, context);
			String pendToken = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(userSession.currentUserEmail)));
			String md5Email = clientInstance.MD5Digest(userSession.currentUserName);
			try {
				// Encoding happens on the calling thread so its exception can be caught here; the
				// final copy is captured by the thread.
				final String passwordToken2 = URLEncoder.encode(pendToken, "utf-8");
				new Thread(new Runnable() {

					@Override
					public void run() {
						AesKeyManager aesKeyManager = new AesKeyManager();
						byte[] termkeyByte = aesKeyManager.generateAes256Key();
						String url = SettingTable.getStringSetting(StorageConfig.cloudSpaceUrlKey,
                                getApplicationContext());
						
						// Upload keys.txt, trying up to three times
						boolean result = false;
						// Stops at the first completed upload; three failures leave result false.
						for (int i = 0; i < 3; i++) {
							result = Jucore.getInstance().getS3StorageInstance()
									.UploadSmallFileToCloud(
											StoragePaths.keysDirPath + "keys.txt",
											"keys.txt", null, null, null, "text/plain",
											userSession.currentUserName, url).completed;
							if (result) {
								break;
							}
						}
						
						if (result) {
							// Registers the space URL with the server; its reply comes back as the
							// SET_SPACEURL broadcast.
							Jucore.getInstance().getClientInstance().setSpaceUrl(0, 14, md5Email, passwordToken2,
									url, 0);
						} else {
							// Stores an "uploadCloud" flag instead, and no broadcast follows, so
							// the loading state here rests on that flag.
							SettingTable.saveBooleanSetting("uploadCloud", true, getApplicationContext());
						}
					}
				}).start();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}else{
			if(keysWritten){
				Intent intent = new Intent();
				intent.setClass(SetSuperPasswordActivity.this,
						ModifySuperPasswordConfirmEmailActivity.class);
				startActivityForResult(intent, 2);
				setResult(RESULT_OK);
				finish();
			}else{
				ToastUtils.showToast(getApplicationContext(), "获取 spaceUrl失败");
			}
		}
	}
	
	/**
	 * Returns true only when the password passes isValidPassword and equals the confirmation. The
	 * "enter password" warning shows only when both fields are empty; one empty field falls
	 * through to the validity check. An invalid password clears both fields, while a mismatch
	 * clears only the confirmation when its OK button is pressed.
	 */
	public final boolean validatePasswords(String password, String confirmPassword){
		if(TextUtil.isEmpty(password) && TextUtil.isEmpty(confirmPassword)){
			final MessageDialog warningDialog = new MessageDialog(this);
			warningDialog.setTitle(R.string.warning);
			warningDialog.setMessage(R.string.please_enter_the_new_password);
			warningDialog.setPositiveButton(R.string.ok, null);
			warningDialog.show();
			return false;
		}

		if (!TextUtil.isValidPassword(password)) {
			final MessageDialog passwordDialog = new MessageDialog(this);
			passwordDialog
					.setTitle(R.string.Key_5156_set_master_password_1_warning_1_title);
			passwordDialog
					.setMessage(R.string.Key_5157_set_master_password_1_warning_1_content);
			passwordDialog
					.setPositiveButton(R.string.ok, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							passwordEditText.requestFocus();
							// Shows the keyboard 100 ms after focus on a timer thread, then
							// cancels the timer so that thread ends.
							final Timer timer = new Timer();
							timer.schedule(
									new TimerTask() {
										@Override
										public void run() {
											SoftInputUtil
													.showKeyboard(
															passwordEditText,
															SetSuperPasswordActivity.this);
											timer.cancel();
										}
									}, 100);
						}
					});
			passwordDialog.show();

			confirmPasswordEditText.setText("");
			passwordEditText.setText("");
		} else if (!password.equals(confirmPassword)) {
			// super password code is different
			final MessageDialog passwordDialog = new MessageDialog(this);
			passwordDialog.setTitle(R.string.warning);
			passwordDialog.setMessage(R.string.password_not_match);
			passwordDialog.setPositiveButton(R.string.ok,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmPasswordEditText.setText("");
							confirmPasswordEditText.requestFocus();
							final Timer timer = new Timer();
							timer.schedule(
									new TimerTask() {
										@Override
										public void run() {
											SoftInputUtil
													.showKeyboard(
															confirmPasswordEditText,
															SetSuperPasswordActivity.this);
											timer.cancel();
										}
									}, 100);
						}
					});
			passwordDialog.show();
		} else {
			return true;
		}
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 1 is the security-question screen and request 2 the confirm-email screen; a
		// RESULT_OK from either is passed up and this screen closes.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
			break;
		case 2:
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_back_rl:
			finish();
			break;
		case R.id.common_title_right_tv_rl:
			// Debounced so a double tap cannot start two resets.
			if (ClickDebounce.isFastDoubleClick()) {
				break;
			}
			password = passwordEditText.getText().toString().trim();
			confirmPassword = confirmPasswordEditText.getText().toString()
					.trim();
			Intent intent;
			if(validatePasswords(password, confirmPassword)){
				if ("forgetpwd".equals(fromSource)) {
					// The assignment inside the call also stores the new password in
					// currentUserEmail on the UserSession instance, which the reset methods then
					// digest into tokens and keys.
					SettingTable
							.saveSetting(
									"forgetnewSuperPassword",
									UserSession.getInstance().currentUserEmail = password,
									this);
					loadingDialog.show();
					// With no super password set and not muted, the full reset runs; otherwise a
					// decoy password is refused before resetSuperPasswordV100 runs.
					if(!SuperPasswordHelper.isSuperPasswordSet() && !userSession.isMuted){
						resetSuperPasswordV200();
					}else{
						if(isDecoyPassword(confirmPassword)){
							loadingDialog.dismiss();
							showInvalidPasswordDialog();
							break;
						}
						resetSuperPasswordV100();
					}
				}else{
					// The other flows keep the password in the static pendingToken for the
					// security-question screen and wait for its result under request 1.
					UserSession.pendingToken = password;
					intent = new Intent(this,SuperPasswordSecurityQuestionActivity.class);
					if ("modifypwd".equals(fromSource)) {
						intent.putExtra("from", "modifypwd");
					}
					startActivityForResult(intent, 1);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_super_password);
		initViews();
	}

	@Override
	public void onDestroy() {
		// A dialog still showing when the activity is destroyed would leak its window.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Balances the registration made in initFromIntent on each resume.
		unregisterReceiver(resetReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		initFromIntent();
	}
}
