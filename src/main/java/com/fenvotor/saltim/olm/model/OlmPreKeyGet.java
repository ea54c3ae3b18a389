package com.fenvotor.saltim.olm.model;

import com.google.gson.annotations.SerializedName;

/**
 * Another device's published keys as the portal hands them out: its identity key with the
 * signature over it, its fingerprint key, and one of its one-time keys.
 */
public class OlmPreKeyGet {

    @SerializedName("identity_key")
    private String identityKey;

    @SerializedName("identity_key_signature")
    private String identityKeySignature;

    @SerializedName("fingerprint_key")
    private String fingerprintKey;

    @SerializedName("one_time_key")
    private OlmPreKey oneTimeKey;

    public String getIdentityKey() {
        return identityKey;
    }

    public String getIdentityKeySignature() {
        return identityKeySignature;
    }

    public String getFingerprintKey() {
        return fingerprintKey;
    }

    public OlmPreKey getOneTimeKey() {
        return oneTimeKey;
    }

    @Override
    public String toString() {
        return "OlmPreKeyGet{identityKey='" + identityKey + "', fingerprintKey='" + fingerprintKey + "'}";
    }
}
