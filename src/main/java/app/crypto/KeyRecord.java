/*
 * Holds encrypted key bytes and the size value LocalCrypto uses to decrypt them.
 */
package app.crypto;

/**
 * 数据库中保存的加密密钥
 * 
 */
public class KeyRecord {
	public int keySize;
	public byte[] encryptedKey;
}
