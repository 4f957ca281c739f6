/*
 * Tries three password-hash schemes in a fixed order and stops at the first match: DigestUtil's
 * SHA-1 text, the composite from hashWithSalt, then hex MD5. matchHashedKey compares each
 * candidate with a given tag. resolveHashedName and findKeyEntry instead look each candidate up
 * with KexinUserTable.getByPassword, using the session's app context; the first returns the
 * matching hash string and the second the stored FileRecord. All three return null for a null
 * password or when no scheme matches.
 */
package app.crypto2;

import android.content.Context;

import app.telvivex.db.KexinUserTable;
import app.session.UserSession;
import user.profile.FileRecord;
import app.util.TextUtil;

import java.io.UnsupportedEncodingException;

public class KeyLookup {
    /**
     * keyTag must be non-null, since the first equals call is made on it.
     */
    public String matchHashedKey(String password, String keyTag) {
        if (password == null)  return null;

        // Order matters: an earlier scheme that matches wins even when a later one would also
        // match.
        String part0 = new DigestUtil().sha1Text(password.getBytes());
        if (keyTag.equals(part0)) {
            return part0;
        }

        // hashWithSalt returns null if the UTF-8 charset is refused; equals then fails and the MD5
        // scheme is tried next.
        String part1 = this.hashWithSalt(password);
        if (keyTag.equals(part1)) {
            return part1;
        } else {
            byte[] part2 = new Md5Hasher().md5(password.getBytes());
            if (part2 == null) {
                return null;
            }

            String keyName = TextUtil.toHexString(part2);
            if (keyTag.equals(keyName)) {
                return keyName;
            }

            return null;
        }
    }

    public String resolveHashedName(String password) {
        if (password == null)  return null;

        // UserSession must already hold an app context, because every table lookup below is given
        // it.
        Context context = UserSession.getInstance().getAppContext();

        String part0 = new DigestUtil().sha1Text(password.getBytes());
        if (KexinUserTable.getByPassword(part0, context) != null) {
            return part0;
        }

        String part1 = this.hashWithSalt(password);
        if (KexinUserTable.getByPassword(part1, context) != null) {
            return part1;
        } else {
            byte[] part2 = new Md5Hasher().md5(password.getBytes());
            if (part2 == null) {
                return null;
            }

            String keyName = TextUtil.toHexString(part2);
            if (KexinUserTable.getByPassword(keyName, context) != null) {
                return keyName;
            }

            return null;
        }
    }

    public FileRecord findKeyEntry(String password) {
        if (password == null)  return null;

        Context context = UserSession.getInstance().getAppContext();

        String part0 = new DigestUtil().sha1Text(password.getBytes());
        FileRecord entry = KexinUserTable.getByPassword(part0, context);
        if (entry != null) {
            return entry;
        }

        String part1 = this.hashWithSalt(password);
        entry = KexinUserTable.getByPassword(part1, context);
        if (entry != null) {
            return entry;
        } else {
            byte[] part2 = new Md5Hasher().md5(password.getBytes());
            if (part2 == null) {
                return null;
            }

            String keyName = TextUtil.toHexString(part2);
            entry =  KexinUserTable.getByPassword(keyName, context);
            if (entry != null) {
                return entry;
            }

            return null;
        }
    }

    /**
     * A 128-bit PBKDF2-HMAC-SHA1 key is derived from the password with a fixed salt and 1001
     * iterations and rendered as hex. The MD5 hex of the password plus that hex is appended to the
     * encoded SHA-1 of the password. The SHA-1 of that concatenation, encoded the same way, is
     * returned. The result is null only when UTF-8 is refused.
     */
    public String hashWithSalt(String password) {
        String hash = null;
        try {
            KeyManager km = new KeyManager();
            String keyhex = km.pbkdf2ToHex(password, "PBKDF2_SALT_PLACEHOLDER".getBytes("UTF-8"), 1001, 128);

            DigestUtil dig = new DigestUtil();
            String sha = dig.sha1Encoded(password.getBytes());

            Md5Hasher hb = new Md5Hasher();
            String md5 = hb.md5Hex((password + keyhex).getBytes());

            String inte = sha + md5;

            DigestUtil dig2 = new DigestUtil();
            hash = dig2.sha1Encoded(inte.getBytes());

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return hash;
    }


}
