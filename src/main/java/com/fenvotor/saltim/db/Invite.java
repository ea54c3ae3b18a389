/*
 * Stores invitations as greenDAO rows and offers static helpers that read and write them through
 * DatabaseManager's invites DAO. An invite is found by its contact point, and the verified and
 * incoming flags split invites into the unverified incoming and unverified sent lists. Callers
 * save new or changed invites with save or update, and delete them by contact point with remove.
 */
package com.fenvotor.saltim.db;

import java.util.List;

import model.Identifiable;
import org.greenrobot.greendao.query.QueryBuilder;

public final class  Invite implements Identifiable<Long>{

    private Long id;

    private String contact_point;

    private String original_contact_point;

    private String alias;

    private Boolean verified;

    private Integer invite_type;

    private Boolean incoming;

    public Invite(Long id, String contact_point, String original_contact_point,
            String alias, Boolean verified, Integer invite_type,
            Boolean incoming) {
        this.id = id;
        this.contact_point = contact_point;
        this.original_contact_point = original_contact_point;
        this.alias = alias;
        this.verified = verified;
        this.invite_type = invite_type;
        this.incoming = incoming;
    }

    public Invite() {
    }

    public Invite(Long id) {
        this.id = id;
    }

    @Override
    public Long getId() {
        return id;
    }

    /**
     * insertOrReplace overwrites any row with the same id, so saving an invite that already has an
     * id updates it. The same object is returned.
     */
    public static Invite save(Invite invite) {
        DatabaseManager.getInvitesDao().insertOrReplace(invite);
        return invite;
    }

    public static void update(Invite invite) { DatabaseManager.getInvitesDao().update(invite); }

    /**
     * Despite the plural name, returns one invite or null; greenDAO's unique() throws if several
     * rows share the contact point.
     */
    public static Invite getInvitesForJid(String contactPoint) {
        QueryBuilder invitesQueryBuilder = DatabaseManager.getInvitesDao().queryBuilder();
        // adds the condition to the query's where clause
        invitesQueryBuilder.where(InvitesDao.Properties.Contact_point.eq(contactPoint));
        // single result of the query
        return (Invite) invitesQueryBuilder.unique();
    }

    public static List<Invite> getUnverifiedIncomingInvites(){
        QueryBuilder invitesQueryBuilder = DatabaseManager.getInvitesDao().queryBuilder();
        // Successive where calls are combined with AND, so only rows with verified false and
        // incoming true match.
        invitesQueryBuilder.where(InvitesDao.Properties.Verified.eq(false));
        invitesQueryBuilder.where(InvitesDao.Properties.Incoming.eq(true));
        // all results of the query
        return invitesQueryBuilder.list();
    }

    public static List<Invite> getUnverifiedSentInvites(){
        QueryBuilder invitesQueryBuilder = DatabaseManager.getInvitesDao().queryBuilder();
        invitesQueryBuilder.where(InvitesDao.Properties.Verified.eq(false));
        invitesQueryBuilder.where(InvitesDao.Properties.Incoming.eq(false));
        return invitesQueryBuilder.list();
    }

    public static List<Invite> getAllInvites(){
        return DatabaseManager.getInvitesDao().loadAll();
    }

    /**
     * Loads every invite and deletes only the first whose contact point matches; later duplicates
     * stay. Each stored invite needs a non-null contact point, or equals is called on null and
     * throws.
     */
    public static void remove(String contactPoint) {
        List<Invite> invites = getAllInvites();
        for(Invite invite : invites){
            if(invite.getContact_point().equals(contactPoint)){
                DatabaseManager.getInvitesDao().delete(invite);
                break;
            }
        }
    }

    public String getContact_point() {
        return this.contact_point;
    }

    public void setContact_point(String contact_point) {
        this.contact_point = contact_point;
    }

    public String getAlias() {
        return this.alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Boolean getVerified() {
        return this.verified;
    }

    public void setVerified(Boolean verified) {
        this.verified = verified;
    }

    public Integer getInvite_type() {
        return this.invite_type;
    }

    public void setInvite_type(Integer invite_type) {
        this.invite_type = invite_type;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOriginal_contact_point() {
        return this.original_contact_point;
    }

    public void setOriginal_contact_point(String original_contact_point) {
        this.original_contact_point = original_contact_point;
    }

    public Boolean getIncoming() {
        return this.incoming;
    }

    public void setIncoming(Boolean incoming) {
        this.incoming = incoming;
    }

}
