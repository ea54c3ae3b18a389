/*
 * Drives the settings screens of a signed-in app through its developer area. The first test
 * unlocks the hidden developer row with seven taps on the profile's build row, checks that a wrong
 * password starts no activity while the accepted one opens DeveloperSettingsActivity, and reads
 * the statistics list. The later tests skip the unlock by writing its two preferences directly.
 * The find-message card, the audio encoder listing, remote logging to the local syslog receiver
 * and the fake-group generator are each checked through the views and dialogs they open, with each
 * opened screen built from the intent recorded by the clicking activity's shadow.
 */
package com.fenvotor.saltim.settings

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import android.widget.CheckBox
import android.widget.EditText
import android.media.MediaFormat
import app.syslog.SyslogTree
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.testing.SignedIn.app
import com.fenvotor.saltim.ui.activities.DeveloperSettingsActivity
import fenvotor.com.saltim.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowToast
import java.util.Date

/** The developer area: unlocked by taps on the build row, entered with its password; statistics show the stored counts. */
@RunWith(RobolectricTestRunner::class)
class DeveloperToolsTest {

    /** Types [text] into the password dialog the developer row opens and confirms it. */
    private fun enter(screen: FragmentActivity, text: String) {
        screen.findViewById<View>(R.id.developer_settings).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Depth-first search of the dialog's view tree, returning the first EditText found or
        // null; the !! below then fails the test if the dialog has no text field.
        fun field(v: View): EditText? = v as? EditText ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }
        field(dialog.window!!.decorView)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Settling after the confirm lets the password check run before the caller inspects the
        // started activity.
        Screens.settle()
    }

    @Test
    fun theBuildRowUnlocksTheAreaAndOnlyThePasswordOpensIt() {
        SignedIn.signIn("Ann Example")
        // Exactly two incoming messages are stored, so the statistics row asserted at the end must
        // read "2" for a fresh sign-in.
        for (i in 1..2) app.messageRepository.saveMessage(Message2().apply {
            packet_id = Message2.getNewPacketId(); related_jid = "bob@localhost"; body = "note $i"
            outgoing = false; group_event = false; sent_time = Date()
        })
        val screen = Screens.settings().get() as FragmentActivity
        assertEquals(View.GONE, screen.findViewById<View>(R.id.developer_settings).visibility)

        // seven taps on the profile's build row show the developer row
        screen.findViewById<View>(R.id.alias_section).performClick()
        Screens.settle()
        // The alias click adds the profile fragment on top, so the last fragment in the manager is
        // the profile.
        val profile = screen.supportFragmentManager.fragments.last().requireView()
        repeat(7) { profile.findViewById<View>(R.id.build_title).performClick() }
        assertEquals("Developer Settings Enabled", ShadowToast.getTextOfLatestToast())
        // Going back and rebuilding the settings screen gives a new instance that reads the
        // unlocked state when it lays out its rows.
        screen.onBackPressedDispatcher.onBackPressed()
        Screens.settle()
        // the settings list refreshes its rows when it shows again
        val settings = Screens.settings().get() as FragmentActivity
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.developer_settings).visibility)

        enter(settings, "wrong")
        // A rejected password must start no activity, so the shadow has none recorded.
        assertNull(shadowOf(settings).nextStartedActivity)
        enter(settings, "DEV_SETTINGS_PASSWORD") // the code's own check
        val developer = Screens.open(shadowOf(settings).nextStartedActivity).get()
        assertEquals(DeveloperSettingsActivity::class.java, developer.javaClass)

        // statistics: the stored counts
        developer.findViewById<View>(R.id.see_stats_title).performClick()
        val stats = Screens.open(shadowOf(developer).nextStartedActivity).get()
        Screens.settle()
        val list = stats.findViewById<RecyclerView>(R.id.recycler_view)
        // A tall layout box lets every statistics row become a child view, because only laid-out
        // children are read below.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
            .associate { it.findViewById<TextView>(R.id.statistic_label).text.toString() to it.findViewById<TextView>(R.id.statistic_value).text.toString() }
        assertEquals("2", rows["Message Count:"])
    }

    @Test
    fun theFindCardShowsAStoredMessagesInfoAndSaysWhenNoMessageHasTheId() {
        SignedIn.signIn("Ann Example")
        // A fresh packet id keeps the lookup from matching any other stored message.
        val id = Message2.getNewPacketId()
        app.messageRepository.saveMessage(Message2().apply {
            packet_id = id; related_jid = "bob@localhost"; body = "find me"; outgoing = false; group_event = false; sent_time = Date()
        })
        val settings = Screens.settings().get()
        settings.findViewById<View>(R.id.settings_find_message_by_id_card_view).performClick()
        val find = Screens.open(shadowOf(settings).nextStartedActivity).get()
        val root = find.window.decorView
        // The toolbar title must reach a contrast ratio of at least 4.5:1 against its bar colour.
        assertTrue("the title reads on its bar", Screens.titleContrast(find) >= 4.5)

        Screens.type(root, "no-such-id")
        Screens.tapButton(root)
        // A lookup for an unknown id must show the error text and keep the details panel hidden.
        SignedIn.until("'unable to find'") { find.findViewById<View>(R.id.unable_to_find_message_id).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.unable_to_find_message), find.findViewById<TextView>(R.id.unable_to_find_message_id).text.toString())
        assertEquals(View.GONE, find.findViewById<View>(R.id.message_details).visibility)

        Screens.type(root, id)
        Screens.tapButton(root)
        SignedIn.until("the message's info") { find.findViewById<View>(R.id.message_details).visibility == View.VISIBLE }
        assertEquals(View.GONE, find.findViewById<View>(R.id.unable_to_find_message_id).visibility)
        // The id line ends with ": " followed by the id, whatever label comes before it.
        assertTrue(find.findViewById<TextView>(R.id.message_id).text.toString().endsWith(": $id"))
    }

    @Test
    fun developerScreensAndRemoteLoggingOverTlsSyslogAndTheCrashReportSwitch() {
        SignedIn.signIn("Ann Example")
        // the developer area as the first test leaves it: shown and unlocked
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("show_dev_settings", true).putBoolean("dev_settings_unlocked", true).commit()
        val settings = Screens.settings().get()
        settings.findViewById<View>(R.id.developer_settings).performClick()
        val developer = Screens.open(shadowOf(settings).nextStartedActivity).get()
        // each row is labelled with what it does or sets
        assertEquals(listOf("Create chats", "Create fake groups", "Create unread chats", "Remote logging host", "Video calls"),
            listOf(R.id.create_chats_title, R.id.create_fake_groups, R.id.create_unread_chats_title, R.id.remote_logging_host_title, R.id.enable_video_state)
                .map { developer.findViewById<TextView>(it).text.toString() })

        // the audio capabilities screen lists the device's audio encoders
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.encoder").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1)).build()).build())
        // The fake AAC encoder is registered with Robolectric's codec list before the screen
        // opens, so its listing includes it; MIMETYPE_AUDIO_AAC is the "audio/mp4a-latm" named in
        // the expected text.
        developer.findViewById<View>(R.id.audio_capabilities_title).performClick()
        val audio = Screens.open(shadowOf(developer).nextStartedActivity).get()
        assertTrue(audio.findViewById<TextView>(R.id.text).text.contains("Encoder: test.aac.encoder\nSupported Types: audio/mp4a-latm"))

        // the statistics screen counts what the app holds
        developer.findViewById<View>(R.id.see_stats_title).performClick()
        val stats = Screens.open(shadowOf(developer).nextStartedActivity).get() as com.fenvotor.saltim.ui.activities.StatisticsActivity
        // The total must equal the repository's visible contacts, not all stored contacts.
        assertEquals(app.contactRepository.getVisibleContacts().size.toString(), stats.labels.single { it.first == "Total User Count:" }.second)

        // remote logging: the developer dialog shows the default sender's address, the portal's host and the port
        // the setting gives (the syslog receiver); pinning adds a second, pinned sender; the settings switch turns it on
        val receiver = SignedIn.servers().syslog
        developer.findViewById<View>(R.id.remote_logging_host_title).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Flattens the dialog's view tree in pre-order, so the destructuring below takes the first
        // two EditTexts in tree order as host, then port.
        fun views(v: View): List<View> = listOf(v) + (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } }.orEmpty()
        val (host, port) = views(dialog.window!!.decorView).filterIsInstance<EditText>()
        assertEquals("127.0.0.1" to receiver.port().toString(), host.text.toString() to port.text.toString())
        // single() also asserts that the dialog holds exactly one checkbox, the pinning option.
        views(dialog.window!!.decorView).filterIsInstance<CheckBox>().single().performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val main = Screens.settings().get()
        // The finally block uproots every Timber tree, so the syslog senders planted here do not
        // keep logging into later tests.
        try {
            main.findViewById<View>(R.id.remote_logging_state).performClick()
            assertTrue(app.preferenceService.getBoolean("remote_logging", false))
            Screens.settings() // the settings screen logs the tree state again
            // Matches a syslog line with version 1, capturing priority, timestamp, hostname and
            // message, with "android" as the app name and nil fields after it.
            val line = Regex("""<(\d+)>1 (\S+) (\S+) android - - - (.+)""")
            SignedIn.until("a log line at the receiver") { receiver.lines().any { line.matches(it) } }
            val (pri, time, host2, text) = line.matchEntire(receiver.lines().first { line.matches(it) })!!.destructured
            // Priority is facility times 8 plus severity; user facility 1 gives 8+3=11 (error), 12
            // (warning), 14 (info) and 15 (debug), while notice (13) is not accepted.
            assertTrue(pri.toInt() in setOf(11, 12, 14, 15)) // user facility, error..debug
            // Parsing throws, and so fails the test, unless the timestamp is an ISO-8601 time with
            // an offset.
            java.time.OffsetDateTime.parse(time)
            assertEquals(SaltIMApplication.AppHelper.getDeviceId(app), host2)
            assertTrue(text.isNotEmpty())
            // each sender, the default and the pinned one, delivers every line
            SignedIn.until("both senders planted") { timber.log.Timber.forest().count { it is SyslogTree } == 2 }
            // nanoTime makes the marker unique, so earlier log lines cannot satisfy the count.
            val mark = "both senders ${System.nanoTime()}"
            timber.log.Timber.i(mark)
            // Exactly two copies means each of the two senders delivered the line once.
            SignedIn.until("the line from each sender") { receiver.lines().count { it.endsWith(mark) } == 2 }
        } finally {
            timber.log.Timber.uprootAll()
        }

        // crash reports can be turned off
        main.findViewById<View>(R.id.submit_crashes_state).performClick()
        // The default passed here is true, so reading false shows that the click stored the switch
        // off.
        assertFalse(app.preferenceService.getBoolean("submit_crashes", true))
    }

    @Test
    fun fakeGroupsAreCreatedWhenFewerThanTenContactsAreStored() {
        // a guest, invited by one user of the directory, gets no directory users as contacts
        val server = SignedIn.servers()
        // The guest is invited by a freshly enrolled user, so the app holds only a few contacts
        // and meets the precondition checked below.
        SignedIn.signIn("gus@example.com", server.personalInvite(server.enroll("Bob Peer").jid, "gus@example.com"))
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("show_dev_settings", true).putBoolean("dev_settings_unlocked", true).commit()
        val settings = Screens.settings().get()
        settings.findViewById<View>(R.id.developer_settings).performClick()
        val developer = Screens.open(shadowOf(settings).nextStartedActivity).get()
        // The generator is only expected to create groups below this ten-contact threshold.
        assertTrue(app.contactRepository.getAllContacts().size < 10)

        developer.findViewById<View>(R.id.create_fake_groups).performClick()
        // Exactly 100 groups after a single click also means the guest held no groups before.
        assertEquals(100, app.groupRepository.getAllGroups().size)
    }

    companion object {
        @BeforeClass @JvmStatic
        fun servers() { SignedIn.servers() }
    }
}
