package com.fenvotor.saltim.olm.model;

import com.google.gson.annotations.SerializedName;

/** One signed one-time key of this device's Olm account, as pushed to and fetched from the portal. */
public class OlmPreKey {

    @SerializedName("id")
    private final int id;

    @SerializedName("public_key")
    private final String publicKey;

    @SerializedName("signature")
    private final String signature;

    public OlmPreKey(int id, String publicKey, String signature) {
        this.id = id;
        this.publicKey = publicKey;
        this.signature = signature;
    }

    public int getId() {
        return id;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getSignature() {
        return signature;
    }
}
