package com.fenvotor.saltim.settings

import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.FragmentActivity
import app.chat.ConnectionManager
import app.dialogs2.NewDeviceDialog
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.testing.SignedIn.app
import com.fenvotor.saltim.testing.SignedIn.until
import fenvotor.com.saltim.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.ConcurrentLinkedQueue

/** The account's devices, listed, added (an invitation code) and removed, up to the policy's limit. */
@RunWith(RobolectricTestRunner::class)
class MPopTest {

    private fun rows(root: View) = Screens.texts(root).count { it.startsWith("Installed ") }

    @Test
    fun theDevicesScreenListsInvitesAndRemovesTheAccountsDevices() {
        SignedIn.signIn("Ann Example")
        val settings = Screens.settings().get()
        settings.findViewById<View>(R.id.mpop_settings).performClick()
        val host = Screens.open(shadowOf(settings).nextStartedActivity).get() as FragmentActivity
        val root = host.window.decorView
        until("the device list") { Screens.settle(); rows(root) == 1 }
        assertTrue(Screens.texts(root).any { it.endsWith("(This device)") })

        // an invitation for a new device: its code is shown, and a device that enters it joins the account
        Screens.tap(root, "Add a device")
        var code = ""
        until("the invitation code") { Screens.settle(); code = Screens.texts(root).last(); code.length == 10 }
        SignedIn.servers().redeem(code)
        host.onBackPressedDispatcher.onBackPressed()
        until("the new device in the list") { Screens.settle(); rows(root) == 2 }
        assertFalse(Screens.enabled(root, "Add a device")) // the policy allows two

        // the server's account event for the new device leaves its flag: the main screen opened next tells of the
        // device, named from the portal's device list, on the main thread (the portal's stand-in answers under its own
        // lock, so only once the text is watched)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("number_of_devices_changed", true).commit()
        val setOn = ConcurrentLinkedQueue<Thread>()
        val notice = synchronized(SignedIn.servers()) {
            SignedIn.openMain()
            ShadowDialog.getShownDialogs().filterIsInstance<NewDeviceDialog>().last().findViewById<TextView>(R.id.new_device_description)
                .apply { doAfterTextChanged { setOn.add(Thread.currentThread()) } }
        }
        until("the new device's notice") { notice.text.isNotEmpty() }
        assertEquals(listOf(Looper.getMainLooper().thread), setOn.toList()) // a view is changed on the main thread only

        // offline, a removal is refused with the code's own notice and no confirmation opens
        val dialogs = ShadowDialog.getShownDialogs().size
        app.stanzaSender!!.connection!!.disconnect()
        Screens.tap(root, "Remove")
        assertEquals(app.getString(R.string.cannot_remove_device_while_offline), ShadowToast.getTextOfLatestToast())
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        ConnectionManager.connectAndAvailability() // as the app does when the network comes back
        until("the app to reconnect", 60) { Screens.settle(); app.isConnected }

        // removing the other device (confirmed) deactivates it on the server; alone again on an
        // account that never had another device, the screen offers to link one
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mpop_had_additional_devices", false).commit()
        Screens.tap(root, "Remove")
        Screens.tap(ShadowDialog.getLatestDialog().window!!.decorView, "Remove")
        until("the device to leave the list") { Screens.settle(); rows(root) == 1 }
        until("the prompt to link a device") { Screens.settle(); Screens.texts(root).contains("Link multiple devices") }
        Screens.tap(root, "Got it")
        assertFalse(Screens.texts(root).contains("Link multiple devices"))
        assertTrue(Screens.enabled(root, "Add a device"))
    }

    companion object {
        @BeforeClass @JvmStatic
        fun servers() { SignedIn.servers().policy.addProperty("maximum_number_of_devices", 2) }

        @AfterClass @JvmStatic
        fun restore() { SignedIn.servers().policy.addProperty("maximum_number_of_devices", 3) }
    }
}
