/*
 * Builds PreferenceService instances over the application's default shared preferences and checks
 * what they read. It covers the defaults on a fresh install, values written under the app's keys
 * by other code or by another instance, and a cleared key falling back to the caller's default.
 * Since every instance reads the same preference store, a value written through one instance is
 * expected back through the next.
 */
package app.device

import android.app.Application
import android.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import app.scope.AppIOScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PreferenceServiceTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    /**
     * A new instance is made per call with its own IO scope and device info provider, so any value
     * seen by a later instance has to come from the preferences themselves.
     */
    private fun newService() = PreferenceService(context, AppIOScope(), DeviceInfoProvider(context))

    @Test
    fun freshInstallReadsTheDefaults() {
        val prefs = newService()
        assertTrue(prefs.isStunEnabled)
        assertFalse(prefs.isVelvatorEnabled)
        assertFalse(prefs.getBoolean("pin_enabled", false))
        assertEquals("", prefs.myHandle)
        assertTrue(prefs.connectedJids.isEmpty())
        assertFalse(prefs.hasForwardJids())
    }

    @Test
    fun valuesWrittenUnderTheAppsKeysAreReadBackByOtherCallers() {
        // The roster writes identity and device JIDs straight into the default preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("identity_handle", "ann@example.org")
            .putString("mpop_jids", "ann@example.org,ann-tablet@example.org")
            .apply()
        // The hello response switches multi-device off through one service instance...
        newService().putBoolean("mpop_enabled", false)

        // ...and the message pipeline reads it through another.
        val prefs = newService()
        assertEquals("ann@example.org", prefs.myHandle)
        // mpop_jids holds two comma-separated JIDs, one of them equal to identity_handle.
        // forwardJids is expected to keep only the tablet JID, so the own handle is left out.
        assertEquals(listOf("ann-tablet@example.org"), prefs.forwardJids)
        // With mpop_enabled stored as false, both sync and correlation-id receipts are expected to
        // read false.
        assertFalse(prefs.isSyncEnabled)
        assertFalse(prefs.isCorrelationIdReceiptEnabled)
    }

    @Test
    fun aClearedValueFallsBackToItsDefault() {
        val prefs = newService()
        prefs.putString("ixrolix_domain", "new.example.org")
        assertEquals("new.example.org", prefs.getString("ixrolix_domain", null))

        // Writing null is expected to remove the key rather than store a value, which the contains
        // check below asserts on the raw preferences.
        prefs.putString("ixrolix_domain", null)

        assertNull(prefs.getString("ixrolix_domain", null))
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("ixrolix_domain"))
    }
}
