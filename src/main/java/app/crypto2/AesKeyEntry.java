package app.crypto2;

/**
 * One row of the local AES key chain ("localaeskey"): the key of ownerId, encrypted (keyBytes)
 * with the key of secondOwnerId, the local authority that loads it.
 */
public class AesKeyEntry {
    public String ownerId;
    public String secondOwnerId;
    public byte[] keyBytes;
}
