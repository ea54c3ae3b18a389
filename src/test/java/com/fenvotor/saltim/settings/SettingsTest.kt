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

/** Issue 37: the settings hub, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun aSettingChosenInItsDialogIsStoredAndUsedAndTheEntriesOpenTheirScreens() {
        SignedIn.signIn("Ann Example")
        val screen = Screens.settings().get() as FragmentActivity

        // a larger font: stored, shown in the row and used for the chat's text
        screen.findViewById<View>(R.id.font_size_title).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.font_size_large).performClick()
        assertEquals(app.resources.getStringArray(R.array.chat_font_settings)[2],
            screen.findViewById<TextView>(R.id.font_size_state).text)
        assertEquals(app.resources.getDimension(R.dimen.conv_text_size_large), ChatStyles.ChatTextUtils.getTextChatScale())

        // a report: a mail to the profile's report address with the app's counts
        screen.findViewById<View>(R.id.submit_report).performClick()
        val mail = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(mail.dataString!!.startsWith("mailto:reports@localhost?subject=Bug report"))
        assertTrue(mail.dataString!!.contains("Number of Contacts: "))

        // the entries
        screen.findViewById<View>(R.id.mpop_settings).performClick()
        assertEquals(MPopHostActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        screen.findViewById<View>(R.id.settings_find_message_by_id_card_view).performClick()
        assertEquals(FindMessageByIDActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        screen.findViewById<View>(R.id.alias_section).performClick()
        Screens.settle()
        assertTrue(screen.supportFragmentManager.fragments.last() is ProfileSettingsFragment)
        screen.onBackPressedDispatcher.onBackPressed()
        Screens.settle()
        screen.findViewById<View>(R.id.settings_manage_local_attachments_card_view).performClick()
        Screens.settle()
        assertTrue(screen.supportFragmentManager.fragments.last() is ManageLocalAttachmentsFragment)
    }

    @Test
    fun withTheSystemsDataSaverOnTheScreenShownWarnsOnceAndItsButtonOpensTheAppsDataSaverSettings() {
        SignedIn.signIn("Dora Saver")
        val main = SignedIn.next!!
        val net = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(net).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
        main.pause().resume()
        Screens.settle()

        val dialog = ShadowDialog.getLatestDialog() as DataSaverDialog
        dialog.findViewById<View>(R.id.whitelist_button).performClick()
        val settings = shadowOf(main.get()).nextStartedActivity
        assertEquals(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.ok_button).performClick()
        assertFalse(dialog.isShowing)

        // once per process: coming back to the screen does not warn again
        main.pause().resume()
        Screens.settle()
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
    }

    companion object {
        @BeforeClass @JvmStatic
        fun servers() {
            SignedIn.servers().bugReport = "reports@localhost"
        }
    }
}
