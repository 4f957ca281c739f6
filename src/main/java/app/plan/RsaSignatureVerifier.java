/*
 * Checks an RSA signature made with SHA1withRSA. The Base64 X.509 public key and the Base64
 * signature are decoded, and the data's UTF-8 bytes are verified against them. Any failure, such
 * as a malformed key or bad Base64 text, is logged and returned as false, the same result as a
 * mismatch.
 */
package app.plan;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import app.util.Logger;

public class RsaSignatureVerifier {
    public static boolean verifySignature(String data, String sign, String publicKey) {

        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            byte[] encodedKey = Base64Util.decode((publicKey));

            PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));

            Signature signature = Signature.getInstance("SHA1WithRSA");

            signature.initVerify(pubKey);
            signature.update(data.getBytes("utf-8"));
            byte[] signData = Base64Util.decode(sign);
            return signature.verify(signData);
        } catch (Exception e) {
            Logger.logError("doCheck failed!", e.getMessage());
        }

        return false;
    }
}
