package com.fenvotor.saltim.settings

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import android.widget.EditText
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.testing.SignedIn.app
import com.fenvotor.saltim.ui.activities.DeveloperSettingsActivity
import fenvotor.com.saltim.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Date

/** Issue 45: the developer area: unlocked by taps on the build row, entered with its password; statistics show the stored counts. */
@RunWith(RobolectricTestRunner::class)
class DeveloperToolsTest {

    /** Types [text] into the password dialog the developer row opens and confirms it. */
    private fun enter(screen: FragmentActivity, text: String) {
        screen.findViewById<View>(R.id.developer_settings).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        fun field(v: View): EditText? = v as? EditText ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }
        field(dialog.window!!.decorView)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.settle()
    }

    @Test
    fun theBuildRowUnlocksTheAreaAndOnlyThePasswordOpensIt() {
        SignedIn.signIn("Ann Example")
        for (i in 1..2) app.messageRepository.saveMessage(Message2().apply {
            packet_id = Message2.getNewPacketId(); related_jid = "bob@localhost"; body = "note $i"
            outgoing = false; group_event = false; sent_time = Date()
        })
        val screen = Screens.settings().get() as FragmentActivity
        assertEquals(View.GONE, screen.findViewById<View>(R.id.developer_settings).visibility)

        // seven taps on the profile's build row show the developer row
        screen.findViewById<View>(R.id.alias_section).performClick()
        Screens.settle()
        val profile = screen.supportFragmentManager.fragments.last().requireView()
        repeat(7) { profile.findViewById<View>(R.id.build_title).performClick() }
        assertEquals("Developer Settings Enabled", ShadowToast.getTextOfLatestToast())
        screen.onBackPressedDispatcher.onBackPressed()
        Screens.settle()
        // the settings list refreshes its rows when it shows again
        val settings = Screens.settings().get() as FragmentActivity
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.developer_settings).visibility)

        enter(settings, "wrong")
        assertNull(shadowOf(settings).nextStartedActivity)
        enter(settings, "DEV_SETTINGS_PASSWORD") // the code's own check
        val developer = Screens.open(shadowOf(settings).nextStartedActivity).get()
        assertEquals(DeveloperSettingsActivity::class.java, developer.javaClass)

        // statistics: the stored counts
        developer.findViewById<View>(R.id.see_stats_title).performClick()
        val stats = Screens.open(shadowOf(developer).nextStartedActivity).get()
        Screens.settle()
        val list = stats.findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
            .associate { it.findViewById<TextView>(R.id.statistic_label).text.toString() to it.findViewById<TextView>(R.id.statistic_value).text.toString() }
        assertEquals("2", rows["Message Count:"])
    }

    companion object {
        @BeforeClass @JvmStatic
        fun servers() { SignedIn.servers() }
    }
}
