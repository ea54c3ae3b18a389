/*
 * Holds one invitee of a group as a plain value object: the jid, an alias, a state string and
 * whether this entry is the inviter. All four fields carry @Expose, so they are the ones marked
 * for Gson.
 */
package com.fenvotor.saltim.db;

import com.google.gson.annotations.Expose;
import model.Identifiable;

public final class GroupInvitee implements Identifiable<Long>{

    @Expose
    private String jid;

    @Expose
    private String alias;

    @Expose
    private String state;

    @Expose
    private boolean inviter;

    public GroupInvitee(){
    }

    public GroupInvitee(String alias, String jid, String state, boolean inviter){
        this.alias = alias;
        this.jid = jid;
        this.state = state;
        this.inviter = inviter;
    }

    /**
     * No key is kept for an invitee, so this always returns null.
     */
    @Override
    public Long getId() {
        return null;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean getInviter() {
        return inviter;
    }

    public void setInviter(boolean inviter) {
        this.inviter = inviter;
    }
}
