/*
 * Exercises receiving a peer's attachments. `slot` encrypts the bytes for Bob, gets an upload slot
 * from the XMPP server over Bob's connection, and returns the attachment JSON together with an
 * upload the test runs later. The test chooses whether the file is in place before the message
 * arrives. Each test sends the message through `Chats.peerWrites` or `bob.send` and then polls the
 * message DAO, through `stored`, until the attachment's `local_path` is set. It then opens the
 * chat from its notification and lays out the list so that the bubbles' view holders exist before
 * they are clicked.
 */
package com.fenvotor.saltim.conversation.ui.activity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.contacts.ProfileFragment
import com.fenvotor.saltim.attachments.XEP0363
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.testing.Chats
import com.fenvotor.saltim.testing.OlmPeer
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.ui.activities.ViewImageActivity
import conversation.viewholder.AudioMessageViewHolder
import conversation.viewholder.ImageMessageViewHolder
import fenvotor.com.saltim.R
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import permission.PermissionChecker
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

/** A peer's picture: downloaded from the XMPP upload share, decrypted, opened in the viewer from its bubble; a failed download can be retried; a voice note plays. */
@RunWith(RobolectricTestRunner::class)
class ReceiveAttachmentTest {

    /** A small PNG picture, made with the JDK's image writer. */
    private fun picture(): ByteArray {
        // A 16 by 12 RGB image with every pixel set to the same value, so the PNG that ImageIO
        // writes is small and the same on each run.
        val image = BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 16) for (y in 0 until 12) image.setRGB(x, y, 0x3366cc)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /**
     * Bob encrypts [bytes] as the app does (a 16-byte IV, then AES/CBC with a random 256-bit key) and
     * gets an upload slot for them from the XMPP server; returns the attachment's JSON as the app
     * sends it, and the upload of the encrypted file into the slot.
     */
    private fun slot(bob: OlmPeer, name: String, type: String, bytes: ByteArray): Pair<String, () -> Unit> {
        // A random 32-byte key is a 256-bit AES key, made fresh for each call, so each file
        // decrypts only with the key in its own JSON.
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // The IV is prepended to the ciphertext. PKCS5 padding always adds at least one byte, up
        // to a 16-byte boundary. For example, the 4000-byte voice note becomes 4016 bytes of
        // ciphertext, or 4032 bytes with the IV.
        val encrypted = iv + Cipher.getInstance("AES/CBC/PKCS5Padding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }.doFinal(bytes)
        // The queue lets the test thread wait for whichever callback fires. A denial is stored as
        // a one-element list, so the size check below tells a denial from a grant.
        val slot = LinkedBlockingQueue<List<String>>()
        // The slot is asked for the encrypted size, which is the number of bytes the PUT later
        // sends.
        XEP0363(bob.peer.connection).requestSlot(name, encrypted.size.toLong(), object : XEP0363.SlotGrantedListener {
            override fun slotDenied(error: String) { slot.add(listOf(error)) }
            override fun slotGranted(putUrl: String, getUrl: String) { slot.add(listOf(putUrl, getUrl)) }
        })
        // `poll` returns null after 30 seconds without an answer, and `!!` then fails the test.
        val granted = slot.poll(30, TimeUnit.SECONDS)!!
        // On a denial, the message shows the server's error text.
        assertEquals(granted.toString(), 2, granted.size)
        // The key is Base64 without padding. The URL is the GET address, `granted[1]`. The size is
        // that of the encrypted file. The thumbnail is the plain bytes, Base64 with padding.
        val json = JSONObject().put("key", Base64.getEncoder().withoutPadding().encodeToString(key)).put("url", granted[1])
            .put("size", encrypted.size).put("type", type).put("filename", name)
            .put("thumbnail", Base64.getEncoder().encodeToString(bytes)).toString()
        // The upload is returned as a lambda rather than run here, so a test can deliver the
        // message while the GET address still has nothing behind it.
        return json to {
            // PUTs the encrypted bytes to the PUT address, `granted[0]`. `use` closes the
            // response, and the assertion requires a successful status.
            OkHttpClient().newCall(Request.Builder().url(granted[0]).put(encrypted.toRequestBody()).build()).execute()
                .use { assertTrue(it.toString(), it.isSuccessful) }
        }
    }

    /**
     * Finds a stored message by its body. It returns null until the message is in the database, so
     * it can serve as a polling condition.
     */
    private fun stored(text: String = "a picture") = DatabaseManager.getMessageDao().loadAll().firstOrNull { it.body == text }

    /** The picture's bubble in the chat. */
    private fun bubble(chat: SingleConversationActivity): ImageMessageViewHolder {
        // Measuring and laying out the list makes it bind view holders. Positions that are not
        // laid out give null, which `filterIsInstance` drops.
        val list: RecyclerView = chat.conversationView
        list.measure(0, 0); list.layout(0, 0, 1000, 3000)
        // `single` fails unless exactly one image bubble is on screen.
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it) }
            .filterIsInstance<ImageMessageViewHolder>().single()
    }

    /**
     * The upload runs before the message arrives, so the download on arrival finds the file.
     */
    @Test
    fun aPeersPictureIsDownloadedDecryptedAndItsBubbleOpensTheViewer() {
        val bob = OlmPeer("Bob Peer")
        val me = Chats.signInWith("Ann Example", bob)
        val png = picture()
        val (json, upload) = slot(bob, "picture.png", "image/png", png)
        upload()
        Chats.peerWrites(me, bob, "a picture", json)
        // A non-null `local_path` marks the download as finished.
        SignedIn.until("the picture downloaded") { stored()?.attachment?.local_path != null }

        val chat = Chats.openFromNotification().get()
        val attachment = stored()!!.attachment
        // The local copy is kept encrypted with the attachment's key. Reading it back must give
        // the original PNG, so Bob's encryption was undone and the local encryption round-trips.
        assertArrayEquals(png, chat.fileService.openEncryptedStream(attachment.local_path, attachment.key)!!.readBytes())
        bubble(chat).bubble.performClick()

        // The click's `startActivity` is recorded by the shadow and read back here.
        val opened = shadowOf(chat).nextStartedActivity
        assertEquals(ViewImageActivity::class.java.name, opened.component!!.className)
        val viewer = Robolectric.buildActivity(ViewImageActivity::class.java, opened).setup().get()
        // The viewer must host exactly one `ProfileFragment`, showing the same attachment row.
        val shown = viewer.supportFragmentManager.fragments.filterIsInstance<ProfileFragment>().single()
        assertEquals(attachment.id, shown.attachment!!.id)
    }

    /**
     * Both slots are granted, but nothing is uploaded yet, so both downloads on arrival fail.
     */
    @Test
    fun aFailedDownloadKeepsTheDownloadButtonWhichFetchesItAgain() {
        val bob = OlmPeer("Bob Peer")
        val me = Chats.signInWith("Ann Example", bob)
        val png = picture()
        // the message comes before the file is in its slot: the share answers 404; so does a video's
        val (json, upload) = slot(bob, "picture.png", "image/png", png)
        // The clip's slot holds PNG bytes. Only its `video/mp4` type matters here, because it
        // gives the row a play button.
        val (clipJson, clipUpload) = slot(bob, "clip.mp4", "video/mp4", png)
        Chats.peerWrites(me, bob, "a picture", json)
        bob.send(me, "a clip", attachmentJson = clipJson)
        SignedIn.until("the clip stored") { stored("a clip") != null }
        val chat = Chats.openFromNotification().get()
        Thread.sleep(2000) // the download on arrival has failed by now (a refused local request)
        // Neither failed download left a local path.
        assertEquals(null, stored()!!.attachment.local_path)
        assertEquals(null, stored("a clip")!!.attachment.local_path)
        val holder = bubble(chat)
        // The download button stays visible after the failure.
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.attachment_action).visibility)

        // With the file now in its slot, the button's fetch can succeed.
        upload()
        holder.uploadDownloadButton.performClick()
        SignedIn.until("the picture downloaded") { stored()!!.attachment.local_path != null }
        val attachment = stored()!!.attachment
        assertArrayEquals(png, chat.fileService.openEncryptedStream(attachment.local_path, attachment.key)!!.readBytes())

        // the video's play button fetches it again too
        clipUpload()
        // Relies on the layout done by `bubble` above. Rows without a play button give null, so
        // `single` picks the clip's row.
        val list: RecyclerView = chat.conversationView
        (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<View>(R.id.play_button) }
            .single().performClick()
        SignedIn.until("the clip downloaded") { stored("a clip")!!.attachment.local_path != null }
    }

    /**
     * The voice note is uploaded before the message, so it is downloaded on arrival.
     */
    @Test
    fun aPeersVoiceNotePlaysThroughTheAppsPlayer() {
        val bob = OlmPeer("Bob Peer")
        val me = Chats.signInWith("Ann Example", bob)
        // 4000 bytes of a repeating pattern under an audio type stand in for a recording.
        val (json, upload) = slot(bob, "voice.3ga", "audio/3gpp", ByteArray(4000) { (it % 251).toByte() })
        upload()
        Chats.peerWrites(me, bob, "listen", json)
        SignedIn.until("the voice note downloaded") { stored("listen")?.attachment?.local_path != null }

        val chat = Chats.openFromNotification().get()
        val list: RecyclerView = chat.conversationView
        // Lays out the list so that the audio row's holder is bound.
        list.measure(0, 0); list.layout(0, 0, 1000, 3000)
        val note = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it) }
            .filterIsInstance<AudioMessageViewHolder>().single()

        // The first tap comes before the storage permission is granted.
        note.playPauseButton.performClick()
        // without the storage permission a tap asks for it and plays nothing
        assertFalse(note.progressListener.isPlaying)
        // Grants every permission `PermissionChecker` lists for storage, so the next tap can play.
        shadowOf(SignedIn.app).grantPermissions(*PermissionChecker.getStoragePermissions())
        note.playPauseButton.performClick()
        SignedIn.until("the voice note playing") { note.progressListener.isPlaying }
        // The player is tied to the stored message's id, not to some other row.
        assertEquals(stored("listen")!!.id, note.progressListener.messageId)
        // a second tap pauses it, a third plays on
        note.playPauseButton.performClick()
        assertFalse(note.progressListener.isPlaying)
        note.playPauseButton.performClick()
        SignedIn.until("the voice note playing again") { note.progressListener.isPlaying }
        // Waits for playback to stop on its own at the end of the note.
        SignedIn.until("the voice note played to its end") { !note.progressListener.isPlaying }

        // a drag along the seek bar moves the bar's thumb; it does not swipe the row to reply
        list.measure(0, 0); list.layout(0, 0, 1000, 3000)
        // The holder is looked up again after the relayout rather than reusing `note`.
        val row = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it) }
            .filterIsInstance<AudioMessageViewHolder>().single()
        // The seek bar's window position, minus the list's, gives the touch point in the list's
        // own coordinates.
        val bar = IntArray(2).also { row.seekBar.getLocationInWindow(it) }
        val origin = IntArray(2).also { list.getLocationInWindow(it) }
        // 10 px inside the bar's left edge, at half its height. For example, a bar at (40, 900) in
        // a list at (0, 100) with a height of 20 gives x = 50 and y = 810.
        val x = (bar[0] - origin[0] + 10).toFloat()
        val y = (bar[1] - origin[1] + row.seekBar.height / 2).toFloat()
        // Every event has down time and event time 0 and no meta state; only the action and the x
        // offset vary.
        fun touch(action: Int, dx: Float) = list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x + dx, y, 0))
        touch(MotionEvent.ACTION_DOWN, 0f)
        // Thirteen moves, in 10 px steps, out to 130 px right of the starting point.
        for (dx in 10..130 step 10) {
            touch(MotionEvent.ACTION_MOVE, dx.toFloat())
            list.draw(Canvas(Bitmap.createBitmap(1000, 3000, Bitmap.Config.ARGB_8888))) // the swipe helper moves a row as it draws
        }
        touch(MotionEvent.ACTION_UP, 130f)
        // The thumb followed the drag past the middle of the bar.
        assertTrue(row.seekBar.progress > row.seekBar.max / 2)
        // The drag selected no message.
        assertEquals(0, chat.conversationAdapter.getSelectedCount())
        // The row was not shifted sideways as a swipe-to-reply would shift it.
        assertEquals(0f, row.itemView.translationX)
    }

    /**
     * Runs once before this class's tests, so the test servers are up before any sign-in.
     */
    companion object {
        @BeforeClass @JvmStatic fun servers() { SignedIn.servers() }
    }
}
