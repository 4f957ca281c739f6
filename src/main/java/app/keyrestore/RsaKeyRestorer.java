/*
 * Installs an RSA key pair for a uid. restoreKeyPair parses the public key as PKCS#1 bytes,
 * unwraps and parses the private key, and hands both to storeKeyPair; if either input is missing,
 * it generates a new pair instead. storeKeyPair passes each key's encoded form through
 * CryptoFacade.decrypt and stores the result under mypubkey or myprikey, replacing any earlier
 * record of that name for the uid.
 */
package app.keyrestore;

import android.content.Context;

import app.crypto.KeyManager;
import app.crypto.KeyRecord;
import app.crypto.file.VersionedCipher;
import j.a.a.g.crypto.CryptoFacade;
import app.telvivex.db.KeyDao;
import app.storage.db.RsaKeyStore;
import app.util.Logger;

import java.security.PrivateKey;
import java.security.PublicKey;

public class RsaKeyRestorer {

    /**
     * Fallback when the stored pair cannot be used: it generates a fresh 2048-bit pair and stores
     * it over any pair kept for this uid.
     */
    public final void regenerateKeys(Context context, String uid) {
        Logger.logInfo("RsaKeyRestore", "rsa exception deal");
        KeyManager keyManager = new KeyManager();
        keyManager.generateKeyPair(2048, context);
        storeKeyPair(keyManager.myPublicKey, keyManager.myPrivateKey, context, uid);
    }

    /**
     * Both halves are required; if one is missing, the other is not used and a new pair is
     * generated.
     */
    public void restoreKeyPair(byte[] publicKey, byte[] privateKey, Context context, String uid) {
        if (publicKey == null || privateKey == null) {
            regenerateKeys(context, uid);
        } else {
            Context finaContext = context;
            String finaUid = uid;
            VersionedCipher cipher = new VersionedCipher();
            // Only the private key arrives wrapped (DataTransferManager.backupRsaKeys) and must be
            // decrypted first, under the same name. The public key is parsed directly as PKCS#1 bytes.
            byte[] pKey = cipher.decryptBlock(privateKey, "com.example.vault", 16);
            KeyManager keyManager = new KeyManager();
            PublicKey publicKey2 = keyManager.parsePkcs1PublicKey(publicKey);
            PrivateKey privateKey2 = keyManager.parsePkcs1PrivateKey(pKey);
            storeKeyPair(publicKey2, privateKey2, finaContext, finaUid);
        }
    }

    /**
     * Each key is handled on its own: when decrypt yields null, that key is not stored and any
     * existing record stays. Stored records carry keySize 0.
     */
    public final void storeKeyPair(PublicKey publicKey, PrivateKey privateKey, Context context, String uid) {
        byte[] ret;
        Context finalContext = context;
        String finalUid = uid;
        ret = new CryptoFacade().decrypt(publicKey.getEncoded());
        if (ret != null) {
            Logger.logError("RsaKeyRestore", "public rsa key not null!");
            KeyRecord record = new KeyRecord();
            record.keySize = 0;
            record.encryptedKey = ret;
            // Deleting first leaves a single record per name for this uid.
            if (RsaKeyStore.countRsaKeys("mypubkey", context, uid) > 0) {
                Logger.logError("RsaKeyRestore", "delete exist RSAPublicKey!");
                RsaKeyStore.deleteRsaKey("mypubkey", context, uid);
            }
            // On failure a second insert goes through KeyDao without the uid, and only its result
            // is logged.
            if (!RsaKeyStore.insertRsaKey("mypubkey", record, finalContext, finalUid)) {
                Logger.logError("RsaKeyRestore", "add public failed!");
                Logger.logInfo("RsaKeyRestore", "try add again, ret:" + KeyDao.insertKey("mypubkey", record, context));
            }
        }
        ret = new CryptoFacade().decrypt(privateKey.getEncoded());
        if (ret != null) {
            Logger.logError("RsaKeyRestore", "private key not null!");
            KeyRecord record = new KeyRecord();
            record.keySize = 0;
            record.encryptedKey = ret;
            if (RsaKeyStore.countRsaKeys("myprikey", finalContext, finalUid) > 0) {
                Logger.logError("RsaKeyRestore", "delete exist RSAPrivateKey!");
                RsaKeyStore.deleteRsaKey("myprikey", finalContext, finalUid);
            }
            if (!RsaKeyStore.insertRsaKey("myprikey", record, finalContext, finalUid)) {
                Logger.logError("RsaKeyRestore", "add private failed!");
                Logger.logInfo("RsaKeyRestore", "try add again, ret:" + KeyDao.insertKey("myprikey", record, context));
            }
        }
    }
}
