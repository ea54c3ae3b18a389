package com.fenvotor.saltim.db;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;

import java.util.Map;

/**
 * Per-database session that owns one config object and one DAO for each of the eighteen entity
 * tables. All of them are final and set up in the constructor, so a session never swaps a DAO
 * after it is built.
 */
public final class DaoSession extends AbstractDaoSession {

    private final xh.a_2 attachmentDaoConfig;
    private final xh.a_2 broadcastMessageDaoConfig;
    private final xh.a_2 callDaoConfig;
    private final xh.a_2 conferenceParticipantDaoConfig;
    private final xh.a_2 contactDaoConfig;
    private final xh.a_2 dBPreKeyDaoConfig;
    private final xh.a_2 dBSignedPreKeyDaoConfig;
    private final xh.a_2 groupDaoConfig;
    private final xh.a_2 groupMemberDaoConfig;
    private final xh.a_2 guestDaoConfig;
    private final xh.a_2 invitesDaoConfig;
    private final xh.a_2 messageDaoConfig;
    private final xh.a_2 messageStatusDaoConfig;
    private final xh.a_2 oLMAccountRecordDaoConfig;
    private final xh.a_2 oLMSessionRecordDaoConfig;
    private final xh.a_2 receiptDaoConfig;
    private final xh.a_2 rosterCircleDaoConfig;
    private final xh.a_2 unsentStanzaDaoConfig;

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

    public DaoSession(Database db, wh.d_2 identityScopeType, Map<Class<? extends AbstractDao<?, ?>>,
            xh.a_2> daoConfigMap) {
        super(db);

        // The map must hold an entry under each DAO class named below. Every config is built and
        // given identityScopeType before any DAO is created, so each DAO receives a config that is
        // already set up.
        attachmentDaoConfig = new xh.a_2(daoConfigMap.get(AttachmentDao.class));
        attachmentDaoConfig.c(identityScopeType);

        broadcastMessageDaoConfig = new xh.a_2(daoConfigMap.get(BroadcastMessageDao.class));
        broadcastMessageDaoConfig.c(identityScopeType);

        callDaoConfig = new xh.a_2(daoConfigMap.get(CallDao.class));
        callDaoConfig.c(identityScopeType);

        conferenceParticipantDaoConfig = new xh.a_2(daoConfigMap.get(ConferenceParticipantDao.class));
        conferenceParticipantDaoConfig.c(identityScopeType);

        contactDaoConfig = new xh.a_2(daoConfigMap.get(ContactDao.class));
        contactDaoConfig.c(identityScopeType);

        dBPreKeyDaoConfig = new xh.a_2(daoConfigMap.get(DBPreKeyDao.class));
        dBPreKeyDaoConfig.c(identityScopeType);

        dBSignedPreKeyDaoConfig = new xh.a_2(daoConfigMap.get(DBSignedPreKeyDao.class));
        dBSignedPreKeyDaoConfig.c(identityScopeType);

        groupDaoConfig = new xh.a_2(daoConfigMap.get(GroupDao.class));
        groupDaoConfig.c(identityScopeType);

        groupMemberDaoConfig = new xh.a_2(daoConfigMap.get(GroupMemberDao.class));
        groupMemberDaoConfig.c(identityScopeType);

        guestDaoConfig = new xh.a_2(daoConfigMap.get(GuestDao.class));
        guestDaoConfig.c(identityScopeType);

        invitesDaoConfig = new xh.a_2(daoConfigMap.get(InvitesDao.class));
        invitesDaoConfig.c(identityScopeType);

        messageDaoConfig = new xh.a_2(daoConfigMap.get(MessageDao.class));
        messageDaoConfig.c(identityScopeType);

        messageStatusDaoConfig = new xh.a_2(daoConfigMap.get(MessageStatusDao.class));
        messageStatusDaoConfig.c(identityScopeType);

        oLMAccountRecordDaoConfig = new xh.a_2(daoConfigMap.get(OLMAccountRecordDao.class));
        oLMAccountRecordDaoConfig.c(identityScopeType);

        oLMSessionRecordDaoConfig = new xh.a_2(daoConfigMap.get(OLMSessionRecordDao.class));
        oLMSessionRecordDaoConfig.c(identityScopeType);

        receiptDaoConfig = new xh.a_2(daoConfigMap.get(ReceiptDao.class));
        receiptDaoConfig.c(identityScopeType);

        rosterCircleDaoConfig = new xh.a_2(daoConfigMap.get(RosterCircleDao.class));
        rosterCircleDaoConfig.c(identityScopeType);

        unsentStanzaDaoConfig = new xh.a_2(daoConfigMap.get(UnsentStanzaDao.class));
        unsentStanzaDaoConfig.c(identityScopeType);

        // Each DAO receives this session as well as its config, which ties it to this session. A
        // DAO added here also needs a config field above, a registerDao call below and a b() call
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

        // The entity class is the registration key, and several do not match their DAO's name:
        // CallParticipant goes to the conference participant DAO, GroupInvitee to the guest DAO,
        // Circle to the roster circle DAO, and Group2 and Message2 to the group and message DAOs.
        // Lookups by entity class must use these types.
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
     * Calls b() on every config this session owns. The list must match the config fields one to
     * one, or a table's config is skipped.
     */
    public void clear() {
        attachmentDaoConfig.b();
        broadcastMessageDaoConfig.b();
        callDaoConfig.b();
        conferenceParticipantDaoConfig.b();
        contactDaoConfig.b();
        dBPreKeyDaoConfig.b();
        dBSignedPreKeyDaoConfig.b();
        groupDaoConfig.b();
        groupMemberDaoConfig.b();
        guestDaoConfig.b();
        invitesDaoConfig.b();
        messageDaoConfig.b();
        messageStatusDaoConfig.b();
        oLMAccountRecordDaoConfig.b();
        oLMSessionRecordDaoConfig.b();
        receiptDaoConfig.b();
        rosterCircleDaoConfig.b();
        unsentStanzaDaoConfig.b();
    }

    /**
     * The getters return the same instance for the whole life of the session.
     */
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

    public GroupDao getGroupDao() {
        return groupDao;
    }

    public GroupMemberDao getGroupMemberDao() {
        return groupMemberDao;
    }

    public GuestDao getGuestDao() {
        return guestDao;
    }

    public InvitesDao getInvitesDao() {
        return invitesDao;
    }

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
