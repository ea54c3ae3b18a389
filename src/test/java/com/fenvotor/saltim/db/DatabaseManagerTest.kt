/*
 * Exercises the database the application set up when Robolectric started it. One test stores an
 * attachment, a group with two members, two group messages and a contact, then reads them back
 * through the same queries the app runs. Another closes the session and sets the database up
 * again, to show that the stored pass is reused and the rows survive. A third shows that a second
 * receipt for the same message id replaces the first instead of adding a row.
 */
package com.fenvotor.saltim.db

import app.chat2.SecureStorage
import com.fenvotor.saltim.SaltIMApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

/** The database the manifest's application opened at its start. */
@RunWith(RobolectricTestRunner::class)
class DatabaseManagerTest {

    /**
     * The tests reach the database only through DatabaseManager's DAOs and rely on this
     * application having set it up, so none of them calls setupDb first, except for the restart.
     */
    private val context = RuntimeEnvironment.getApplication() as SaltIMApplication

    @Test
    fun messageContactAndGroupAreSavedAndFoundByTheQueriesTheAppUses() {
        val attachment = Attachment().apply {
            mime = "image/jpeg"
            display_name = "photo.jpg"
            size = 2048
            thumbnail_data = byteArrayOf(1, 2, 3, 4)
            local_path = "/files/photo.enc"
        }
        // The attachment is inserted before the message that refers to it through setAttachment,
        // so the packet-id lookup below can read it back through that link.
        DatabaseManager.getAttachmentDao().insert(attachment)

        val group = Group2(null).apply { jid = "team"; name = "Team" }
        DatabaseManager.getGroupDao().insert(group)
        for (member in listOf("ann@example.org", "bob@example.org")) {
            // Each member is tied to the group both through setGroup and through group_jid.
            // getMembers reads them from the group, and findMemberBy looks one up by group jid and
            // member jid.
            DatabaseManager.getGroupMemberDao().insert(GroupMember(null).apply {
                setGroup(group)
                group_jid = group.jid
                jid = member
                nickname = member.substringBefore('@')
            })
        }

        // The id is kept so that both the packet-id lookup and the unread query's expected list
        // can name this message.
        val packetId = Message2.getNewPacketId()
        // Incoming, not an event, in "team" and with no read_time, this message alone matches the
        // unread query. It has no burn_delay, so the burn query skips it.
        val unread = Message2().apply {
            packet_id = packetId
            correlation_id = "corr-1"
            group_jid = "team"
            related_jid = "ann@example.org"
            outgoing = false
            group_event = false
            body = "see the photo"
            sent_time = Date(1_000)
            setAttachment(attachment)
        }
        // With read_time 2000 and burn_delay 30, this message fails the unread query and is the
        // only match of the burn query. The two messages therefore split the two queries, one
        // match each.
        val read = Message2().apply {
            packet_id = Message2.getNewPacketId()
            group_jid = "team"
            related_jid = "bob@example.org"
            outgoing = false
            group_event = false
            body = "seen"
            read_time = Date(2_000)
            burn_delay = 30
        }
        DatabaseManager.getMessageDao().insertInTx(unread, read)

        DatabaseManager.getContactDao().insertOrReplace(Contact().apply {
            jid = "ann@example.org"
            name = "Ann"
            jids = listOf("ann@example.org", "ann@laptop.example.org")
            core_capabilities = listOf("messages", "calls")
        })

        // by packet id (duplicate check of incoming messages), with its attachment
        val byPacketId = DatabaseManager.getMessageDao().queryBuilder()
            .where(MessageDao.Properties.Packet_id.eq(packetId)).unique()
        assertEquals("see the photo", byPacketId.body)
        assertEquals(Date(1_000), byPacketId.sent_time)
        assertEquals("photo.jpg", byPacketId.attachment.display_name)
        assertEquals(2048, byPacketId.attachment.size)
        assertTrue(byPacketId.attachment.thumbnail_data.contentEquals(byteArrayOf(1, 2, 3, 4)))

        // unread incoming messages of the group (swipe to mark read)
        val unreadQuery = DatabaseManager.getMessageDao().queryBuilder()
        // Each where call adds a condition, and all four must hold.
        unreadQuery.where(MessageDao.Properties.Group_jid.eq("team"))
        unreadQuery.where(MessageDao.Properties.Outgoing.eq(false))
        unreadQuery.where(MessageDao.Properties.Read_time.isNull())
        unreadQuery.where(MessageDao.Properties.Group_event.eq(false))
        assertEquals(listOf(packetId), unreadQuery.list().map { it.packet_id })

        // read messages with a burn delay (burn scheduler at start)
        val burnQuery = DatabaseManager.getMessageDao().queryBuilder()
        burnQuery.where(MessageDao.Properties.Read_time.isNotNull())
        burnQuery.where(MessageDao.Properties.Burn_delay.gt(0))
        assertEquals(listOf("seen"), burnQuery.list().map { it.body })

        // contact by jid
        val contact = Contact.loadByJidMPop("ann@example.org")
        assertEquals("Ann", contact.name)
        assertEquals(listOf("ann@example.org", "ann@laptop.example.org"), contact.jids)
        // The stored capability list includes "calls", and the test expects the contact to report
        // that.
        assertTrue(contact.hasCallsCapability())

        // group by jid, its members, and a member by group and jid
        val found = DatabaseManager.getGroupDao().queryBuilder()
            .where(GroupDao.Properties.Jid.eq("team")).unique()
        assertEquals("Team", found.name)
        assertEquals(setOf("ann", "bob"), found.getMembers().map { it.nickname }.toSet())
        assertEquals("bob", GroupMember.findMemberBy("team", "bob@example.org").nickname)
        // A jid that is not a member gives null rather than an exception.
        assertNull(GroupMember.findMemberBy("team", "eve@example.org"))
    }

    @Test
    fun aRestartOpensTheSameDatabaseWithTheStoredPass() {
        // This is the pass the first setup stored in encrypted preferences. It must already exist
        // before the restart, or the comparison after setupDb proves nothing.
        val pass = SecureStorage.prefsProvider.getEncryptedPrefs(context).getString("encrypted_db_string", "")
        assertTrue(pass!!.isNotEmpty())
        DatabaseManager.getMessageDao().insert(Message2().apply { packet_id = "p1"; body = "kept" })
        // The database is closed and the session cleared, so setupDb runs with no open session, as
        // after a restart.
        DatabaseManager.getDaoSession()!!.database.close()
        DatabaseManager.setDaoSession(null)

        DatabaseManager.setupDb(context, SaltIMApplication.AppHelper.getDeviceId(context))

        // The pass is the same after the new setup, and the row written before it can still be
        // read. Together these show the same database was opened with the stored pass.
        assertEquals(pass, SecureStorage.prefsProvider.getEncryptedPrefs(context).getString("encrypted_db_string", ""))
        assertEquals("kept", DatabaseManager.getMessageDao().queryBuilder()
            .where(MessageDao.Properties.Packet_id.eq("p1")).unique().body)
    }

    @Test
    fun aSecondReceiptForTheSameMessageReplacesTheFirst() {
        val dao = DatabaseManager.getReceiptSyncDao()
        dao.insertOrReplace(Receipt().apply { messageId = "m1"; delivered = Date(1_000) })
        // Same messageId, later time. The test expects one row holding 5000, so messageId is what
        // makes two receipts the same one.
        dao.insertOrReplace(Receipt().apply { messageId = "m1"; delivered = Date(5_000) })

        val receipt = dao.queryBuilder().where(ReceiptDao.Properties.MessageId.eq("m1")).unique()
        assertNotNull(receipt)
        assertEquals(Date(5_000), receipt.delivered)
        assertEquals(1L, dao.count())
    }
}
