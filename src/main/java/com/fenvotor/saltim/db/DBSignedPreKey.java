/*
 * Holds one signed pre-key record for persistence: a row id, its numeric preKeyId and the record
 * as opaque serialized bytes, with plain getters and setters and no other logic.
 */
package com.fenvotor.saltim.db;

import model.Identifiable;

public final class DBSignedPreKey implements Identifiable<Long> {
    private Long id;

    private Integer preKeyId;
    /**
     * Stored and returned by reference, so a caller that changes the array changes this object's
     * state too.
     */
    private byte[] serializedSignedPreKeyRecord;

    public DBSignedPreKey(Long id, Integer preKeyId,
            byte[] serializedSignedPreKeyRecord) {
        this.id = id;
        this.preKeyId = preKeyId;
        this.serializedSignedPreKeyRecord = serializedSignedPreKeyRecord;
    }

    public DBSignedPreKey() {
    }

    public DBSignedPreKey(Long id) {
        this.id = id;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getPreKeyId() {
        return preKeyId;
    }

    public void setPreKeyId(Integer preKeyId) {
        this.preKeyId = preKeyId;
    }

    public byte[] getSerializedSignedPreKeyRecord() {
        return serializedSignedPreKeyRecord;
    }

    public void setSerializedSignedPreKeyRecord(byte[] serializedSignedPreKeyRecord) {
        this.serializedSignedPreKeyRecord = serializedSignedPreKeyRecord;
    }
}
