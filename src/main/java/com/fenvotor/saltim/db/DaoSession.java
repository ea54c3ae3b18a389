/*
 * Builds one greenDAO session over a database. For each of eighteen DAO classes it copies the
 * config from a shared map, gives the copy an identity scope of the requested type, builds the DAO
 * with that config and this session, and registers the DAO under its entity class. Entities loaded
 * through these DAOs can use the session to reach other DAOs, as Group2 does for its member and
 * message lists. clear() empties every identity scope at once, and the getters hand out the single
 * DAO instance built for each table.
 */
package com.fenvotor.saltim.db;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;

import java.util.Map;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * All config and DAO fields are final and set once in the constructor, so the DAOs and their
 * caches live as long as this session object.
 */
public final class DaoSession extends AbstractDaoSession {

    /**
     * One config per table, each a new object copied in the constructor. initIdentityScope is
     * called on that copy, so the cache it holds belongs to this session alone and the configs in
     * the shared map are left as they were.
     */
    private final DaoConfig attachmentDaoConfig;
    private final DaoConfig broadcastMessageDaoConfig;
    private final DaoConfig callDaoConfig;
    private final DaoConfig conferenceParticipantDaoConfig;
    private final DaoConfig contactDaoConfig;
    private final DaoConfig dBPreKeyDaoConfig;
    private final DaoConfig dBSignedPreKeyDaoConfig;
    private final DaoConfig groupDaoConfig;
    private final DaoConfig groupMemberDaoConfig;
    private final DaoConfig guestDaoConfig;
    private final DaoConfig invitesDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig messageStatusDaoConfig;
    private final DaoConfig oLMAccountRecordDaoConfig;
    private final DaoConfig oLMSessionRecordDaoConfig;
    private final DaoConfig receiptDaoConfig;
    private final DaoConfig rosterCircleDaoConfig;
    private final DaoConfig unsentStanzaDaoConfig;

    /**
     * Each DAO is built once, with its own config and a reference back to this session; the
     * getters below return these same instances.
     */
    private final AttachmentDao attachmentDao;
    private final BroadcastMessageDao broadcastMessageDao;
    private final CallDao callDao;
    private final ConferenceParticipantDao conferenceParticipantDao;
    private final ContactDao contactDao;
    private final DBPreKeyDao dBPreKeyDao;
    private final DBSignedPreKeyDao dBSignedPreKeyDao;
    private final GroupDao groupDao;
    private final GroupMemberDao groupMemberDao;
    private final GuestDao guestDao;
    private final InvitesDao invitesDao;
    private final MessageDao messageDao;
    private final MessageStatusDao messageStatusDao;
    private final OLMAccountRecordDao oLMAccountRecordDao;
    private final OLMSessionRecordDao oLMSessionRecordDao;
    private final ReceiptDao receiptDao;
    private final RosterCircleDao rosterCircleDao;
    private final UnsentStanzaDao unsentStanzaDao;

    /**
     * The map must hold an entry for each of the eighteen DAO classes looked up below; its entries
     * serve only as templates to copy from. identityScopeType is applied to every copy alike, so
     * all tables in one session share one caching mode, for example Session mode, where loading
     * the same key twice returns the same object.
     */
    public DaoSession(Database db, IdentityScopeType identityScopeType, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig> daoConfigMap) {
        super(db);

        // Copy first, then initIdentityScope: the DAO built further down takes this config, so
        // each pair of lines must run before that DAO is constructed.
        attachmentDaoConfig = new DaoConfig(daoConfigMap.get(AttachmentDao.class));
        attachmentDaoConfig.initIdentityScope(identityScopeType);

        broadcastMessageDaoConfig = new DaoConfig(daoConfigMap.get(BroadcastMessageDao.class));
        broadcastMessageDaoConfig.initIdentityScope(identityScopeType);

        callDaoConfig = new DaoConfig(daoConfigMap.get(CallDao.class));
        callDaoConfig.initIdentityScope(identityScopeType);

        conferenceParticipantDaoConfig = new DaoConfig(daoConfigMap.get(ConferenceParticipantDao.class));
        conferenceParticipantDaoConfig.initIdentityScope(identityScopeType);

        contactDaoConfig = new DaoConfig(daoConfigMap.get(ContactDao.class));
        contactDaoConfig.initIdentityScope(identityScopeType);

        dBPreKeyDaoConfig = new DaoConfig(daoConfigMap.get(DBPreKeyDao.class));
        dBPreKeyDaoConfig.initIdentityScope(identityScopeType);

        dBSignedPreKeyDaoConfig = new DaoConfig(daoConfigMap.get(DBSignedPreKeyDao.class));
        dBSignedPreKeyDaoConfig.initIdentityScope(identityScopeType);

        groupDaoConfig = new DaoConfig(daoConfigMap.get(GroupDao.class));
        groupDaoConfig.initIdentityScope(identityScopeType);

        groupMemberDaoConfig = new DaoConfig(daoConfigMap.get(GroupMemberDao.class));
        groupMemberDaoConfig.initIdentityScope(identityScopeType);

        guestDaoConfig = new DaoConfig(daoConfigMap.get(GuestDao.class));
        guestDaoConfig.initIdentityScope(identityScopeType);

        invitesDaoConfig = new DaoConfig(daoConfigMap.get(InvitesDao.class));
        invitesDaoConfig.initIdentityScope(identityScopeType);

        messageDaoConfig = new DaoConfig(daoConfigMap.get(MessageDao.class));
        messageDaoConfig.initIdentityScope(identityScopeType);

        messageStatusDaoConfig = new DaoConfig(daoConfigMap.get(MessageStatusDao.class));
        messageStatusDaoConfig.initIdentityScope(identityScopeType);

        oLMAccountRecordDaoConfig = new DaoConfig(daoConfigMap.get(OLMAccountRecordDao.class));
        oLMAccountRecordDaoConfig.initIdentityScope(identityScopeType);

        oLMSessionRecordDaoConfig = new DaoConfig(daoConfigMap.get(OLMSessionRecordDao.class));
        oLMSessionRecordDaoConfig.initIdentityScope(identityScopeType);

        receiptDaoConfig = new DaoConfig(daoConfigMap.get(ReceiptDao.class));
        receiptDaoConfig.initIdentityScope(identityScopeType);

        rosterCircleDaoConfig = new DaoConfig(daoConfigMap.get(RosterCircleDao.class));
        rosterCircleDaoConfig.initIdentityScope(identityScopeType);

        unsentStanzaDaoConfig = new DaoConfig(daoConfigMap.get(UnsentStanzaDao.class));
        unsentStanzaDaoConfig.initIdentityScope(identityScopeType);

        // Each DAO receives this session as well as its config, which ties it to this session. A
        // DAO added here also needs a config field above, a registerDao call below and a clearIdentityScope() call
        // in clear().
        attachmentDao = new AttachmentDao(attachmentDaoConfig, this);
        broadcastMessageDao = new BroadcastMessageDao(broadcastMessageDaoConfig, this);
        callDao = new CallDao(callDaoConfig, this);
        conferenceParticipantDao = new ConferenceParticipantDao(conferenceParticipantDaoConfig, this);
        contactDao = new ContactDao(contactDaoConfig, this);
        dBPreKeyDao = new DBPreKeyDao(dBPreKeyDaoConfig, this);
        dBSignedPreKeyDao = new DBSignedPreKeyDao(dBSignedPreKeyDaoConfig, this);
        groupDao = new GroupDao(groupDaoConfig, this);
        groupMemberDao = new GroupMemberDao(groupMemberDaoConfig, this);
        guestDao = new GuestDao(guestDaoConfig, this);
        invitesDao = new InvitesDao(invitesDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        messageStatusDao = new MessageStatusDao(messageStatusDaoConfig, this);
        oLMAccountRecordDao = new OLMAccountRecordDao(oLMAccountRecordDaoConfig, this);
        oLMSessionRecordDao = new OLMSessionRecordDao(oLMSessionRecordDaoConfig, this);
        receiptDao = new ReceiptDao(receiptDaoConfig, this);
        rosterCircleDao = new RosterCircleDao(rosterCircleDaoConfig, this);
        unsentStanzaDao = new UnsentStanzaDao(unsentStanzaDaoConfig, this);

        // Maps entity classes to DAOs so the class-keyed methods inherited from AbstractDaoSession
        // find the right DAO. Several entity classes differ from their DAO's name: CallParticipant
        // goes to ConferenceParticipantDao, GroupInvitee to GuestDao, Invite to InvitesDao, Circle
        // to RosterCircleDao, Group2 to GroupDao and Message2 to MessageDao. Generic lookups must
        // pass these entity classes.
        registerDao(Attachment.class, attachmentDao);
        registerDao(BroadcastMessage.class, broadcastMessageDao);
        registerDao(Call.class, callDao);
        registerDao(CallParticipant.class, conferenceParticipantDao);
        registerDao(Contact.class, contactDao);
        registerDao(DBPreKey.class, dBPreKeyDao);
        registerDao(DBSignedPreKey.class, dBSignedPreKeyDao);
        registerDao(Group2.class, groupDao);
        registerDao(GroupMember.class, groupMemberDao);
        registerDao(GroupInvitee.class, guestDao);
        registerDao(Invite.class, invitesDao);
        registerDao(Message2.class, messageDao);
        registerDao(MessageStatus.class, messageStatusDao);
        registerDao(OlmAccountRecord.class, oLMAccountRecordDao);
        registerDao(OlmSessionRecord.class, oLMSessionRecordDao);
        registerDao(Receipt.class, receiptDao);
        registerDao(Circle.class, rosterCircleDao);
        registerDao(UnsentStanza.class, unsentStanzaDao);
    }
    
    /**
     * Drops the cached entities of every table, so the next load of any key reads a fresh row
     * instead of returning an instance held from earlier; objects already handed out keep their
     * values. Each config created in the constructor must be cleared here, or that table keeps its
     * old entries.
     */
    public void clear() {
        attachmentDaoConfig.clearIdentityScope();
        broadcastMessageDaoConfig.clearIdentityScope();
        callDaoConfig.clearIdentityScope();
        conferenceParticipantDaoConfig.clearIdentityScope();
        contactDaoConfig.clearIdentityScope();
        dBPreKeyDaoConfig.clearIdentityScope();
        dBSignedPreKeyDaoConfig.clearIdentityScope();
        groupDaoConfig.clearIdentityScope();
        groupMemberDaoConfig.clearIdentityScope();
        guestDaoConfig.clearIdentityScope();
        invitesDaoConfig.clearIdentityScope();
        messageDaoConfig.clearIdentityScope();
        messageStatusDaoConfig.clearIdentityScope();
        oLMAccountRecordDaoConfig.clearIdentityScope();
        oLMSessionRecordDaoConfig.clearIdentityScope();
        receiptDaoConfig.clearIdentityScope();
        rosterCircleDaoConfig.clearIdentityScope();
        unsentStanzaDaoConfig.clearIdentityScope();
    }

    public AttachmentDao getAttachmentDao() {
        return attachmentDao;
    }

    public BroadcastMessageDao getBroadcastMessageDao() {
        return broadcastMessageDao;
    }

    public CallDao getCallDao() {
        return callDao;
    }

    public ConferenceParticipantDao getConferenceParticipantDao() {
        return conferenceParticipantDao;
    }

    public ContactDao getContactDao() {
        return contactDao;
    }

    public DBPreKeyDao getDBPreKeyDao() {
        return dBPreKeyDao;
    }

    public DBSignedPreKeyDao getDBSignedPreKeyDao() {
        return dBSignedPreKeyDao;
    }

    /**
     * Group2.__setDaoSession takes this DAO as its myDao, and the group's delete(), refresh() and
     * update() calls go through it.
     */
    public GroupDao getGroupDao() {
        return groupDao;
    }

    /**
     * Group2.getMembers() queries through this DAO the first time its member list is read.
     */
    public GroupMemberDao getGroupMemberDao() {
        return groupMemberDao;
    }

    public GuestDao getGuestDao() {
        return guestDao;
    }

    public InvitesDao getInvitesDao() {
        return invitesDao;
    }

    /**
     * Group2.getMessages() uses this DAO to fill its message list on first access.
     */
    public MessageDao getMessageDao() {
        return messageDao;
    }

    public MessageStatusDao getMessageStatusDao() {
        return messageStatusDao;
    }

    public OLMAccountRecordDao getOLMAccountRecordDao() {
        return oLMAccountRecordDao;
    }

    public OLMSessionRecordDao getOLMSessionRecordDao() {
        return oLMSessionRecordDao;
    }

    public ReceiptDao getReceiptDao() {
        return receiptDao;
    }

    public RosterCircleDao getRosterCircleDao() {
        return rosterCircleDao;
    }

    public UnsentStanzaDao getUnsentStanzaDao() {
        return unsentStanzaDao;
    }

}
