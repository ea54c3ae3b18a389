package com.fenvotor.saltim.olm.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The keys this device publishes so that others can open Olm sessions with it: the curve25519
 * identity key signed with the account, the ed25519 fingerprint key and the one-time keys.
 */
public class OlmPreKeyPush {

    @SerializedName("identity_key")
    private final String identityKey;

    @SerializedName("identity_key_signature")
    private final String identityKeySignature;

    @SerializedName("fingerprint_key")
    private final String fingerprintKey;

    @SerializedName("one_time_keys")
    private final List<OlmPreKey> oneTimeKeys;

    public OlmPreKeyPush(String identityKey, String identityKeySignature, String fingerprintKey,
                         List<OlmPreKey> oneTimeKeys) {
        this.identityKey = identityKey;
        this.identityKeySignature = identityKeySignature;
        this.fingerprintKey = fingerprintKey;
        this.oneTimeKeys = oneTimeKeys;
    }
}
