// Stand-in for the Olm library's OlmAccount (the native Olm library cannot load here): real X25519/Ed25519 keys via java.security.
package org.matrix.olm;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Signature;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This device's identity keys (curve25519 for sessions, ed25519 for signing) and its one-time
 * keys. Serializable, so the database stores it as bytes.
 */
public class OlmAccount implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final int MAX_ONE_TIME_KEYS = 100;

    private final byte[] identityPrivate;
    private final byte[] identityPublic;
    private final byte[] signingPrivate;
    private final byte[] signingPublic;
    /** key id -> Base64 public key, oldest first. */
    private final LinkedHashMap<String, String> oneTimePublic = new LinkedHashMap<>();
    /** Base64 public key -> PKCS#8 private key. */
    private final HashMap<String, byte[]> oneTimePrivate = new HashMap<>();
    private final HashSet<String> published = new HashSet<>();
    private int nextKeyId = 1;

    public OlmAccount() throws OlmException {
        try {
            KeyPair identity = OlmKeys.generate("X25519");
            KeyPair signing = OlmKeys.generate("Ed25519");
            identityPrivate = identity.getPrivate().getEncoded();
            identityPublic = OlmKeys.raw(identity.getPublic());
            signingPrivate = signing.getPrivate().getEncoded();
            signingPublic = OlmKeys.raw(signing.getPublic());
        } catch (GeneralSecurityException e) {
            throw new OlmException("account creation failed", e);
        }
    }

    /** {"curve25519": key, "ed25519": key}. */
    public Map<String, String> identityKeys() {
        Map<String, String> keys = new HashMap<>();
        keys.put("curve25519", OlmKeys.encode(identityPublic));
        keys.put("ed25519", OlmKeys.encode(signingPublic));
        return keys;
    }

    /** {"curve25519": {key id: key}} for the keys not yet marked as published. */
    public Map<String, Map<String, String>> oneTimeKeys() {
        Map<String, String> unpublished = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : oneTimePublic.entrySet()) {
            if (!published.contains(entry.getKey())) {
                unpublished.put(entry.getKey(), entry.getValue());
            }
        }
        Map<String, Map<String, String>> keys = new HashMap<>();
        keys.put("curve25519", unpublished);
        return keys;
    }

    /** Adds count keys; beyond the account's limit the oldest keys are dropped. */
    public void generateOneTimeKeys(int count) throws OlmException {
        try {
            for (int i = 0; i < count; i++) {
                KeyPair pair = OlmKeys.generate("X25519");
                String keyId = OlmKeys.encode(ByteBuffer.allocate(4).putInt(nextKeyId++).array());
                String publicKey = OlmKeys.encode(OlmKeys.raw(pair.getPublic()));
                oneTimePublic.put(keyId, publicKey);
                oneTimePrivate.put(publicKey, pair.getPrivate().getEncoded());
            }
        } catch (GeneralSecurityException e) {
            throw new OlmException("one-time key generation failed", e);
        }
        Iterator<Map.Entry<String, String>> oldest = oneTimePublic.entrySet().iterator();
        while (oneTimePublic.size() > MAX_ONE_TIME_KEYS) {
            Map.Entry<String, String> entry = oldest.next();
            oneTimePrivate.remove(entry.getValue());
            published.remove(entry.getKey());
            oldest.remove();
        }
    }

    public void markOneTimeKeysAsPublished() {
        published.addAll(oneTimePublic.keySet());
    }

    /** Drops the one-time key that the inbound session was created from, if still held. */
    public void removeOneTimeKeys(OlmSession session) {
        String publicKey = session.oneTimeKey();
        if (publicKey == null || oneTimePrivate.remove(publicKey) == null) {
            return;
        }
        Iterator<Map.Entry<String, String>> entries = oneTimePublic.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, String> entry = entries.next();
            if (entry.getValue().equals(publicKey)) {
                published.remove(entry.getKey());
                entries.remove();
            }
        }
    }

    /** Base64 Ed25519 signature of message with this account's signing key. */
    public String signMessage(String message) throws OlmException {
        try {
            Signature signer = Signature.getInstance("Ed25519");
            signer.initSign(OlmKeys.privateKey("Ed25519", signingPrivate));
            signer.update(message.getBytes(StandardCharsets.UTF_8));
            return OlmKeys.encode(signer.sign());
        } catch (GeneralSecurityException e) {
            throw new OlmException("signing failed", e);
        }
    }

    byte[] identityPrivate() {
        return identityPrivate;
    }

    byte[] identityPublic() {
        return identityPublic;
    }

    byte[] oneTimePrivate(String publicKey) {
        return oneTimePrivate.get(publicKey);
    }
}
