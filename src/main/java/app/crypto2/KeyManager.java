/*
 * Keeps a process-wide map from owner id to raw AES key material and stores each key encrypted
 * through LocalAesKeyDao. Password-protected self keys are PBE-encrypted blobs of part A, part B
 * and the password bytes. verifyPassword decrypts such a blob, checks the trailing password and
 * sets the static seedA, which loadKeyChain then uses to decrypt every stored row. addFirstUserKey
 * and addNewUserKey write rows for users and for the local owner "0", cross-encrypting keys with
 * each user's part A. seedA, seedB and keyChain are static, so all instances share them, and seedA
 * must be set before keys are loaded or added.
 */
package app.crypto2;

import android.content.Context;

import app.telvivex.db.LocalAesKeyDao;
import app.session.FileLog;
import app.session.UserSession;
import app.crypto.file.VersionedCipher;
import app.util.Logger;
import app.util.TextUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyManager {
	/**
	 * These PBE settings, together with salt and iv, are used by encryptKey, verifyPassword,
	 * encryptWithNewSeeds, encryptWithSeeds and reencryptKey. A blob only decrypts with the same
	 * values it was made with, so changing any of them leaves existing stored blobs unreadable.
	 */
	public String pbeAlgorithm = "PBEWithSHA256And128BitAES-CBC-BC";
	// Only for AES encryption/decryption, the mode is "AES/CBC/PKCS5Padding"
	public String cipherTransform = "AES/CBC/PKCS5Padding";
	public int iterationCount = 100;
	public int keySize = 128;
	// salt and iv Block used for AES encryption
	public byte[] salt = "salt is used to generate key".getBytes();
	/**
	 * This is the CBC IV for every PBE encryption in this class, and AES/CBC needs exactly 16
	 * bytes here.
	 */
	public byte[] iv = "0123456789ABCDEF".getBytes();
	
	/**
	 * Per-instance halves of the local key. generateLocalPartA replaces localPartA with an AES
	 * key, generateLocalPartB fills localPartB with random bytes, and addFirstUserKey stores the
	 * pair as owner "0".
	 */
	public byte[] localPartA = new byte[16];
	public byte[] localPartB = new byte[16];
	
	/**
	 * encryptWithPendingSeeds fills these with random bytes and rotateKeys consumes them, so both
	 * calls must be made on the same instance and in that order.
	 */
	public byte[] pendingPartA = new byte[16];
	public byte[] pendingPartB = new byte[16];
	
	/**
	 * Shared by all instances. seedA is the key under which loadKeyChain decrypts every stored
	 * row; verifyPassword or encryptWithNewSeeds sets it, and clearSeeds zeroes both seeds.
	 */
	public static byte[] seedA = new byte[16];
	public static byte[] seedB = new byte[16];
	
	/**
	 * Produces 16 bytes without any stored secret. The first 16 characters of the fixed text are
	 * encrypted with themselves via LocalCrypto, and each encrypted byte, taken unsigned and
	 * reduced modulo 171, indexes a byte of the full text. For example, an encrypted byte of 0xC8
	 * (200) selects index 29. The text must stay at least 171 bytes long for the indexing to hold,
	 * and the method returns null if encryption fails.
	 */
	public static byte[] deriveFixedKey() {
		String fixedText = "@4weuopw(p0 this Oo9043-kop9 string *()u84G0-*J;TY is FRU80iKpi90y0- for UI(0si90eriw7 fetching ge899090(#(ay2~ random 9i-0Jop9 sub qu[0jvjOJdu9JFE3QPK string j8oikdpkwghp";
		if (TextUtil.isEmpty(fixedText)) return null;
		String prefix = fixedText.substring(0, 16);
		LocalCrypto lc = new LocalCrypto();
		byte[] ec = lc.encryptBytesWithIv(prefix.getBytes(), prefix.getBytes());
		if (ec == null) return null;
		byte[] mixed = new byte[16];
		byte[] sourceData = fixedText.getBytes();
		// pick bytes of the full text, indexed by the encrypted prefix
		for (int i=0; i<16; i++) {
			// Masking with 0xFF turns the signed byte into 0..255, so the modulo never yields a
			// negative index.
			int index = ec[i] & 0xFF;
			index = index % 171;
			mixed[i] = sourceData[index];
		}
		return mixed;
	}

	/**
	 * Maps an owner id string to plain key bytes, which are either 16 bytes or 33 bytes made of a
	 * leading 2, part A and part B. It stays null until loadKeyChain or addFirstUserKey first
	 * assigns it.
	 */
	public static Map<String, byte[]> keyChain;

    /**
     * Replaces the whole chain with the rows stored for this authority, decrypting each with the
     * current seedA. seedA must therefore have been set first by verifyPassword or
     * encryptWithNewSeeds. Rows sharing an owner id overwrite each other, and the last one loaded
     * wins.
     */
    public void loadKeyChain(int localAuthorityId) {
        LocalCrypto lc = new LocalCrypto();

        ArrayList<AesKeyEntry> aesKeys = LocalAesKeyDao.loadLocalAesKeys(String.valueOf(localAuthorityId),null);

        // clear keyChain
        if (keyChain != null) keyChain.clear();

        // The old map is cleared before the new one is assigned, so any holder of the previous
        // reference sees it empty.
        keyChain = new HashMap<String, byte[]>();
        for (int i = 0, len = aesKeys.size(); i < len; i++) {
            AesKeyEntry aki = aesKeys.get(i);

            // The decrypted value is stored as returned; if it is null, getKeyById treats that id
            // as absent.
            byte[] dkey = lc.decryptBytesWithIv(aki.keyBytes, seedA);
            keyChain.put(aki.ownerId, dkey);
        }
    }

    /**
     * Only the stored rows are deleted; the in-memory keyChain keeps its entries until
     * clearKeyChain or the next load.
     */
    public void deleteKeyChain(int localAuthorityId){
        LocalAesKeyDao.deleteLocalAesKeysByOwner(String.valueOf(localAuthorityId),null);
    }

	/**
	 * PBE-encrypts a 32-byte key block followed by the password bytes. A 33-byte key with a
	 * leading 2 supplies the 32 bytes after that marker. A 16-byte key is followed by the MD5 of a
	 * fixed string as its second half. Any other length leaves the block zero. Any exception
	 * returns null, and the layout is the one verifyPassword and reencryptKey decrypt.
	 */
	public byte[] encryptKey(byte[] selfKey, String password) {
		try {
			PBEKeySpec pbeKeySpec;
			SecretKey pbeKey;
	
			SecretKeySpec keySpec;
	
			Cipher cipher;
	 
			// Derive the key, given password and salt.
			pbeKeySpec = new PBEKeySpec(password.toCharArray(), salt,
					iterationCount, keySize);
			SecretKeyFactory keyFac = SecretKeyFactory
					.getInstance(pbeAlgorithm);
			pbeKey = keyFac.generateSecret(pbeKeySpec);
	
			keySpec = new SecretKeySpec(pbeKey.getEncoded(), "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			
			// The password fills everything from offset 32 on, which is where decryption reads it
			// back. For example, a 6-byte password gives a 38-byte plaintext, which PKCS5 pads to
			// 48 bytes.
			byte[] selfKey2 = new byte[32+password.getBytes().length];
			if (selfKey.length == 33 && selfKey[0] == 2) {
				System.arraycopy(selfKey, 1, selfKey2, 0, 32);
			} else if (selfKey.length == 16) { 
				System.arraycopy(selfKey, 0, selfKey2, 0, 16);
				try {
					MessageDigest md = MessageDigest.getInstance("MD5");
					md.update("com.example.messenger".getBytes());
					byte[] md5 = md.digest();
					System.arraycopy(md5, 0, selfKey2, 16, 16);
				} catch (NoSuchAlgorithmException ex) {
					ex.printStackTrace();
				}
			}
			
			// add the password to end of key
			System.arraycopy(password.getBytes(), 0, selfKey2, 32, password.getBytes().length);
	
			// Now ...encrypt
			cipher = Cipher.getInstance(cipherTransform);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
	
			return cipher.doFinal(selfKey2);
		} catch (Exception e1) {
			return null;
		}
	}
	
	/**
	 * Builds a fresh chain for the first user: a self key of marker 2 plus seedA plus seedB, and a
	 * local key of marker 2 plus localPartA plus a new localPartB. Both are encrypted with seedA
	 * for storage. The map is replaced rather than merged, and ids below 1 are ignored. localPartA
	 * is copied as it stands; only generateLocalPartA fills it.
	 */
	public void addFirstUserKey(int userId) {
		if (userId < 1) return;
		byte[] selfKey = new byte[16 + 16 + 1];
		selfKey[0] = 2;
		System.arraycopy(this.seedA, 0, selfKey, 1, seedA.length);
		System.arraycopy(this.seedB, 0, selfKey, 1+seedA.length, seedB.length);
		keyChain = new HashMap<String, byte[]>();
		LocalCrypto lc = new LocalCrypto();
		
		ArrayList<AesKeyEntry> aesKeys = new ArrayList<AesKeyEntry>();
		AesKeyEntry entry1 = new AesKeyEntry();
		byte[] eKey = lc.encryptBytesWithIv(selfKey, this.seedA);
		entry1.ownerId = String.valueOf(userId);
		entry1.secondOwnerId = String.valueOf(userId);
		entry1.keyBytes = eKey;
		aesKeys.add(entry1);
		keyChain.put(entry1.ownerId, selfKey);
		
		byte[] localKey = new byte[16 + 16 + 1];
		this.generateLocalPartB();
		localKey[0] = 2;
		System.arraycopy(this.localPartA, 0, localKey, 1, localPartA.length);
		System.arraycopy(this.localPartB, 0, localKey, 1+localPartA.length, localPartB.length);
		AesKeyEntry entry2 = new AesKeyEntry();
		eKey = lc.encryptBytesWithIv(localKey, this.seedA);
		entry2.ownerId = "0";
		// secondOwnerId names the owner whose part A encrypted the row; both rows here are under
		// this user's seedA, and addNewUserKey keeps the same convention.
		entry2.secondOwnerId = String.valueOf(userId);
		entry2.keyBytes = eKey;
		aesKeys.add(entry2);
		keyChain.put(entry2.ownerId, localKey);

		FileLog.write("addFirstUserKey -- authorityId: %d",userId);
		LocalAesKeyDao.addLocalAesKeys(aesKeys,null);
	}

	/**
	 * Builds the new user's key from the pending halves, which only encryptWithPendingSeeds on
	 * this same instance fills; otherwise both halves are zero.
	 */
	public void rotateKeys(int newUserId){
		this.addNewUserKey(this.pendingPartA, this.pendingPartB, newUserId);
	}

	/**
	 * Every existing chain key is encrypted with the new part A. Every key except "0" also gets a
	 * row holding the new user's key encrypted under that key's part A. A final row stores the new
	 * key under its own part A. For example, with a chain of {"0", "5"}, adding user 7 writes rows
	 * (0 by 7), (5 by 7), (7 by 5) and (7 by 7). keyChain must be non-null for the loop to run.
	 */
	public void addNewUserKey(byte[] newPartA, byte[] newPartB, int userId) {
		ArrayList<AesKeyEntry> aesKeys = new ArrayList<AesKeyEntry>();
		// add new user info... [2] + partA + partB
		byte[] newKey = new byte[16 + 16 + 1];
		newKey[0] = 2;
		System.arraycopy(newPartA, 0, newKey, 1, newPartA.length);
		System.arraycopy(newPartB, 0, newKey, 1+newPartA.length, newPartB.length);
		
		LocalCrypto lc = new LocalCrypto();
		// first encrypted with the new partA.
		for (Map.Entry<String, byte[]> entry : keyChain.entrySet()) {
			String keyId = entry.getKey();
			byte[] k = entry.getValue();
			byte[] ek = lc.encryptBytesWithIv(k, newPartA);
			AesKeyEntry aki1 = new AesKeyEntry();
			aki1.ownerId = keyId;
			aki1.secondOwnerId = String.valueOf(userId);
			aki1.keyBytes = ek;
			aesKeys.add(aki1);
			
			if (!keyId.equals("0")) {
				// second , encrypt the new key.
				byte[] partA = null;
				// Part A is the whole key when the key is 16 bytes, and bytes 1 to 16 when it is a
				// marked 33-byte key; any other shape leaves partA null.
				if (k.length == 16) partA = k;
				if (k.length == 33 && k[0] == 2) {
					partA = new byte[16];
					System.arraycopy(k, 1, partA, 0, 16);
				}
				byte[] newKeyEnc = lc.encryptBytesWithIv(newKey, partA);
				AesKeyEntry aki2 = new AesKeyEntry();
				aki2.ownerId = String.valueOf(userId);
				aki2.secondOwnerId = keyId;
				aki2.keyBytes = newKeyEnc;
				aesKeys.add(aki2);
			}
		}
		
		// add entry for newKey
		byte[] ekNewKey = new LocalCrypto().encryptBytesWithIv(newKey, newPartA);
		AesKeyEntry aki3 = new AesKeyEntry();
		aki3.ownerId = String.valueOf(userId);
		aki3.secondOwnerId = String.valueOf(userId);
		aki3.keyBytes = ekNewKey;
		aesKeys.add(aki3);
		// The new key is added after the loop, so it is not cross-encrypted with itself and the
		// map is not modified while being iterated, which would throw
		// ConcurrentModificationException.
		keyChain.put(String.valueOf(userId), newKey);
		FileLog.write("addNewUserKey -- newAuthorityId: %d",userId);
		LocalAesKeyDao.addLocalAesKeys(aesKeys,null);
	}

	/**
	 * Zeroes the shared seed arrays in place, so every instance sees the wipe; keyChain is left
	 * untouched.
	 */
	public void clearSeeds() {
		for (int i=0; i<16; i++) {
			seedA[i] = 0;
			seedB[i] = 0;
		}
	}

	public void clearKeyChain() {
		if (keyChain != null) keyChain.clear();
	}

	// on success, seedA is taken from the decrypted self key.
	public boolean verifyPassword(String password, byte[] encryptedSelfKey) {
		// A Version:00 blob is PBE-decrypted, and the bytes from offset 32 must equal the
		// password. A Version:01 blob is checked by VersionedCipher.verifyBlock against the hash
		// that KeyLookup.resolveHashedName finds in the user table. Any other version, a null blob
		// or any exception gives false.
		if (encryptedSelfKey == null) return false;
		VersionedCipher verDetect = new VersionedCipher();
		String version = verDetect.detectVersion(encryptedSelfKey);
		if (version.equals("Version:00")) {
			PBEKeySpec pbeKeySpec;
			SecretKey pbeKey;
			SecretKeySpec keySpec;

			Cipher cipher;

			try {
				// Derive the key, given password and salt.
				pbeKeySpec = new PBEKeySpec(password.toCharArray(), salt,
						iterationCount, keySize);
				SecretKeyFactory keyFac = SecretKeyFactory
						.getInstance(pbeAlgorithm);
				pbeKey = keyFac.generateSecret(pbeKeySpec);

				keySpec = new SecretKeySpec(pbeKey.getEncoded(), "AES");
				IvParameterSpec ivSpec = new IvParameterSpec(iv);


				// To create a cipher for encryption, you simply specify the algorithm,
				// operation mode, and padding.
				cipher = Cipher.getInstance(cipherTransform);
				cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

				byte[] decSelfKey = cipher.doFinal(encryptedSelfKey);
				// Bytes before offset 32 are the key block and the rest is the password; a
				// decrypted result shorter than 32 bytes throws here and ends in false.
				byte[] decSelfKey2 = new byte[decSelfKey.length-32];
				System.arraycopy(decSelfKey, 32, decSelfKey2, 0, decSelfKey.length-32);
				// now get the password from the decred key.
				if (password.equals(new String(decSelfKey2))) {
					System.arraycopy(decSelfKey, 0, seedA, 0, 16);
                    return true;
				}
			} catch (Exception e1) {
			}
			return false;
		} else if (version.equals("Version:01")) {
			// decrypt the self key with the hashed password.
            VersionedCipher vc = new VersionedCipher();
            byte[] keyTag2 = vc.stripVersionHeader(encryptedSelfKey);

            KeyLookup kl = new KeyLookup();

            // When no scheme matches in the user table, resolveHashedName returns null, and that
            // null is passed on to verifyBlock.
            String keyHash = kl.resolveHashedName(password);
            VersionedCipher vercheck = new VersionedCipher();
            byte[] selfkeypart = vercheck.verifyBlock(keyHash, keyTag2, "com.example.messenger", 16);

            // A non-null part of any other length still returns true but leaves seedA unchanged.
            if (selfkeypart != null) {
                if (selfkeypart.length == 16) {
                    System.arraycopy(selfkeypart, 0, seedA, 0, 16);
                } else if (selfkeypart.length == 33 && selfkeypart[0] == 2) {
                    System.arraycopy(selfkeypart, 1, seedA, 0, 16);
                }
                return true;
			}

			return false;
		} else {
			return false;
		}
	}

	/**
	 * Overwrites localPartB in place with 16 random bytes.
	 */
	public void generateLocalPartB() {
		SecureRandom random = new SecureRandom();
		random.nextBytes(this.localPartB);
	}

	/**
	 * The random bytes only seed the SHA1PRNG inside generateAesKey, and the 16-byte AES key it
	 * returns replaces localPartA. If generation throws, localPartA keeps its previous value.
	 */
	public void generateLocalPartA() {
		byte[] localPartA = new byte[16];
		SecureRandom random = new SecureRandom();
		random.nextBytes(localPartA);

		try {
			this.localPartA = generateAesKey(localPartA, 128);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draws fresh shared seeds and returns the PBE-encrypted blob of seedA, seedB and the
	 * password. The seeds are replaced before anything can fail, so they change even when null is
	 * returned.
	 */
	public byte[] encryptWithNewSeeds(String pwd) {
		try {
			SecureRandom random = new SecureRandom();
			random.nextBytes(this.seedA);
			random = new SecureRandom();
			random.nextBytes(this.seedB);

			PBEKeySpec pbeKeySpec;
			SecretKey pbeKey;
			SecretKeySpec keySpec;

			Cipher cipher;


			// Derive the key, given password and salt.
			pbeKeySpec = new PBEKeySpec(pwd.toCharArray(), salt,
					iterationCount, keySize);
			SecretKeyFactory keyFac = SecretKeyFactory
					.getInstance(pbeAlgorithm);
			pbeKey = keyFac.generateSecret(pbeKeySpec);

			keySpec = new SecretKeySpec(pbeKey.getEncoded(), "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(iv);


			byte[] rkBuf = new byte[32+pwd.getBytes().length];


			System.arraycopy(this.seedA, 0, rkBuf, 0, 16);
			System.arraycopy(this.seedB, 0, rkBuf, 16, 16);

			System.arraycopy(pwd.getBytes(), 0, rkBuf, 32, pwd.getBytes().length);

			// To create a cipher for encryption, you simply specify the algorithm,
			// operation mode, and padding.
			cipher = Cipher.getInstance(cipherTransform);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);


			return cipher.doFinal(rkBuf);
		} catch (Exception ex) {
		}

		return null;
	}

	/**
	 * Uses the same layout as encryptWithNewSeeds, but with the per-instance pending halves, so
	 * the shared seeds are left alone; rotateKeys later turns these halves into a user key.
	 */
	public byte[] encryptWithPendingSeeds(String pwd) {
		SecureRandom random = new SecureRandom();
		random.nextBytes(this.pendingPartA);
		random = new SecureRandom();
		random.nextBytes(this.pendingPartB);
		return this.encryptWithSeeds(pwd, this.pendingPartA, this.pendingPartB);
	}
	
	/**
	 * partA and partB must each hold at least 16 bytes, and only the first 16 of each are used.
	 * Any failure returns null.
	 */
	public byte[] encryptWithSeeds(String pwd, byte[] partA, byte[] partB) {
		try {
			PBEKeySpec pbeKeySpec;
			SecretKey pbeKey;
			SecretKeySpec keySpec;

			Cipher cipher;


			// Derive the key, given password and salt.
			pbeKeySpec = new PBEKeySpec(pwd.toCharArray(), salt,
					iterationCount, keySize);
			SecretKeyFactory keyFac = SecretKeyFactory
					.getInstance(pbeAlgorithm);
			pbeKey = keyFac.generateSecret(pbeKeySpec);

			keySpec = new SecretKeySpec(pbeKey.getEncoded(), "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(iv);


			byte[] rkBuf = new byte[32+pwd.getBytes().length];

			System.arraycopy(partA, 0, rkBuf, 0, 16);
			System.arraycopy(partB, 0, rkBuf, 16, 16);

			System.arraycopy(pwd.getBytes(), 0, rkBuf, 32, pwd.getBytes().length);

			// To create a cipher for encryption, you simply specify the algorithm,
			// operation mode, and padding.
			cipher = Cipher.getInstance(cipherTransform);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);


			return cipher.doFinal(rkBuf);
		} catch (Exception ex) {
		}

		return null;
	}

	/**
	 * Hex-encodes a PBKDF2-HMAC-SHA1 key of len bits, so 128 bits gives 32 hex characters. Returns
	 * null on failure.
	 */
	public String pbkdf2ToHex(String passwd, byte[] salt, int iter, int len) {
		try {
			System.out.println("start pbk");
			PBEKeySpec spec = new PBEKeySpec(passwd.toCharArray(), salt, iter, len);
			SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			SecretKey sk = skf.generateSecret(spec);
			byte[] hash = sk.getEncoded();
			String hashHex = bytesToHex(hash);
			System.out.println("end pbk");
			return hashHex;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the same PBKDF2 key as pbkdf2ToHex, as raw bytes.
	 */
	public byte[] pbkdf2Bytes(String password, byte[] salt, int iter, int len) {
		try {
			System.out.println("start pbk");
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iter, len);
			SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			SecretKey sk = skf.generateSecret(spec);
			byte[] hash = sk.getEncoded();
			System.out.println("end pbk");
			return hash;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Each byte becomes two lowercase hex digits, zero-padded, so 0x0A gives "0a". Null or empty
	 * input returns null.
	 */
	public static String bytesToHex(byte[] data) {
		StringBuilder hexStr =  new StringBuilder("");
		if (data == null || data.length <= 0) return null;
		for (int i = 0; i < data.length; i++) {
			int v = data[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				hexStr.append(0);
			}
			hexStr.append(hv);
		}
		return hexStr.toString();
	}

	public byte[] getKeyByAuthority(int authorityId) {
		return this.getKeyById(String.valueOf(authorityId));
	}
	
	/**
	 * Reads the id from the shared chain. If the chain is missing or lacks the key, it reloads
	 * once for the session's current user, even when the id belongs to another owner. If the key
	 * is still absent after that reload, the error is logged and null is returned.
	 */
	public byte[] getKeyById(String keyId) {
		if (keyChain == null) {
			Logger.logWarn("getAES128Key", "localKeyChain == null, reInitLocalKeys");
			initKeyChain(UserSession.getInstance().getCurrentUserId());

			if (keyChain == null) {
				Logger.logError("getAES128Key", "localKeyChain == null after reinit, failed");
				return null;
			}

			// After a reload caused by a null chain, the key is read once with no further retry.
			byte[] k = keyChain.get(keyId);

			if (k == null) {
				Logger.logError("getAES128Key", "key == null after reinit, failed");
			}
			return k;
		}
		byte[] akey = keyChain.get(keyId);
		if (akey == null) {
			Logger.logWarn("getAES128Key ", "get key return null, reInitLocalKeys");
			initKeyChain(UserSession.getInstance().getCurrentUserId());
			if (keyChain == null) {
				Logger.logError("getAES128Key", "localKeyChain == null after reinit, failed");
				return null;
			}

			byte[] k = keyChain.get(keyId);
			if (k == null) Logger.logError("getAES128Key", "key == null after reinit, failed");
			return k;
		}
		return akey;
	}
	
	/**
	 * Copies a chain key into caller-supplied 16-byte buffers and reports its shape. It returns 1
	 * for a bare 16-byte key (only partA filled), 2 for a marked 33-byte key (both filled), and -1
	 * when the key is missing or has any other form. Buffers are written only when both are
	 * non-null, so passing nulls just queries the shape.
	 */
	public int fetchKeyParts(byte[] partA, byte[] partB, String keyId) {
		byte[] key = this.getKeyById(keyId);
		if (key == null) return -1;
		if (key.length == 16) {
			if (partA != null && partB != null) {
				System.arraycopy(key, 0, partA, 0, 16);
			}
			return 1;
		}
		if (key.length == 33 && key[0] == 2) {
			if (partA != null && partB != null) {
				System.arraycopy(key, 1, partA, 0, 16);
				System.arraycopy(key,17, partB, 0, 16);
			}
			return 2;
		}
		return -1;
	}
	
	/**
	 * Works like fetchKeyParts, except that a 16-byte key gets the MD5 of the fixed string as
	 * partB, the same padding encryptKey applies. Returns -1 if MD5 is unavailable.
	 */
	public int fetchKeyPartsWithMd5(byte[] partA, byte[] partB, String keyId) {
		byte[] key = this.getKeyById(keyId);
		if (key == null) return -1;
		if (key.length == 16) {
			if (partA != null && partB != null) {
				System.arraycopy(key, 0, partA, 0, 16);
				try {
					MessageDigest md = MessageDigest.getInstance("MD5");
					md.update("com.example.messenger".getBytes());
					byte[] md5 =  md.digest();
					System.arraycopy(md5, 0, partB, 0, 16);
				} catch (NoSuchAlgorithmException ex) {
					ex.printStackTrace();
					return -1;
				}
			}
			return 1;
		}
		if (key.length == 33 && key[0] == 2) {
			if (partA != null && partB != null) {
				System.arraycopy(key, 1, partA, 0, 16);
				System.arraycopy(key,17, partB, 0, 16);
			}
			return 2;
		}
		return -1;
	}	

	/**
	 * Returns the number of stored key rows as counted by LocalAesKeyDao.
	 */
	public int getLocalAuthority(Context context) {
		return LocalAesKeyDao.countLocalAesKeys(context);
	}

	/**
	 * Seeds a SHA1PRNG with input and hands it to an AES KeyGenerator; with bits set to 128 the
	 * returned key is 16 bytes.
	 */
	public byte[] generateAesKey(byte[] input, int bits)
			throws NoSuchAlgorithmException {
		KeyGenerator kgen = null;
		kgen = KeyGenerator.getInstance("AES");
		SecureRandom sr = SecureRandom
				.getInstance("SHA1PRNG");
		sr.setSeed(input);
		kgen.init(bits, sr);
		SecretKey skey = kgen.generateKey();
		return skey.getEncoded();
	}

	/**
	 * Loads the chain only when none exists yet, so an existing chain loaded for another authority
	 * is answered from memory as is.
	 */
	public boolean isKeyMissing(int authorityId) {
		if (KeyManager.keyChain == null) this.initKeyChain(authorityId);
		Map<String, byte[]> localKeyChain = KeyManager.keyChain;
		return localKeyChain == null || !localKeyChain.containsKey(String.valueOf(authorityId));
	}

	public void initKeyChain(int authorityId) {
		this.loadKeyChain(authorityId);
	}

	/**
	 * Never overwrites an existing entry, and the key is added only in memory, not to storage.
	 */
	public void putKeyIfAbsent(int authorityId, byte[] key) {
		if (KeyManager.keyChain == null) this.initKeyChain(authorityId);
		if (KeyManager.keyChain != null) {
			String keyId = String.valueOf(authorityId);
			if (!KeyManager.keyChain.containsKey(keyId)) KeyManager.keyChain.put(keyId, key);
		}
	}

	/**
	 * For a Version:00 blob, it decrypts with oldPin, checks that the stored password equals
	 * oldPin, and re-encrypts the same 32-byte key block followed by newPin; a wrong pin or any
	 * exception returns null. For a Version:01 blob, the pins and the blob's contents are not
	 * used: a new bundle of userId and localKeyHash is built and given a version header. Any other
	 * version returns null.
	 */
	public byte[] reencryptKey(String oldPin, String newPin, byte[] encryptedKey, String localKeyHash, int userId) {
		byte[] reEncryptedKey;
		VersionedCipher verDetect = new VersionedCipher();
		String version = verDetect.detectVersion(encryptedKey);
		if (version.equals("Version:00")) {
			PBEKeySpec pbeKeySpec;
			SecretKey pbeKey;
			SecretKeySpec keySpec;

			Cipher cipher;
			SecretKeyFactory keyFac = null;
			try {
				// Derive the key, given password and salt.
				pbeKeySpec = new PBEKeySpec(oldPin.toCharArray(), salt,
						iterationCount, keySize);
				keyFac = SecretKeyFactory
						.getInstance(pbeAlgorithm);
				pbeKey = keyFac.generateSecret(pbeKeySpec);

				keySpec = new SecretKeySpec(pbeKey.getEncoded(), "AES");
				IvParameterSpec ivSpec = new IvParameterSpec(iv);

				// To create a cipher for encryption, you simply specify the algorithm,
				// operation mode, and padding.
				cipher = Cipher.getInstance(cipherTransform);
				cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

				byte[] decSelfKey = cipher.doFinal(encryptedKey);
				byte[] decSelfKey2 = new byte[decSelfKey.length-32];
				System.arraycopy(decSelfKey, 32, decSelfKey2, 0, decSelfKey.length-32);
				// now get the password from the decred key.
				if (oldPin.equals(new String(decSelfKey2))) {

					byte[] rkBuf = new byte[32+newPin.getBytes().length];
					// Only the key block is carried over, so the seeds stay the same and only the
					// password layer changes.
					System.arraycopy(decSelfKey, 0, rkBuf, 0, 32);
					System.arraycopy(newPin.getBytes(), 0, rkBuf, 32, newPin.getBytes().length);

					pbeKeySpec = new PBEKeySpec(newPin.toCharArray(), salt,
							iterationCount, keySize);
					keyFac = SecretKeyFactory
							.getInstance(pbeAlgorithm);
					pbeKey = keyFac.generateSecret(pbeKeySpec);

					keySpec = new SecretKeySpec(pbeKey.getEncoded(), "AES");
					ivSpec = new IvParameterSpec(iv);
					cipher = Cipher.getInstance(cipherTransform);
					cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
					reEncryptedKey = cipher.doFinal(rkBuf);
				} else {
					return null;
				}
			} catch (Exception e1) {
				return null;
			}
		} else if (version.equals("Version:01")) {
			VersionedCipher vc = new VersionedCipher();
			byte[] encryptdata = vc.createCipherBundle(""+userId, localKeyHash, "com.example.messenger", 16).getPayload();
			VersionedCipher vc2 = new VersionedCipher();
			encryptdata = vc2.addVersionHeader(encryptdata);
			return encryptdata;
		} else {
			return null;
		}

		return reEncryptedKey;
	}

}
