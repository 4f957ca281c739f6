package app.config2;

/**
 * Positions of the parts of a secure cookie / cloud key info, a "."-separated record:
 * version, iterations, key, algorithm, salt, encrypted key (and, in a reset cookie, the
 * encrypted location), e.g. "version1.200.&lt;key&gt;.algver1.&lt;salt&gt;.&lt;encrypted key&gt;".
 * The screens name the same positions in their own words.
 */
public class KeyInfoIndex {
    public static final int VERSION = 0;
    public static final int ALG_VERSION = VERSION;
    public static final int ITERATIONS = 1;
    public static final int USER_KEY = 2;
    public static final int CLOUD_KEY = USER_KEY;
    public static final int ALGORITHM = 3;
    public static final int SALT = 4;
    public static final int saltIndex = SALT;
    public static final int ENCRYPTED_KEY = 5;
    public static final int ENCRYPTED_SEED = ENCRYPTED_KEY;
    public static final int encryptedKeyIndex = ENCRYPTED_KEY;
}
