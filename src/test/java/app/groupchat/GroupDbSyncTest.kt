package app.groupchat

import app.chat.ConnectionManager
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.testing.SignedIn
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A group the server sends again (the login's sync, a chat-event's fetch) replaces its stored row. */
@RunWith(RobolectricTestRunner::class)
class GroupDbSyncTest {

    /** The group as the server's groups endpoint returns it. */
    private fun fromServer(name: String, vararg members: String): Group2 = GroupChatNetworkUtils.GroupDbSync.gson.fromJson(
        """{"id":"gteam01","name":"$name","admin":false,"members":[${members.joinToString(",") { "{\"jid\":\"$it\",\"name\":\"$it\",\"admin\":false}" }}]}""",
        Group2::class.java)

    @Test
    fun aGroupStoredAgainStaysOneRowWithTheNewNameAndMembers() {
        GroupChatNetworkUtils.GroupDbSync.persistGroup(fromServer("Team", "bob@localhost", "cy@localhost"))
        GroupChatNetworkUtils.GroupDbSync.persistGroup(fromServer("Team 2", "bob@localhost"))

        val groups = DatabaseManager.getGroupDao().loadAll()
        assertEquals(listOf("Team 2"), groups.map { it.name })
        assertEquals(listOf("bob@localhost"), DatabaseManager.getGroupMemberDao().loadAll().map { it.jid })
    }

    @Test
    fun theLoginsSyncStoresAMemberTheServerMadeAdmin() {
        val me = SignedIn.signIn("Ann Example")
        val carol = SignedIn.servers().enroll("Carol Peer")
        val id = SignedIn.servers().createGroup(me, "Team", listOf(carol.jid))
        SignedIn.until("the group", 60) { SignedIn.app.groupMemberRepository.getGroupMembers(id).any { it.jid == carol.jid } }
        // the member dialog's "make admin": the server takes it; its "updated" event stores nothing here
        GroupChatNetworkUtils.GroupDbSync.instance.addAdminsAsync(id, arrayListOf(carol.jid), true)
        SignedIn.until("Carol an admin on the server") { SignedIn.servers().groupAdmins(id).contains(carol.jid) }

        // the connection drops and the app connects again, as on coming back to the foreground: the login's sync stores her role
        SignedIn.app.stanzaSender!!.connection!!.disconnect()
        ConnectionManager.connectAndAvailability()
        SignedIn.until("Carol an admin here", 60) { SignedIn.app.groupMemberRepository.getGroupMembers(id).any { it.jid == carol.jid && it.admin == true } }
    }

    companion object {
        /** The trust store and broker settings go in before this JVM's first app (the JVM reads its trust store once). */
        @BeforeClass @JvmStatic fun servers() { SignedIn.servers() }
    }
}
