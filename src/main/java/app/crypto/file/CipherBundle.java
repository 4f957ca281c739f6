package app.crypto.file;

/**
 * CipherBundle is a package which keeps key, IV and encrypted data
 */
public class CipherBundle {

    public byte[] key;

    public byte[] iv;

    public byte[] payload;

    public byte[] getPayload() {
        return payload;
    }

}
