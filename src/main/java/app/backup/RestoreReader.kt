/*
 * Decrypts a backup file with its password and applies it to the database in a single transaction.
 * restoreFile opens the file through a JNCryptor input stream and hands this reader and that
 * stream to RestoreTask, which runs inside runInTx. readInt and readByte read record fields from
 * the decrypted stream.
 */
package app.backup

import app.tasks.RestoreTask
import com.fenvotor.saltim.db.DatabaseManager
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import org.cryptonode.jncryptor.AES256JNCryptorInputStream

/**
 * Utility to handle running downloaded backup process.
 */
class RestoreReader(val restoreApplier: RestoreImporter) : StringBytes() {
    companion object {
        /**
         * Lives in the companion object, so this one list is shared by every RestoreReader.
         */
        val pendingItems = ArrayList<Any>()

        // Reads the next four bytes as a big-endian int.
        @Throws(IOException::class)
        fun readInt(reader: AES256JNCryptorInputStream): Int {
            // Arguments are evaluated left to right, so bytes keep stream order. ByteBuffer
            // defaults to big-endian, so bytes 0, 0, 1, 2 give 258.
            val bytes = kotlin.byteArrayOf(
                readByte(reader),
                readByte(reader),
                readByte(reader),
                readByte(reader)
            )
            return ByteBuffer.wrap(bytes).int
        }

        @Throws(IOException::class)
        private fun readByte(reader: AES256JNCryptorInputStream): Byte {
            val b = reader.read()
            // read returns -1 at end of stream. Throwing keeps a truncated record from turning
            // into a 0xFF byte.
            if (b < 0) throw EOFException()
            return b.toByte()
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
            // Throws NullPointerException if there is no DAO session. An exception from
            // RestoreTask leaves runInTx without committing, so nothing from a failed restore is
            // kept.
            DatabaseManager.getDaoSession()!!.runInTx(
                RestoreTask(
                    1,
                    this,
                    reader
                )
            )
        } finally {
            // Both streams are closed whether the restore succeeds or throws.
            reader.close()
            input.close()
        }
    }
}
