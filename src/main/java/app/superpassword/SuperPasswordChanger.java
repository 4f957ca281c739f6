/*
 * Re-wraps the stored super-password key material under a new password and sends the change
 * request to the server. changeSuperPassword hashes the old and new passwords with repeated
 * MD5Digest and reads the stored secure cookie. Based on the cookie's version and segment count,
 * it either recovers the existing content key and re-wraps it (restoreKeys then encryptKey) or
 * creates fresh keys (generateKeys). These helpers pass their result through the encryptedKey
 * field and UserSession fields. changeSuperPassword then joins those into a new version2 cookie,
 * and buildChangeQuery turns the command into the request query.
 */
package app.superpassword;

import android.app.Activity;
import android.util.Base64;

import j.a.a.g.crypto.AesCipher;
import app.config2.AppContextHolder;
import app.config2.StoragePaths;
import app.crypto.AesKeyManager;
import app.crypto2.KeyManager;
import app.session.UserSession;
import app.util.AccountHelper;
import app.util.Logger;
import app.util.TextUtil;
import app.util.locale.LocaleFileWriter;

import java.io.IOException;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ChangeSuperPasswordCmd;
import ws.cysano.im.ui.KexinApp;

//更新超级密码
public class SuperPasswordChanger {
	/**
	 * Set to true only when generateKeys writes keys.txt successfully; nothing here resets it.
	 */
	public boolean keysSaved;
	/**
	 * URL_SAFE Base64 of the content key wrapped under the new password. It is set by generateKeys
	 * or encryptKey and read when the cookie is built; if neither runs, it keeps its earlier
	 * value.
	 */
	public String encryptedKey;
	
	/**
	 * UserSession.pendingToken and us.authToken are set before restoreKeys, generateKeys and
	 * encryptKey run, because those helpers derive their keys from these fields.
	 */
	public void changeSuperPassword(String newPwd, String oldPwd, Activity activity, IClientInstance clientInstance) {
		KexinApp application = (KexinApp) activity.getApplication();
		UserSession us = UserSession.getInstance();
		UserSession.pendingToken = newPwd;// the new password
		// authToken holds MD5Digest applied twice to the old password. restoreKeys derives the old
		// credentials key from it, and one more MD5Digest gives oldPasswordToken.
		us.authToken = clientInstance.MD5Digest(clientInstance.MD5Digest(oldPwd));
		ChangeSuperPasswordCmd changeSuperPasswordCmd = new ChangeSuperPasswordCmd();
		// M3 is MD5Digest applied three times to the new password and becomes passwordToken; M2,
		// applied twice, is encrypted into the cookie.
		String passwordTokenM3 = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(UserSession.pendingToken)));
		String passwordTokenM2 = clientInstance.MD5Digest(clientInstance.MD5Digest(UserSession.pendingToken));
		changeSuperPasswordCmd.deviceId = clientInstance.GetDeviceID(null, 0);
		changeSuperPasswordCmd.userId = clientInstance.GetUserID();
		changeSuperPasswordCmd.token = clientInstance.GetLoginToken();
		changeSuperPasswordCmd.oldPasswordToken = clientInstance.MD5Digest(us.authToken);
		us.getSlideshowSettings = passwordTokenM3;
		
		//generate new secureCookie
		String stringFromStore = AccountHelper.getStoredString(activity);
		if (stringFromStore != null) {
			// Cookie segments are joined with '.', and the Base64 segments use the URL_SAFE
			// alphabet, which has no '.', so the split keeps them whole.
			String[] secureCookieSplits = stringFromStore.split("\\.");
			String version = secureCookieSplits[AppContextHolder.zeroCode];
			String keys = secureCookieSplits[AppContextHolder.codeTwo];
			KeyManager keyManager = new KeyManager();
			// version2 cookies and six-segment version1 cookies already carry a salt and a wrapped
			// key, so the key is recovered and re-wrapped. A three-segment version1 cookie has
			// neither, so new keys are made. Any other version or count skips key handling.
			if ("version2".equals(version)) {
				restoreKeys(us, secureCookieSplits,  keyManager, clientInstance);
				encryptKey(us, changeSuperPasswordCmd, keyManager, clientInstance);
			} else if ("version1".equals(version)) {
				if (secureCookieSplits.length == 3) {
					generateKeys(us, changeSuperPasswordCmd, keyManager, clientInstance);
				} else if (secureCookieSplits.length == 6) {
					restoreKeys(us, secureCookieSplits,  keyManager, clientInstance);
					encryptKey(us, changeSuperPasswordCmd, keyManager, clientInstance);
				}
			}
		}

		try {
			// The new M2 token is encrypted under KexinApp.keyMaterial and becomes the third
			// cookie segment.
			byte[] passwordTokenM2After = new AesCipher().encryptAesWithIv(passwordTokenM2.getBytes(),
					KexinApp.keyMaterial);
			String encryptPasswordTokenM2 = Base64.encodeToString(passwordTokenM2After, Base64.NO_WRAP | Base64.URL_SAFE);
			
			// Six segments in the same layout SuperPasswordSetup writes: version2, 100, the
			// encrypted token, algver1, the salt held in us.initContacts, and encryptedKey.
			changeSuperPasswordCmd.secureCookie = "version2" + "." + 
					"100" + "." + encryptPasswordTokenM2 + "." +
					"algver1" + "." + us.initContacts + "." + encryptedKey;
			Logger.logInfo("RemoveSuperPassword_ChangePassword", "change superpassword new secureCookie set");

			us.loadContacts = changeSuperPasswordCmd.secureCookie;
		} catch (Exception e) {
			// On failure the exception is only printed, and the request below still goes out with
			// whatever secureCookie holds.
			e.printStackTrace();
		}

		changeSuperPasswordCmd.passwordToken = passwordTokenM3;
		long userDataLen = 0;
		// Function code 29 with the name "changePasswordEx" selects this call in CommonRestCall,
		// with a user data length of 0.
		int funcCode = 29;
		clientInstance.CommonRestCall(0, funcCode, buildChangeQuery(changeSuperPasswordCmd),
				"changePasswordEx", userDataLen);
	}

	/**
	 * Values are appended without URL encoding; cmd.token is set on the command but is not part of
	 * this query.
	 */
	public final String buildChangeQuery(ChangeSuperPasswordCmd cmd) {
		StringBuilder query = new StringBuilder();
		query.append("&deviceId=");
		query.append(cmd.deviceId);
		query.append("&userId=");
		query.append(cmd.userId);
		query.append("&oldPasswordToken=");
		query.append(cmd.oldPasswordToken);
		query.append("&secureCookie=");
		query.append(cmd.secureCookie);
		query.append("&passwordToken=");
		query.append(cmd.passwordToken);
		query.append("&apiVersion=1");
		return query.toString();
	}

	/**
	 * Derives the old-password key by pbkdf2Bytes over authToken, with salt plus apiKey and
	 * us.initAll as the count, then decrypts the stored content key into us.avatarBytes. The salt
	 * and wrapped key come from the segments at the AppContextHolder indices. The salt is kept in
	 * us.initContacts for encryptKey and for the new cookie.
	 */
	public final void restoreKeys(UserSession us, String[] stringSplits, KeyManager keyManager, IClientInstance clientInstance) {
		String salt = stringSplits[AppContextHolder.codeFour];
		us.initContacts = salt;
		String passwordTokenKey = us.authToken;
		String saltKey = salt+us.apiKey;
		byte[] aesKeyOriginal = keyManager.pbkdf2Bytes(passwordTokenKey,
				saltKey.getBytes(), us.initAll, 256);

		byte[] encryptedAesKey = Base64.decode(stringSplits[AppContextHolder.codeFive], Base64.NO_WRAP | Base64.URL_SAFE);

		us.avatarBytes = new AesCipher().decryptAes(encryptedAesKey,
				aesKeyOriginal);
		// If decryption gives null, a new random AES-128 key takes its place, so encryptKey always
		// has a key to wrap.
		if (us.avatarBytes == null) {
			AesKeyManager aesKeyManager = new AesKeyManager();
			us.avatarBytes = aesKeyManager.generateAes128Key();
		}
	}

	/**
	 * Used when the stored cookie carries no key material. It makes a random AES-128 content key
	 * and a 16-character salt, wraps the content key under a pbkdf2Bytes key from the new
	 * password's M2 token, and stores the result in encryptedKey. It also wraps a random AES-256
	 * key under a key derived from the content key and writes that to keys.txt. Unlike
	 * restoreKeys, it does not set us.avatarBytes.
	 */
	public final void generateKeys(UserSession us, ChangeSuperPasswordCmd cmd, KeyManager keyManager, IClientInstance clientInstance) {
		// generateAesKey
		AesKeyManager aesKeyManager = new AesKeyManager();
		byte[] aesKey = aesKeyManager.generateAes128Key();

		// generateCredentialsKey
		String salt = TextUtil.randomString(16);
		us.initContacts = salt;
		String passwordTokenKey = clientInstance.MD5Digest(clientInstance.MD5Digest(UserSession.pendingToken));
		String saltKey = salt + us.apiKey;
		byte[] credentialsKey = keyManager.pbkdf2Bytes(passwordTokenKey,
				saltKey.getBytes(), us.initAll, 256);
		// encryptAesKey
		byte[] encryptedAesKey = new AesCipher().encryptAesWithIv(
				aesKey, credentialsKey);
		encryptedKey = Base64.encodeToString(encryptedAesKey,
				Base64.NO_WRAP | Base64.URL_SAFE);
		// generateDerivedKey
		byte[] derivedKey = aesKeyManager.generateAes256Key();

		// generateBackupKey
		String password = Base64.encodeToString(aesKey, Base64.NO_WRAP);
		// The Base64 of the content key serves as the password for the backup key, with salt plus
		// us.backupKey as the salt and us.initBilling as the count.
		String saltBackupKey = salt + us.backupKey;
		byte[] backupKey = keyManager.pbkdf2Bytes(password,
				saltBackupKey.getBytes(), us.initBilling, 256);

		// encryptDerivedKey
		byte[] encryptedDereivedKey = new AesCipher().encryptAes(
				derivedKey, backupKey);
		// Plain Base64 without URL_SAFE, because this value goes to keys.txt rather than into the
		// dot-separated cookie.
		String key = Base64.encodeToString(encryptedDereivedKey,
				Base64.NO_WRAP);

		// writeKeysToFile
		LocaleFileWriter localeFileWriter = new LocaleFileWriter();
		try {
			localeFileWriter.writeFile(StoragePaths.keysDir, "keys.txt", key);
			keysSaved = true;
		} catch (IOException e) {
			// A write failure is only printed and leaves keysSaved false; the method still returns
			// normally, so the cookie is still built.
			e.printStackTrace();
		}
	}

	/**
	 * Wraps us.avatarBytes, set by restoreKeys, under a key derived from the new password's M2
	 * token with the same salt in us.initContacts, so the same content key survives the password
	 * change. It must run after restoreKeys.
	 */
	public final void encryptKey(UserSession us, ChangeSuperPasswordCmd cmd, KeyManager keyManager, IClientInstance clientInstance){
		String passwordTokenKey = clientInstance.MD5Digest(clientInstance.MD5Digest(UserSession.pendingToken));
		String saltKey = us.initContacts+us.apiKey;
		byte[] credentialsKey = keyManager.pbkdf2Bytes(passwordTokenKey,
				saltKey.getBytes(), us.initAll, 256);
		// encryptAesKey
		byte[] encryptedAesKey = new AesCipher().encryptAesWithIv(us.avatarBytes, credentialsKey);
		encryptedKey = Base64.encodeToString(encryptedAesKey, Base64.NO_WRAP | Base64.URL_SAFE);
	}
}
