package app.messages;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;

import app.calls.AttachmentRepository;
import app.calls.ContactRepository;
import app.calls.GroupMemberRepository;
import app.calls.GroupRepository;
import app.chat.JidHolder;
import app.chat.AutoDeleteFilter;
import app.chat2.ChatHelpers;
import app.device.PreferenceService;
import app.events.BroadcastEvents;
import app.events.EventBusService;
import app.files.FileService;
import app.groupchat.RecipientResolver;
import app.messaging.MpopService;
import app.mute.MuteService;
import app.util3.JidUtils;
import chat.ChatSummary;
import chat.ext.ComposedExtension;
import chat.ext.ForwardedExtension;
import chat.ext.GroupChatExtension;
import chat.ext.MetaElement;
import com.fenvotor.saltim.attachments.AttachmentEx;
import com.fenvotor.saltim.db.Attachment;
import com.fenvotor.saltim.db.Contact;
import com.fenvotor.saltim.db.DatabaseManager;
import com.fenvotor.saltim.db.Group2;
import com.fenvotor.saltim.db.Message2;
import com.fenvotor.saltim.db.MessageDao;
import com.fenvotor.saltim.db.exceptions.ContactDoesNotExistException;
import events.MessagesDeletedEvent;
import fenvotor.com.saltim.R;
import timber.log.Timber;

/**
 * The program's store of chat messages, one-to-one and group, over the greenDAO message table.
 * An outgoing message is stored once per recipient jid: the copies share the packet id and the
 * correlation id, so a group message is read back once per correlation id.
 */
public class MessageRepository {

    private final GroupRepository groupRepository;
    private final ContactRepository contactRepository;
    private final FileService fileService;
    private final EventBusService eventBusService;
    private final AttachmentRepository attachmentRepository;
    private final MpopService mpopService;
    private final PreferenceService preferenceService;
    private final AutoDeleteFilter messagingPreferences;
    private final RecipientResolver recipientResolver;
    private final GroupMemberRepository groupMemberRepository;
    private final MuteService muteService;

    private final MessageDao messageDao = DatabaseManager.getMessageDao();

    public MessageRepository(GroupRepository groupRepository, ContactRepository contactRepository,
                             FileService fileService, EventBusService eventBusService,
                             AttachmentRepository attachmentRepository, MpopService mpopService,
                             PreferenceService preferenceService, AutoDeleteFilter messagingPreferences,
                             RecipientResolver recipientResolver, GroupMemberRepository groupMemberRepository,
                             MuteService muteService) {
        this.groupRepository = groupRepository;
        this.contactRepository = contactRepository;
        this.fileService = fileService;
        this.eventBusService = eventBusService;
        this.attachmentRepository = attachmentRepository;
        this.mpopService = mpopService;
        this.preferenceService = preferenceService;
        this.messagingPreferences = messagingPreferences;
        this.recipientResolver = recipientResolver;
        this.groupMemberRepository = groupMemberRepository;
        this.muteService = muteService;
    }

    /** A message belongs to a group conversation when it names a group jid. */
    public static boolean isGroupConversation(Message2 message) {
        return message.isGroupMessage();
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public GroupRepository getGroupRepository() {
        return groupRepository;
    }

    public ContactRepository getContactRepository() {
        return contactRepository;
    }

    public ContactRepository getContactStore() {
        return contactRepository;
    }

    public MuteService getMuteSettings() {
        return muteService;
    }

    public RecipientResolver getJidUtils() {
        return recipientResolver;
    }

    // ---------------------------------------------------------------- save and edit

    /** Inserts a new row, or replaces the stored row with the same id. */
    public void saveMessage(Message2 message) {
        messageDao.insertOrReplace(message);
    }

    public void updateMessages(Message2... messages) {
        messageDao.updateInTx(messages);
    }

    /** Fills what ordering and unread queries need and the building code left unset. */
    public void prepareMessage(Message2 message) {
        if (message.getCreated_time() == null) {
            message.setCreated_time(new Date());
        }
        if (message.getComposed_time() == null) {
            message.setComposed_time(message.getCreated_time());
        }
        if (message.getGroup_id() == null && message.isGroupMessage()) {
            Group2 group = groupRepository.findGroupByJid(message.getGroup_jid());
            if (group != null) {
                message.setGroup_id(group.getId());
            }
        }
    }

    public void editMessage(Message2 message, String editedTime, String body) {
        message.setBody(body);
        message.setEditedTime(editedTime);
        message.setEdited(true);
        messageDao.update(message);
    }

    /**
     * Stores the copy of a message that another of our own devices sent, as if this device had
     * sent it to [recipientJid].
     */
    public Message2 saveFromSmack(String recipientJid, Message message) {
        Message2 dbMessage = new Message2();
        dbMessage.setCreated_time(new Date());
        dbMessage.setPacket_id(message.getStanzaId());
        dbMessage.setRelated_jid(recipientJid);
        dbMessage.setOutgoing(true);
        dbMessage.setBody(message.getBody());
        dbMessage.setBurn_delay(-1);
        dbMessage.setGroup_event(false);

        DelayInformation delay = message.getExtension("delay", "urn:xmpp:delay");
        dbMessage.setSent_time(delay != null ? delay.getStamp() : new Date());

        ComposedExtension composed = message.getExtension("composed", "urn:xmpp:saltim:created");
        dbMessage.setComposed_time(composed != null && composed.getComposedTime() != null
                ? composed.getComposedTime() : new Date());

        String correlationId = message.getStanzaId();
        GroupChatExtension groupChat = message.getExtension("groupchat", "urn:xmpp:saltspace");
        if (groupChat != null) {
            dbMessage.setGroup_jid(groupChat.getGroupJid());
            Group2 group = groupRepository.findGroupByJid(groupChat.getGroupJid());
            if (group != null) {
                dbMessage.setGroup(group);
            }
            if (groupChat.correlationId != null) {
                correlationId = groupChat.correlationId;
            }
        }
        MetaElement meta = message.getExtension("meta", "urn:xmpp:saltspace");
        if (meta != null) {
            if (!meta.getCorrelationId().isEmpty()) {
                correlationId = meta.getCorrelationId();
            }
            dbMessage.setHandle(meta.getHandle());
            dbMessage.setCritical(meta.getCritical());
        }
        dbMessage.setCorrelation_id(correlationId);

        if (message.getThread() != null) {
            dbMessage.setThread_id(message.getThread());
        }

        AttachmentEx attachmentEx = message.getExtension(AttachmentEx.ELEMENT, AttachmentEx.NAMESPACE);
        if (attachmentEx != null) {
            byte[] thumbnail = attachmentEx.getThumbnail() != null
                    ? Base64.decode(attachmentEx.getThumbnail(), Base64.DEFAULT) : null;
            Attachment attachment = attachmentRepository.createAttachment(attachmentEx.getType(), thumbnail,
                    attachmentEx.getUrl(), attachmentEx.getKey(), (int) attachmentEx.getSize(), null,
                    attachmentEx.getFilename());
            dbMessage.setAttachment(attachment);
        }

        saveMessage(dbMessage);
        return dbMessage;
    }

    /**
     * Stores an information notice (forward, screenshot, recording) in the conversation with
     * [jid], or in [group] with [jid] as its sender.
     */
    /**
     * Stores the outgoing copy of a message to send for one recipient jid. A group message (the
     * event's jid is a group) gets its group; contactJid names the contact the recipient jid
     * belongs to, empty when it belongs to none.
     */
    public Message2 createFromEvent(String recipientJid, String packetId, String correlationId,
                                    BroadcastEvents.MessageContent event, String contactJid) {
        Message2 message = new Message2();
        Date now = new Date();
        message.setCreated_time(now);
        message.setComposed_time(now);
        message.setPacket_id(packetId);
        message.setCorrelation_id(correlationId);
        message.setRelated_jid(recipientJid);
        message.setOutgoing(true);
        message.setBody(event.body);
        // the auto-burn time the sender adds to the stanza (burn_settings, seconds; -1 = none)
        String burnSetting = preferenceService.getString("burn_settings", null);
        message.setBurn_delay(burnSetting == null ? -1 : Integer.parseInt(burnSetting));
        message.setGroup_event(event.groupEvent);
        message.setIcn_type(event.icnType);
        message.setForwardCount(event.forwardCount);
        message.setForwarded(event.forwarded);
        message.setSender(event.sender);
        message.setSender_name(event.senderName);
        message.setChannel_name(event.channelName);
        message.setCritical(event.critical);
        message.setHandle(preferenceService.getMyHandle());
        if (event.threadId != null && !event.threadId.isEmpty()) {
            message.setThread_id(event.threadId);
        }
        if (event.edit != null) {
            message.setEditedTime(event.edit.getEditedTime());
        }
        Contact contact = contactJid == null || contactJid.isEmpty() ? null : contactRepository.findContactByJid(contactJid);
        if (contact != null && contact.getId() != null) {
            message.setContact_id(contact.getId());
        }
        String destination = event.getJid();
        if (destination != null && RecipientResolver.Companion.isPlainJid(destination)) {
            message.setGroup_jid(destination);
            Group2 group = groupRepository.findGroupByJid(destination);
            if (group != null) {
                message.setGroup(group);
            }
        }
        saveMessage(message);
        return message;
    }

    public Message2 saveIncomingMessage(Group2 group, String body, String jid) {
        Message2 message = newNotice(group, body);
        message.setRelated_jid(jid);
        return storeNotice(message);
    }

    /** Stores an information notice in a group conversation. */
    public Message2 addInfoMessage(Group2 group, String body) {
        return storeNotice(newNotice(group, body));
    }

    public Message2 addGroupNotice(Group2 group, String body) {
        return addInfoMessage(group, body);
    }

    public Message2 addGroupCreatedMessage(Group2 group, String creatorName) {
        return addInfoMessage(group, getContext().getString(R.string.icn_group_created, creatorName, group.getName()));
    }

    public Message2 addRenamedNotice(Group2 group, String byName) {
        return addInfoMessage(group, getContext().getString(R.string.icn_group_renamed, byName, group.getName()));
    }

    public Message2 addDisbandedNotice(Group2 group) {
        return addInfoMessage(group, group.getName() + getContext().getString(R.string.has_been_disbanded));
    }

    public Message2 addLeftNotice(Group2 group) {
        Context context = getContext();
        return addInfoMessage(group, context.getString(R.string.icn_members_left, context.getString(R.string.you)));
    }

    public Message2 addGroupUpdatedNotice(Group2 group, String byJid, String byName) {
        Context context = getContext();
        String name = JidHolder.getFullJid().equals(byJid) ? context.getString(R.string.you) : byName;
        return addInfoMessage(group, context.getString(R.string.icn_group_updated, name));
    }

    private Message2 newNotice(Group2 group, String body) {
        Message2 message = new Message2();
        message.setCreated_time(new Date());
        String packetId = Message2.getNewPacketId();
        message.setPacket_id(packetId);
        message.setCorrelation_id(packetId);
        message.setOutgoing(false);
        if (group != null) {
            message.setGroup(group);
        }
        message.setBody(body);
        message.setBurn_delay(-1);
        message.setDelivered_time(new Date());
        message.setSent_time(new Date());
        return message;
    }

    private Message2 storeNotice(Message2 message) {
        prepareMessage(message);
        message.setGroup_event(true);
        saveMessage(message);
        eventBusService.post(new BroadcastEvents.MessageReceivedEvent(message));
        return message;
    }

    // ---------------------------------------------------------------- look-ups

    public Message2 findByRowId(Long id) {
        return id == null ? null : messageDao.load(id);
    }

    public Message2 findMessageById(Long id) {
        return findByRowId(id);
    }

    public Message2 findMessage(Long id) {
        return findByRowId(id);
    }

    /** The first stored copy with this packet id, or null. */
    public Message2 findFirstByPacketId(String packetId) {
        if (packetId == null) {
            return null;
        }
        List<Message2> messages = messageDao.queryBuilder()
                .where(MessageDao.Properties.Packet_id.eq(packetId))
                .orderAsc(MessageDao.Properties.Id)
                .limit(1)
                .list();
        return messages.isEmpty() ? null : messages.get(0);
    }

    public Message2 getMessage(String packetId) {
        return findFirstByPacketId(packetId);
    }

    public Message2 getMessageById(String packetId) {
        return findFirstByPacketId(packetId);
    }

    public Message2 getMessageByPacketId(String packetId) {
        return findFirstByPacketId(packetId);
    }

    public Message2 getMessageByStanzaId(String stanzaId) {
        return findFirstByPacketId(stanzaId);
    }

    /** The copy of a message kept for one jid: a row is keyed by packet id plus related jid. */
    public Message2 findByPacketAndRelated(String packetId, String relatedJid) {
        List<Message2> messages = messageDao.queryBuilder()
                .where(MessageDao.Properties.Packet_id.eq(packetId),
                        MessageDao.Properties.Related_jid.eq(relatedJid))
                .orderAsc(MessageDao.Properties.Id)
                .limit(1)
                .list();
        return messages.isEmpty() ? null : messages.get(0);
    }

    /** Of the copies with this packet id, the one edited last; edit times are ISO dates. */
    public Message2 findLatestEditByPacketId(String packetId) {
        List<Message2> messages = messageDao.queryBuilder()
                .where(MessageDao.Properties.Packet_id.eq(packetId))
                .orderDesc(MessageDao.Properties.EditedTime)
                .orderAsc(MessageDao.Properties.Id)
                .limit(1)
                .list();
        return messages.isEmpty() ? null : messages.get(0);
    }

    public List<Message2> getAllByPacketId(String packetId) {
        return messageDao.queryBuilder()
                .where(MessageDao.Properties.Packet_id.eq(packetId))
                .orderAsc(MessageDao.Properties.Id)
                .list();
    }

    public List<Message2> getMessagesByPacketId(String packetId) {
        return getAllByPacketId(packetId);
    }

    public List<Message2> getByCorrelationId(String correlationId) {
        return messageDao.queryBuilder()
                .where(MessageDao.Properties.Correlation_id.eq(correlationId))
                .orderAsc(MessageDao.Properties.Id)
                .list();
    }

    public List<Message2> findByCorrelationId(String correlationId) {
        return getByCorrelationId(correlationId);
    }

    public List<Message2> getMessages(String correlationId) {
        return getByCorrelationId(correlationId);
    }

    public List<Message2> getMessagesByIds(long[] ids) {
        List<Long> boxed = new ArrayList<>(ids.length);
        for (long id : ids) {
            boxed.add(id);
        }
        List<Message2> messages = new ArrayList<>();
        for (List<Long> chunk : chunks(boxed)) {
            messages.addAll(messageDao.queryBuilder()
                    .where(MessageDao.Properties.Id.in(chunk))
                    .orderAsc(MessageDao.Properties.Id)
                    .list());
        }
        return messages;
    }

    public List<Message2> getMessagesByStanzaIds(Collection<String> stanzaIds) {
        List<Message2> messages = new ArrayList<>();
        for (List<String> chunk : chunks(new ArrayList<>(stanzaIds))) {
            messages.addAll(messageDao.queryBuilder()
                    .where(MessageDao.Properties.Packet_id.in(chunk))
                    .orderAsc(MessageDao.Properties.Id)
                    .list());
        }
        return messages;
    }

    /** Splits a list so that no query binds more values than SQLite allows. */
    private static <T> List<List<T>> chunks(List<T> values) {
        List<List<T>> chunks = new ArrayList<>();
        for (int from = 0; from < values.size(); from += DatabaseManager.SQLITE_QUERY_VAR_LIMIT) {
            chunks.add(values.subList(from, Math.min(values.size(), from + DatabaseManager.SQLITE_QUERY_VAR_LIMIT)));
        }
        return chunks;
    }

    public Group2 getGroup(String groupJid) {
        return groupRepository.findGroupByJid(groupJid);
    }

    public Group2 getGroupByJid(String groupJid) {
        return getGroup(groupJid);
    }

    public String getSenderName(Message2 message) {
        return Contact.getSenderName(getContext(), getGroup(message.getGroup_jid()), message.getRelated_jid());
    }

    // ---------------------------------------------------------------- conversations

    /** One-to-one messages with [jid], oldest first. */
    public List<Message2> getMessagesForJid(String jid) {
        return messageDao.queryBuilder()
                .where(MessageDao.Properties.Related_jid.eq(jid),
                        MessageDao.Properties.Group_jid.isNull())
                .orderAsc(MessageDao.Properties.Composed_time, MessageDao.Properties.Id)
                .list();
    }

    /**
     * The messages of a group, one row per correlation id (the copies sent to each member
     * collapse into one), oldest first.
     */
    public List<Message2> getGroupMessages(String groupJid) {
        return groupedQuery(MessageDao.Properties.Group_jid.columnName + " = ?", " ASC", groupJid).list();
    }

    public List<Message2> queryGroupMessages(String groupJid) {
        return getGroupMessages(groupJid);
    }

    /** Messages of a group that carry an attachment, newest first, at most [limit]. */
    public List<Message2> getRecentAttachments(int limit, String groupJid) {
        List<Message2> messages = attachmentMessages(groupJid);
        return new ArrayList<>(messages.subList(0, Math.min(limit, messages.size())));
    }

    public int countAttachments(String groupJid) {
        return attachmentMessages(groupJid).size();
    }

    private List<Message2> attachmentMessages(String groupJid) {
        return groupedQuery(MessageDao.Properties.Group_jid.columnName + " = ? AND "
                + MessageDao.Properties.Attachment_id.columnName + " IS NOT NULL", " DESC", groupJid).list();
    }

    /** Rows of MESSAGE matching [where], collapsed per correlation id, by composed time. */
    private Query<Message2> groupedQuery(String where, String direction, String... values) {
        String composed = MessageDao.Properties.Composed_time.columnName;
        String sql = Group2.getSelectBuilder()
                .append(" FROM ").append(MessageDao.TABLENAME)
                .append(" WHERE ").append(where)
                .append(" GROUP BY ").append(MessageDao.Properties.Correlation_id.columnName)
                .append(" ORDER BY CASE WHEN ").append(composed).append(" IS NULL THEN ")
                .append(MessageDao.Properties.Created_time.columnName)
                .append(" ELSE ").append(composed).append(" END").append(direction)
                .toString();
        return Query.internalCreate(messageDao, sql, values);
    }

    /**
     * One summary per conversation (the group jid of group messages, else the related jid), the
     * most recently active first.
     */
    public LinkedHashMap<String, ChatSummary> getChatSummaries() {
        return chatSummaries(null);
    }

    /** The conversations other than [currentJid], the most recently active first. */
    public LinkedHashMap<String, ChatSummary> getRecentChats(String currentJid) {
        return chatSummaries(currentJid);
    }

    private LinkedHashMap<String, ChatSummary> chatSummaries(String excludedJid) {
        String group = MessageDao.Properties.Group_jid.columnName;
        String conversation = "CASE WHEN " + group + " IS NULL OR " + group + " = '' THEN "
                + MessageDao.Properties.Related_jid.columnName + " ELSE " + group + " END";
        String sql = "SELECT " + conversation + " AS CONVERSATION, "
                + "MAX(CASE WHEN " + group + " IS NULL OR " + group + " = '' THEN 0 ELSE 1 END), "
                + "MAX(COALESCE(" + MessageDao.Properties.Composed_time.columnName + ", "
                + MessageDao.Properties.Sent_time.columnName + ", "
                + MessageDao.Properties.Created_time.columnName + ")) AS LAST_ACTIVE, "
                + "SUM(CASE WHEN " + MessageDao.Properties.Outgoing.columnName + " = 0 AND "
                + MessageDao.Properties.Read_time.columnName + " IS NULL AND "
                + MessageDao.Properties.Group_event.columnName + " = 0 THEN 1 ELSE 0 END)"
                + " FROM " + MessageDao.TABLENAME
                + " WHERE CONVERSATION IS NOT NULL" + (excludedJid != null ? " AND CONVERSATION <> ?" : "")
                + " GROUP BY CONVERSATION ORDER BY LAST_ACTIVE DESC";
        String[] args = excludedJid != null ? new String[]{excludedJid} : null;
        LinkedHashMap<String, ChatSummary> summaries = new LinkedHashMap<>();
        Cursor cursor = messageDao.getDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                String jid = cursor.getString(0);
                summaries.put(jid, new ChatSummary(jid, cursor.getInt(1) == 1, cursor.getLong(2), cursor.getInt(3)));
            }
        } finally {
            cursor.close();
        }
        return summaries;
    }

    // ---------------------------------------------------------------- unread and read

    /** Incoming messages not read yet, information notices left out. */
    public long getUnreadCount() {
        return messageDao.queryBuilder()
                .where(MessageDao.Properties.Outgoing.eq(false),
                        MessageDao.Properties.Read_time.isNull(),
                        MessageDao.Properties.Group_event.eq(false))
                .count();
    }

    public long countUnreadGroupIncoming(String groupJid) {
        return messageDao.queryBuilder()
                .where(MessageDao.Properties.Group_jid.eq(groupJid),
                        MessageDao.Properties.Outgoing.eq(false),
                        MessageDao.Properties.Read_time.isNull(),
                        MessageDao.Properties.Group_event.eq(false))
                .count();
    }

    /** Marks a message shown to the user as read now; a read message keeps its first read time. */
    public void markAsRead(Message2 message) {
        markReadAt(message, new Date());
    }

    /** A read receipt: the first read time is kept, since burn timers count from it. */
    public void markReadAt(Message2 message, Date readTime) {
        if (message.getRead_time() == null) {
            message.setRead_time(readTime);
            writeTime(message, MessageDao.Properties.Read_time, readTime);
            Integer burnDelay = message.getBurn_delay();
            if (burnDelay != null && burnDelay > 0) {
                message.setBurn_time(new Date(readTime.getTime() + burnDelay * 1000L));
                writeTime(message, MessageDao.Properties.Burn_time, message.getBurn_time());
            }
        }
    }

    public void markDelivered(Message2 message, Date deliveredTime) {
        if (message.getDelivered_time() == null) {
            message.setDelivered_time(deliveredTime);
            writeTime(message, MessageDao.Properties.Delivered_time, deliveredTime);
        }
    }

    public void markSent(Message2 message) {
        message.setSent_time(new Date());
        writeTime(message, MessageDao.Properties.Sent_time, message.getSent_time());
    }

    /** True while a send of the message is under way or not acked: the send set its encoding time, the ack sets its sent time. */
    public static boolean isHandedOn(Message2 message) {
        return message.getEncoding_time() != null && !message.isSent();
    }

    /**
     * Of the copies of the message packetId kept for jids, those still to be sent that no other send has handed on: each
     * is handed on to the caller's send now. Returns their jids. Every send of a copy takes it here, so only one sends it.
     */
    public synchronized List<String> handOn(String packetId, Collection<String> jids) {
        List<String> taken = new ArrayList<>();
        for (Message2 message : getAllByPacketId(packetId)) {
            if (jids.contains(message.getRelated_jid()) && !taken.contains(message.getRelated_jid())
                    && ChatHelpers.isEditPending(message) && !isHandedOn(message)) {
                message.setEncoding_time(new Date());
                writeTime(message, MessageDao.Properties.Encoding_time, message.getEncoding_time());
                taken.add(message.getRelated_jid());
            }
        }
        return taken;
    }

    /**
     * Writes only this time of the message's row: the session has no identity scope, so a sent, a
     * delivered and a read mark may each hold their own copy of the row at once.
     */
    private void writeTime(Message2 message, Property column, Date time) {
        messageDao.getDatabase().execSQL("UPDATE " + MessageDao.TABLENAME + " SET " + column.columnName + " = ? WHERE "
                + MessageDao.Properties.Id.columnName + " = ?", new Object[]{time.getTime(), message.getId()});
    }

    /** Copies of an outgoing message sent to others than [ownJids] and read by them. */
    public long getReadCount(String correlationId, List<String> ownJids) {
        return countCopies(correlationId, ownJids, MessageDao.Properties.Read_time.isNotNull());
    }

    public long getSentCount(String correlationId, List<String> ownJids) {
        return countCopies(correlationId, ownJids, MessageDao.Properties.Sent_time.isNotNull());
    }

    public long getDeliveredCount(String correlationId, List<String> ownJids) {
        return countCopies(correlationId, ownJids, MessageDao.Properties.Delivered_time.isNotNull());
    }

    private long countCopies(String correlationId, List<String> ownJids,
                             org.greenrobot.greendao.query.WhereCondition condition) {
        if (correlationId == null) {
            return 0;
        }
        QueryBuilder<Message2> builder = messageDao.queryBuilder()
                .where(MessageDao.Properties.Correlation_id.eq(correlationId), condition);
        if (ownJids != null && !ownJids.isEmpty()) {
            builder.where(MessageDao.Properties.Related_jid.notIn(ownJids));
        }
        return builder.count();
    }

    // ---------------------------------------------------------------- sending and resending

    /**
     * Outgoing messages to [jid] (a contact, or a group by its jid) that are neither sent nor
     * delivered yet, in the order they were stored.
     */
    public List<Message2> getMessagesToResend(String jid) {
        QueryBuilder<Message2> builder = messageDao.queryBuilder();
        builder.where(MessageDao.Properties.Outgoing.eq(true),
                MessageDao.Properties.Sent_time.isNull(),
                MessageDao.Properties.Delivered_time.isNull(),
                builder.or(MessageDao.Properties.Related_jid.eq(jid), MessageDao.Properties.Group_jid.eq(jid)));
        return builder.orderAsc(MessageDao.Properties.Id).list();
    }

    /** Outgoing messages still queued: not sent and not delivered. */
    public List<Message2> getUndeliveredSent() {
        return messageDao.queryBuilder()
                .where(MessageDao.Properties.Outgoing.eq(true),
                        MessageDao.Properties.Sent_time.isNull(),
                        MessageDao.Properties.Delivered_time.isNull())
                .orderAsc(MessageDao.Properties.Composed_time, MessageDao.Properties.Id)
                .list();
    }

    /** Clears the send state of the messages, so they are sent again. */
    public void resetMessages(List<Message2> messages) {
        for (Message2 message : messages) {
            message.setSent_time(null);
            message.setSent_not_acked_time(null);
            message.setEncoding_time(null);
        }
        messageDao.updateInTx(messages);
    }

    /** Messages to [jid] sent but never delivered are reset, so they are sent again. */
    public void resetUndelivered(String jid) {
        List<Message2> undelivered = messageDao.queryBuilder()
                .where(MessageDao.Properties.Related_jid.eq(JidUtils.stripResource(jid)),
                        MessageDao.Properties.Outgoing.eq(true),
                        MessageDao.Properties.Sent_time.isNotNull(),
                        MessageDao.Properties.Delivered_time.isNull())
                .list();
        resetMessages(undelivered);
    }

    /**
     * False once a message is older than the server's drop time to live, in days; a ttl of zero
     * or less means the server drops nothing.
     */
    public boolean checkDropTtl(Message2 message, int ttlDays) {
        Date created = message.getCreated_time();
        if (ttlDays <= 0 || created == null) {
            return true;
        }
        return created.getTime() + TimeUnit.DAYS.toMillis(ttlDays) >= System.currentTimeMillis();
    }

    public Message toSmackMessage(Message2 message) {
        Message smackMessage = new Message();
        smackMessage.setTo(message.getRelated_jid());
        smackMessage.setType(Message.Type.chat);
        smackMessage.setStanzaId(message.getPacket_id());
        smackMessage.setBody(message.getBody());
        if (message.hasThreadId()) {
            smackMessage.setThread(message.getThread_id());
        }
        if (message.isGroupMessage()) {
            smackMessage.addExtension(new GroupChatExtension(message.getGroup_jid(), message.getCorrelation_id()));
        }
        // A forwarded message is marked so, as MessageProcessor's queued send marks it.
        if (message.getForwarded()) {
            smackMessage.addExtension(new ForwardedExtension(JidHolder.getFullJid(), preferenceService.getDeviceId(), message.getChannel_name()));
        }
        return smackMessage;
    }

    // ---------------------------------------------------------------- deleting and burning

    /** Start-up clean-up: drops the group messages whose group is no longer stored. */
    public void cleanUpMessages() {
        List<Message2> orphans = new ArrayList<>();
        for (Message2 message : messageDao.queryBuilder().where(MessageDao.Properties.Group_jid.isNotNull()).list()) {
            if (message.isGroupMessage() && getGroup(message.getGroup_jid()) == null) {
                orphans.add(message);
            }
        }
        if (!orphans.isEmpty()) {
            messageDao.deleteInTx(orphans);
        }
    }

    public void deleteMessages(List<Message2> messages) {
        messageDao.deleteInTx(messages);
        for (Message2 message : messages) {
            eventBusService.post(new MessagesDeletedEvent(message.getPacket_id(), message.getId()));
        }
    }

    public void deleteByPacketId(String packetId) {
        deleteMessages(getAllByPacketId(packetId));
    }

    public void deleteByCorrelationId(String correlationId) {
        deleteMessages(getByCorrelationId(correlationId));
    }

    public void burnByPacketId(String packetId) {
        deleteByPacketId(packetId);
    }

    public void burnByCorrelationId(String correlationId) {
        deleteByCorrelationId(correlationId);
    }

    /**
     * Removes every copy of a message that can no longer stay (burnt, or refused as too large)
     * and tells the open conversation which rows went.
     */
    public void postMessageEvent(String correlationId) {
        deleteByCorrelationId(correlationId);
    }

    /** Deletes the one-to-one conversation with a contact, over all of the contact's jids. */
    public void deleteContactMessages(String jid) throws ContactDoesNotExistException {
        Contact contact = contactRepository.findContactByJid(jid);
        if (contact == null) {
            throw new ContactDoesNotExistException();
        }
        Set<String> jids = new HashSet<>(Arrays.asList(jid, contact.getJid()));
        if (mpopService.isMPopEnabled() && contact.getJids() != null) {
            jids.addAll(contact.getJids());
        }
        messageDao.queryBuilder()
                .where(MessageDao.Properties.Group_jid.isNull(),
                        MessageDao.Properties.Related_jid.in(jids))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    /** Deletes our own messages in a group, the copies to every member. */
    public void deleteOutgoingForGroup(String groupJid) {
        messageDao.queryBuilder()
                .where(MessageDao.Properties.Group_jid.eq(groupJid),
                        MessageDao.Properties.Outgoing.eq(true))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    public void deleteMessagesForGroup(Group2 group) {
        messageDao.queryBuilder()
                .where(MessageDao.Properties.Group_jid.eq(group.getJid()))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    public void clearMessagesForGroup(Group2 group) {
        deleteMessagesForGroup(group);
    }

    /** Deletes a group chat: its messages, its members and the group itself. */
    public void deleteGroup(String groupJid) {
        Group2 group = getGroup(groupJid);
        if (group == null) {
            return;
        }
        deleteMessagesForGroup(group);
        DatabaseManager.getGroupMemberDao().deleteInTx(group.getMembers());
        DatabaseManager.INSTANCE.getGroupDao().delete(group);
    }

    private Context getContext() {
        return fileService.getContext();
    }
}
