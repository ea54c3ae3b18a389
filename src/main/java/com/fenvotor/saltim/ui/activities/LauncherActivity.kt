/*
 * Decides where the app goes when it is launched, and routes the user there. onCreate first clears
 * temporary files. It sends users without an account to sign-in, and runs a one-time encryption
 * migration of stored attachment files. It then handles the incoming intent as one of four cases:
 * a new-message notification, a cancelled critical broadcast alert, a share (ACTION_SEND), or a
 * plain launch. Every route to a conversation or to the share screen passes through
 * startWithLockCheck. When the PIN lock is active, that method stores the target intent in the
 * default shared preferences and shows the lock screen instead. Every branch ends by finishing
 * this activity.
 */
package com.fenvotor.saltim.ui.activities

import app.saltaccount.SaltAccountService
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import chat.ext.BroadcastCancelReason
import chat.ext.ConversationType
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.auth.SaltAuthenticatorActivity
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.ui.activities.backup.RestoreBackupActivity
import com.fenvotor.saltim.ui.main.MainActivity
import app.files.FileService
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import javax.inject.Inject
import app.util3.JidUtils
import app.lockscreen.LockScreenAutoLockTimeoutService
import app.messaging.MessageSender
import app.calls.BroadcastRepository
import app.calls.GroupRepository
import fenvotor.com.saltim.R
import app.groupinfo.dialogs.BaseActivity2
import app.device.PreferenceService
import app.tasks2.KeepOnScreenCondition
import timber.log.Timber
import ui.showToastRes

class LauncherActivity : BaseActivity2() {

    /**
     * Used only when a broadcast alert is cancelled, to tell each MPOP JID that the broadcast was
     * tapped.
     */
    @Inject lateinit var mailerService: MessageSender

    @Inject lateinit var fileService: FileService

    @Inject lateinit var saltAccountService: SaltAccountService

    @Inject lateinit var broadcastMessageRepository: BroadcastRepository

    @Inject lateinit var groupRepository: GroupRepository

    @Inject lateinit var lockScreenAutoLockTimeoutService: LockScreenAutoLockTimeoutService

    @Inject lateinit var jidService: JidUtils

    /**
     * Group and broadcast JIDs are looked up in the group repository, and anything else opens a
     * one-to-one chat. Every result carries the JID as EXTRA_JID and uses NEW_TASK|CLEAR_TOP.
     */
    fun getIntentFromJid(jid: String): Intent {
        Timber.i("[LAUNCHER] getIntentFromJid()")
        return if (jidService.isGroupOrBroadcast(jid)) {
            Timber.i("[LAUNCHER] getIntentFromJid() - JID is for a group/broadcast")
            val group = groupRepository.findGroupByJid(jid)
            // A JID with no stored group gives null here, so it falls through to the group chat
            // screen rather than the broadcast screen.
            if (group?.broadcast == true) {
                Timber.i("[LAUNCHER] getIntentFromJid() - JID is for a broadcast channel")
                Intent(this, BroadcastChannelActivity::class.java)
                    .putExtra("EXTRA_JID", jid)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            } else {
                Timber.i("[LAUNCHER] getIntentFromJid() - JID is for a group chat")
                Intent(this, GroupConversationActivity::class.java)
                    .putExtra("EXTRA_JID", jid)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        } else {
            Timber.i("[LAUNCHER] getIntentFromJid() - JID is for a p2p chat")
            Intent(this, SingleConversationActivity::class.java)
                .putExtra("EXTRA_JID", jid)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
    }

    /**
     * EXTRA_NEW_MSG_FROM_JID wins when both extras are present. If neither is present the result
     * is an empty string, not null. It is null only when the chosen extra holds no string.
     */
    fun getJidFromIntent(): String? =
        if (intent.hasExtra("EXTRA_NEW_MSG_FROM_JID") || intent.hasExtra("EXTRA_CANCEL_BROADCAST_ALERT")) {
            intent.getStringExtra(
                if (intent.hasExtra("EXTRA_NEW_MSG_FROM_JID")) {
                    "EXTRA_NEW_MSG_FROM_JID"
                } else {
                    "EXTRA_CANCEL_BROADCAST_ALERT"
                },
            )
        } else ""

    /**
     * Callers hand over the final destination intent and must not start it themselves, because
     * when locked it is only saved here.
     */
    fun startWithLockCheck(intent: Intent) {
        if (isPinLocked()) {
            Timber.i("[LAUNCHER] PIN enabled and app is locked. Showing lock screen")
            val lockIntent = Intent(this, LockScreenActivity::class.java)
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            // The destination is flattened to its URI string form, so it can be kept in
            // preferences under pref_pass_on_intent instead of being started.
            val json = intent.toUri(0)
            PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.getInstance().applicationContext)
                .edit()
                .putString("pref_pass_on_intent", json)
                .apply()
            startActivity(lockIntent)
        } else {
            Timber.i("[LAUNCHER] Not showing lock screen")
            startActivity(intent)
        }
    }

    fun logPinStatus() {
        if (!isPinLocked()) {
            Timber.i("[LAUNCHER] PIN not enabled.")
        } else {
            Timber.i("[LAUNCHER] PIN enabled")
        }
    }

    /**
     * The lock service is only consulted when the pin_enabled preference is true, so a disabled
     * PIN always reads as unlocked.
     */
    fun isPinLocked(): Boolean {
        val pinEnabled = preferences.sharedPreferences.getBoolean("pin_enabled", false)
        var locked = false
        if (pinEnabled) {
            locked = lockScreenAutoLockTimeoutService.isLocked
        }
        return locked
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate, as the AndroidX splash API
        // requires.
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)
        fileService.deleteTemporaryFiles()
        Timber.i("[LAUNCHER] -> onCreate")

        // The splash stays visible for as long as this condition reports true.
        splash.setKeepOnScreenCondition(KeepOnScreenCondition())

        // A fresh install marks the migration as done, so a newly created account never runs the
        // attachment migration below.
        if (!saltAccountService.hasAccount()) {
            preferences.putBoolean("files_migrated", true)
            Timber.i("[LAUNCHER] -> No user account available. Displaying verification screen")
            startActivity(Intent(this, SaltAuthenticatorActivity::class.java))
            finish()
            return
        }

        // One-time migration of the stored attachment files
        if (!preferences.getBoolean("files_migrated", false)) {
            val applicationContext = SaltIMApplication.getInstance().applicationContext
            // Legacy devices skip per-file migration, and their internal storage is cleared
            // instead.
            if (fileService.deviceInfoProvider.isLegacyDevice()) {
                fileService.clearInternalStorage(applicationContext)
            } else {
                val fileKeys = fileService.attachmentKeys
                // Rows are de-duplicated by local_path, so a file shared by several attachment
                // rows is encrypted once. The relink call below is keyed by that path.
                val allAttachments = fileKeys.attachmentDao.loadAll().distinctBy { it.local_path }

                allAttachments.forEach {
                    val localPath = it.local_path
                    if (localPath != null) {
                        val file = File(it.local_path)
                        var migrated = false
                        try {
                            var key = it.key
                            // A missing or empty key is generated and written back onto the row
                            // before encryption, so encryptStream and relinkAttachments use the
                            // same key.
                            if (key.isNullOrEmpty()) {
                                key = AttachmentUtils.generateKey()
                                it.key = key
                            }

                            val fileUri = Uri.fromFile(file)
                            val inputStream = fileService.openInputStream2(fileUri)
                            if (inputStream != null) {
                                // The use block closes the plain-file stream once encryptStream
                                // returns, whether it succeeds or throws.
                                val objectId = inputStream.use { stream ->
                                    fileService.encryptStream(
                                        stream,
                                        MimeTypeMap.getFileExtensionFromUrl(file.absolutePath),
                                        it.key,
                                    )
                                }
                                // A null object id leaves migrated false, so the original file is
                                // kept.
                                if (objectId != null) {
                                    fileKeys.relinkAttachments(localPath, objectId, key)
                                    migrated = true
                                }
                            }
                        } catch (e: Exception) {
                            // A failure is only logged. The loop moves on to the next attachment
                            // and the original file stays on disk.
                            Timber.e("Problem migrating file: %s", it.display_name)
                        } finally {
                            // The plain file is deleted only after a successful relink, so an
                            // attachment is never left without either copy.
                            if (migrated) {
                                FileService.deleteFile(file)
                            }
                            // The toast is shown once for each attachment that has a local path,
                            // whatever the outcome of its migration.
                            Toast.makeText(
                                applicationContext,
                                R.string.optimising_file_storage,
                                Toast.LENGTH_LONG,
                            ).show()
                            Timber.i("Deleting file and displaying toast")
                        }
                    }
                }
            }

            // The flag is set even when some files failed, so the migration runs at most once.
            preferences.putBoolean("files_migrated", true)
        }

        if (intent.hasExtra("EXTRA_NEW_MSG_FROM_JID")) {
            Timber.i("[LAUNCHER] Received new message. is sending jid empty?: ${getJidFromIntent()?.isEmpty()}")
            logPinStatus()
            // A null JID opens nothing but still finishes the launcher. An empty string is still
            // passed to getIntentFromJid.
            getJidFromIntent()?.let {
                startWithLockCheck(getIntentFromJid(it))
            }
            finish()
        } else if (intent.hasExtra("EXTRA_CANCEL_BROADCAST_ALERT")) {
            Timber.i("ROBIN CRITICAL BROADCAST - HANDLING CANCEL ALERT")
            Timber.i("[LAUNCHER] Critical Alert Broadcast notification has been cancelled on this device.  is sending jid empty?: ${getJidFromIntent()?.isEmpty()}")
            logPinStatus()
            getJidFromIntent()?.let {
                // If no matching broadcast is found, no cancel notification is sent and no
                // conversation is opened.
                broadcastMessageRepository.findToBurn(it)?.let { broadcast ->
                    val broadcastId = broadcast.packetId
                    Timber.i("Sending cancel broadcast for broadcast with id $broadcastId")
                    // The cancel notice goes to every MPOP JID with reason
                    // SOMEONE_TAPPED_BROADCAST, and only then does the broadcast conversation
                    // open.
                    mailerService.getMpopJids().forEach { mpopJid ->
                        mailerService.sendCallCancelNotification(
                            mpopJid,
                            ConversationType.BROADCAST,
                            broadcastId,
                            BroadcastCancelReason.SOMEONE_TAPPED_BROADCAST,
                        )
                    }
                    startWithLockCheck(getIntentFromJid(it))
                }
            }
            finish()
        } else if (intent?.action == Intent.ACTION_SEND) {
            Timber.i("[LAUNCHER] Received SEND_ACTION")
            logPinStatus()

            // This is nullable so that any failure below can cancel the launch by setting it to
            // null; the let on the last step then skips it.
            var activitySendIntent: Intent? = Intent(applicationContext, SendFileActivity::class.java)
            val textExtra = intent.getStringExtra(Intent.EXTRA_TEXT)
            val uriExtra = intent.getParcelableExtra<Uri?>(Intent.EXTRA_STREAM)

            // Only a stream with no text is copied as a file. A share with text, or with neither
            // extra, takes the text branch, where EXTRA_TEXT may be null.
            if (textExtra == null && uriExtra != null) {
                // Copy the shared file into app storage before handing it on
                val fileBytes = AttachmentUtils.bytesFromUri(uriExtra)
                if (fileBytes != null && fileBytes.isNotEmpty()) {
                    // File(...).name keeps only the last path segment of the reported file name,
                    // which is then appended to the fixed prefix.
                    val tempFileName = "temp999007111" + File(AttachmentUtils.getFileName(uriExtra).toString()).name
                    // Despite its name, this is the app's internal files directory.
                    val externalFilesDir = SaltIMApplication.getInstance().applicationContext.filesDir
                    val file = if (tempFileName != null) {
                        File(externalFilesDir, tempFileName)
                    } else {
                        null
                    }
                    file?.let { f ->
                        try {
                            // A failed createNewFile is only logged. The write below is still
                            // attempted and reports its own failure.
                            f.createNewFile()
                        } catch (e: IOException) {
                            Timber.d("Failed to create file %s", f.absolutePath)
                        }
                    }
                    // An IOException leaves filePath null, which drops the send intent, so nothing
                    // is started.
                    val filePath = try {
                        val outputStream = FileOutputStream(file)
                        outputStream.use { stream -> stream.write(fileBytes) }
                        file?.absolutePath
                    } catch (e: IOException) {
                        Timber.e("Error saving attachment to storage: $e")
                        null
                    }

                    if (filePath != null) {
                        activitySendIntent?.putExtra("FILE_PATH_TO_SEND", filePath)
                        activitySendIntent?.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    } else {
                        activitySendIntent = null
                    }
                } else {
                    // Unreadable or zero-byte content shows a toast and opens nothing.
                    showToastRes(R.string.file_load_failed)
                    activitySendIntent = null
                }
            } else {
                activitySendIntent?.putExtra(Intent.EXTRA_TEXT, textExtra)
                activitySendIntent?.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            }

            activitySendIntent?.let { startWithLockCheck(it) }
            finish()
        } else {
            Timber.i("[LAUNCHER] [LOCK-LOGIC] Neither new message, nor SEND_ACTION. Presumably normal app launch")
            logPinStatus()

            // A plain launch shows the lock screen without saving any intent to pass on.
            // SINGLE_TOP reuses a lock screen that is already on top.
            if (isPinLocked()) {
                Timber.i("[LAUNCHER] [LOCK-LOGIC] PIN enabled and app is locked. Showing lock screen with no pass intent")
                val lockIntent = Intent(this, LockScreenActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                startActivity(lockIntent)
            } else {
                Timber.i("[LAUNCHER] [LOCK-LOGIC] Not showing lock screen")
                // A restore screen appears only when both backup_enabled and restore_todo are
                // true. Either one missing leads to the main screen.
                if (preferences.sharedPreferences.getBoolean("backup_enabled", false) &&
                    preferences.getBoolean("restore_todo", false)
                ) {
                    Timber.i("[LAUNCHER] backup is enabled and a restore is available. Showing restore screen")
                    val restore = Intent(this, RestoreBackupActivity::class.java)
                    // CLEAR_TASK empties the task, so the restore screen starts on its own.
                    restore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

                    startActivity(restore)
                } else {
                    Timber.i("[LAUNCHER] Showing main screen")
                    startActivity(Intent(this, MainActivity::class.java))
                }
            }

            finish()
        }
    }

    /**
     * The launcher has no use for connection state, so both callbacks are left empty.
     */
    override fun onConnectionEstablished() {}
    override fun onConnectionLost() {}
}
