/*
 * Keeps AES keys per chat id in an in-memory map, backed by database records whose key bytes
 * LocalCrypto encrypts. getKey and hasKey fall back to loading and caching the record, while
 * getKeyBase64 reads the record without touching the cache. New keys come from a KeyGenerator fed
 * by a SHA1PRNG that is seeded with fresh random bytes. The IV is a fixed MD5 digest set at
 * construction. After clearKeys it stays null until initIv or reloadKeys runs.
 */
package app.crypto;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.crypto2.LocalCrypto;
import app.telvivex.db.AesKeyStore;
import app.session.UserSession;
import app.util.Logger;

/**
 * 密钥管理
 * 
 */
public class AesKeyManager {
	// 密钥Map，key是chatID
	public Map<String, SecretKeySpec> keyCache = null;

	// Iv
	public IvParameterSpec iv = null;

	public AesKeyManager() {
		initIv();
		this.keyCache = new HashMap<String, SecretKeySpec>();
	}

	/**
	 * 保存加密后的密钥
	 */
	public void saveEncryptedKey(String chatId, byte[] keyBytes, int keyLength, Context context) {
		LocalCrypto localCrypto = new LocalCrypto();
		// The keyLength value is passed to encryptBytes and stored as keySize, and loadKeyFromDb
		// hands keySize back to decryptBytes, so both sides must use the same value. If encryption
		// returns null, nothing is stored and the caller is not told.
		byte[] encryptedKey = localCrypto.encryptBytes(keyBytes, keyLength);
		if (encryptedKey != null) {
			KeyRecord keyRecord = new KeyRecord();
			keyRecord.keySize = keyLength;
			keyRecord.encryptedKey = encryptedKey;
			AesKeyStore.insertAesKey(chatId, keyRecord, context);
		}
	}

	/**
	 * 将密钥保存在内存中
	 */
	public synchronized void putKey(String chatId, byte[] key) {
		// Works in memory only: it replaces any key already cached for the chat id and writes
		// nothing to the database.
		SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
		keyCache.put(chatId, secretKey);
	}

	/**
	 * 检查聊天ID是否存在
	 */
	public synchronized boolean hasKey(String chatId) {
		boolean exist = keyCache.containsKey(chatId);
		if (!exist) {
			Logger.logWarn("AESKeyManager checkExistence", "exist == false, check in db");
			// A successful load also caches the key, so the next lookup skips the database.
			exist = loadKeyFromDb(chatId, UserSession.getInstance().getAppContext());
		}

		return exist;
	}

	/**
	 * 从数据库加载指定的密钥
	 */
	public boolean loadKeyFromDb(String chatId, Context context) {
		// This method is not synchronized itself but writes keyCache; hasKey and getKey call it
		// while holding this object's lock. The cache is left unchanged when the record is missing
		// or cannot be decrypted.
		KeyRecord keyRecord = AesKeyStore.getAesKey(chatId, context);
		if (keyRecord == null) {
			return false;
		}

		LocalCrypto localCrypto = new LocalCrypto();
		byte[] decryptedKey = localCrypto.decryptBytes(keyRecord.encryptedKey, keyRecord.keySize);
		if (decryptedKey == null) {
			return false;
		}

		SecretKeySpec secretKey = new SecretKeySpec(decryptedKey, "AES");
		keyCache.put(chatId, secretKey);
		return true;
	}

	/**
	 * 清内存中的密钥
	 * 
	 * @param chatId
	 *            - 聊天ID
	 */
	public synchronized void removeKey(String chatId) {
		// If a database record exists, the next getKey or hasKey brings the key back.
		keyCache.remove(chatId);
	}

	/**
	 * 删除保存的密钥信息，不包括内存中的密钥
	 */
	public void deleteKeyRecord(int index, Context context) {
		AesKeyStore.deleteByAuthority(String.valueOf(index), context);
	}

	/**
	 * 删除数据库中指定的密钥
	 */
	public void deleteKey(String chatId, Context context) {
		// The cached copy stays usable until removeKey or clearKeys runs.
		AesKeyStore.deleteByChatId(chatId, context);
	}

	/**
	 * 清空内存中的密钥
	 */
	public synchronized void clearKeys() {
		keyCache.clear();
		iv = null;
	}

	public byte[] generateAes128Key() {
		byte[] seed = new byte[16];
		SecureRandom random = new SecureRandom();
		random.nextBytes(seed);

		byte[] aesSeed;
		try {
			aesSeed = deriveAesKey(seed, 128);
			return aesSeed;
		} catch (Exception e) {
			e.printStackTrace();
			// If derivation fails, the 16 random seed bytes are returned as the key, so 16 bytes
			// come back either way.
			return seed;
		}
	}

	public byte[] generateAes256Key() {
		byte[] seed = new byte[16];
		SecureRandom random = new SecureRandom();
		random.nextBytes(seed);

		byte[] aesSeed = null;
		try {
			aesSeed = deriveAesKey(seed, 256);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returns null when derivation fails, otherwise 32 bytes.
		return aesSeed;
	}

	/** 先从内存中取密钥，取不到时从数据库加载；仍取不到时返回 null。 */
	public synchronized SecretKeySpec getKey(String chatId) {
		SecretKeySpec aesKey;
		if ((aesKey = keyCache.get(chatId)) == null) {
			Logger.logWarn("AESKeyManager getFromKeyChain", "aesKey == null, check in db");
			Context context = UserSession.getInstance().getAppContext();
			boolean gotKey;
			gotKey = loadKeyFromDb(chatId, context);
			if (gotKey) {
				// 从数据库中得到密钥，重读内存(一定能读到)
				aesKey = keyCache.get(chatId);
			}
		}
		return aesKey;
	}

	/**
	 * 得到经过Base64编码的密钥字符串
	 * 
	 * @param chatId
	 *            - 聊天ID
	 * @return 由 Base64 方法编码后的聊天 ID 对应的密钥，null 表示密钥获取失败
	 */
	public String getKeyBase64(String chatId, Context context) {
		// Reads only the database, so a key added with putKey but never saved gives null here even
		// though getKey finds it.
		KeyRecord keyRecord = AesKeyStore.getAesKey(chatId, context);
		if (keyRecord == null) {
			return null;
		}

		LocalCrypto localCrypto = new LocalCrypto();
		byte[] decryptedKey = localCrypto.decryptBytes(keyRecord.encryptedKey, keyRecord.keySize);
		if (decryptedKey == null) {
			return null;
		}
		return Base64.encodeToString(decryptedKey, Base64.NO_WRAP);
	}

	/**
	 * 由指定的种子推算出指定长度的AES密钥
	 * 
	 * @param seedId
	 *            - 种子
	 * @param keySize
	 *            - 密钥长
	 * @return AES密钥
	 * @throws NoSuchAlgorithmException
	 */
	public byte[] deriveAesKey(byte[] seedId, int keySize) throws NoSuchAlgorithmException {
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		random.setSeed(seedId);
		// keySize is in bits: 128 gives a 16-byte key and 256 gives a 32-byte key.
		kgen.init(keySize, random);
		SecretKey secretKey = kgen.generateKey();
		byte[] enCodeFormat = secretKey.getEncoded();
		return enCodeFormat;
	}

	/**
	 * 初始化Iv
	 */
	public void initIv() {
		try {
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			// MD5 yields 16 bytes, the AES block length, and the input is constant, so every
			// instance gets the same IV. If MD5 is unavailable, iv keeps its previous value.
			mdTemp.update("com.example.im".getBytes());
			byte[] mdBytes = mdTemp.digest();
			this.iv = new IvParameterSpec(mdBytes);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	public void reloadKeys(Context context) {
		loadAllKeys(context);
		initIv();
	}

	public final synchronized void loadAllKeys(Context context) {
		Map<String, KeyRecord> keyRecords = AesKeyStore.loadAllAesKeys(context);
		Iterator<Map.Entry<String, KeyRecord>> it = keyRecords.entrySet().iterator();

		LocalCrypto localCrypto = new LocalCrypto();
		// Clearing first drops cached keys that no longer have a record. Records that fail to
		// decrypt or to build a SecretKeySpec are skipped silently.
		keyCache.clear();
		while (it.hasNext()) {
			Map.Entry<String, KeyRecord> entry = it.next();
			String chatId = entry.getKey();
			KeyRecord keyRecord = entry.getValue();
			byte[] decryptedKey = localCrypto.decryptBytes(keyRecord.encryptedKey, keyRecord.keySize);
			if (decryptedKey == null) {
				continue;
			}

			try {
				SecretKeySpec secretKey = new SecretKeySpec(decryptedKey, "AES");
				keyCache.put(chatId, secretKey);
			} catch (Exception e) {}
		}
	}

	/**
	 * The current user's own key (the self chat id, key type 0), which encrypts the user's
	 * private documents. It is made and stored the first time it is asked for.
	 */
	public synchronized byte[] getOwnKeyBytes() {
		int me = UserSession.getInstance().getCurrentUserId();
		String chatId = CryptoManager.buildKeyId(me, me, 0);
		SecretKeySpec key = getKey(chatId);
		if (key != null) {
			return key.getEncoded();
		}
		byte[] keyBytes = generateAes128Key();
		// stored under the local key of the user's authority, as addAESKey stores a chat's key
		saveEncryptedKey(chatId, keyBytes, me, UserSession.getInstance().getAppContext());
		// Caching right after saving lets later calls return from memory. The method's lock keeps
		// two concurrent first calls on one instance from both generating a key.
		putKey(chatId, keyBytes);
		return keyBytes;
	}

}
