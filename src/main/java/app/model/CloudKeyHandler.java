/*
 * Sets up or fetches the cloud backup key according to a dot-separated key info string. For
 * "version2" with no cloud space URL stored, it decrypts the stored keys, wraps a fresh thumbnail
 * key into keys.txt and starts an upload thread. With a URL, or for six-segment "version1" input,
 * it starts a download thread instead. Three-segment "version1" input makes a new main key, writes
 * keys.txt, builds a six-segment key info string and hands it to the client through
 * setSecureCookie. Results are also left in UserSession fields.
 */
package app.model;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import j.a.a.g.crypto.AesCipher;
import app.config2.KeyInfoIndex;
import app.config2.StorageConfig;
import app.config2.StoragePaths;
import app.crypto.AesKeyManager;
import app.crypto2.KeyManager;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.sync.tasks.CloudKeyDownloadThread;
import app.sync.tasks.CloudKeyUploadThread;
import app.util.Logger;
import app.util.TextUtil;
import app.util.locale.LocaleFileWriter;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.KexinApp;

/**
 * 处理cloud key
 */
public class CloudKeyHandler {

    public Context context;

    public Handler handler;

    public String email;

    public CloudKeyHandler(Context context, Handler handler, String email) {
        this.context = context;
        this.handler = handler;
        this.email = email;
    }

    /**
     * 按 keyInfo 中的算法版本处理云端密钥：生成并上传，或下载已有密钥
     *
     * @param keyInfo 以 "." 分隔的密钥信息
     */
    public boolean handleKeyInfo(String keyInfo) {
        // split takes a regex, so the dot is escaped. An unrecognized version or segment count
        // falls through to return true without doing anything.
        String[] cloudInfo = keyInfo.split("\\.");

        UserSession sessionContext = UserSession.getInstance();
        String algVersion = cloudInfo[KeyInfoIndex.ALG_VERSION];

        IClientInstance jucore = Jucore.getInstance().getClientInstance();
        if ("version2".equals(algVersion)) {
            String url = SettingTable.getStringSetting(StorageConfig.CLOUD_SPACE_URL, context);
            if (TextUtil.isEmpty(url)) {

                KeyManager km = new KeyManager();
                AesKeyManager randomGenerator = new AesKeyManager();

                // The raw key info is stored in the session before any decryption, so it stays
                // there even when a later step returns false.
                UserSession.getInstance().loadContacts = keyInfo;
                // Flag 10 is Base64.URL_SAFE | Base64.NO_WRAP. The decoded bytes are decrypted
                // with the app-wide KexinApp.keyMaterial.
                byte[] mainKeyCiphertext = Base64.decode(cloudInfo[KeyInfoIndex.CLOUD_KEY], 10);
                byte[] mainKey = new AesCipher().decryptAes(mainKeyCiphertext, KexinApp.keyMaterial);
                if (null == mainKey) {
                    return false;
                }

                String salt = cloudInfo[KeyInfoIndex.SALT];
                String key1Src = new String(mainKey);

                String key2Src = salt + sessionContext.apiKey;
                // mk1 is derived through PBKDF2 with the segment salt plus the session apiKey as
                // its byte input. It is used only to decrypt the encrypted seed below.
                byte[] mk1 = km.pbkdf2Bytes(sessionContext.initMessageSettings, key2Src.getBytes(), sessionContext.initAll, 256);

                byte[] keyEncrypted = Base64.decode(cloudInfo[KeyInfoIndex.ENCRYPTED_SEED], 10);
                byte[] thumbnailKey = new AesCipher().decryptAes(keyEncrypted, mk1);

                // A new 256-bit key replaces the session value before the null check, so the
                // session holds it even when this call returns false.
                sessionContext.thumbnailBytes = randomGenerator.generateAes256Key();
                if (null == thumbnailKey) {
                    return false;
                }

                // factor 使用 Base64.NO_WRAP 编码
                byte[] mk2 = km.pbkdf2Bytes(Base64.encodeToString(thumbnailKey, 2), (salt + sessionContext.backupKey).getBytes(),
                        sessionContext.initBilling, 256);
                // The fresh key is encrypted under mk2, which is derived from the decrypted seed
                // and from salt plus backupKey. A failed write of keys.txt returns false and skips
                // the upload.
                String thumbnailKeyStr2 = Base64.encodeToString(new AesCipher().encryptAes(sessionContext.thumbnailBytes, mk2), 2);
                try {
                    new LocaleFileWriter().writeTextFile(StoragePaths.keysDirPath, "keys.txt", thumbnailKeyStr2);
                } catch (Exception e) {
                    return false;
                }

                // The upload index is the MD5 digest of the decrypted main key text.
                String cloudKeyIndex = jucore.MD5Digest(key1Src);

                // The email passed to the constructor is replaced by the bound email setting
                // before the upload thread starts.
                email = SettingTable.getStringSetting(PreferenceStore.bindedEmail, context);

                new CloudKeyUploadThread(context, cloudKeyIndex, email).start();
            } else {
                // 已有云空间地址：下载云端密钥
                new CloudKeyDownloadThread(context, handler, url, email).start();
            }
        } else if ("version1".equals(algVersion)) {
            if (cloudInfo.length == 3) {
                // 生成主密钥与随机盐，保存并设置 secure cookie
                try {
                    AesKeyManager randomGenerator = new AesKeyManager();
                    byte[] mainKey = randomGenerator.generateAes128Key();
                    // The 16-character random string is the salt prefix for both PBKDF2
                    // derivations and is also stored in keyInfo1.
                    String randomRector = TextUtil.randomString(16);
                    Logger.logInfo("randomRector:", randomRector);
                    KeyManager km = new KeyManager();
                    byte[] encryptedKey = Base64.decode(cloudInfo[KeyInfoIndex.CLOUD_KEY], 10);
                    byte[] key = new AesCipher().decryptAes(encryptedKey, KexinApp.keyMaterial);
                    // If decryption returns null, new String throws and the catch returns false.
                    String mk1EncKeyStr = new String(key);
                    byte[] mk1EncKey = km.pbkdf2Bytes(mk1EncKeyStr, (randomRector + sessionContext.apiKey).getBytes(),
                            sessionContext.initAll, 256);
                    String encryptMainKey = Base64.encodeToString(new AesCipher()
                            .encryptAesWithIv(mainKey, mk1EncKey), 10);
                    sessionContext.thumbnailBytes = randomGenerator.generateAes256Key();
                    byte[] mk2EncSeed2 = km.pbkdf2Bytes(Base64.encodeToString(mainKey, 2), (randomRector + sessionContext.backupKey)
                            .getBytes(), sessionContext.initBilling, 256);
                    String encryptSeed2 = Base64.encodeToString(new AesCipher().encryptAes(sessionContext
                            .thumbnailBytes, mk2EncSeed2), 2);
                    Logger.logInfo("ecryCloudKeyinfo:", encryptSeed2);
                    new LocaleFileWriter().writeTextFile(StoragePaths.keysDirPath, "keys.txt",
                            encryptSeed2);
                    // key 使用登录邮箱 md5 后的字符串
                    String cloudKeyIndex = jucore.MD5Digest(email);
                    // keyInfo1 has six dot-separated segments: version1, 200, the re-encrypted
                    // cloud key, algver1, the random salt and the encrypted main key. Passing it
                    // back into this method therefore takes the six-segment download branch.
                    String keyInfo1 = "version1.200." + Base64.encodeToString(new AesCipher()
                            .encryptAesWithIv(mk1EncKeyStr.getBytes(), KexinApp.keyMaterial), 10) + "." + "algver1" + "." +
                            randomRector + "." + encryptMainKey;
                    sessionContext.loadContacts = keyInfo1;
                    // The MD5 of the decrypted cloud key text is kept in the session and passed to
                    // setSecureCookie together with the email index and keyInfo1.
                    String sss = jucore.MD5Digest(mk1EncKeyStr);
                    UserSession.getInstance().getSlideshowSettings = sss;
                    jucore.setSecureCookie(0, 17, cloudKeyIndex,
                            sss, keyInfo1, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            // 六段格式：下载云端密钥
            else if (cloudInfo.length == 6) {
                String url = SettingTable.getStringSetting(StorageConfig.CLOUD_SPACE_URL, context);
                new CloudKeyDownloadThread(context, handler, url, email).start();
            }
        }
        return true;
    }
}
