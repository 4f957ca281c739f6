/*
 * Looks up, stores and removes per-peer AES keys and RSA public keys, and runs AES-CBC and RSA
 * encryption with them. Keys live in two static stores shared by every instance and are indexed by
 * ids from buildKeyId. AES lookups try the (mine, your) id first and fall back to (mine, mine).
 * AES key changes run under keyStoreLock and friend RSA key access runs under friendKeyLock. The
 * split encrypt/decrypt pair keeps a 16-byte tail per instance, so chunks of one stream must pass
 * through the same instance in order, and failures come back as null or false rather than
 * exceptions.
 */
package app.crypto;

import android.content.Context;
import android.util.Base64;

import app.crypto2.AesCrypto;
import app.util.Logger;
import app.util.TextUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoManager {

    /**
     * Static, so every instance reads and writes the same RSA and AES key stores, and resetKeys on
     * any instance clears them for all.
     */
    public static KeyManager rsaKeyStore = new KeyManager();
    public static AesKeyManager aesKeyStore = new AesKeyManager();

    /**
     * Chaining state for splitAesEncrypt and splitAesDecrypt. It is null until first use, then
     * holds the 16 bytes passed as hashTail to the next chunk, and it is kept per instance, unlike
     * the static stores.
     */
    public byte[] encryptTail=null;
    public byte[] decryptTail=null;

    /**
     * Empty byte arrays used only as monitors; of these, friendKeyLock, friendEncryptLock,
     * myKeyDecryptLock and keyStoreLock are the ones synchronized on in this class.
     */
    public static final Object friendKeyLock = new byte[0];
    public static final Object friendEncryptLock = new byte[0];
    public static final Object aesCipherLock = new byte[0];
    public static final Object aesDecryptLock = new byte[0];
    public static final Object myKeyDecryptLock = new byte[0];
    public static final Object keyStoreLock = new byte[0];

    public static final Object rsaKeyLock = new byte[0];
    public static final Object cacheLock = new byte[0];

    /**
     * Returns the encoded bytes of the AES key, trying the peer id and then the self id, or null
     * when neither exists. Example: thisId 0x1f, thatId 0x2a and keyType 2 try "1f_2a_2" and then
     * "1f_1f_2".
     */
    public static byte[] getAESKeyBytes(long thisId, long thatId, int keyType) {
        String keyId = CryptoManager.buildKeyId(thisId, thatId, keyType);
        SecretKeySpec key = aesKeyStore.getKey(keyId);
        if (key != null) {
            return key.getEncoded();
        }
        // Fallback: try self-based aes key
        keyId = CryptoManager.buildKeyId(thisId, thisId, keyType);
        key = aesKeyStore.getKey(keyId);
        if (key != null) {
            return key.getEncoded();
        }

        // The logged id is the first one tried, not the self fallback.
        Logger.logError("getAESKeyByte", "not find key for ID :" + CryptoManager.buildKeyId(thisId, thatId, keyType));
        return null;

    }

    /**
     * Empties both shared stores in memory without taking keyStoreLock or friendKeyLock.
     */
    public void resetKeys() {
        CryptoManager.aesKeyStore.clearKeys();
        CryptoManager.rsaKeyStore.clear();
    }

    /**
     * Joins lower-case hex fields with underscores and no padding, so buildKeyId(255, 16, 1) gives
     * "ff_10_1". A negative long prints as its 16-digit two's-complement hex, so -1 gives
     * "ffffffffffffffff".
     */
    public static String buildKeyId(long mine, long your, int keytype) {
        return String.format("%x_", mine) + String.format("%x_", your) + String.format("%x", keytype);
    }

    /**
     * Reverses buildKeyId by splitting on "_" and parsing three hex fields into startOffset,
     * endOffset and mode. Any exception, such as an id with fewer than three parts, is swallowed,
     * so fields not yet assigned keep the values CipherParams starts with.
     */
    public CipherParams parseKeyId(String keyId) {
        CipherParams params = new CipherParams();
        try {
            String[] keyMeta = keyId.split("_");
            params.startOffset = TextUtil.parseHexLong(keyMeta[0]);
            params.endOffset = TextUtil.parseHexLong(keyMeta[1]);
            params.mode = (int) TextUtil.parseHexLong(keyMeta[2]);
        }
        catch (Exception e){

        }

        return params;
    }

    /**
     * Checks only the exact id, with no self fallback, and logs an error whenever the key is
     * absent.
     */
    public static boolean hasAESKey(long mine, long your, int keytype) {
        String keyId = CryptoManager.buildKeyId(mine, your, keytype);
        boolean hasKey = aesKeyStore.hasKey(keyId);
        if (!hasKey) {
            Logger.logError("checkAESKeyExsitence", "not find key for ID :" + keyId);
        }
        return hasKey;
    }

    /**
     * Does the same check for an id that is already built. addAESKey calls it, so adding a
     * brand-new key also writes this error line.
     */
    public static boolean hasAESKeyId(String keyId) {
        boolean hasKey = aesKeyStore.hasKey(keyId);
        if (!hasKey) {
            Logger.logError("checkAESKeyExsitence", "not find key for ID :" + keyId);
        }
        return hasKey;
    }

    /**
     * Returns the key's Base64 form, read from the store with the Context, using the same
     * peer-then-self fallback as getAESKeyBytes.
     */
    public static String getAESKey(long mine, long your, int keytype, Context ctx) {
        String keyId = CryptoManager.buildKeyId(mine, your, keytype);
        String key = aesKeyStore.getKeyBase64(keyId, ctx);
        if (key == null) {
            keyId = CryptoManager.buildKeyId(mine, mine, keytype);
            key = aesKeyStore.getKeyBase64(keyId, ctx);
        }
        if (key == null) {
            Logger.logError("getAESKey", "not find key for ID :" + CryptoManager.buildKeyId(mine, your, keytype));
        }
        return key;

    }

    /**
     * Builds the SecretKeySpec used by aesEncryptById and aesDecryptById, with the same fallback
     * order.
     */
    public SecretKeySpec getAESKeySpec(long mine, long your, int keyType) {
        String keyId = CryptoManager.buildKeyId(mine, your, keyType);
        SecretKeySpec key = aesKeyStore.getKey(keyId);
        if (key == null) {
            keyId = CryptoManager.buildKeyId(mine, mine, keyType);
            key = aesKeyStore.getKey(keyId);
        }
        if (key == null) {
            Logger.logError("getAESKeySpec", "not find key for ID :" + CryptoManager.buildKeyId(mine, your, keyType));
        }
        return key;
    }

    /**
     * Reads under friendKeyLock, so it does not overlap addFriendPubKey, setFriendPubKey or
     * removeFriendKey.
     */
    public final PublicKey getFriendPublicKey(long friend) {
        PublicKey key = null;
        synchronized (friendKeyLock) {
            key = this.rsaKeyStore.getFriendPublicKey(friend);
        }
        return key;
    }

    public String getFriendPubKeyString(long friend) {
        synchronized (friendKeyLock) {
            return this.rsaKeyStore.getFriendPubKeyString(friend);
        }
    }

    public String getMyPubKeyString() {
        return this.rsaKeyStore.getMyPublicKeyString();
    }

    /**
     * Reads the field directly, without any lock.
     */
    public PublicKey getMyPublicKey() {
        return this.rsaKeyStore.myPublicKey;
    }

    public boolean hasRSAKey(long friend) {
        synchronized (friendKeyLock) {
            return this.rsaKeyStore.hasFriendPublicKey(friend);
        }
    }

    public void loadAESKeys(Context ctx) {
        aesKeyStore.reloadKeys(ctx);
    }

    public void loadRSAKeys(Context ctx) {
        rsaKeyStore.reloadKeys(ctx);
    }

    /**
     * Persists the store's own public and private key through the Context.
     */
    public void initKeys(Context ctx) {
        CryptoManager.rsaKeyStore.saveMyPublicKey(ctx);
        CryptoManager.rsaKeyStore.saveMyPrivateKey(ctx);
    }

    /**
     * Reads the key as Base64 first, because removeAESKey then drops it, and re-adds it under the
     * id built from oldKeyType, passing newKeyType as the period argument of addAESKeyEncoded.
     * getAESKey may return the self-fallback key, which is then stored under the peer id. An
     * exception is printed and the steps stop where they failed.
     */
    public void rotateAESKey(long mine, long your, int oldKeyType, int newKeyType, Context ctx) {
        try {
            String oldKey = getAESKey(mine, your, oldKeyType, ctx);
            removeAESKey(mine, your, oldKeyType, ctx);
            addAESKeyEncoded(mine, your, oldKeyType, oldKey, newKeyType, ctx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decrypts with AES/CBC/PKCS7Padding, using the key from getAESKeySpec and the IV held in
     * aesKeyStore. It returns null for empty input, a missing key, or any cipher failure such as
     * bad padding.
     */
    public byte[] aesDecryptById(byte[] data, long mine, long your, int keytype) {

        if ((data == null) || (data.length == 0)) {
            Logger.logError("AESDecrypt", "data empty!");
            return null;
        }

        try {
            SecretKeySpec secretKey = getAESKeySpec(mine, your, keytype);
            if (secretKey == null) {
                Logger.logError("AESDecrypt", "not find key");
                return null;
            }
            Cipher mCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // The IV is created lazily on first use and then shared by all four AES methods, so
            // data round-trips only while encryption and decryption see the same iv.
            if (aesKeyStore.iv == null) {
                aesKeyStore.initIv();
            }
            mCipher.init(Cipher.DECRYPT_MODE, secretKey, aesKeyStore.iv);
            return mCipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            String error = e.getMessage();
            if (error != null) {
                Logger.logError("AESDecrypt exception", error);
            }
            return null;
        }

    }

    /**
     * Works like aesDecryptById but takes the key bytes from the caller. SecretKeySpec accepts any
     * non-empty length, and a length AES rejects fails in init, which returns null.
     */
    public byte[] aesDecryptWithKey(byte[] data, byte[] keyByte) {

        if ((data == null) || (data.length == 0)) {
            Logger.logError("AESDecrypt", "data empty!");
            return null;
        }
        if (keyByte == null || keyByte.length == 0) {
            Logger.logError("AESEncrypt", "keyByte empty!");
            return null;
        }
        SecretKeySpec secretKey = new SecretKeySpec(keyByte, "AES");

        try {
            Cipher mCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            if (aesKeyStore.iv == null) {
                aesKeyStore.initIv();
            }
            mCipher.init(Cipher.DECRYPT_MODE, secretKey, aesKeyStore.iv);
            return mCipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            String error = e.getMessage();
            if (error != null) {
                Logger.logError("AESDecrypt exception", error);
            }
            return null;
        }

    }

    /**
     * Encrypt counterpart of aesDecryptById, with the same key lookup, shared IV and null results.
     */
    public byte[] aesEncryptById(byte[] data, long mine, long your, int keytype) {

        if ((data == null) || (data.length == 0)) {
            Logger.logError("AESEncrypt", "data empty!");
            return null;
        }

        try {
            SecretKeySpec secretKey = getAESKeySpec(mine, your, keytype);
            if (secretKey == null) {
                Logger.logError("AESEncrypt", "not find key");
                return null;
            }
            Cipher mCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            if (aesKeyStore.iv == null) {
                aesKeyStore.initIv();
            }
            mCipher.init(Cipher.ENCRYPT_MODE, secretKey, aesKeyStore.iv);
            return mCipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            String error = e.getMessage();
            if (error != null) {
                Logger.logError("AESEncrypt exception", error);
            }
            return null;
        }

    }

    /**
     * Encrypt counterpart of aesDecryptWithKey, with the same checks on data and key bytes.
     */
    public byte[] aesEncryptWithKey(byte[] data, byte[] keyByte) {

        if ((data == null) || (data.length == 0)) {
            Logger.logError("AESEncrypt", "data empty!");
            return null;
        }
        if (keyByte == null || keyByte.length == 0) {
            Logger.logError("AESEncrypt", "keyByte empty!");
            return null;
        }
        SecretKeySpec secretKey = new SecretKeySpec(keyByte, "AES");

        try {
            Cipher mCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            if (aesKeyStore.iv == null) {
                aesKeyStore.initIv();
            }
            mCipher.init(Cipher.ENCRYPT_MODE, secretKey, aesKeyStore.iv);
            return mCipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            String error = e.getMessage();
            if (error != null) {
                Logger.logError("AESEncrypt exception", error);
            }
            return null;
        }
    }

    /**
     * Decrypts with the store's own private key and PKCS#1 v1.5 padding. The input must be one
     * ciphertext block the size of the modulus; other input fails in doFinal and returns null.
     */
    public byte[] rsaDecryptWithMyKey(byte[] decSrc) {

        if ((decSrc == null) || (decSrc.length == 0)) {
            Logger.logError("RSADecryptWithMyPriKey", "decSrc empty!");
            return null;
        }
        try {
            // myKeyDecryptLock serializes calls, even though each call builds its own Cipher.
            synchronized (myKeyDecryptLock) {
                Cipher mCipher = Cipher.getInstance("RSA/NONE/Pkcs1Padding");
                mCipher.init(Cipher.DECRYPT_MODE, rsaKeyStore.myPrivateKey);
                return mCipher.doFinal(decSrc);
            }
        } catch (Exception e) {
            e.printStackTrace();
            String error = e.getMessage();
            if (error != null) {
                Logger.logError("RSADecryptWithMyPriKey exception", error);
            }
            return null;
        }

    }

    /**
     * getFriendPublicKey takes and releases friendKeyLock before friendEncryptLock is taken, so
     * the two locks are never held together. With PKCS#1 v1.5 padding the plaintext can be at most
     * the modulus length minus 11 bytes, for example 245 bytes for a 2048-bit key.
     */
    public byte[] rsaEncryptWithFriendKey(long friend, byte[] encSrc) {

        if ((encSrc == null) || (encSrc.length == 0)) {
            Logger.logError("RSAEncryptWithFriendPubKey exception", "encSrc empty!");
            return null;
        }

        PublicKey pubKey = getFriendPublicKey(friend);
        if (pubKey == null) {
            Logger.logError("RSAEncryptWithFriendPubKey exception", "friendPubkey empty!");
            return null;
        }
        try {
            synchronized (friendEncryptLock) {
                Cipher mCipher = Cipher.getInstance("RSA/NONE/Pkcs1Padding");
                mCipher.init(Cipher.ENCRYPT_MODE, pubKey);
                return mCipher.doFinal(encSrc);
            }
        } catch (Exception e) {
            e.printStackTrace();
            String error = e.getMessage();
            if (error != null) {
                Logger.logError("RSAEncryptWithFriendPubKey exception", error);
            }
            return null;
        }

    }

    /**
     * Does the same encryption with a key from the caller and no lock; a null key fails in init
     * and returns null.
     */
    public byte[] rsaEncryptWithKey(PublicKey pubKey, byte[] encSrc) {

        if ((encSrc == null) || (encSrc.length == 0)) {
            Logger.logError("RSAEncryptWithFriendPubKey exception", "encSrc empty!");
            return null;
        }
        try {
            Cipher mCipher = Cipher.getInstance("RSA/NONE/Pkcs1Padding");
            mCipher.init(Cipher.ENCRYPT_MODE, pubKey);
            byte[] dd= mCipher.doFinal(encSrc);
            return dd;
        } catch (Exception e) {
            e.printStackTrace();
            String error = e.getMessage();
            if (error != null) {
                Logger.logError("RSAEncryptWithFriendPubKey exception", error);
            }
            return null;
        }

    }

    /**
     * Decrypts one chunk of a stream. The chaining value starts as the MD5 digest of a fixed
     * string and then becomes the last 16 bytes of each chunk's ciphertext, so chunks must arrive
     * in order on one instance. isLast is passed on to AesCrypto.
     */
    public byte[] splitAesDecrypt(byte[] data, long mine, long your, int keyType, boolean isLast) {
        if ((data == null) || (data.length == 0)) {
            Logger.logError("AESEncrypt", "data empty!");
            return null;
        }

        byte[] key = null;
        // This keyType selects the fixed key held by FileCrypto instead of a store lookup, so mine
        // and your are not used.
        if (keyType == -20131226) {
            key = FileCrypto.key;
        }
        else {
            key = getAESKeyBytes(mine, your, keyType);
            if (key == null) {
                Logger.logError("SplitAESDecrypt", "not find key");
                return null;
            }
        }

        // Seeds the tail once per instance. MD5 always yields 16 bytes, which matches the 16-byte
        // copies into the tail.
        if (decryptTail == null) {
            final MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("MD5");
                digest.update("com.example.im".getBytes());
                decryptTail = digest.digest();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }
        }

        return this.splitDecryptBlocks(data, decryptTail, key, isLast);
    }

    /**
     * Encrypt side of the chunked stream, with the same key choice and seed, but it chains on
     * encryptTail, so an instance's encrypt and decrypt chains do not disturb each other.
     */
    public byte[] splitAesEncrypt(byte[] data, long mine, long your, int keyType, boolean isLast) {
        if ((data == null) || (data.length == 0)) {
            Logger.logError("AESEncrypt", "data empty!");
            return null;
        }


        byte[] key = null;
        if (keyType == -20131226) {
            key = FileCrypto.key;
        }
        else {
            key = getAESKeyBytes(mine, your, keyType);
            if (key == null) {
                Logger.logError("SplitAESEncrypt", "not find key");
                return null;
            }
        }

        if (encryptTail == null) {
            final MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("MD5");
                digest.update("com.example.im".getBytes());
                encryptTail = digest.digest();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }
        }

        return this.splitEncryptBlocks(data, encryptTail, key, isLast);
    }

    /**
     * When called from splitAesDecrypt, hashTail is the same array as decryptTail, and
     * decryptSplit reads it before the copy below overwrites it. decryptTail must already be set.
     */
    public final byte[] splitDecryptBlocks(byte[] input, byte[] hashTail, byte[] key, boolean isLast) {
        AesCrypto aesCrypto = new AesCrypto();
        byte[] decrypted=aesCrypto.decryptSplit(input, hashTail, key, isLast);
        // Copies from the ciphertext input, not the plaintext, so the next chunk chains on the
        // same bytes the encryptor recorded. A 48-byte chunk leaves bytes 32 to 47 in decryptTail,
        // and input under 16 bytes makes arraycopy throw.
        System.arraycopy(input, input.length-16, decryptTail, 0, 16);
        return decrypted;

    }

    public final byte[] splitEncryptBlocks(byte[] input, byte[] hashTail, byte[] key, boolean isLast) {
        AesCrypto aesCrypto = new AesCrypto();
        byte[] encrypted = aesCrypto.encryptSplit(input, hashTail, key, isLast);
        // Only a result of at least 16 bytes updates the tail; a null or shorter result leaves the
        // previous tail in place.
        if(encrypted!= null && encrypted.length >= 16)
            System.arraycopy(encrypted, encrypted.length-16, encryptTail, 0, 16);
        return encrypted;

    }

    /**
     * Decodes Base64 without line wrapping. Malformed text is logged at debug level and nothing is
     * stored.
     */
    public void addAESKeyEncoded(long mine, long your, int keyType, String keymaterial, int period, Context ctx) {
        byte[] keymat;
        try {
            keymat = Base64.decode(keymaterial, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            Logger.logDebug("addAESKey - local crypto decryptText", e.getMessage());
            return;
        }
        addAESKey(mine, your, keyType, keymat, period, ctx);
    }

    /**
     * Under keyStoreLock, any existing entry for the id is deleted from storage, the new bytes are
     * saved in encrypted form with the period, and then they are put in the in-memory store.
     */
    public void addAESKey(long mine, long your, int keyType, byte[] keymat, int period, Context ctx) {
        synchronized (keyStoreLock) {
            String keyId = CryptoManager.buildKeyId(mine, your, keyType);
            if (CryptoManager.hasAESKeyId(keyId)) {
                aesKeyStore.deleteKey(keyId, ctx);
            }
            aesKeyStore.saveEncryptedKey(keyId, keymat, period, ctx);
            aesKeyStore.putKey(keyId, keymat);
        }


    }

    /**
     * Decodes the key text first and returns false without storing anything if decoding gives
     * null. Otherwise it persists the key and caches it, all under friendKeyLock.
     */
    public boolean addFriendPubKey(long friend, String pkey, Context ctx) {
        synchronized (friendKeyLock) {
            PublicKey publicKey = rsaKeyStore.decodePublicKey(pkey);
            if (publicKey == null) {
                return false;
            }
            rsaKeyStore.storeFriendPubKey(friend, publicKey, ctx);
            rsaKeyStore.cachePublicKey(friend, publicKey);
            return true;
        }

    }

    /**
     * Same as addFriendPubKey, except that persistence goes through storeFriendPubKeyRaw.
     */
    public boolean setFriendPubKey(long friend, String pkey, Context ctx) {
        synchronized (friendKeyLock) {
            PublicKey publicKey = rsaKeyStore.decodePublicKey(pkey);
            if (publicKey == null) {
                return false;
            }
            rsaKeyStore.storeFriendPubKeyRaw(friend, publicKey, ctx);
            rsaKeyStore.cachePublicKey(friend, publicKey);
            return true;
        }
    }

    /**
     * Removes the stored and the in-memory copy of the exact id only; the self-fallback id is left
     * alone.
     */
    public void removeAESKey(long mine, long your, int keyType, Context ctx) {
        String keyId = CryptoManager.buildKeyId(mine, your, keyType);
        synchronized (keyStoreLock) {
            aesKeyStore.deleteKey(keyId, ctx);
            aesKeyStore.removeKey(keyId);
        }
    }

    /**
     * Deletes the stored records for the given period, but clears the whole in-memory store,
     * including keys of other periods.
     */
    public void clearAESKey(int period, Context ctx) {
        synchronized (keyStoreLock) {
            aesKeyStore.deleteKeyRecord(period, ctx);
            aesKeyStore.clearKeys();
        }

    }

    /**
     * Removes the two ids that pair my with 0 in either order for the period. For example, my 0x2a
     * and period 3 give "2a_0_3" and "0_2a_3".
     */
    public void removeAllAESKeys(long my, long friend, int period, Context ctx) {
        String keyId = CryptoManager.buildKeyId(my, 0, period);
        String reverse = CryptoManager.buildKeyId(0, my, period);
        synchronized (keyStoreLock) {
            aesKeyStore.deleteKey(keyId, ctx);
            aesKeyStore.removeKey(keyId);
            aesKeyStore.deleteKey(reverse, ctx);
            aesKeyStore.removeKey(reverse);
        }

    }

    /**
     * Deletes the friend's stored key and evicts the cached one, both under friendKeyLock.
     */
    public void removeFriendKey(long friend, Context ctx) {
        synchronized (friendKeyLock) {
            rsaKeyStore.deleteFriendPubKey(friend, ctx);
            rsaKeyStore.evictPublicKey(friend);
        }
    }

    /**
     * Encodes the store's own key bytes as Base64 with no line breaks.
     */
    public String getOwnAESKeyBase64(long my, long your, int period, Context ctx) {
        return Base64.encodeToString(aesKeyStore.getOwnKeyBytes(), Base64.NO_WRAP);
    }

    public byte[] getOwnAESKeyBytes() {
        return aesKeyStore.getOwnKeyBytes();
    }

    /**
     * Delegates to generateKeyPair with the reGenerate flag and returns its result.
     */
    public boolean isRSAKeyValid(int reGenerate, Context ctx) {
        return this.rsaKeyStore.generateKeyPair(reGenerate, ctx);
    }

}
