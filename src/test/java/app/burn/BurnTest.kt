package app.burn

import android.app.AlarmManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import chat.ext.ReadExtension
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.Call
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.receivers.BurnDelayReceiver
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.testing.SignedIn.app
import com.fenvotor.saltim.testing.SignedIn.until
import com.fenvotor.saltim.ui.activities.ContactInfoActivity
import com.fenvotor.saltim.ui.activities.SettingsActivity
import fenvotor.com.saltim.R
import org.jivesoftware.smack.packet.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Burning a message here and on the peer, a contact's messages and all of them, the burn-after-read timer, and the retention sweep. */
@RunWith(RobolectricTestRunner::class)
class BurnTest {

    private val messages get() = DatabaseManager.getMessageDao().loadAll()

    /** Signs Ann in with Bob as a contact and opens their chat as the contact picker does. */
    private fun chatWithBob(): Pair<SignedIn.Peer, SingleConversationActivity> {
        val bob = SignedIn.peer("Bob Burn")
        SignedIn.signIn("Ann Burn")
        until("Bob in the roster") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            DatabaseManager.getContactDao().loadAll().any { it.jid == bob.account.jid }
        }
        val chat = Robolectric.buildActivity(SingleConversationActivity::class.java,
            Intent(app, SingleConversationActivity::class.java).putExtra("EXTRA_JID", bob.account.jid)).setup().get()
        return bob to chat
    }

    private fun SingleConversationActivity.send(text: String) {
        composeEditText.setText(text)
        actionButtonLayout.performClick()
        until("message stored") { messages.any { it.body == text } }
    }

    @Test
    fun burningAMessageRemovesItHereAndOnThePeer() {
        val (bob, chat) = chatWithBob()
        val toBob = LinkedBlockingQueue<Message>()
        bob.connection.addAsyncStanzaListener({ toBob.add(it as Message) }, { it is Message })
        chat.send("burn me")
        val packetId = messages.first { it.body == "burn me" }.packet_id
        until("message shown") { chat.conversationAdapter.itemCount == 1 }

        // long-press the message, burn it from the menu, confirm
        chat.conversationView.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<View>(R.id.message_layout).performLongClick()
        chat.onOptionsItemSelected(RoboMenuItem(R.id.burn))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        until("burnt here") { messages.none { it.packet_id == packetId } }
        val burn = generateSequence { toBob.poll(10, TimeUnit.SECONDS) }
            .first { it.hasExtension("burn", "urn:xmpp:saltim:burn") }
        assertTrue(burn.toXML().toString().contains("messageId='$packetId'"))
        bob.connection.disconnect()
    }

    @Test
    fun theContactsBurnAndClearingTheLogsRemoveTheMessages() {
        val (bob, chat) = chatWithBob()
        fun withBob() = messages.filter { it.related_jid == bob.account.jid }.map { it.body }
        chat.send("first words")
        assertEquals(listOf("first words"), withBob())
        // the chat's contact screen: burn > messages removes this chat's messages
        chat.openContactInfo()
        val info = generateSequence { shadowOf(chat).nextStartedActivity }.first { it.component?.className == ContactInfoActivity::class.java.name }
        val contactInfo = Robolectric.buildActivity(ContactInfoActivity::class.java, info).setup().get()
        contactInfo.findViewById<View>(R.id.burnLayout).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.burnMessages).performClick()
        until("this chat's messages burnt") { withBob().isEmpty() }
        // burn > calls removes Bob's call log and leaves another contact's
        for (jid in listOf(bob.account.jid, "cy@localhost")) DatabaseManager.getCallDao().insert(Call().apply { contact_jid = jid; conference = false })
        contactInfo.findViewById<View>(R.id.burnLayout).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.burnCalls).performClick()
        until("Bob's calls burnt") { DatabaseManager.getCallDao().loadAll().map { it.contact_jid } == listOf("cy@localhost") }

        // settings > clear logs > confirm burns every conversation
        chat.send("second words")
        assertEquals(listOf("second words"), withBob())
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.burn_all_history).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("the conversations burnt") { withBob().isEmpty() }
        bob.connection.disconnect()
    }

    @Test
    fun theAutoBurnTimeBurnsTheNextMessageOnceThePeerHasReadIt() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true) // the user allowed "Alarms & reminders"
        val (bob, chat) = chatWithBob()
        // Settings > auto-burn > 30 minutes
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.auto_burn_title).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.auto_burn_30min).performClick()

        chat.send("gone after reading")
        val sent = messages.first { it.body == "gone after reading" && it.related_jid == bob.account.jid }
        assertEquals(1800, sent.burn_delay)

        // Bob reads it: the timer starts then
        val read = Message(app.stanzaSender!!.connection!!.user, Message.Type.chat)
        read.addExtension(ReadExtension(Date(), sent.packet_id, null))
        bob.connection.sendStanza(read)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        fun burnAlarm() = alarms.scheduledAlarms.firstOrNull {
            shadowOf(it.operation).savedIntent.component?.className == BurnDelayReceiver::class.java.name
        }
        until("burn alarm set") { burnAlarm() != null }
        val alarm = burnAlarm()!!
        assertTrue(alarm.triggerAtTime >= System.currentTimeMillis() + 1790_000)

        // a second message read later takes the chat's one burn alarm; once it burns, the alarm is set again for the first
        chat.send("gone later")
        val later = messages.first { it.body == "gone later" && it.related_jid == bob.account.jid }
        val readLater = Message(app.stanzaSender!!.connection!!.user, Message.Type.chat)
        readLater.addExtension(ReadExtension(Date(), later.packet_id, null))
        bob.connection.sendStanza(readLater)
        fun alarmFor(m: Message2) = burnAlarm()?.let { shadowOf(it.operation).savedIntent.getStringExtra("id") } == m.packet_id
        until("the alarm on the later message") { alarmFor(later) }
        burnAlarm()!!.operation!!.send()
        until("the later one burnt, the alarm back on the first") { messages.none { it.packet_id == later.packet_id } && alarmFor(sent) }

        burnAlarm()!!.operation!!.send()
        until("burnt when the alarm fired") { messages.none { it.packet_id == sent.packet_id } }
        bob.connection.disconnect()
    }

    @Test
    fun withoutMpopAGroupMembersReadStartsTheBurnTimerOfTheirCopy() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val policy = SignedIn.servers().policy
        policy.addProperty("allow_mpop", false) // one device a user: read states are not synced
        try {
            val bob = SignedIn.peer("Bob Burn")
            val cy = SignedIn.peer("Cy Burn")
            val me = SignedIn.signIn("Ann Burn")
            val members = listOf(bob, cy).map { it.account.jid }
            SignedIn.servers().createGroup(bob.account.jid, "Burners", listOf(me, cy.account.jid))
            until("the group and its members") {
                DatabaseManager.getGroupDao().loadAll().singleOrNull { it.name == "Burners" }
                    ?.let { app.groupMemberRepository.getGroupMembers(it.jid).map { m -> m.jid }.containsAll(members) } == true
            }
            val group = DatabaseManager.getGroupDao().loadAll().single { it.name == "Burners" }
            val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            settings.findViewById<View>(R.id.auto_burn_title).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.auto_burn_30min).performClick()

            // a message to the group is stored once for each member, all under one packet id
            val chat = Robolectric.buildActivity(GroupConversationActivity::class.java, GroupConversationActivity.newIntent(app, group.jid)).setup().get()
            chat.composeEditText.setText("gone after reading")
            chat.actionButtonLayout.performClick()
            fun copies() = messages.filter { it.body == "gone after reading" && it.related_jid in members }.sortedBy { it.id }
            until("a copy for each member") { copies().size == 2 }

            // the member of the second copy reads it: the timer starts then
            val copy = copies().last()
            val read = Message(app.stanzaSender!!.connection!!.user, Message.Type.chat)
            read.addExtension(ReadExtension(Date(), copy.packet_id, null))
            listOf(bob, cy).single { it.account.jid == copy.related_jid }.connection.sendStanza(read)
            val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
            until("burn alarm set") { alarms.scheduledAlarms.any { shadowOf(it.operation).savedIntent.component?.className == BurnDelayReceiver::class.java.name } }
            listOf(bob, cy).forEach { it.connection.disconnect() }
        } finally {
            policy.addProperty("allow_mpop", true)
        }
    }

    @Test
    fun theRetentionSweepOnForegroundDeletesOlderMessagesAndKeepsNewerOnes() {
        SignedIn.signIn("Ann Sweep")
        PrefsHelper.putString("retention_period", "86400") // a one-day policy, stored as HelloTask stores it
        fun store(body: String, hoursAgo: Long) = app.messageRepository.saveMessage(Message2().apply {
            val at = Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hoursAgo))
            setBody(body); setPacket_id(body); setCreated_time(at); setComposed_time(at); setSent_time(at)
        })
        store("two days old", 48)
        store("an hour old", 1)

        // the app comes to the foreground: the program's own process-lifecycle observer gets ON_START
        // (Robolectric never starts ProcessLifecycleOwner, and its one instance holds every earlier test's observer)
        val onForeground = Class.forName(SaltIMApplication::class.java.name + "\$ForegroundObserver")
            .getDeclaredConstructor(SaltIMApplication::class.java).apply { isAccessible = true }.newInstance(app)
        (onForeground as LifecycleEventObserver).onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_START)

        assertEquals(listOf("an hour old"), messages.map { it.body }.filter { it == "two days old" || it == "an hour old" })
    }

    companion object {
        @BeforeClass @JvmStatic fun servers() { SignedIn.servers() }
    }
}
