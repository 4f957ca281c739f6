/*
 * Moves stored AES keys into and out of a portable backup form. collectKeys decrypts each stored
 * key with the local cipher, splits its key id into parts and wraps the key with the user's RSA
 * public key as Base64. restoreKeys unwraps each entry with the private key and stores it again
 * under the same parts.
 */
package app.keyrestore;

import android.content.Context;
import android.util.Base64;

import app.crypto.CipherParams;
import app.crypto.CryptoManager;
import app.crypto.KeyRecord;
import app.crypto2.LocalCrypto;
import app.telvivex.db.AesKeyStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class KeyBackupManager {

    public ArrayList<KeyBackupEntry> collectKeys(Context context) {
        ArrayList<KeyBackupEntry> result = new ArrayList<>();
        Map<String, KeyRecord> keys = AesKeyStore.loadAllAesKeys(context);
        LocalCrypto localCrypto = new LocalCrypto();
        CryptoManager cryptoManager = new CryptoManager();
        Iterator<Map.Entry<String, KeyRecord>> iterator = keys.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, KeyRecord> entry = iterator.next();
            String keyId = entry.getKey();
            KeyRecord record = entry.getValue();
            byte[] plainKey = localCrypto.decryptBytes(record.encryptedKey, record.keySize);
            if (plainKey != null) {
                // Any exception while building the entry drops only this key, so the backup can
                // hold fewer keys than the store.
                try {
                    KeyBackupEntry keyEntry = new KeyBackupEntry();
                    // rowId takes startOffset, uid takes endOffset, type takes mode and version
                    // takes the key size; restoreKeys passes them back to addAESKey in that order.
                    CipherParams params = cryptoManager.parseKeyId(keyId);
                    keyEntry.rowId = params.startOffset;
                    keyEntry.uid = params.endOffset;
                    keyEntry.type = params.mode;
                    keyEntry.version = record.keySize;
                    byte[] encrypted = cryptoManager.rsaEncryptWithKey(cryptoManager.getMyPublicKey(), plainKey);
                    keyEntry.encryptedData = Base64.encodeToString(encrypted, Base64.NO_WRAP);
                    result.add(keyEntry);
                } catch (Exception ignored) {}
            }
        }
        return result;
    }

    /**
     * Entries the private key cannot unwrap are skipped; a malformed Base64 string makes decode
     * throw, which ends the restore.
     */
    public void restoreKeys(ArrayList<KeyBackupEntry> entries, Context context) {
        CryptoManager cryptoManager = new CryptoManager();
        Iterator<KeyBackupEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            KeyBackupEntry entry = iterator.next();
            byte[] raw = Base64.decode(entry.encryptedData, Base64.NO_WRAP);
            byte[] plainKey = cryptoManager.rsaDecryptWithMyKey(raw);
            if (plainKey != null) {
                cryptoManager.addAESKey(entry.rowId, entry.uid, entry.type, plainKey, entry.version, context);
            }
        }
    }
}
