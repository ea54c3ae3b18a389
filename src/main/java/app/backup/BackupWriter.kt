/*
 * Writes an encrypted backup file containing all messages, broadcast messages and the JIDs of
 * favourite contacts. Three queries run first, with a cancellation check on
 * BackupScheduler.backupRunning between messages and broadcasts. Then a timestamped file under
 * filesDir/backup is opened through a password-based AES-256 JNCryptor stream. Inside that stream,
 * a header of "backup", a zero byte and a count is followed by records, each a type byte (1
 * message, 2 broadcast, 3 favourites), a length from ProgressReporter.intToBytes and UTF-8 JSON.
 * backupEncrypter supplies the JSON conversion and receives count and percentage updates for each
 * record.
 */
package app.backup

import app.calls.BroadcastRepository
import app.calls.ContactRepository
import app.messages.MessageRepository
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.BroadcastMessageDao
import com.fenvotor.saltim.db.ContactDao
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.MessageDao
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.cryptonode.jncryptor.AES256JNCryptorOutputStream
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.Locale

/**
 * Utility to handle running backup process.
 */
class BackupWriter(
    val backupEncrypter: ProgressReporter,
    val contactDao: ContactRepository,
    val daoSession: MessageRepository,
    val broadcastDao: BroadcastRepository,
) {
    /**
     * Returns null only when the backup is cancelled after messages are fetched. An exception
     * while writing is logged and rethrown, so an incomplete file is never returned.
     */
    @Throws(IOException::class)
    fun writeBackup(backupPassword: String): File? {
        // Query messages.
        val messageCount = DatabaseManager.getMessageDao().count()
        val msg = String.format(Locale.UK, "%d messages to back up.", messageCount)
        Timber.d(msg)
        // Messages are ordered by Id ascending; orderCustom appends the " ASC" text as given.
        val messageQuery = daoSession.messageDao.queryBuilder()
        messageQuery.orderCustom(MessageDao.Properties.Id, " ASC")
        // All messages are loaded into memory at once before anything is written.
        val messages = messageQuery.list()

        // Cancellation is checked only here; once the file is opened below, the loops run to the
        // end.
        if (!BackupScheduler.backupRunning) {
            Timber.d("Backup has been cancelled, so don't get broadcast messages.")
            return null
        }

        // Query broadcast messages.
        val broadcastCount = DatabaseManager.getBroadcastMessageDao().count()
        val msg2 = String.format(
            Locale.UK,
            "%d broadcast messages to back up.",
            broadcastCount
        )
        Timber.d(msg2)
        val broadcastQuery = broadcastDao.broadcastDao.queryBuilder()
        broadcastQuery.orderCustom(BroadcastMessageDao.Properties.CreatedAt, " ASC")
        val broadcasts = broadcastQuery.list()

        // Query favourite contacts.
        val contactQuery = contactDao.contactDao.queryBuilder()
        // Leaves out the user's own JID and keeps only contacts flagged as favourite, sorted by
        // name.
        contactQuery.where(ContactDao.Properties.Jid.notEq(SaltIMApplication.AppHelper.myJid))
        contactQuery.where(ContactDao.Properties.Favourite.eq(true))
        contactQuery.orderAsc(ContactDao.Properties.Name)
        val favourites = contactQuery.list()

        val myJid = SaltIMApplication.AppHelper.myJid

        // Start writing backup file.
        val file = File(
            SaltIMApplication.AppHelper.instance.applicationContext.filesDir,
            "backup"
        )
        file.mkdirs()
        // The name is the current epoch milliseconds plus ".json", e.g. 1700000000000.json,
        // although the contents are encrypted binary.
        val backupFile = File(
            file,
            String.format(Locale.UK, "%s.json", Date().time.toString())
        )
        // JIDs may be null; they are kept here and written as JSON null later.
        val favouriteJids: ArrayList<String?> = ArrayList(favourites.map { favourite -> favourite.jid })
        val outputStream = FileOutputStream(backupFile)
        val backupFileOutput = AES256JNCryptorOutputStream(outputStream, backupPassword.toCharArray())
        // With 10 messages, 2 broadcasts and 3 favourite JIDs, count is 12 and the header count is
        // 12 + 3 = 15.
        val itemCount = messages.size + broadcasts.size // Don't include favourites

        // percentage serves as a running tally of records written, rising by 1.0 per record. The
        // favourites record adds one more, so 12 items can end at 13.0.
        backupEncrypter.count = itemCount
        backupEncrypter.percentage = 0.0

        try {
            // Header: the UTF-8 bytes of "backup", then a single zero byte, then the total count.
            backupFileOutput.write(StringBytes.toUtf8Bytes("backup"))
            backupFileOutput.write(0)
            backupFileOutput.write(ProgressReporter.intToBytes(itemCount + favouriteJids.size))

            if (messages.isNotEmpty()) {
                for (message in messages) {
                    Timber.i(
                        "[BACKUP] Backing up regular message with packetId: "
                            .plus(message.packet_id)
                            .plus(". isGroupMessage? ")
                            .plus(message.group_jid != null)
                            .plus(" isOutgoing? ")
                            .plus(message.outgoing)
                    )
                    val messageJson = backupEncrypter.jsonConverter.messageToJson(message)

                    // A message whose conversion returns null produces no record but still
                    // advances progress.
                    if (messageJson != null) {
                        val jsonBytes: ByteArray = StringBytes.toUtf8Bytes(messageJson.toString())
                        backupFileOutput.write(1) // Regular message
                        backupFileOutput.write(ProgressReporter.intToBytes(jsonBytes.size))
                        backupFileOutput.write(jsonBytes)
                    }

                    backupEncrypter.percentage += 1.0
                    backupEncrypter.reportProgress()
                }
            }

            if (broadcasts.isNotEmpty()) {
                for (broadcast in broadcasts) {
                    Timber.i(
                        "[BACKUP] Backing up broadcast message with packetId "
                            .plus(broadcast.packetId)
                            .plus(".")
                    )
                    val broadcastJson =
                        backupEncrypter.jsonConverter.broadcastToJson(broadcast, myJid)

                    // The broadcast result is not null-checked; whatever toString returns is
                    // written.
                    val jsonBytes: ByteArray = StringBytes.toUtf8Bytes(broadcastJson.toString())
                    backupFileOutput.write(2) // Broadcast message
                    backupFileOutput.write(ProgressReporter.intToBytes(jsonBytes.size))
                    backupFileOutput.write(jsonBytes)

                    backupEncrypter.percentage += 1.0
                    backupEncrypter.reportProgress()
                }
            }

            // All favourite JIDs go into one type-3 record holding a "favourite_jids" array.
            if (favouriteJids.isNotEmpty()) {
                Timber.i("[BACKUP] Backing up " + favouriteJids.size.toString() + " favourite JIDs")

                val json = JsonObject()
                val favouriteJidsJson = JsonArray()

                for (jid in favouriteJids) {
                    favouriteJidsJson.add(
                        if (jid == null) JsonNull.INSTANCE
                        else JsonPrimitive(jid)
                    )
                }

                json.add("favourite_jids", favouriteJidsJson)
                val jsonBytes: ByteArray = StringBytes.toUtf8Bytes(json.toString())

                backupFileOutput.write(3) // favourite Jids
                backupFileOutput.write(ProgressReporter.intToBytes(jsonBytes.size))
                backupFileOutput.write(jsonBytes)

                // Report progress
                backupEncrypter.percentage += 1.0
                backupEncrypter.reportProgress()
            }
        } catch (e: Exception) {
            // The error is logged and rethrown; the partly written file is left in the backup
            // directory.
            Timber.e("Exception occurred during backup: $e")
            throw e
        } finally {
            // The cipher stream is closed first so any encrypted bytes it still holds reach the
            // file before the FileOutputStream closes.
            backupFileOutput.close()
            outputStream.close()
        }

        return backupFile
    }
}
