// Stand-in for the Olm library's OlmSession (the native Olm library cannot load here): X25519 key agreement, then AES-GCM.
package org.matrix.olm;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Arrays;

/**
 * A session between two accounts. The outbound side agrees a key from its identity key, a fresh
 * ephemeral key and the peer's identity and one-time keys; its messages are pre-key messages
 * (type 0) that carry those public keys until it first decrypts a reply, so the peer can create
 * the matching inbound session from the first message. Serializable, so the database stores it
 * as bytes.
 */
public class OlmSession implements Serializable {
    private static final long serialVersionUID = 1L;
    /** one-time key | sender identity key | ephemeral key. */
    private static final int HEADER_SIZE = 3 * OlmKeys.KEY_SIZE;

    private String sessionId;
    private byte[] key;
    private byte[] preKeyHeader;
    private String oneTimeKey;
    private boolean outbound;
    private boolean received;

    public void initOutboundSession(OlmAccount account, String theirIdentityKey, String theirOneTimeKey) throws OlmException {
        if (account == null || theirIdentityKey == null || theirOneTimeKey == null) {
            throw new OlmException("init outbound session: missing account or key");
        }
        try {
            byte[] identity = OlmKeys.decode(theirIdentityKey);
            byte[] oneTime = OlmKeys.decode(theirOneTimeKey);
            KeyPair ephemeral = OlmKeys.generate("X25519");
            byte[] ephemeralPrivate = ephemeral.getPrivate().getEncoded();
            byte[] header = OlmKeys.concat(oneTime, account.identityPublic(), OlmKeys.raw(ephemeral.getPublic()));
            // The three X25519 secrets are hashed with plain SHA-256, where Olm uses HKDF, and
            // this one key then serves every message in both directions, where Olm ratchets to a
            // new key per message.
            key = OlmKeys.sha256(
                    OlmKeys.agree(account.identityPrivate(), oneTime),
                    OlmKeys.agree(ephemeralPrivate, identity),
                    OlmKeys.agree(ephemeralPrivate, oneTime));
            sessionId = idOf(header);
            preKeyHeader = header;
            outbound = true;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new OlmException("init outbound session failed", e);
        }
    }

    /** Creates the session that a peer's pre-key message (its cipher text) was sent on. */
    public void initInboundSession(OlmAccount account, String preKeyCipherText) throws OlmException {
        if (account == null || preKeyCipherText == null) {
            throw new OlmException("init inbound session: missing account or message");
        }
        byte[] header = headerOf(preKeyCipherText);
        if (header == null) {
            throw new OlmException("BAD_MESSAGE_FORMAT");
        }
        byte[] oneTime = Arrays.copyOfRange(header, 0, OlmKeys.KEY_SIZE);
        byte[] senderIdentity = Arrays.copyOfRange(header, OlmKeys.KEY_SIZE, 2 * OlmKeys.KEY_SIZE);
        byte[] ephemeral = Arrays.copyOfRange(header, 2 * OlmKeys.KEY_SIZE, HEADER_SIZE);
        String oneTimeKey = OlmKeys.encode(oneTime);
        byte[] oneTimePrivate = account.oneTimePrivate(oneTimeKey);
        if (oneTimePrivate == null) {
            throw new OlmException("BAD_MESSAGE_KEY_ID");
        }
        try {
            key = OlmKeys.sha256(
                    OlmKeys.agree(oneTimePrivate, senderIdentity),
                    OlmKeys.agree(account.identityPrivate(), ephemeral),
                    OlmKeys.agree(oneTimePrivate, ephemeral));
            sessionId = idOf(header);
            this.oneTimeKey = oneTimeKey;
            outbound = false;
        } catch (GeneralSecurityException e) {
            throw new OlmException("init inbound session failed", e);
        }
    }

    /** Drops the session's key; a released session can neither encrypt nor decrypt. */
    public void releaseSession() {
        key = null;
    }

    public String sessionIdentifier() {
        return sessionId;
    }

    /** True when the pre-key message was sent on this session. */
    public boolean matchesInboundSession(String preKeyCipherText) {
        byte[] header = preKeyCipherText == null ? null : headerOf(preKeyCipherText);
        return header != null && sessionId != null && sessionId.equals(idOf(header));
    }

    public OlmMessage encryptMessage(String clearMessage) throws OlmException {
        if (key == null) {
            throw new OlmException("session not initialised");
        }
        byte[] sealed;
        try {
            // AES-256-GCM with a random 12-byte nonce, unlike Olm's AES-256-CBC with an
            // HMAC-SHA-256 tag, so these cipher texts cannot be read by the native library.
            sealed = OlmKeys.seal(key, sessionId.getBytes(StandardCharsets.UTF_8), clearMessage.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new OlmException("encryption failed", e);
        }
        OlmMessage message = new OlmMessage();
        if (outbound && !received) {
            message.mType = OlmMessage.MESSAGE_TYPE_PRE_KEY;
            // A bare concatenation of the three raw keys and the sealed bytes, not Olm's versioned
            // pre-key message encoding.
            message.mCipherText = OlmKeys.encode(OlmKeys.concat(preKeyHeader, sealed));
        } else {
            message.mType = OlmMessage.MESSAGE_TYPE_MESSAGE;
            message.mCipherText = OlmKeys.encode(sealed);
        }
        return message;
    }

    public String decryptMessage(OlmMessage message) throws OlmException {
        if (key == null) {
            throw new OlmException("session not initialised");
        }
        if (message == null || message.mCipherText == null) {
            throw new OlmException("BAD_MESSAGE_FORMAT");
        }
        byte[] bytes;
        try {
            bytes = OlmKeys.decode(message.mCipherText);
        } catch (IllegalArgumentException e) {
            throw new OlmException("BAD_MESSAGE_FORMAT", e);
        }
        if (message.mType == OlmMessage.MESSAGE_TYPE_PRE_KEY) {
            if (bytes.length < HEADER_SIZE || !sessionId.equals(idOf(Arrays.copyOfRange(bytes, 0, HEADER_SIZE)))) {
                throw new OlmException("BAD_MESSAGE_KEY_ID");
            }
            bytes = Arrays.copyOfRange(bytes, HEADER_SIZE, bytes.length);
        }
        try {
            byte[] plain = OlmKeys.open(key, sessionId.getBytes(StandardCharsets.UTF_8), bytes);
            received = true;
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new OlmException("BAD_MESSAGE_MAC", e);
        }
    }

    String oneTimeKey() {
        return oneTimeKey;
    }

    private static byte[] headerOf(String preKeyCipherText) {
        try {
            byte[] bytes = OlmKeys.decode(preKeyCipherText);
            return bytes.length > HEADER_SIZE ? Arrays.copyOfRange(bytes, 0, HEADER_SIZE) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String idOf(byte[] header) {
        try {
            return OlmKeys.encode(OlmKeys.sha256(header));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
