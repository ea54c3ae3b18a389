package app.tasks

import app.backup.RestoreReader
import java.io.IOException
import org.cryptonode.jncryptor.AES256JNCryptorInputStream
import org.json.JSONObject

/**
 * Reads a backup file into the database, inside the transaction RestoreReader.restoreFile opens.
 * [kind] 1, the whole file, is the only one the reader starts.
 */
class RestoreTask(
    val kind: Int,
    private val restoreReader: RestoreReader,
    private val reader: AES256JNCryptorInputStream,
) : Runnable {

    /**
     * Reads what BackupWriter wrote: the header ("backup", a zero byte, the item count), then
     * records of a type byte (one of the reader's versions), the byte length and the UTF-8 JSON.
     * A wrong password garbles the header, which throws before anything is saved.
     */
    override fun run() {
        val restoreApplier = restoreReader.restoreApplier
        if (String(readBytes(6), Charsets.UTF_8) != "backup" || reader.read() != 0) {
            throw IOException("Not a backup file, or the password is wrong.")
        }
        restoreApplier.total = RestoreReader.readInt(reader).toDouble()

        while (true) {
            val type = reader.read()
            if (type == -1) break
            if (type !in restoreReader.versions) throw IOException("Unknown backup record type: $type")
            val json = JSONObject(String(readBytes(RestoreReader.readInt(reader)), Charsets.UTF_8))

            when (type) {
                1 -> restoreApplier.parseMessage(json)?.let { restoreApplier.saveMessage(it) }
                2 -> restoreApplier.parseBroadcast(json)?.let { restoreApplier.saveBroadcast(it) }
                else -> {
                    val jids = json.getJSONArray("favourite_jids")
                    for (i in 0 until jids.length()) {
                        val contact = restoreApplier.contacts.findContactByJid(jids.optString(i)) ?: continue
                        contact.favourite = true
                        restoreApplier.contacts.contactDao.update(contact)
                    }
                }
            }
        }
    }

    private fun readBytes(length: Int): ByteArray {
        val bytes = ByteArray(length)
        var offset = 0
        while (offset < length) {
            val n = reader.read(bytes, offset, length - offset)
            if (n == -1) throw IOException("Backup file ends inside a record.")
            offset += n
        }
        return bytes
    }
}
