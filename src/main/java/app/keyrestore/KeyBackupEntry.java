/*
 * One backed-up AES key: key-id parts, size and Base64 RSA-wrapped bytes.
 */
package app.keyrestore;

public class KeyBackupEntry {
    public long uid;
    public int type;
    public int version;
    public String encryptedData;
    public long rowId;
}
