package app.plan;

import java.util.HashMap;

import app.config2.AppContextHolder;

/**
 * Verifies the signature of calling-plan request parameters.
 */
public class RequestSigner {

    /**
     * Verifies a set of request parameters against a signature.
     *
     * @param userId      user ID
     * @param productIds  product IDs
     * @param trackCode   track code
     * @param signature   signature to check
     * @return true if signature is valid
     */
    public static boolean signRequest(
            long userId,
            String productIds,
            String trackCode,
            String signature) {

        HashMap<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(userId));
        params.put("productIds", productIds);
        // The encoded string depends on these exact key names, including the capitalized
        // "TrackCode". Renaming any key breaks verification.
        params.put("TrackCode", trackCode);

        // The signature is checked against this encoding, not the raw values.
        String sortedParams = ParamMapEncoder.encodeParams(params);
        
        // Verify the signature of the encoded parameters
        return RsaSignatureVerifier.verifySignature(
                sortedParams, signature, AppContextHolder.publicKeyBytes);
    }
}
