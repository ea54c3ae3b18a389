package com.fenvotor.saltim.backup

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.settings.Screens
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.testing.SignedIn.app
import com.fenvotor.saltim.testing.SignedIn.until
import com.fenvotor.saltim.ui.activities.backup.BackupActivity
import com.fenvotor.saltim.ui.activities.backup.EnterBackupPasswordActivity
import com.fenvotor.saltim.ui.activities.backup.RestoreBackupActivity
import com.fenvotor.saltim.ui.main.MainActivity
import com.fenvotor.saltim.services.backup.RestoreBackupService
import com.google.gson.JsonParser
import fenvotor.com.saltim.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

/**
 * With backup on for the customer, the first run leads to the backup screen, a password
 * is set and an encrypted archive of the messages goes to the object storage; a fresh install of
 * the same account is offered the restore, refuses a wrong password and restores with the right one.
 * The second test is the fresh install of the first one's account (the servers live on).
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class BackupTest {

    /** Types [password] into the password screen the intent opens and returns its result. */
    private fun enterPassword(request: Intent, password: String): Pair<Int, Intent?> {
        val screen = Screens.open(request).get()
        fun fields(v: View): List<EditText> = if (v is EditText) listOf(v)
            else if (v is ViewGroup) (0 until v.childCount).flatMap { fields(v.getChildAt(it)) } else emptyList()
        fields(screen.window.decorView).forEach { it.setText(password) }
        (screen as EnterBackupPasswordActivity).binding.saveButton.performClick()
        return shadowOf(screen).resultCode to shadowOf(screen).resultIntent
    }

    /** The intent the app (not a screen) started for [screen], waiting for it. */
    private fun started(screen: Class<*>): Intent {
        var intent: Intent? = null
        until(screen.simpleName, 60) { intent = shadowOf(app).nextStartedActivity ?: intent; intent?.component?.className == screen.name }
        return intent!!
    }

    @Test
    fun a_enablingBackupWithAPasswordUploadsAnEncryptedArchiveOfTheMessages() {
        // signed in (backup on: the app itself looks for a backup, finds none and opens the main screen)
        SignedIn.submit(SignedIn.signInScreen().get(), SignedIn.DOMAIN, SignedIn.servers().invite("Ann Example"))
        val main = Screens.open(started(MainActivity::class.java))
        account = app.saltAccountService.getAccountJid()
        // messages as the message handler stores them (with the server's correlation id)
        for (text in TEXTS) app.messageRepository.saveMessage(Message2().apply {
            packet_id = Message2.getNewPacketId(); correlation_id = packet_id; related_jid = "bob@localhost"; body = text
            outgoing = false; group_event = false; sent_time = Date()
        })

        // the first run shows the backup intro, which leads to the backup screen
        val intro = Screens.open(shadowOf(main.get()).nextStartedActivity).get()
        intro.findViewById<View>(R.id.backup_intro_ok_button).performClick()
        val backup = Screens.open(shadowOf(intro).nextStartedActivity).get() as BackupActivity

        // no password yet: it is set first, then the backup runs
        backup.findViewById<View>(R.id.backup_start_backup_button).performClick()
        val ask = shadowOf(backup).nextStartedActivityForResult
        val (code, result) = enterPassword(ask.intent, PASSWORD)
        shadowOf(backup).receiveResult(ask.intent, code, result)
        until("the backup", 60) { backup.viewModel.status.value != null }
        assertEquals(app.getString(R.string.backup_complete), backup.viewModel.status.value)

        val stored = SignedIn.servers().objectStorage.content(PrefsHelper.getString("user_uuid", null))
        assertNotNull(stored)
        assertFalse(String(stored!!, Charsets.ISO_8859_1).contains(TEXTS[0])) // encrypted
    }

    @Test
    fun b_aFreshInstallOffersTheRestoreAndTheSamePasswordRestoresTheMessages() {
        val signIn = SignedIn.signInScreen()
        SignedIn.submit(signIn.get(), SignedIn.DOMAIN, SignedIn.servers().deviceInvite(account!!))
        val restore = Screens.open(started(RestoreBackupActivity::class.java)).get() as RestoreBackupActivity

        fun restoreWith(password: String) {
            restore.binding.endButton.performClick()
            val ask = shadowOf(restore).nextStartedActivityForResult
            val (code, result) = enterPassword(ask.intent, password)
            shadowOf(restore).receiveResult(ask.intent, code, result)
            // the restore service, started as Android starts it
            val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == RestoreBackupService::class.java.name }
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(started.component!!.className) as Class<Service>, started).create().startCommand(0, 1)
        }

        restoreWith("not the password")
        until("the refusal", 60) { restore.binding.details?.failed?.value == true }
        assertEquals(app.getString(R.string.restore_failed), restore.binding.details?.message?.value)
        // the screen tells it
        assertEquals(app.getString(R.string.restore_failed), restore.binding.titleView.takeIf { it.isShown }?.text?.toString())
        assertEquals(0L, DatabaseManager.getMessageDao().count())

        restoreWith(PASSWORD)
        until("the restore", 60) { restore.isFinishing }
        val next = shadowOf(restore).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(TEXTS.toSet(), DatabaseManager.getMessageDao().loadAll().map { it.body }.toSet())
        // the chat's row shows the last text written, though the archive gives the three the same second
        val main = Screens.open(next).get()
        fun rows(v: View): List<String> = if (v.id == R.id.latest_post_body) listOf((v as TextView).text.toString())
            else if (v is ViewGroup) (0 until v.childCount).flatMap { rows(v.getChildAt(it)) } else emptyList()
        until("the chat's row") { Screens.settle(); rows(main.window.decorView).isNotEmpty() }
        assertEquals(listOf(TEXTS.last()), rows(main.window.decorView))
    }

    companion object {
        const val PASSWORD = "correct horse battery"
        val TEXTS = listOf("first words", "second words", "third words")
        var account: String? = null

        @BeforeClass @JvmStatic
        fun servers() {
            SignedIn.servers().policy.add("backup", JsonParser.parseString("{\"scheduled_frequency\":86400}"))
        }

        @AfterClass @JvmStatic
        fun restore() { SignedIn.servers().policy.remove("backup") }
    }
}
