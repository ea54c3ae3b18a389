/*
 * Holds one pre-key record for persistence: a database row id, the numeric preKeyId, the owning
 * userJid, the record as opaque serialized bytes, and a flag for whether it has been shared. It is
 * a plain data holder with no logic, and every getter returns the stored value or reference as is.
 */
package com.fenvotor.saltim.db;

import model.Identifiable;

public final class DBPreKey implements Identifiable<Long> {

    private Long id;

    private Integer preKeyId;
    private String userJid;
    /**
     * The array is stored and returned by reference, not copied.
     */
    private byte[] serializedPreKeyRecord;

    /**
     * Boxed, so it is null until set, as after the no-argument constructor.
     */
    private Boolean hasBeenShared;

    public DBPreKey(Long id, Integer preKeyId, String userJid,
            byte[] serializedPreKeyRecord, Boolean hasBeenShared) {
        this.id = id;
        this.preKeyId = preKeyId;
        this.userJid = userJid;
        this.serializedPreKeyRecord = serializedPreKeyRecord;
        this.hasBeenShared = hasBeenShared;
    }

    public DBPreKey() {
    }

    public DBPreKey(Long id) {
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

    public byte[] getSerializedPreKeyRecord() {
        return serializedPreKeyRecord;
    }

    public void setSerializedPreKeyRecord(byte[] serializedPreKeyRecord) {
        this.serializedPreKeyRecord = serializedPreKeyRecord;
    }

    public Boolean getHasBeenShared() {
        return hasBeenShared;
    }

    public void setHasBeenShared(Boolean hasBeenShared) {
        this.hasBeenShared = hasBeenShared;
    }

    public String getUserJid() {
        return userJid;
    }

    public void setUserJid(String userJid) {
        this.userJid = userJid;
    }
}
