/*
 * Checks the application's MessageRepository against its database. Messages are built the way the
 * handler and the send path store them and then saved. The tests find them by packet id, summarize
 * them per conversation, count unread ones, and mark them read, sent or delivered. An outgoing
 * message to several JIDs becomes one row per JID, all sharing one packet id and correlation id.
 * The lookups by packet and related JID, and the group read counts, rely on this.
 */
package app.messages

import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.GroupMember
import com.fenvotor.saltim.db.Message2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

/** The application's own message repository, from its object graph, over the database it opened. */
@RunWith(RobolectricTestRunner::class)
class MessageRepositoryTest {

    /**
     * The repository is taken from the application object, so it runs over the app's own database.
     */
    private val repository: MessageRepository = (RuntimeEnvironment.getApplication() as SaltIMApplication).messageRepository

    /** An incoming message as the message handler stores it. */
    private fun incoming(from: String, body: String, composed: Long, group: Group2? = null) = Message2().apply {
        // correlation_id is set equal to packet_id, so each incoming message stands alone.
        packet_id = Message2.getNewPacketId()
        correlation_id = packet_id
        related_jid = from
        group?.let { setGroup(it) }
        outgoing = false
        group_event = false
        this.body = body
        burn_delay = -1
        composed_time = Date(composed)
        sent_time = Date(composed)
        // Sent and delivered times are set, but read_time stays null, so the message counts as
        // unread until it is marked.
        delivered_time = Date(composed)
    }

    /** The copies of an outgoing message as the send path stores them, one per recipient jid. */
    private fun outgoing(to: List<String>, body: String, composed: Long, group: Group2? = null): List<Message2> {
        // All copies share one packet id, and each copy is saved before the list is returned.
        val packetId = Message2.getNewPacketId()
        return to.map { jid ->
            Message2().apply {
                packet_id = packetId
                correlation_id = packetId
                related_jid = jid
                group?.let { setGroup(it) }
                outgoing = true
                group_event = false
                this.body = body
                burn_delay = -1
                // No sent or delivered time is set here; markSent and markDelivered are called
                // separately below.
                created_time = Date(composed)
                composed_time = Date(composed)
            }.also { repository.saveMessage(it) }
        }
    }

    @Test
    fun aConversationIsSavedFoundCountedAndReadAsTheConversationScreenDoes() {
        val first = incoming("ann@example.org", "hi", 1_000).also { repository.saveMessage(it) }
        incoming("ann@example.org", "are you there?", 2_000).also { repository.saveMessage(it) }
        // single() is used because one recipient gives exactly one copy.
        val reply = outgoing(listOf("bob@example.org"), "see you", 3_000).single()

        assertEquals("hi", repository.findFirstByPacketId(first.packet_id).body)
        assertNotNull(repository.findByPacketAndRelated(reply.packet_id, "bob@example.org"))
        // The same packet id under a different related JID finds nothing, because the lookup
        // matches on both.
        assertNull(repository.findByPacketAndRelated(reply.packet_id, "ann@example.org"))

        // newest conversation first, with its unread incoming messages
        val summaries = repository.getChatSummaries()
        // Summaries are ordered by latest activity: bob at 3 000 ms comes before ann at 2 000 ms.
        assertEquals(listOf("bob@example.org", "ann@example.org"), summaries.keys.toList())
        // Both incoming messages from ann are unread, and the outgoing message to bob adds nothing
        // to any count.
        assertEquals(2, summaries["ann@example.org"]!!.unreadCount)
        assertEquals(2_000L, summaries["ann@example.org"]!!.lastActivity)
        assertEquals(0, summaries["bob@example.org"]!!.unreadCount)
        // The total across all conversations is the two unread messages from ann.
        assertEquals(2L, repository.getUnreadCount())

        repository.markAsRead(first)

        assertEquals(1L, repository.getUnreadCount())
        assertEquals(1, repository.getChatSummaries()["ann@example.org"]!!.unreadCount)
        assertNotNull(repository.getMessageByPacketId(first.packet_id).read_time)
    }

    @Test
    fun aLaterReadReceiptKeepsTheFirstReadTimeTheBurnTimerCountsFrom() {
        val message = incoming("ann@example.org", "burns", 1_000).apply { burn_delay = 30 }
            .also { repository.saveMessage(it) }

        // With burn_delay 30, a read at 10 000 ms gives a burn_time of 10 000 + 30 × 1 000 = 40
        // 000 ms. The later receipt at 50 000 ms must leave both stored times unchanged.
        repository.markReadAt(message, Date(10_000))
        repository.markReadAt(repository.findFirstByPacketId(message.packet_id), Date(50_000))

        val stored = repository.findFirstByPacketId(message.packet_id)
        assertEquals(Date(10_000), stored.read_time)
        assertEquals(Date(40_000), stored.burn_time)
    }

    @Test
    fun aGroupMessageSentToEachMemberIsOneMessageAndReadCountsLeaveOutOwnDevices() {
        val group = Group2(null).apply { jid = "team@gchat.example.org"; name = "Team" }
        DatabaseManager.getGroupDao().insert(group)
        for (member in listOf("ann@example.org", "bob@example.org", "me@laptop.example.org")) {
            DatabaseManager.getGroupMemberDao().insert(GroupMember(null).apply {
                // Each member row carries both the relation to the group and the group's JID as a
                // string.
                setGroup(group); group_jid = group.jid; jid = member
            })
        }
        // The three copies share one correlation id, one copy per member, including the user's own
        // laptop JID.
        val copies = outgoing(listOf("ann@example.org", "bob@example.org", "me@laptop.example.org"), "lunch?", 1_000, group)
        incoming("ann@example.org", "yes", 2_000, group).also { repository.saveMessage(it) }

        // The three copies are listed as a single message, followed by the incoming reply.
        assertEquals(listOf("lunch?", "yes"), repository.getGroupMessages(group.jid).map { it.body })
        // Only the incoming reply counts as unread, and the outgoing copies do not.
        assertEquals(1L, repository.countUnreadGroupIncoming(group.jid))

        // our other device reads its copy: not a read by the group
        repository.markReadAt(copies[2], Date(3_000))
        // Reads by JIDs in the excluded list are not counted, so the laptop's read leaves the
        // count at 0.
        assertEquals(0L, repository.getReadCount(copies[0].correlation_id, listOf("me@laptop.example.org")))
        repository.markReadAt(copies[1], Date(4_000))
        // Bob's read counts, bringing the total to 1.
        assertEquals(1L, repository.getReadCount(copies[0].correlation_id, listOf("me@laptop.example.org")))
    }

    @Test
    fun onlyUnsentMessagesAreResentAndAnUndeliveredOneIsResetForANewSession() {
        val queued = outgoing(listOf("bob@example.org"), "queued", 1_000).single()
        val sentNotDelivered = outgoing(listOf("bob@example.org"), "lost", 2_000).single()
        // After markSent on the second and third messages, only the first is still unsent, and it
        // is the only one returned for resending.
        repository.markSent(sentNotDelivered)
        val delivered = outgoing(listOf("bob@example.org"), "arrived", 3_000).single()
        repository.markSent(delivered)
        repository.markDelivered(delivered, Date(4_000))

        assertEquals(listOf("queued"), repository.getMessagesToResend("bob@example.org").map { it.body })

        // Given a full JID with a resource, this makes the sent but undelivered message eligible
        // for resending again. The delivered message stays out, and the list keeps queued before
        // lost.
        repository.resetUndelivered("bob@example.org/phone")

        assertEquals(listOf(queued.packet_id, sentNotDelivered.packet_id),
            repository.getMessagesToResend("bob@example.org").map { it.packet_id })
    }
}
