/*
 * Adds a restored user key to the in-memory key chain and stores rows that cross-encrypt it with
 * every key already there. For each existing tag, one row holds that tag's key encrypted with
 * bytes from the new key. For tags other than 0, a second row holds the new key encrypted with
 * that tag's key. A final row pairs the new key with itself. A new tag of 0 is stored as given,
 * with no rows.
 */
package app.crypto.file;

import album.db.KeyChainTable;
import app.session.FileLog;
import app.crypto2.AesKeyEntry;
import app.crypto2.KeyManager;
import app.crypto2.LocalCrypto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class UserKeyRestorer {

    public void restoreUserKey(byte[] userKey, int newAuthorityId, String password) {
        String newTag = String.valueOf(newAuthorityId);
        if (KeyManager.keyChain.containsKey(newTag)) {
            return;
        }
        byte[] iv = new byte[16];
        // Bytes 1 to 16 of userKey are passed as the IV argument, so userKey needs at least 17
        // bytes. In the 33-byte form with marker byte 2, these are the raw key bytes.
        System.arraycopy(userKey, 1, iv, 0, 16);
        // the master key is stored as it is
        if (newTag.equals("0")) {
            KeyManager.keyChain.put(newTag, userKey);
            return;
        }
        ArrayList<AesKeyEntry> keyRows = new ArrayList<AesKeyEntry>();
        LocalCrypto keyCipher = new LocalCrypto();
        Iterator iterator = KeyManager.keyChain.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String cipherTag = (String) entry.getKey();
            byte[] encryptedUserKey = (byte[]) entry.getValue();
            byte[] cipherKeyCopy = keyCipher.encryptBytesWithIv(encryptedUserKey, iv);
            AesKeyEntry keyEntry1 = new AesKeyEntry();
            keyEntry1.ownerId = cipherTag;
            keyEntry1.secondOwnerId = newTag;
            keyEntry1.keyBytes = cipherKeyCopy;
            keyRows.add(keyEntry1);
            if (!cipherTag.equals("0")) {
                byte[] realUserKey = null;
                // A 16-byte entry is used whole. A 33-byte entry starting with 2 holds the raw key
                // in bytes 1 to 16, the layout that VersionedCipher.verifyBlock returns.
                if (encryptedUserKey.length == 16) {
                    realUserKey = encryptedUserKey;
                } else if (encryptedUserKey.length == 33
                        && encryptedUserKey[0] == 2) {
                    realUserKey = new byte[16];
                    System.arraycopy(encryptedUserKey, 1, realUserKey, 0,
                            16);
                }
                cipherKeyCopy = keyCipher.encryptBytesWithIv(userKey, realUserKey);
                AesKeyEntry keyEntry2 = new AesKeyEntry();
                keyEntry2.ownerId = newTag;
                keyEntry2.secondOwnerId = cipherTag;
                keyEntry2.keyBytes = cipherKeyCopy;
                keyRows.add(keyEntry2);
            }
        }
        // the new user key encrypted with itself
        byte[] cipherKeyCopy = new LocalCrypto().encryptBytesWithIv(userKey, iv);
        AesKeyEntry keyEntry1 = new AesKeyEntry();
        keyEntry1.ownerId = newTag;
        keyEntry1.secondOwnerId = newTag;
        keyEntry1.keyBytes = cipherKeyCopy;
        keyRows.add(keyEntry1);
        // The new key enters the chain only after the loop, so the iteration never meets it and
        // the map is not changed while it is being walked.
        KeyManager.keyChain.put(newTag, userKey);
        FileLog.write("restore one user key -- newAuthorityId: %d", newAuthorityId);
        KeyChainTable.insertAesKeys(keyRows, null, password);
    }

}
