/*
 * Exercises sending from a chat. `chatWithBob` signs in, has Bob write first and opens the chat
 * from the notification, so each test starts inside a chat whose own start is already recorded.
 * `pick` drives the attach menu, its first-time notice and the system chooser, then feeds a file's
 * URI back as the picker's result. On the far side, `bob.awaitAttachment` yields the JSON the app
 * sent, and `uploaded` downloads the slot's file and decrypts it with that JSON's key, so each
 * test can compare it byte for byte with its source. Voice notes, locations and the size limit
 * take their own routes through the chat screen.
 */
package com.fenvotor.saltim.conversation.ui.activity

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AlertDialog
import app.chat2.AudioHelper
import app.files.FileService
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.media.camera.CameraActivity
import com.fenvotor.saltim.testing.Chats
import com.fenvotor.saltim.testing.OlmPeer
import com.fenvotor.saltim.testing.OpensJavaIo
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.ui.activities.LocationActivity
import com.fenvotor.saltim.ui.pdfviewer.ViewPDFActivity
import fenvotor.com.saltim.R
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.io.RandomAccessFile
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

/** Sending from a chat's attach menu: a file or photo is encrypted, uploaded to the XMPP upload slot and sent to the peer; a voice note goes as audio; a location goes as a map link; too large a file is refused. */
@RunWith(RobolectricTestRunner::class)
class SendAttachmentTest {
    /**
     * A getter, so the app is read from `SignedIn` at each use.
     */
    private val app get() = SignedIn.app

    /** Bob writes first; Ann opens the chat from the notification. */
    private fun chatWithBob(bob: OlmPeer): SingleConversationActivity {
        // Bob is passed in so that he is set up for Ann's sign-in.
        val me = Chats.signInWith("Ann Example", bob)
        // Bob's message raises the notification that the next line opens.
        Chats.peerWrites(me, bob, "send me the report")
        return Chats.openFromNotification().get()
    }

    /** The attach menu's file button, its first-time notice, then the picker's answer as Android delivers it. */
    private fun pick(chat: SingleConversationActivity, file: File) {
        // Registers the extension with the shadow `MimeTypeMap`, so a type can be found for the
        // picked file by its extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        // Opens the attach menu, then presses its file button.
        chat.findViewById<View>(R.id.attachment_layout).performClick()
        chat.findViewById<View>(R.id.files_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle() // the dialog hands the click to its listener through the main looper
        // the starts are recorded app-wide: the chat's own start (from the notification) comes first
        val picker = generateSequence { shadowOf(chat).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_CHOOSER }
        // The chooser wraps the real `GET_CONTENT` request in `EXTRA_INTENT`.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.action)
        val uri = Uri.fromFile(file)
        // The URI goes into both the data and the clip data, the two forms in which a picker can
        // return its choice.
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().setData(uri).apply { clipData = ClipData.newRawUri(file.name, uri) })
    }

    /** The file at the slot's URL the message names, decrypted with the key it carries (AES/CBC, the IV first). */
    private fun uploaded(sent: JSONObject): ByteArray {
        // The downloaded bytes still begin with the 16-byte IV.
        val bytes = OkHttpClient().newCall(Request.Builder().url(sent.getString("url")).build()).execute().use { it.body!!.bytes() }
        val aes = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            // The IV is taken from the first 16 bytes. Java's decoder accepts the key's unpadded
            // Base64.
            init(Cipher.DECRYPT_MODE, SecretKeySpec(Base64.getDecoder().decode(sent.getString("key")), "AES"), IvParameterSpec(bytes, 0, 16))
        }
        // Decrypts everything after the IV.
        return aes.doFinal(bytes, 16, bytes.size - 16)
    }

    /**
     * The PDF text is enough for a file named `.pdf`; its type comes from the mapping made in
     * `pick`.
     */
    @Test
    fun aPickedFileIsEncryptedUploadedAndReachesThePeer() {
        val bob = OlmPeer("Bob Peer")
        val chat = chatWithBob(bob)
        val report = File(app.cacheDir, "report.pdf").apply { writeText("%PDF-1.4 1 0 obj << /Type /Page >> endobj the quarterly report") }
        pick(chat, report)

        // The second element of the pair is the attachment JSON; the first is the caption.
        val sent = bob.awaitAttachment().second
        assertEquals("report.pdf" to "application/pdf", sent.getString("filename") to sent.getString("type"))
        val url = sent.getString("url")
        // The URL must be on the test's XMPP upload share.
        assertTrue(url, url.startsWith("https://127.0.0.1:5281/"))
        assertArrayEquals(report.readBytes(), uploaded(sent))
        // the stored attachment points at the app's local (encrypted) copy
        val stored = DatabaseManager.getMessageDao().loadAll().single { it.outgoing && it.attachment != null && it.related_jid == bob.jid }.attachment
        // The stored attachment keeps the same remote URL that was sent.
        assertEquals(url, stored.url)
        assertArrayEquals(report.readBytes(), chat.fileService.openEncryptedStream(stored.local_path, stored.key)!!.readBytes())

        // its bubble reads the file's name, size and type apart, and opens the PDF viewer, which loads it; a damaged copy
        // closes the viewer with the code's message
        val list = chat.conversationView
        // Laying out the list binds the holders that `bubble` looks through.
        list.measure(0, 0); list.layout(0, 0, 1000, 3000)
        // `bubble` looks the holder up again at each call, so it finds the bubble as currently
        // laid out.
        fun bubble() = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it) }
            .filterIsInstance<conversation.viewholder.FileMessageViewHolder>().single().bubble
        // The name, size and type labels, in the order they sit in the bubble.
        val texts = listOf(R.id.attachment_name, R.id.attachment_size, R.id.attachment_type).map { bubble().findViewById<TextView>(it) }
        assertEquals("report.pdf", texts[0].text.toString())
        // Each neighbouring pair must have a gap of at least 4 dp. At a density of 2, that means 8
        // px.
        assertTrue(texts.zipWithNext().all { (a, b) -> b.left - a.right >= 4 * app.resources.displayMetrics.density })
        fun openBubble() = bubble().performClick()
        // Skips recorded starts until the PDF viewer's and builds that activity. `first` fails if
        // the viewer was never started.
        fun viewer() = generateSequence { shadowOf(chat).nextStartedActivity }.first { it.component?.className == ViewPDFActivity::class.java.name }
            .let { Robolectric.buildActivity(ViewPDFActivity::class.java, it).setup().get() }
        openBubble()
        val pdf = viewer()
        // Loading is over once no thread named `pdf-load` is alive.
        SignedIn.until("the PDF read") { Thread.getAllStackTraces().keys.none { it.name == "pdf-load" } }
        // Runs anything the load posted to the main thread before the result is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // A readable PDF leaves the viewer open and shows no load-failure toast.
        assertTrue(!pdf.isFinishing && ShadowToast.getTextOfLatestToast() != app.getString(R.string.file_load_failed))
        // Replaces the encrypted local copy with 64 bytes of counting values, which cannot be
        // decrypted into a PDF.
        File(stored.local_path!!).writeBytes(ByteArray(64) { it.toByte() })
        openBubble()
        val damaged = viewer()
        // A damaged copy makes the viewer finish on its own.
        SignedIn.until("the damaged PDF refused") { damaged.isFinishing }
        assertEquals(app.getString(R.string.file_load_failed), ShadowToast.getTextOfLatestToast())
    }

    /**
     * A picked image goes through the preview before anything is sent.
     */
    @Test
    fun aPickedPhotoIsShownFirstThenSentWithItsCaption() {
        val bob = OlmPeer("Bob Peer")
        val chat = chatWithBob(bob)
        // Only the top row of pixels is set; the rest stay at zero.
        val image = BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 16) setRGB(x, 0, 0x3366cc) }
        val photo = File(app.cacheDir, "photo.png").apply { outputStream().use { ImageIO.write(image, "png", it) } }
        // Maps `png` so the picked photo has an image type and takes the preview route.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        pick(chat, photo)

        // a picture goes to the preview screen first, where a caption can be added
        val preview = generateSequence { shadowOf(chat).nextStartedActivity }.first { it.component?.className == CameraActivity::class.java.name }
        // Builds the preview screen from the intent the chat started.
        val camera = Robolectric.buildActivity(CameraActivity::class.java, preview).setup().get()
        camera.findViewById<EditText>(R.id.camera_caption).setText("the view")
        camera.findViewById<View>(R.id.camera_send).performClick()
        // The caption arrives with the attachment, and the type stays `image/png`.
        val (caption, sent) = bob.awaitAttachment()
        assertEquals("the view" to "image/png", caption to sent.getString("type"))
        assertArrayEquals(photo.readBytes(), uploaded(sent))
        // Sending closes the preview.
        assertTrue(camera.isFinishing)
    }

    /**
     * Tagged with a JUnit category, so a runner can include or leave out this test by category.
     */
    @Test @Category(OpensJavaIo::class)
    fun aRecordedVoiceNoteIsEncryptedUploadedAndReachesThePeer() {
        val bob = OlmPeer("Bob Peer")
        val chat = chatWithBob(bob)
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("3ga", "audio/3gpp")
        // Recording needs this permission; without it, the button press below would not start a
        // recording.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        chat.actionButtonLayout.performClick() // with the field empty, the button records
        // what the microphone gives, as the recorder writes it to its file
        val note = ByteArray(3000) { (it * 7).toByte() }
        // `AudioHelper.fileName` is set once recording starts, and `!!` fails if it was not. The
        // test writes the note's bytes where the recorder would have written them.
        File(app.filesDir, AudioHelper.fileName!!).writeBytes(note)
        // Stops the recording, then sends it.
        chat.findViewById<View>(R.id.finish_audio_record).performClick()
        chat.findViewById<View>(R.id.send_audio_button).performClick()

        val sent = bob.awaitAttachment().second
        assertEquals("audio/3gpp", sent.getString("type"))
        // The uploaded file decrypts to exactly the bytes that were written.
        assertArrayEquals(note, uploaded(sent))
    }

    @Test
    fun aSharedLocationGoesToThePeerAsAMapLink() {
        val bob = OlmPeer("Bob Peer")
        val chat = chatWithBob(bob)
        // Grants location access and enables GPS, so the location screen can get positions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = app.getSystemService(LocationManager::class.java)
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        chat.findViewById<View>(R.id.attachment_layout).performClick()
        chat.findViewById<View>(R.id.location_button).performClick()

        // The location screen is started for a result, which is handed back to the chat later.
        val asked = generateSequence { shadowOf(chat).nextStartedActivityForResult }.first { it.intent.component?.className == LocationActivity::class.java.name }
        val screen = Robolectric.buildActivity(LocationActivity::class.java, asked.intent).setup().get()
        // Feeds a GPS fix stamped with the current time, then runs the main looper so the screen
        // handles it.
        fun moveTo(lat: Double, lon: Double) {
            shadowOf(gps).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() })
            shadowOf(Looper.getMainLooper()).idle()
        }
        moveTo(51.5, -0.125)
        // The screen shows the latitude of the first fix.
        assertEquals("Lat: 51.5", screen.findViewById<android.widget.TextView>(R.id.latitudeTextView).text.toString())
        // the permission taken back meanwhile: refresh explains it, asks for it, and once granted asks for the position again
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        screen.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.refreshLocation))
        (ShadowDialog.getLatestDialog() as app.dialogs2.PermissionDialog).permissionButton.performClick()
        shadowOf(Looper.getMainLooper()).idle() // the dialog tells of its dismissal through the main looper
        // The permission request the screen made after the dialog.
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Reports the grant back to the screen, which then asks for the position again.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
        // The second fix is the one that gets shared.
        moveTo(48.75, 2.25)
        screen.findViewById<View>(R.id.shareButton).performClick()
        assertTrue(screen.isFinishing)
        // Hands the screen's result code and data back to the chat, as the system would on return.
        shadowOf(chat).receiveResult(asked.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // Bob must receive the map link built from the second fix, not the first.
        bob.awaitText("https://www.google.com/maps?q=48.75,2.25")
    }

    @Test
    fun aFileAboveTheSizeLimitIsRefusedWithTheCodesMessage() {
        val chat = chatWithBob(OlmPeer("Bob Peer"))
        val big = File(app.cacheDir, "big.pdf")
        // `setLength` makes a file 4096 bytes over the send limit without writing its contents.
        RandomAccessFile(big, "rw").use { it.setLength(FileService.MAX_SEND_SIZE + 4096L) }
        // `finally` removes the large file even when an assertion fails.
        try {
            pick(chat, big)
            SignedIn.until("the refusal") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.file_too_large) }
            // The refused file left no attachment message in the database.
            assertTrue(DatabaseManager.getMessageDao().loadAll().none { it.attachment != null })
        } finally {
            big.delete()
        }
    }

    /**
     * Starts the test servers once, before any test in this class.
     */
    companion object {
        @BeforeClass @JvmStatic fun servers() { SignedIn.servers() }
    }
}
