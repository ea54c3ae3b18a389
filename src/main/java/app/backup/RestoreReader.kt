package app.backup

import com.fenvotor.saltim.db.DatabaseManager
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import org.cryptonode.jncryptor.AES256JNCryptorInputStream
import org.json.JSONObject

/**
 * Utility to handle running downloaded backup process.
 */
class RestoreReader(val restoreApplier: RestoreImporter) : StringBytes() {
    companion object {
        val pendingItems = ArrayList<Any>()

        // Reads the next four bytes as a big-endian int.
        @Throws(IOException::class)
        fun readInt(reader: AES256JNCryptorInputStream): Int {
            val bytes = kotlin.byteArrayOf(
                reader.read().toByte(),
                reader.read().toByte(),
                reader.read().toByte(),
                reader.read().toByte()
            )
            return ByteBuffer.wrap(bytes).int
        }
    }

    val versions = arrayOf(
        1,
        2,
        3
    )

    @Throws(IOException::class)
    fun restoreFile(backupFile: File, password: String)  {
        val input = FileInputStream(backupFile)
        val reader = AES256JNCryptorInputStream(input, password.toCharArray())

        // Wrap restore in a transaction.
        try {
            // All restored rows commit together. An exception from RestoreTask rolls the whole
            // restore back.
            DatabaseManager.getDaoSession()!!.runInTx { readRecords(reader) }
        } finally {
            // The decrypting reader is closed before the file stream it wraps.
            reader.close()
            input.close()
        }
    }

    /**
     * Reads what BackupWriter wrote: the header ("backup", a zero byte, the item count), then
     * records of a type byte (one of [versions]), the byte length and the UTF-8 JSON. A wrong
     * password garbles the header, which throws before anything is saved.
     */
    @Throws(IOException::class)
    fun readRecords(reader: AES256JNCryptorInputStream) {
        if (String(readBytes(reader, 6), Charsets.UTF_8) != "backup" || reader.read() != 0) {
            throw IOException("Not a backup file, or the password is wrong.")
        }
        restoreApplier.total = readInt(reader).toDouble()

        while (true) {
            val type = reader.read()
            if (type == -1) break
            if (type !in versions) throw IOException("Unknown backup record type: $type")
            val json = JSONObject(String(readBytes(reader, readInt(reader)), Charsets.UTF_8))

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

    @Throws(IOException::class)
    private fun readBytes(reader: AES256JNCryptorInputStream, length: Int): ByteArray {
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
