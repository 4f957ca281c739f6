/*
 * Wraps a native AES helper in byte-array methods that log problems and return null instead of
 * throwing. The direct methods take a key from the caller. The ByKey methods look up key parts by
 * type name through KeyManager, treat "TempKey" as a fixed derived key, and choose a plain or
 * split call from the key type that KeyManager reports. Split calls in modes 1 to 3 share the
 * static ivBuffer, so their results depend on the order of earlier calls from any instance.
 */
package app.crypto2;

import ws.cysano.im.model.local_crypto.NativeAESCrypto;

import app.session.FileLog;
import app.util.Logger;

public class AesCrypto {
	public NativeAESCrypto nativeCrypto;

	public AesCrypto() {
		nativeCrypto = new NativeAESCrypto();
	}

	/**
	 * Shared by every instance and by both encrypt and decrypt. Modes 1 and 2 write the last 16
	 * bytes of a ciphertext here, and modes 2 and 3 read it as the iv, so interleaved calls from
	 * different callers change each other's results.
	 */
	public static byte[] ivBuffer = new byte[16];

	/**
	 * Returns null for a null or empty src, for a null key, or when the native call throws. A
	 * zero-length key passes the check.
	 */
	public byte[] encryptEcb(byte[] src, byte[] key) {
		byte[] encryptSource = null;
		if (src == null || src.length == 0) {
			Logger.logError("encrypt", "src empty!");
			FileLog.logStackTrace();
			return encryptSource;
		}
		if (key == null) {
			Logger.logError("encrypt", "key empty!");
			FileLog.logStackTrace();
			return encryptSource;
		}

		try {
			encryptSource = nativeCrypto.encrypt(src, src.length, key, key.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encryptSource;
	}

	public byte[] decryptEcb(byte[] encryptedData, byte[] key) {
		byte[] decryptedResult = null;
		if (encryptedData == null || encryptedData.length == 0) {
			Logger.logError("decrypt", "encrypted data empty!");
			FileLog.logStackTrace();
			return decryptedResult;
		}
		if (key == null) {
			Logger.logError("decrypt", "key empty!");
			FileLog.logStackTrace();
			return decryptedResult;
		}

		try {
			decryptedResult = nativeCrypto.decrypt(encryptedData, encryptedData.length, key,
					key.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decryptedResult;
	}

	/**
	 * Mode 4 falls to the default branch: the iv comes from part1 with needIv true, and ivBuffer
	 * is neither read nor written.
	 */
	public byte[] encryptByKey(byte[] src, String type) {
		return encryptByKeyMode(src, type, 4);
	}

	// Encryption mode.
	// 1 = normal encryption, need setting random iv.
	// 2 = split encryption, first time.
	// 3 = split encryption, for normal.
	// 4 = split encryption, get iv from last encrypt time.(default)
	public byte[] encryptByKeyMode(byte[] src, String type, int mode) {
		byte[] encryptSource = null;
		if (src == null || src.length == 0) {
			Logger.logError("encrypt", "src empty!");
			FileLog.logStackTrace();
			return encryptSource;
		}

		// type must not be null, because it is used before the try. The match ignores case and
		// skips KeyManager and mode entirely.
		if (type.equalsIgnoreCase("TempKey")) {
			return encryptTempKey(src);
		}

		try {

			byte[] part0 = new byte[16];
			byte[] part1 = new byte[16];
			KeyManager keyManager = new KeyManager();
			// keyType -1 returns null, 1 uses only part0 as a plain key, and 2 uses part0 as the
			// key with the chosen iv. Any other value leaves the result null.
			int keyType = keyManager.fetchKeyParts(part0, part1, type);
			if (keyType == -1) {
				return null;
			} else if (keyType == 1) {
				encryptSource = nativeCrypto.encrypt(src, src.length, part0, part0.length);
			} else if (keyType == 2) {
				byte[] iv = part1;
				boolean needIv = false;
				switch (mode) {
				case 1:
					needIv = false;
					break;
				case 2:
					iv = ivBuffer;
					needIv = false;
					break;

				case 3:
					iv = ivBuffer;
					needIv = true;
					break;
				default:
					needIv = true;
					break;
				}

				encryptSource = nativeCrypto.CBCSplitEncrypt(src, src.length, iv, part0,
						part0.length, needIv);

				// For example, a 48-byte ciphertext copies bytes 32 to 47 into ivBuffer, so a
				// following mode 2 or 3 call chains from it. Mode 3 does not update it.
				if (mode == 1 || mode == 2)
					System.arraycopy(encryptSource, encryptSource.length - ivBuffer.length, ivBuffer,
							0, ivBuffer.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("AES_CRYPTO", "encrypt failed!");
		}

		return encryptSource;
	}

	public byte[] decryptByKey(byte[] encryptedData, String type) {
		return decryptByKeyMode(encryptedData, type, 4);
	}

	public byte[] decryptByKeyMode(byte[] encryptedData, String type, int mode) {
		byte[] decryptedResult = null;
		if (encryptedData == null || encryptedData.length == 0) {
			Logger.logError("decrypt", "encrypted data empty!");
			FileLog.logStackTrace();
			return decryptedResult;
		}

		if (type.equalsIgnoreCase("TempKey")) {
			return decryptTempKey(encryptedData);
		}

		try {

			byte[] part0 = new byte[16];
			byte[] part1 = new byte[16];
			KeyManager keyManager = new KeyManager();

			int keyType = keyManager.fetchKeyParts(part0, part1, type);
			if (keyType == -1) {
				return null;
			} else if (keyType == 1) {
				decryptedResult = nativeCrypto.decrypt(encryptedData, encryptedData.length, part0,
						part0.length);
			} else if (keyType == 2) {
				byte[] iv = part1;
				boolean needIv = false;
				switch (mode) {
				case 1:
					needIv = false;
					break;
				case 2:
					iv = ivBuffer;
					needIv = false;
					break;

				case 3:
					iv = ivBuffer;
					needIv = true;
					break;

				default:
					needIv = true;
					break;
				}

				decryptedResult = nativeCrypto.CBCSplitDecrypt(encryptedData,
						encryptedData.length, iv, part0, part0.length, needIv);
				// Copies from the input ciphertext, not the plaintext, so decryption chains from
				// the same bytes that the matching encrypt call stored.
				if (mode == 1 || mode == 2)
					System.arraycopy(encryptedData, encryptedData.length - ivBuffer.length,
							ivBuffer, 0, ivBuffer.length);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("AES_CRYPTO", "decrypt failed!");
		}

		return decryptedResult;
	}

	/**
	 * Gets its key from KeyManager.deriveFixedKey on every call.
	 */
	public byte[] encryptTempKey(byte[] src) {
		return encryptEcb(src, KeyManager.deriveFixedKey());
	}

	public byte[] decryptTempKey(byte[] encryptedData) {
		return decryptEcb(encryptedData, KeyManager.deriveFixedKey());
	}

	/**
	 * part0 goes into the third argument, the slot that encryptByKeyMode fills with its iv, and
	 * part1 is the key. Only part1 is null-checked.
	 */
	public byte[] encryptSplit(byte[] src, byte[] part0, byte[] part1, boolean needIv) {
		byte[] encryptSplitSource = null;
		if (src == null || src.length == 0) {
			Logger.logError("encrypt", "src empty!");
			FileLog.logStackTrace();
			return encryptSplitSource;
		}
		if (part1 == null) {
			Logger.logError("encrypt", "key empty!");
			FileLog.logStackTrace();
			return encryptSplitSource;
		}

		try {
			encryptSplitSource = nativeCrypto.CBCSplitEncrypt(src, src.length, part0, part1,
					part1.length, needIv);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encryptSplitSource;
	}

	/**
	 * Uses the same argument order and guards as encryptSplit.
	 */
	public byte[] decryptSplit(byte[] encryptedData, byte[] part0, byte[] part1, boolean needIv) {
		byte[] decryptSplitResult = null;
		if (encryptedData == null || encryptedData.length == 0) {
			Logger.logError("decrypt", "encrypted data empty!");
			FileLog.logStackTrace();
			return decryptSplitResult;
		}
		if (part1 == null) {
			Logger.logError("decrypt", "key empty!");
			FileLog.logStackTrace();
			return decryptSplitResult;
		}

		try {
			decryptSplitResult = nativeCrypto.CBCSplitDecrypt(encryptedData, encryptedData.length,
					part0, part1, part1.length, needIv);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decryptSplitResult;
	}
}
