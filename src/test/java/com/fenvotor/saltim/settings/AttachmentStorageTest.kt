/*
 * Signs in, writes three attachment files into the app's files directory and opens the settings'
 * attachment management screen, whose visible texts are polled for the count and total size. The
 * "3 months" choice opens a confirmation that names the same count and size. Cancel leaves every
 * file in place, and a second pass confirmed with Delete brings both totals to zero and removes
 * the files.
 */
package com.fenvotor.saltim.settings

import android.text.format.Formatter
import android.view.View
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.testing.SignedIn.app
import com.fenvotor.saltim.testing.SignedIn.until
import fenvotor.com.saltim.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.TimeUnit

/** The downloaded attachments' count and size, and their deletion after a confirmation. */
@RunWith(RobolectricTestRunner::class)
class AttachmentStorageTest {

    @Test
    fun theStoredAttachmentsAreCountedAndDeletedOnlyAfterConfirmation() {
        SignedIn.signIn("Ann Example")
        // 120 days back lies past the three-month cut-off, so all three files qualify for
        // deletion.
        val old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(120)
        // Sizes 1000, 2000 and 3000 bytes sum to the 6000 that the totals and the confirmation
        // must name.
        val files = listOf(1000, 2000, 3000).mapIndexed { i, size ->
            File(app.filesDir, "attachment$i.jpg").apply { writeBytes(ByteArray(size)); setLastModified(old) }
        }
        // Expected sizes pass through the same short-size formatter with the app's context, so the
        // asserted strings match its units and rounding rather than a raw byte count.
        val size = { bytes: Long -> Formatter.formatShortFileSize(app, bytes) }
        val screen = Screens.settings().get()
        screen.findViewById<View>(R.id.settings_manage_local_attachments_card_view).performClick()
        Screens.settle()
        val root = screen.window.decorView
        // Each poll settles the screens again before reading, since the totals may only show after
        // later queued work runs.
        until("the totals") { Screens.settle(); Screens.texts(root).containsAll(listOf("Total attachments: 3", "Total storage: ${size(6000)}")) }

        // files older than three months: the confirmation names them; cancelling keeps them
        Screens.tap(root, "3 months")
        assertTrue(Screens.texts(root).contains("Delete 3 attachments (${size(6000)}) from this device?"))
        Screens.tap(root, "Cancel")
        assertTrue(files.all { it.exists() })

        Screens.tap(root, "3 months")
        Screens.tap(root, "Delete")
        until("the deletion") { Screens.settle(); Screens.texts(root).containsAll(listOf("Total attachments: 0", "Total storage: ${size(0)}")) }
        assertTrue(files.none { it.exists() })
    }

    companion object {
        @BeforeClass @JvmStatic
        fun servers() { SignedIn.servers() }
    }
}
