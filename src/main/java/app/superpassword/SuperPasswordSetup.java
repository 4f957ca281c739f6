/*
 * Sets up a super password for the account, either alone (setupPassword) or together with a
 * recovery email and security question answers (linkEmail). Both paths hash
 * UserSession.pendingToken with repeated MD5Digest and create a random content key and salt. They
 * wrap that key under a pbkdf2Bytes key from the password, write a wrapped backup key to keys.txt,
 * and build a six-segment secure cookie. They then save the command as a SetupSuperPasswordRecord
 * and the cookie through AccountHelper before sending a CommonRestCall. buildEmailJson and
 * buildSecureQaJson produce the JSON payloads, and the two query builders flatten a command into a
 * query string.
 */
package app.superpassword;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import j.a.a.g.crypto.AesCipher;
import app.config2.StoragePaths;
import app.crypto.AesKeyManager;
import app.crypto2.KeyManager;
import j.a.a.g.model.Country;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.util.AccountHelper;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.TextUtil;
import app.util.locale.LocaleFileWriter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.json.simple.JSONArray;

import app.im.core.model.record.SetupSuperPasswordRecord;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SetupSuperPasswordCmd;
import ws.cysano.im.ui.KexinApp;

public class SuperPasswordSetup{

	/**
	 * Query for linkEmail: it carries json and secureQAs and has no apiVersion. Values are
	 * appended as they are, so linkEmail URL-encodes json, secureQAs and passwordToken before
	 * calling.
	 */
	public static String buildLinkEmailQuery(SetupSuperPasswordCmd cmd){
		StringBuilder query = new StringBuilder();

		query.append("&deviceId=");
		query.append(cmd.deviceId);
		query.append("&userId=");
		query.append(cmd.userId);
		query.append("&token=");
		query.append(cmd.token);
		query.append("&noCode=");
		query.append(cmd.noCode);
		query.append("&json=");
		query.append(cmd.json);
		query.append("&clientIp=");
		query.append(cmd.clientIP);
		query.append("&secureCookie=");
		query.append(cmd.secureCookie);
		query.append("&passwordToken=");
		query.append(cmd.passwordToken);
		query.append("&secureQAs=");
		query.append(cmd.secureQAs);

		return query.toString();
	}

	/**
	 * Query for setupPassword: the same base fields plus apiVersion=1, without json or secureQAs.
	 */
	public static String buildSetupPasswordQuery(SetupSuperPasswordCmd cmd){
		StringBuilder query = new StringBuilder();

		query.append("&deviceId=");
		query.append(cmd.deviceId);
		query.append("&userId=");
		query.append(cmd.userId);
		query.append("&token=");
		query.append(cmd.token);
		query.append("&noCode=");
		query.append(cmd.noCode);
		query.append("&clientIp=");
		query.append(cmd.clientIP);
		query.append("&secureCookie=");
		query.append(cmd.secureCookie);
		query.append("&passwordToken=");
		query.append(cmd.passwordToken);
		query.append("&apiVersion=1");

		return query.toString();
	}

	//email跟加密后的都传
	public static String buildEmailJson(IClientInstance clientInstance,
			Context context, String email) {
		// The country code comes from the SIM country's phone code. Integer.parseInt throws
		// NumberFormatException on a non-numeric code, and because it sits outside the try, that
		// exception leaves this method.
		Country country = PhoneCallUtil.detectSimCountry(context);
		Locale locale = context.getResources().getConfiguration().locale;
		String loc = locale.getCountry();
		int countryCode = Integer.parseInt(country.phoneCode);
		long clientVersion = clientInstance.GetClientCoreVersion();
		String emailEncrypt = clientInstance.Encrypt(email);
		Logger.logInfo("setsuperpassword---email", emailEncrypt);
		String emailMd5 = clientInstance.MD5Digest(email);
		int language = 0;
		// Language is 1 only when the locale country is CN in any letter case, and 0 otherwise.
		if (loc.equalsIgnoreCase("CN")) {
			language = 1;
		}

		try {
			JSONObject object = new JSONObject();
			object.put("Email", email);
			try {
				URLEncoder.encode(emailEncrypt, "utf-8");
				object.put("EmailEncrypt", emailEncrypt);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			object.put("EmailMd5", emailMd5);
			object.put("Language", language);
			object.put("CountryCode", countryCode);
			object.put("ClientVersion", clientVersion);
			Log.i("JsonString :", object.toString());
			return object.toString();
		} catch (Exception e) {
			// Any error while building the JSON object gives null instead of a string.
			return null;
		}
	}

	/**
	 * Returns a one-element JSON array holding an object with q and a, each being MD5Digest
	 * applied twice to us.question and us.answer, such as [{"q":"…","a":"…"}]. Key order follows
	 * the HashMap and is not fixed. Any exception gives null.
	 */
	public static String buildSecureQaJson(IClientInstance clientInstance) {

		UserSession us = UserSession.getInstance();
		try {
			// org.json.simple.JSONObject extends HashMap, so it can be typed as one and still
			// serialise as a JSON object inside the array.
			HashMap<String, String> map = new org.json.simple.JSONObject();
			map.put("q",
					clientInstance.MD5Digest(clientInstance
							.MD5Digest(us.question)));
			map.put("a",
					clientInstance.MD5Digest(clientInstance
							.MD5Digest(us.answer)));
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			list.add(map);
			JSONArray jsonArray = new JSONArray();
			jsonArray.addAll(list);

			return jsonArray.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Reads UserSession.pendingToken without setting it, so the caller must set it first. If
	 * building the keys or cookie throws, the method returns before saving anything or sending the
	 * request.
	 */
	public static void linkEmail(IClientInstance clientInstance, Jucore jucore, Context context,String email){
		UserSession us = UserSession.getInstance();
		SetupSuperPasswordCmd setupSuperPasswordCmd = new SetupSuperPasswordCmd();
		// MD5Digest applied three times to the pending password; it is sent URL-encoded and kept
		// raw in us.getSlideshowSettings.
		String passwordTokenM3 = clientInstance.MD5Digest(
				clientInstance.MD5Digest
				(clientInstance.MD5Digest(UserSession.pendingToken)));
		setupSuperPasswordCmd.deviceId = clientInstance.CopyDeviceID();
		setupSuperPasswordCmd.userId = clientInstance.GetUserID();
		setupSuperPasswordCmd.token = clientInstance.GetLoginToken();
		setupSuperPasswordCmd.noCode = "0";

		try {
			String json = buildEmailJson(clientInstance, context, email);
			String secureQAs = buildSecureQaJson(clientInstance);
			// Encoded here because buildLinkEmailQuery appends values without encoding them.
			String encodeJson = URLEncoder.encode(json, "utf-8");
			String encodeSecureQas = URLEncoder.encode(secureQAs, "utf-8");
			String encodePasswordToken= URLEncoder.encode(passwordTokenM3,
					"utf-8");
			setupSuperPasswordCmd.secureQAs = encodeSecureQas;
			setupSuperPasswordCmd.json = encodeJson;
			setupSuperPasswordCmd.passwordToken = encodePasswordToken;
			us.getSlideshowSettings = passwordTokenM3;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		setupSuperPasswordCmd.clientIP = jucore.getSystemContext().getLocalIpAddress();
		//for secureCookie
		try {
			AesKeyManager aesKeyManager = new AesKeyManager();
			// generateAesKey
			byte[] aesKey = aesKeyManager.generateAes128Key();
			// generateCredentialsKey
			String salt = TextUtil.randomString(16);
			KeyManager keyManager = new KeyManager();
			String passwordTokenM2 = clientInstance.MD5Digest(clientInstance
					.MD5Digest(UserSession.pendingToken));

			String saltKey = salt+us.apiKey;
			// Same derivation that SuperPasswordChanger.restoreKeys repeats, using M2, salt plus
			// apiKey, and us.initAll, which lets a later password change unwrap this content key.
			byte[] credentialsKey = keyManager.pbkdf2Bytes(passwordTokenM2,
					saltKey.getBytes(), us.initAll, 256);
			// encryptAesKey
			byte[] encryptedAesKey = new AesCipher().encryptAesWithIv(
					aesKey, credentialsKey);
			String encryptedKey = Base64.encodeToString(encryptedAesKey,
					Base64.NO_WRAP | Base64.URL_SAFE);

			// generateDerivedKey
			byte[] derivedKey = aesKeyManager.generateAes256Key();
			// generateBackupKey
			String password = Base64.encodeToString(aesKey, Base64.NO_WRAP);
			// The Base64 content key is the password for the backup key, with salt plus backupKey
			// and us.initBilling as the count.
			String saltBackupKey = salt+us.backupKey;
			byte[] backupKey = keyManager.pbkdf2Bytes(password,
					saltBackupKey.getBytes(), us.initBilling, 256);
			// encryptDerivedKey
			byte[] encryptedDereivedKey = new AesCipher().encryptAes(
					derivedKey, backupKey);
			String key = Base64.encodeToString(encryptedDereivedKey,
					Base64.NO_WRAP);
			// The M2 token encrypted under KexinApp.keyMaterial; it becomes the third cookie
			// segment.
			byte[] passwordToken = new AesCipher().encryptAesWithIv(
					clientInstance
							.MD5Digest(clientInstance
									.MD5Digest(UserSession.pendingToken)).getBytes(),
					KexinApp.keyMaterial);
			String encryptPasswordToken = Base64.encodeToString(
					passwordToken,
					Base64.NO_WRAP | Base64.URL_SAFE);

			// Layout is version2.100.<token>.algver1.<salt>.<wrapped key>; the URL_SAFE Base64
			// segments contain no '.', so the cookie can be split on '.' later.
			StringBuilder cookie = new StringBuilder();
			cookie.append("version2").append(".");
			cookie.append("100").append(".");
			cookie.append(encryptPasswordToken).append(".");
			cookie.append("algver1").append(".");
			cookie.append(salt).append(".");
			cookie.append(encryptedKey);

			setupSuperPasswordCmd.secureCookie = cookie.toString();
			// write keys to file
			LocaleFileWriter localeFileWriter = new LocaleFileWriter();
			// keys.txt is written before the request is sent, so it is on disk regardless of the
			// server's answer.
			localeFileWriter.writeFile(StoragePaths.keysDir, "keys.txt", key);
			// A separately encrypted copy of the M2 token is also kept in the settings table under
			// "encryptpasswordtoken".
			SettingTable.saveSetting("encryptpasswordtoken", Base64.encodeToString(
					new AesCipher().encryptAesWithIv(passwordTokenM2.getBytes(), KexinApp.keyMaterial), Base64.NO_WRAP | Base64.URL_SAFE), context);
			Logger.logInfo("RemoveSuperPasswordServer", "secureCookie created");

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		Logger.logInfo("RemoveSuperPasswordServer", "deviceId =" + setupSuperPasswordCmd.deviceId + ", userId=" + setupSuperPasswordCmd.userId + 
		", json=" + setupSuperPasswordCmd.json + ", gpsHint=" + setupSuperPasswordCmd.gpsHint);
		// The saved record holds the command fields plus the raw M2 token; gpsHint, latitude and
		// longitude are not assigned in this method.
		AccountHelper.saveObject(context, "setSuperPasswordCmd", 
				new SetupSuperPasswordRecord(setupSuperPasswordCmd.json,
				setupSuperPasswordCmd.gpsHint,setupSuperPasswordCmd.secureCookie,
				setupSuperPasswordCmd.passwordToken,setupSuperPasswordCmd.secureQAs,
				setupSuperPasswordCmd.latitude,setupSuperPasswordCmd.longitude,
				clientInstance.MD5Digest(clientInstance.MD5Digest(UserSession.pendingToken))));//tokenm2
		
		// The stored cookie has the six-segment version2 layout that
		// SuperPasswordChanger.changeSuperPassword splits.
		AccountHelper.saveString(context, setupSuperPasswordCmd.secureCookie);
		long userDataLen = 0;
		// Function code 28 with the name "linkEmail" selects this call, with a user data length of
		// 0.
		int funcCode = 28;
		clientInstance.CommonRestCall(0, funcCode, buildLinkEmailQuery(setupSuperPasswordCmd),
				"linkEmail", userDataLen);
	}

	/**
	 * Runs the same key and cookie steps as linkEmail, but sets pendingToken from newPwd itself
	 * and sends no email JSON or security answers, so json and secureQAs stay unset in the command
	 * and in the saved record.
	 */
	public static void setupPassword(IClientInstance clientInstance, Jucore jucore, String newPwd, Context context){
		UserSession.pendingToken = newPwd;
		UserSession us = UserSession.getInstance();
		SetupSuperPasswordCmd setupSuperPasswordCmd = new SetupSuperPasswordCmd();
		String passwordTokenM3 = clientInstance.MD5Digest(
				clientInstance.MD5Digest
				(clientInstance.MD5Digest(UserSession.pendingToken)));
		setupSuperPasswordCmd.deviceId = clientInstance.CopyDeviceID();
		setupSuperPasswordCmd.userId = clientInstance.GetUserID();
		setupSuperPasswordCmd.token = clientInstance.GetLoginToken();
		setupSuperPasswordCmd.noCode = "0";

		try {
			// Only passwordToken is URL-encoded, because it is the only hashed value this query
			// carries besides the cookie.
			String encodePasswordToken= URLEncoder.encode(passwordTokenM3,
					"utf-8");
			setupSuperPasswordCmd.passwordToken = encodePasswordToken;
			us.getSlideshowSettings = passwordTokenM3;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		setupSuperPasswordCmd.clientIP = jucore.getSystemContext().getLocalIpAddress();
		//for secureCookie
		try {
			AesKeyManager aesKeyManager = new AesKeyManager();
			// generateAesKey
			byte[] aesKey = aesKeyManager.generateAes128Key();
			// generateCredentialsKey
			String salt = TextUtil.randomString(16);
			KeyManager keyManager = new KeyManager();
			String passwordTokenM2 = clientInstance.MD5Digest(clientInstance
					.MD5Digest(UserSession.pendingToken));

			String saltKey = salt+us.apiKey;
			byte[] credentialsKey = keyManager.pbkdf2Bytes(passwordTokenM2,
					saltKey.getBytes(), us.initAll, 256);
			// encryptAesKey
			byte[] encryptedAesKey = new AesCipher().encryptAesWithIv(
					aesKey, credentialsKey);
			String encryptedKey = Base64.encodeToString(encryptedAesKey,
					Base64.NO_WRAP | Base64.URL_SAFE);

			// generateDerivedKey
			byte[] derivedKey = aesKeyManager.generateAes256Key();
			// generateBackupKey
			String password = Base64.encodeToString(aesKey, Base64.NO_WRAP);
			String saltBackupKey = salt+us.backupKey;
			byte[] backupKey = keyManager.pbkdf2Bytes(password,
					saltBackupKey.getBytes(), us.initBilling, 256);
			// encryptDerivedKey
			byte[] encryptedDereivedKey = new AesCipher().encryptAes(
					derivedKey, backupKey);
			String key = Base64.encodeToString(encryptedDereivedKey,
					Base64.NO_WRAP);
			byte[] passwordToken = new AesCipher().encryptAesWithIv(
					clientInstance
							.MD5Digest(clientInstance
									.MD5Digest(UserSession.pendingToken)).getBytes(),
					KexinApp.keyMaterial);
			String encryptPasswordToken = Base64.encodeToString(
					passwordToken,
					Base64.NO_WRAP | Base64.URL_SAFE);

			StringBuilder cookie = new StringBuilder();
			cookie.append("version2").append(".");
			cookie.append("100").append(".");
			cookie.append(encryptPasswordToken).append(".");
			cookie.append("algver1").append(".");
			cookie.append(salt).append(".");
			cookie.append(encryptedKey);

			setupSuperPasswordCmd.secureCookie = cookie.toString();
			// write keys to file
			LocaleFileWriter localeFileWriter = new LocaleFileWriter();
			// keys.txt is written before the request is sent, so it is on disk regardless of the
			// server's answer.
			localeFileWriter.writeFile(StoragePaths.keysDir, "keys.txt", key);
			SettingTable.saveSetting("encryptpasswordtoken", Base64.encodeToString(
					new AesCipher().encryptAesWithIv(passwordTokenM2.getBytes(), KexinApp.keyMaterial), Base64.NO_WRAP | Base64.URL_SAFE), context);
			Logger.logInfo("RemoveSuperPasswordServer", "secureCookie created");

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		Logger.logInfo("RemoveSuperPasswordServer", "deviceId =" + setupSuperPasswordCmd.deviceId + ", userId=" + setupSuperPasswordCmd.userId + 
		", json=" + setupSuperPasswordCmd.json + ", gpsHint=" + setupSuperPasswordCmd.gpsHint);
		AccountHelper.saveObject(context, "setSuperPasswordCmd", 
				new SetupSuperPasswordRecord(setupSuperPasswordCmd.json,
				setupSuperPasswordCmd.gpsHint,setupSuperPasswordCmd.secureCookie,
				setupSuperPasswordCmd.passwordToken,setupSuperPasswordCmd.secureQAs,
				setupSuperPasswordCmd.latitude,setupSuperPasswordCmd.longitude,
				clientInstance.MD5Digest(clientInstance.MD5Digest(UserSession.pendingToken))));//tokenm2

		AccountHelper.saveString(context, setupSuperPasswordCmd.secureCookie);
		// Function code 27 with the name "setupPassword" selects this call, with a user data
		// length of 0.
		clientInstance.CommonRestCall(0, 27, buildSetupPasswordQuery(setupSuperPasswordCmd),
				"setupPassword", 0);
	}

}
