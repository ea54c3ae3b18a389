/*
 * Drives the settings screen in Robolectric through three flows: the settings rows, font choice,
 * bug report and entry screens; the data saver warning on the main screen; and auto delete turned
 * off, then the app going to the background and back. Each test signs a new user in through
 * SignedIn. It reaches screens through Screens.settings() or through the main screen's controller,
 * SignedIn.next, and lets the main looper run after clicks whose effects are posted. The class
 * setup gives the servers a report address before any test runs, and the report check expects that
 * address in the mail.
 */
package com.fenvotor.saltim.settings

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.chat2.ChatStyles
import app.gallery.ProfileSettingsFragment
import app.zalberix.ManageLocalAttachmentsFragment
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.testing.SignedIn.app
import com.fenvotor.saltim.ui.activities.FindMessageByIDActivity
import com.fenvotor.saltim.ui.mpop.MPopHostActivity
import fenvotor.com.saltim.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.net.ConnectivityManager
import android.provider.Settings
import app.dialogs2.DataSaverDialog
import org.junit.Assert.assertFalse
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.fenvotor.saltim.db.Call
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.ui.activities.SettingsActivity
import org.robolectric.Robolectric
import java.util.Date
import java.util.concurrent.TimeUnit

/** The settings hub, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun aSettingChosenInItsDialogIsStoredAndUsedAndTheEntriesOpenTheirScreens() {
        SignedIn.signIn("Ann Example")
        val screen = Screens.settings().get() as FragmentActivity
        // each row is labelled with what it sets
        assertEquals(listOf("Always show time", "Compress images", "Video quality", "Auto burn", "Auto delete", "Join conference tone",
            "Leave conference tone", "Remote logging"), listOf(R.id.always_show_time_title, R.id.compress_images_title, R.id.video_quality_title,
            R.id.auto_burn_title, R.id.auto_delete_title, R.id.join_conference_tone_title, R.id.leave_conference_tone_title, R.id.remote_logging)
            .map { screen.findViewById<TextView>(it).text.toString() })

        // a larger font: stored, shown in the row and used for the chat's text
        screen.findViewById<View>(R.id.font_size_title).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.font_size_large).performClick()
        // The large option is entry 2, the third, of chat_font_settings, and the row's state text
        // must show exactly that entry.
        assertEquals(app.resources.getStringArray(R.array.chat_font_settings)[2],
            screen.findViewById<TextView>(R.id.font_size_state).text)
        // The dimension is compared with the chat text scale, so the choice reaches ChatStyles
        // without a chat being opened.
        assertEquals(app.resources.getDimension(R.dimen.conv_text_size_large), ChatStyles.ChatTextUtils.getTextChatScale())

        // a report: a mail to the profile's report address with the app's counts
        screen.findViewById<View>(R.id.submit_report).performClick()
        // The started intent carries the mail as its EXTRA_INTENT, so the mail is unwrapped from
        // it before its action and data are checked.
        val mail = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The mailto address is the bugReport value set in servers() before the class runs.
        assertTrue(mail.dataString!!.startsWith("mailto:reports@localhost?subject=Bug report"))
        assertTrue(mail.dataString!!.contains("Number of Contacts: "))

        // the entries
        screen.findViewById<View>(R.id.mpop_settings).performClick()
        // These two entries start activities, so their started intents are checked. The alias and
        // attachments entries instead put a fragment on top within the same screen, so those two
        // are checked through the fragment manager.
        assertEquals(MPopHostActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        screen.findViewById<View>(R.id.settings_find_message_by_id_card_view).performClick()
        assertEquals(FindMessageByIDActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        screen.findViewById<View>(R.id.alias_section).performClick()
        Screens.settle()
        assertTrue(screen.supportFragmentManager.fragments.last() is ProfileSettingsFragment)
        // Back takes the profile fragment off, so the attachments entry is then clicked on the
        // settings list itself.
        screen.onBackPressedDispatcher.onBackPressed()
        Screens.settle()
        screen.findViewById<View>(R.id.settings_manage_local_attachments_card_view).performClick()
        Screens.settle()
        assertTrue(screen.supportFragmentManager.fragments.last() is ManageLocalAttachmentsFragment)
    }

    @Test
    fun withTheSystemsDataSaverOnTheScreenShownWarnsOnceAndItsButtonOpensTheAppsDataSaverSettings() {
        SignedIn.signIn("Dora Saver")
        // next is the main screen's controller after signIn, and the test needs it to be non-null.
        val main = SignedIn.next!!
        val net = app.getSystemService(ConnectivityManager::class.java)
        // Turning the restriction on by itself shows nothing. The pause and resume that follow
        // give the screen a resume while the status reads enabled.
        shadowOf(net).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
        main.pause().resume()
        Screens.settle()

        val dialog = ShadowDialog.getLatestDialog() as DataSaverDialog
        dialog.findViewById<View>(R.id.whitelist_button).performClick()
        val settings = shadowOf(main.get()).nextStartedActivity
        assertEquals(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
        // Opening the system settings leaves the dialog showing; only its OK button closes it.
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.ok_button).performClick()
        assertFalse(dialog.isShowing)

        // once per process: coming back to the screen does not warn again
        main.pause().resume()
        Screens.settle()
        // The latest dialog is still the same object, so no second warning was shown. DeviceSetup
        // resets the once-per-process flag between tests.
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
    }

    @Test
    fun autoDeleteDisabledKeepsOldAndNewMessagesAndCallsWhenTheAppComesBack() {
        SignedIn.signIn("Kim Keeper")
        val main = SignedIn.next!!
        shadowOf(main.get()).clickMenuItem(R.id.settings_item)
        // The settings intent is read from the main screen, and SettingsActivity is built from it
        // directly.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main.pause().get()).nextStartedActivity).setup()
        settings.get().findViewById<View>(R.id.auto_delete_title).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.auto_delete_disabled).performClick()
        assertEquals(app.getString(R.string.tap_to_enable), settings.get().findViewById<TextView>(R.id.auto_delete_state).text.toString())
        // The settings screen is destroyed, so main is the only screen left when the app goes to
        // the background.
        settings.pause().stop().destroy()
        main.resume()
        // One date is 400 days old and one is now, so there is an old and a new message and an old
        // and a new call. call_id is the date's text, which keeps the two calls apart.
        for (at in listOf(Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(400)), Date())) {
            app.messageRepository.saveMessage(Message2().apply {
                packet_id = Message2.getNewPacketId(); related_jid = "bob@localhost"; body = "kept"; outgoing = false; group_event = false; sent_time = at; created_time = at
            })
            DatabaseManager.getCallDao().insert(Call().apply {
                call_id = "$at"; date = at; incoming = true; missed = false; duration = 0; conference = false; hasBeenViewed = true; contact_jid = "bob@localhost"
            })
        }

        // the app goes to the background and comes back: the retention sweep runs and deletes nothing
        main.pause().stop()
        // A CREATED process lifecycle means the app is in the background; the test waits for that
        // state before bringing main back.
        SignedIn.until("the app in the background") { ProcessLifecycleOwner.get().lifecycle.currentState == Lifecycle.State.CREATED }
        main.restart().resume()
        SignedIn.until("the app in the foreground") { ProcessLifecycleOwner.get().lifecycle.currentState == Lifecycle.State.RESUMED }
        // Two messages with body kept and two calls for bob must remain. Comparing them as one
        // pair lets a failure show both counts.
        assertEquals(2 to 2, DatabaseManager.getMessageDao().loadAll().count { it.body == "kept" } to
            DatabaseManager.getCallDao().loadAll().count { it.contact_jid == "bob@localhost" })
    }

    companion object {
        @BeforeClass @JvmStatic
        fun servers() {
            SignedIn.servers().bugReport = "reports@localhost"
        }
    }
}
