package com.fenvotor.saltim.db;

/**
 * One other party of a conference call, stored under the call's row id. Saved and loaded through
 * ConferenceParticipantDao.
 */
public final class CallParticipant {

    private Long id;

    /** Row id of the Call this participant took part in. */
    private Long call_id;

    private String jid;

    private String nickname;

    public CallParticipant(Long id, Long call_id, String jid, String nickname) {
        this.id = id;
        this.call_id = call_id;
        this.jid = jid;
        this.nickname = nickname;
    }

    public CallParticipant() {
    }

    public CallParticipant(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCall_id() {
        return call_id;
    }

    public void setCall_id(Long call_id) {
        this.call_id = call_id;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
