/*
 * Exercises FileService's encrypted storage using fresh 256-bit AES keys. encryptStream writes an
 * encrypted file into filesDir and returns its path. decryptAttachmentToTemp gives a plain copy
 * outside filesDir, which deleteTemporaryFiles later removes. storeDownloadedAttachment stores a
 * received stream under a new path, which openEncryptedStream then reads with the message's key.
 * Before each test a new DAO session is set and a new service is built.
 */
package app.files

import android.app.Application
import android.util.Base64
import app.calls.AttachmentRepository
import app.chat.XmppConnectionService
import app.device.DeviceInfoProvider
import app.device.PreferenceService
import app.media.CameraSettings
import com.fenvotor.saltim.attachments.service.PDFPreviewProvider
import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.DaoMaster
import com.fenvotor.saltim.db.DatabaseManager
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import javax.crypto.KeyGenerator

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileServiceTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var fileService: FileService
    private val content = "%PDF-1.4 quarterly report".toByteArray()

    @Before
    fun setUp() {
        // The database session is set before the service is created, and it is set again for every
        // test.
        DatabaseManager.setDaoSession(DaoMaster.newDevSession(context, null))
        fileService = FileService(
            context, CameraSettings(), XmppConnectionService(), PDFPreviewProvider(), DeviceInfoProvider(context),
            AttachmentRepository(), PreferenceService(context, GlobalScope, null)
        )
    }

    /** A key as AttachmentUtils.generateKey makes them: Base64 of 256 random AES bits. */
    private fun newKey(): String = Base64.encodeToString(
        KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded, Base64.NO_PADDING or Base64.NO_WRAP
    )

    /**
     * Builds an attachment from a path and a key, with a PDF mime type and display name. A null
     * path or a null key is used below for the cases where no copy is made.
     */
    private fun attachment(path: String?, key: String?) = Attachment().apply {
        local_path = path
        this.key = key
        mime = "application/pdf"
        display_name = "report.pdf"
    }

    @Test
    fun aSentFileIsStoredEncryptedAndReadBackThroughItsAttachment() {
        val key = newKey()
        val path = fileService.encryptStream(ByteArrayInputStream(content), ".pdf", key)!!

        val stored = File(path)
        // The stored file sits directly in filesDir, and isRegularUserFile is expected to accept
        // it.
        assertEquals(context.filesDir, stored.parentFile)
        assertTrue(FileService.isRegularUserFile(stored))
        // ISO-8859-1 turns each byte into exactly one char, so a plaintext word in the file would
        // appear as this substring. Its absence shows the content is not stored in clear.
        assertFalse(stored.readBytes().toString(Charsets.ISO_8859_1).contains("quarterly"))

        val copy = fileService.decryptAttachmentToTemp(attachment(path, key), "pdf.pdf")!!
        assertArrayEquals(content, copy.readBytes())
        // The temp file's name only has to end with the requested suffix, so something may come
        // before it.
        assertTrue(copy.name.endsWith("pdf.pdf"))
        assertNotEquals(context.filesDir, copy.parentFile)

        // Only the decrypted copy counts as temporary, and the stored encrypted file must still
        // exist after this call.
        fileService.deleteTemporaryFiles()
        assertFalse(copy.exists())
        assertTrue(stored.exists())
    }

    @Test
    fun aDownloadedFileOpensWithTheKeyThatCameWithItsMessage() {
        val key = newKey()
        // What the sender uploaded is its stored (encrypted) file.
        val uploaded = fileService.encryptStream(ByteArrayInputStream(content), ".pdf", key)!!

        val received = attachment(null, key)
        // storeDownloadedAttachment returns the new path, which is written onto the attachment
        // before it is read back.
        received.local_path = FileInputStream(uploaded).use { fileService.storeDownloadedAttachment(it, received) }

        assertNotNull(received.local_path)
        // The download is stored as a file of its own, separate from the uploaded one, and its
        // path ends in .pdf.
        assertNotEquals(uploaded, received.local_path)
        assertTrue(received.local_path!!.endsWith(".pdf"))
        // openEncryptedStream decrypts while it reads, and use closes the stream once the bytes
        // are collected.
        assertArrayEquals(content, fileService.openEncryptedStream(received.local_path, key)!!.use { it.readBytes() })
    }

    @Test
    fun anotherKeyNeverGivesTheContentAndNoFileOrKeyGivesNoCopy() {
        val path = fileService.encryptStream(ByteArrayInputStream(content), ".pdf", newKey())!!
        val wrong = fileService.decryptAttachmentToTemp(attachment(path, newKey()), "pdf.pdf")
        // A wrong key may give null or a file of other bytes. Either passes, as long as the result
        // never equals the original content.
        assertFalse(wrong != null && wrong.readBytes().contentEquals(content))
        // With no path, or with no key, no copy is made and null comes back.
        assertNull(fileService.decryptAttachmentToTemp(attachment(null, newKey()), "pdf.pdf"))
        assertNull(fileService.decryptAttachmentToTemp(attachment(path, null), "pdf.pdf"))
    }
}
