/*
 * Runs on its own thread to fetch the keys.txt file for one email and cloud space, then recover
 * the cloud AES key from it. The stored account string is split on dots. One part is AES-decrypted
 * with app key material into a password. Another part plus the session apiKey salts a PBKDF2
 * derivation that decrypts a backup key. That backup key, through a second PBKDF2 salted with the
 * session backupKey, decrypts the file. Both outcomes send message 601 to the handler, but the
 * cloud key fields change only when every step succeeds.
 */
package app.sync.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import app.config2.AppContextHolder;
import app.config2.StoragePaths;
import app.config2.StorageConfig;
import app.crypto2.KeyManager;
import app.crypto2.Md5Hasher;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.util.AccountHelper;
import app.util.Logger;
import app.util.locale.FileContentReader;

import java.io.File;

import j.a.a.g.crypto.AesCipher;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.KexinApp;

/**
 * Downloads the cloud key file, decrypts the cloud AES key from it and
 * reports to the handler.
 */
public class CloudKeyDownloadThread extends Thread {
    public Context context;
    public Handler handler;
    public String spaceUrl;
    public String email;
    /**
     * Result of the latest download attempt; it stays false only if all three attempts fail, and
     * it picks the branch run takes afterwards.
     */
    public boolean downloaded;

    public CloudKeyDownloadThread(Context context, Handler handler, String spaceUrl, String email) {
        super();
        this.context = context;
        this.handler = handler;
        this.spaceUrl = spaceUrl;
        this.email = email;
    }

    @Override
    public void run() {
        // No Runnable is passed to super(), so Thread.run does nothing here.
        super.run();
        File cloudKeyDirFile = new File(StoragePaths.cloudKeyDirPath);
        // The download writes keys.txt into this directory, so it has to exist first; the mkdirs
        // result is not checked.
        if (!cloudKeyDirFile.exists())
            cloudKeyDirFile.mkdirs();
        // Up to three attempts, stopping at the first that reports success.
        for (int i = 0; i < 3; i++) {
            Logger.logError("CloudKeyAccessManager", "start download cloudkey file binded email:" + email + "spaceurl:" + spaceUrl);
            downloaded = Jucore.getInstance().getS3StorageInstance().DownloadFileFromCloud(StoragePaths.cloudKeyDirPath + "keys.txt", "keys.txt", null, null, null, email, spaceUrl);
            if (downloaded) {
                break;
            }
        }

        // On failure the message carries the same code as on success; only the cloud email and
        // space url fields are updated, and the cloud key fields keep their previous values.
        if (!downloaded) {
            Message message = handler.obtainMessage();
            StorageConfig.cloudEmail = email;
            StorageConfig.emptyTextOne = SettingTable.getStringSetting(StorageConfig.cloudSpaceUrlKey, context);
            message.what = 601;
            handler.sendMessage(message);
        } else {
            UserSession userSession = UserSession.getInstance();
            FileContentReader reader = new FileContentReader();
            String fileContent = reader.readFile(StoragePaths.cloudKeyDirPath + "keys.txt");
            // The file holds Base64 text without line wraps; its decoded bytes are the ciphertext
            // decrypted last, at the end of the key chain.
            byte[] encryptCloudKeyBuf = android.util.Base64.decode(fileContent, Base64.NO_WRAP);
            String accountStr = AccountHelper.getStoredString(context);
            // The dot is escaped because split takes a regex; an account string with fewer parts
            // than the highest of codeTwo, codeFour and codeFive indexes throws
            // ArrayIndexOutOfBoundsException.
            String[] divStrs = accountStr.split("\\.");

            KeyManager kmgr = new KeyManager();
            byte[] codeStrBuf = android.util.Base64.decode(divStrs[AppContextHolder.codeTwo], Base64.URL_SAFE | Base64.NO_WRAP);
            AesCipher icrypto = new AesCipher();
            byte[] md5CodeStrBuf = icrypto.decryptAes(codeStrBuf, KexinApp.keyMaterial);
            String md5CodeString = new String(md5CodeStrBuf);
            int initialVectorBytesStrongKey = userSession.initAll;

            String md5CodeString1 = divStrs[AppContextHolder.codeFour] + userSession.apiKey;
            byte[] md5CodeBuf1 = md5CodeString1.getBytes();
            // Password is the decrypted codeTwo part; salt is the codeFour part followed by the
            // apiKey, in platform default charset bytes.
            byte[] detStrongKey = kmgr.pbkdf2Bytes(md5CodeString, md5CodeBuf1, initialVectorBytesStrongKey, 256);
            byte[] bakCloudAes = android.util.Base64.decode(divStrs[AppContextHolder.codeFive], Base64.URL_SAFE | Base64.NO_WRAP);
            // null when the backup cloud key can't be decrypted with detStrongKey
            byte[] ciphertextCloudKey = icrypto.decryptAesWithFallback(bakCloudAes, detStrongKey);
            byte[] generalKeyBuf = null;
            if (ciphertextCloudKey != null) {
                // The recovered backup key enters the second derivation as Base64 text, not raw
                // bytes, so its encoded form is part of the key.
                String aesKeyStr = android.util.Base64.encodeToString(
                        ciphertextCloudKey, Base64.NO_WRAP);
                byte[] md5CodeBytes1 = (divStrs[AppContextHolder.codeFour] + userSession.backupKey).getBytes();
                int initialVectorBytesGeneralKey = userSession.initBilling;

                byte[] detBackupKey = kmgr.pbkdf2Bytes(aesKeyStr, md5CodeBytes1, initialVectorBytesGeneralKey, 256);
                // Null when decryption fails, which skips storing any key below.
                generalKeyBuf = icrypto.decryptAesWithFallback(encryptCloudKeyBuf, detBackupKey);
            }

            Message message = handler.obtainMessage();
            message.what = 601;
            if (generalKeyBuf != null) {
                StorageConfig.cloudAesKey = Base64.encodeToString(generalKeyBuf, Base64.NO_WRAP);
                SettingTable.saveSetting(StorageConfig.cloudEncryptKeyName, StorageConfig.cloudAesKey, context);
                Logger.logInfo("CloudKeyAccessManager", "CloudKeyAccessManager 获取cloud aes key");
                Md5Hasher hashS = new Md5Hasher();
                // MD5 of the raw key gives 16 bytes, which Base64 turns into a 24-character name
                // including padding.
                byte[] internalKeyNameBuf = hashS.md5(generalKeyBuf);
                StorageConfig.internalKeyNameString = Base64.encodeToString(internalKeyNameBuf, Base64.NO_WRAP);
            }
            // Runs whether or not a key was recovered.
            StorageConfig.cloudEmail = email;
            StorageConfig.emptyTextOne = SettingTable.getStringSetting(StorageConfig.cloudSpaceUrlKey, context);
            handler.sendMessage(message);
        }

    }
}
