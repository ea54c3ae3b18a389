// Stand-in for the Olm library's OlmUtility (the native Olm library cannot load here).
package org.matrix.olm;

import java.nio.charset.StandardCharsets;
import java.security.Signature;

public class OlmUtility {
    /** Throws unless signature is key's Ed25519 signature of message. */
    public void verifyEd25519Signature(String signature, String key, String message) throws OlmException {
        boolean valid;
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(OlmKeys.ed25519Public(OlmKeys.decode(key)));
            verifier.update(message.getBytes(StandardCharsets.UTF_8));
            valid = verifier.verify(OlmKeys.decode(signature));
        } catch (Exception e) {
            throw new OlmException("BAD_SIGNATURE", e);
        }
        if (!valid) {
            throw new OlmException("BAD_SIGNATURE");
        }
    }
}
