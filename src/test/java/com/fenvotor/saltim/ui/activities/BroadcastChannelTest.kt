/*
 * Robolectric tests that drive the signed-in app through its broadcast channel screens against the
 * local backend and XMPP server, with plain Smack peers as the channels' other members. Each test
 * signs a new user in, asks the backend to create a channel, waits for the app to store it as a
 * broadcast group, then opens screens itself from the intents Robolectric records in place of
 * starting them. Posts the app sends are read from a peer's stanza listener and decrypted with the
 * channel's key from ChannelKeyManager. Posts the app receives are built by relayPost or a local
 * post helper and sent as raw XML through element. SignedIn.servers must run in @BeforeClass,
 * before any test creates the application, and the recorded started activities are app-wide, so a
 * test drains or clears them before reading the next one.
 */
package com.fenvotor.saltim.ui.activities

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import app.contacts.MessagesFragment
import app.dialogs2.PermissionDialog
import com.fenvotor.saltim.broadcast.ChannelKeyManager
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.testing.OlmPeer
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import androidx.appcompat.app.AppCompatActivity
import android.widget.TextView
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.messaging.ui.forward.ForwardContactSelectorActivity
import com.fenvotor.saltim.ui.main.MainActivity
import fenvotor.com.saltim.R
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import permission.PermissionChecker
import java.io.File
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import android.content.Intent
import app.chat.broadcast.BroadcastMessageAdapter2
import com.fenvotor.saltim.attachments.XEP0363
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

/**
 * A broadcast channel: the broadcasts tab lists the channel the server holds; its
 * screen's button opens the post screen, which refuses a post without a headline, takes a shared
 * location into its text and opens the capture screen, whose photo it attaches; a post with a
 * headline, text and severity reaches the channel's member and shows in the channel; the post's
 * menu edits it (keeping its severity), shows who read it and burns it. A member's critical alert
 * sounds through do-not-disturb, and its notification opens the channel. A post's picture or file
 * whose download failed is fetched from its row, and the row opens it. Posts arriving one after another into the open
 * channel all show; a member the server lets forward passes one on to a contact.
 */
@RunWith(RobolectricTestRunner::class)
class BroadcastChannelTest {

    /**
     * The app's user posts and bob is the member: the post screen's checks, location and capture
     * flows, then the post's delivery and its edit, read-statistics and burn options, each checked
     * in bob's received XML.
     */
    @Test
    fun aPostReachesTheChannelsMembers() {
        // signIn returns the app user's jid, which goes in the createChannel list where bob's jid
        // goes in the aCriticalAlertSoundsThroughDoNotDisturb test, where bob posts.
        val me = SignedIn.signIn("Ann Example")
        val bob = SignedIn.peer("Bob Peer")
        val received = CopyOnWriteArrayList<String>()
        // The listener runs on Smack's own thread while the test thread iterates the list in until
        // and first; CopyOnWriteArrayList lets both happen without a
        // ConcurrentModificationException.
        bob.connection.addAsyncStanzaListener({ received.add(it.toXML().toString()) }, { it is Message })
        val channelId = SignedIn.servers().createChannel("News", listOf(me), listOf(bob.account.jid), listOf("WARNING", "ALERT", "ANNOUNCEMENT"))
        val channel = openChannel("News")
        // The channel's list fills asynchronously, so the empty-state text is awaited before its
        // string is compared.
        SignedIn.until("the empty channel's text") { channel.findViewById<View>(R.id.no_broadcasts_text).visibility == View.VISIBLE }
        assertEquals(channel.getString(R.string.no_broadcasts), channel.findViewById<android.widget.TextView>(R.id.no_broadcasts_text).text.toString())

        channel.findViewById<View>(R.id.fab).performClick()
        // Robolectric only records the started intent; the test builds the post screen from it,
        // and the same pattern opens every later screen.
        val post = Robolectric.buildActivity(NewBroadcastPostActivity::class.java, shadowOf(channel).nextStartedActivity).setup().get()
        post.findViewById<View>(R.id.post_button).performClick()
        // A post without a headline is refused with a toast, and nothing is sent.
        assertEquals(post.getString(R.string.bc_headline_required), ShadowToast.getTextOfLatestToast())

        // The chooser's location, before location may be used: the location screen's share explains and asks for it;
        // once granted, the position's map link goes into the text.
        post.findViewById<View>(R.id.location_button).performClick()
        // The chooser may have recorded other for-result starts first; the sequence polls the
        // queue until it returns null and keeps the first LocationActivity intent, dropping the
        // ones before it, and throws if there is none.
        val asked = generateSequence { shadowOf(post).nextStartedActivityForResult }.first { it.intent.component?.className == LocationActivity::class.java.name }
        val where = Robolectric.buildActivity(LocationActivity::class.java, asked.intent).setup().get()
        where.findViewById<View>(R.id.shareButton).performClick()
        (ShadowDialog.getLatestDialog() as PermissionDialog).permissionButton.performClick()
        shadowOf(Looper.getMainLooper()).idle() // the dialog hands its dismissal to its listener through the main looper
        // The request that the dialog's button made; its code and permission array are fed back to
        // onRequestPermissionsResult below.
        val request = shadowOf(where).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        val gps = SignedIn.app.getSystemService(LocationManager::class.java)
        // The GPS provider is enabled and the permission granted before the result is delivered,
        // so the screen can listen for positions once it learns it may.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(SignedIn.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        where.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // A fix of latitude 51.5 and longitude -0.125; the second share turns it into the map link
        // asserted below, with the query "51.5,-0.125".
        shadowOf(gps).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5; longitude = -0.125; time = System.currentTimeMillis() })
        shadowOf(Looper.getMainLooper()).idle()
        where.findViewById<View>(R.id.shareButton).performClick()
        // Delivers LocationActivity's result code and intent to the post screen as
        // onActivityResult would.
        shadowOf(post).receiveResult(asked.intent, shadowOf(where).resultCode, shadowOf(where).resultIntent)
        assertTrue(post.findViewById<EditText>(R.id.etBody).text.contains("https://www.google.com/maps?q=51.5,-0.125"))

        // The camera and the chooser's photo or video open the capture screen; in video mode its button starts and
        // stops a recording.
        shadowOf(SignedIn.app).grantPermissions(Manifest.permission.CAMERA)
        // Both buttons start CaptureActivity for a result; the loop's order makes captures[0] the
        // photo-or-video start, used for video, and captures[1] the camera start, used for the
        // picture.
        for (button in listOf(R.id.photo_video_button, R.id.camera_button)) post.findViewById<View>(button).performClick()
        val captures = generateSequence { shadowOf(post).nextStartedActivityForResult }.filter { it.intent.component?.className == CaptureActivity::class.java.name }.toList()
        // The filter keeps only CaptureActivity starts, and exactly two with request code 102 are
        // expected.
        assertEquals(listOf(102, 102), captures.map { it.requestCode })
        val camera = Robolectric.buildActivity(CaptureActivity::class.java, captures[0].intent).setup().get()
        // After the mode switch the first press starts a recording, which shows the duration view,
        // and the second stops it, which clears recordingStartTime.
        camera.findViewById<View>(R.id.camera_switch_capture_type).performClick()
        camera.findViewById<View>(R.id.capture_button).performClick()
        assertEquals(View.VISIBLE, camera.findViewById<View>(R.id.video_duration).visibility)
        camera.findViewById<View>(R.id.capture_button).performClick()
        assertEquals(null, camera.recordingStartTime)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)) // the cover over the mode switch goes
        assertEquals(View.GONE, camera.findViewById<View>(R.id.capture_mode_cover).visibility)
        camera.finish()
        generateSequence { shadowOf(post).nextStartedActivity }.count() // the starts are recorded app-wide: these are done with
        // In photo mode its button takes a picture, which the post gets as its attachment.
        val photo = Robolectric.buildActivity(CaptureActivity::class.java, captures[1].intent).setup().get()
        // The shutter must be shown and have a non-zero size after setup before it is pressed.
        val shutter = photo.findViewById<View>(R.id.capture_button)
        assertTrue(shutter.isShown && shutter.width > 0 && shutter.height > 0)
        shutter.performClick()
        // The capture screen finishes itself once the picture is taken; until runs the looper
        // while that happens.
        SignedIn.until("the picture") { photo.isFinishing }
        shadowOf(post).receiveResult(captures[1].intent, shadowOf(photo).resultCode, shadowOf(photo).resultIntent)
        // single throws unless exactly one attachment was taken, and its content type must be
        // image/jpeg.
        assertEquals("image/jpeg", post.contentResolver.getType(post.attachmentAdapter!!.uris.single()))
        shadowOf(Looper.getMainLooper()).idle()
        post.findViewById<View>(R.id.remove_attachment).performClick() // the post below goes without it

        post.findViewById<EditText>(R.id.etTitle).setText("Storm")
        post.findViewById<EditText>(R.id.etBody).setText("Stay in")
        // Spinner index 1 goes out as severity='WARNING' in the alert and is stored as severity 1,
        // both asserted below.
        post.findViewById<Spinner>(R.id.severity_spinner).setSelection(1)
        post.findViewById<View>(R.id.post_button).performClick()
        // Bob's copy is the CAP alert encrypted with the channel's key (which the app holds too).
        SignedIn.until("Bob's copy") { received.any { "<alert" in it } }
        // The first alert bob received; its severity attribute is outside the encrypted part,
        // while the headline and text are inside CipherValue.
        val alert = received.first { "<alert" in it }
        // single fails if the app stored more than one group named News.
        val channelJid = DatabaseManager.getGroupDao().loadAll().single { it.name == "News" }.jid
        assertTrue(alert, alert.contains("severity='WARNING'"))
        // The CipherValue text is Base64; decoding it and decrypting it with the channel's key
        // must give back the headline and body.
        val text = ChannelKeyManager.decrypt(channelJid, Base64.getDecoder().decode(alert.substringAfter("<CipherValue>").substringBefore("</CipherValue>")))
        assertTrue(text, text.contains("Storm") && text.contains("Stay in"))
        // single also proves that the one post made exactly one row.
        assertEquals(1, DatabaseManager.getBroadcastMessageDao().loadAll().single().severity)
        SignedIn.until("the post in the channel") { channel.adapter.messages.any { it.headline == "Storm" } }
        // A successful post finishes its screen.
        assertTrue(post.isFinishing)

        // The post's menu: edit it, see who read it, burn it; each change reaches Bob.
        fun option(i: Int) {
            // Opens the post's menu and picks item i: this test uses 1 to edit, 2 for statistics
            // and 0 to burn. If the long press is not handled, a plain click opens the menu.
            SignedIn.until("the post's row") { channel.adapter.messages.isNotEmpty() }
            val row = firstRow(channel)
            if (!row.performLongClick()) row.performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i)
        }
        // Waits until some alert decrypts to text containing type, then returns the decryption of
        // the latest alert received.
        fun bobsCopy(type: String): String {
            SignedIn.until("Bob's $type") { received.any { "<alert" in it && type in decrypt(channelJid, it) } }
            return decrypt(channelJid, received.last { "<alert" in it })
        }
        // Clearing keeps the first post's alert from satisfying the wait for the update.
        received.clear()
        option(1)
        // The edit screen opens filled with the post, so its headline reads Storm.
        val edit = Robolectric.buildActivity(NewBroadcastPostActivity::class.java, shadowOf(channel).nextStartedActivity).setup().get()
        assertEquals("Storm", edit.findViewById<EditText>(R.id.etTitle).text.toString())
        edit.findViewById<EditText>(R.id.etTitle).setText("Storm over")
        edit.findViewById<View>(R.id.post_button).performClick()
        // The update carries the new headline and keeps the original severity, which the decrypted
        // XML spells Warning.
        assertTrue(bobsCopy("<msgType>Update</msgType>").let { it.contains("Storm over") && it.contains("<severity>Warning</severity>") })
        // The stored post's correlationId, which the backend needs to mark it read by bob.
        val corr = DatabaseManager.getBroadcastMessageDao().loadAll().single().correlationId

        // The backend records bob as having read the post, so the statistics screen should count
        // 1.
        SignedIn.servers().markBroadcast(channelId, corr, bob.account.jid, "read")
        option(2)
        val info = Robolectric.buildActivity(BroadcastInfoActivity::class.java, shadowOf(channel).nextStartedActivity).setup().get()
        // The statistics load asynchronously; idle then lets the data binding write them into the
        // views.
        SignedIn.until("the statistics") { info.viewModel.stats.value != null }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The binding is looked up from the first child of the content view, the root the screen
        // inflated.
        val stats = androidx.databinding.DataBindingUtil.findBinding<app.databinding.BroadcastInfoBindingBase>(info.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0))!!
        assertEquals("1", stats.readCountView.text.toString())
        info.finish()

        received.clear()
        option(0)
        // Burning asks for confirmation; the positive button confirms, and a Cancel message naming
        // the post reaches bob.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(bobsCopy("<msgType>Cancel</msgType>").contains("Storm over"))
        // The peer's connection is closed so it does not stay logged in for the later tests in
        // this JVM.
        bob.connection.disconnect()
    }

    /**
     * Here bob posts and the app's user is the member; the app must lift do-not-disturb, silent
     * mode and a zero volume for an ALERT post.
     */
    @Test
    fun aCriticalAlertSoundsThroughDoNotDisturb() {
        val me = SignedIn.signIn("Dee Member")
        val bob = SignedIn.peer("Bob Alerts")
        SignedIn.servers().createChannel("Alerts", listOf(bob.account.jid), listOf(me), listOf("ANNOUNCEMENT", "WARNING", "ALERT"))
        // The wait ends once the app stores the group flagged as broadcast, so its jid can be read
        // next.
        SignedIn.until("the channel") { DatabaseManager.getGroupDao().loadAll().any { it.broadcast && it.name == "Alerts" } }
        val channelJid = DatabaseManager.getGroupDao().loadAll().single { it.name == "Alerts" }.jid
        val notifications = SignedIn.app.getSystemService(NotificationManager::class.java)
        val audio = SignedIn.app.getSystemService(AudioManager::class.java)
        // Policy access is granted first so the interruption filter can be set; then the device
        // has do-not-disturb on, silent ringer and notification volume 0.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true)
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0)

        // Bob's critical alert
        relayPost(bob, "Bob Alerts", channelJid, "fire-1", "Fire", "Leave now", "ALERT")
        // The alert's notification is looked up by id 10.
        SignedIn.until("the alert's notification") { shadowOf(notifications).getNotification(10) != null }
        val shown = shadowOf(notifications).getNotification(10)
        assertEquals("bc_alert_channel_name", shown.channelId)
        assertEquals(Notification.CATEGORY_ALARM, shown.category)
        // The app has put the ringer back to normal and the notification stream at its maximum
        // volume.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION))
        // The ALERT post is stored as severity 2.
        assertEquals(2, DatabaseManager.getBroadcastMessageDao().loadAll().single().severity)
        // a tap on the notification opens the channel
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, shadowOf(shown.contentIntent).savedIntent).setup()
        val opened = shadowOf(launcher.get()).nextStartedActivity
        assertEquals(BroadcastChannelActivity::class.java.name to channelJid, opened.component!!.className to opened.getStringExtra("EXTRA_JID"))
        bob.connection.disconnect()
    }

    /**
     * Two posts, a picture and a text file, arrive before their files are uploaded, so their first
     * downloads fail; each row's download control must then fetch the file and its tap must open a
     * viewer.
     */
    @Test
    fun aPostsPictureAndFileThatFailedToDownloadAreFetchedFromTheirRowsAndOpen() {
        val me = SignedIn.signIn("Eve Member")
        val bob = SignedIn.peer("Bob Poster")
        SignedIn.servers().createChannel("Files", listOf(bob.account.jid), listOf(me), listOf("ANNOUNCEMENT", "WARNING", "ALERT"))
        SignedIn.until("the channel") { DatabaseManager.getGroupDao().loadAll().any { it.broadcast && it.name == "Files" } }
        val channelJid = DatabaseManager.getGroupDao().loadAll().single { it.name == "Files" }.jid

        // Bob's posts, as the channel's server relays them: CAP info and the attachment's description (its file
        // encrypted as the app does, in an upload slot), each encrypted with the channel's key. They come before the
        // files are in their slots, so the downloads on arrival fail.
        fun post(id: String, name: String, type: String, bytes: ByteArray): () -> Unit {
            // A random 32-byte key and 16-byte IV; the IV is prepended to the AES-CBC ciphertext,
            // and the key goes in the JSON as Base64 without padding.
            val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val encrypted = iv + Cipher.getInstance("AES/CBC/PKCS5Padding")
                .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }.doFinal(bytes)
            // The slot answer comes on Smack's thread; the queue hands it back. A denial gives a
            // one-element list, so the two-part destructuring below throws, and no answer in 30
            // seconds gives null, which !! turns into an exception.
            val slot = LinkedBlockingQueue<List<String>>()
            XEP0363(bob.connection).requestSlot(name, encrypted.size.toLong(), object : XEP0363.SlotGrantedListener {
                override fun slotDenied(error: String) { slot.add(listOf(error)) }
                override fun slotGranted(putUrl: String, getUrl: String) { slot.add(listOf(putUrl, getUrl)) }
            })
            val (putUrl, getUrl) = slot.poll(30, TimeUnit.SECONDS)!!
            // The attachment description: key, download URL, encrypted size, type, file name and
            // the plain bytes as a Base64 thumbnail.
            val json = JSONObject().put("key", Base64.getEncoder().withoutPadding().encodeToString(key)).put("url", getUrl)
                .put("size", encrypted.size).put("type", type).put("filename", name).put("thumbnail", Base64.getEncoder().encodeToString(bytes)).toString()
            // The CAP info is the only part encrypted with the channel's key; the alert's channel,
            // severity and identifier stay readable.
            val info = "<info><headline>$name</headline><sender>${bob.account.jid}</sender><senderName>Bob Poster</senderName>" +
                "<description>See it</description><severity>ANNOUNCEMENT</severity></info><msgType>Alert</msgType>"
            val alert = "<alert xmlns='http://www.incident.com/cap/1.0' channel='$channelJid' severity='ANNOUNCEMENT'><identifier>$id</identifier>" +
                "<EncryptedData><CipherData><CipherValue>${ChannelKeyManager.encrypt(channelJid, info.toByteArray())}</CipherValue></CipherData></EncryptedData></alert>"
            // The whole inner attachment-ex element is encrypted with the channel's key, and the
            // result is wrapped in an outer attachment-ex.
            val described = ChannelKeyManager.encrypt(channelJid, "<attachment-ex xmlns='urn:xmpp:saltspace'>$json</attachment-ex>".toByteArray())
            // Sent to the full jid of the app's own connection, with both extensions written
            // verbatim by element.
            bob.connection.sendStanza(Message(SignedIn.app.stanzaSender!!.connection!!.user, Message.Type.chat).apply {
                addExtension(element("alert", "http://www.incident.com/cap/1.0", alert))
                addExtension(element("attachment-ex", "urn:xmpp:saltspace", "<attachment-ex xmlns='urn:xmpp:saltspace'>$described</attachment-ex>"))
            })
            // The upload is returned as a closure and run only after both posts are stored and
            // their downloads have failed.
            return { OkHttpClient().newCall(Request.Builder().url(putUrl).put(encrypted.toRequestBody()).build()).execute().use { assertTrue(it.isSuccessful) } }
        }
        // A 16 by 12 RGB image encoded as PNG bytes.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val uploads = listOf(post("pic-1", "picture.png", "image/png", png), post("doc-1", "notes.txt", "text/plain", "the notes".toByteArray()))
        SignedIn.until("both posts") { DatabaseManager.getBroadcastMessageDao().loadAll().size == 2 }
        Thread.sleep(2000) // the downloads on arrival have failed by now (the share answers 404)
        uploads.forEach { it() }

        // The channel screen is started directly with the channel's jid in EXTRA_JID, bypassing
        // the main screen.
        val channel = Robolectric.buildActivity(BroadcastChannelActivity::class.java,
            Intent(SignedIn.app, BroadcastChannelActivity::class.java).putExtra("EXTRA_JID", channelJid)).setup().get()
        // Each poll measures and lays out the recycler at 1000 by 3000 so rows get view holders,
        // then returns the first holder of type; rows are looked up afresh because they are
        // rebound after a download.
        fun <T> row(type: Class<T>): T {
            val rows = channel.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.broadcast_recycler)
            var found: T? = null
            SignedIn.until("the row") {
                rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
                rows.layout(0, 0, 1000, 3000)
                // Only laid-out positions have holders, so the others map to null and are dropped.
                found = (0 until (rows.adapter?.itemCount ?: 0)).mapNotNull { rows.findViewHolderForAdapterPosition(it) }.filterIsInstance(type).firstOrNull()
                found != null
            }
            return found!!
        }
        // A file counts as downloaded once its attachment row has a local path; single fails
        // unless exactly one attachment has that name.
        fun downloaded(name: String) = DatabaseManager.getAttachmentDao().loadAll().single { it.display_name == name }.local_path != null
        // Opening goes through a chooser; the viewer's intent is the chooser's EXTRA_INTENT.
        fun opened(): Intent = generateSequence { shadowOf(channel).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
            .getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

        // the picture's row: its download button fetches it, then the picture opens in a viewer
        row(BroadcastMessageAdapter2.BroadcastImageVideoViewHolder::class.java).downloadIcon.performClick()
        // The database is awaited first, then the row's download button disappearing.
        SignedIn.until("the picture downloaded") { downloaded("picture.png") }
        SignedIn.until("the picture's row shown downloaded") { row(BroadcastMessageAdapter2.BroadcastImageVideoViewHolder::class.java).downloadIcon.visibility == View.GONE }
        // Tapping the picture opens it as an image/png view intent.
        row(BroadcastMessageAdapter2.BroadcastImageVideoViewHolder::class.java).itemView.findViewById<View>(androidx.biometric.R.id.image).performClick()
        assertEquals(Intent.ACTION_VIEW to "image/png", opened().let { it.action to it.type })

        // the file's row: the same, its row opens it
        row(BroadcastMessageAdapter2.BroadcastFileViewHolder::class.java).downloadButton.performClick()
        SignedIn.until("the file downloaded") { downloaded("notes.txt") }
        SignedIn.until("the file's row shown downloaded") { row(BroadcastMessageAdapter2.BroadcastFileViewHolder::class.java).downloadButton.visibility == View.GONE }
        row(BroadcastMessageAdapter2.BroadcastFileViewHolder::class.java).itemView.findViewById<View>(R.id.file_layout).performClick()
        assertEquals(Intent.ACTION_VIEW to "text/plain", opened().let { it.action to it.type })
        bob.connection.disconnect()
    }

    /**
     * Four posts from bob reach the open channel screen, then the app's user, who may forward but
     * not post, forwards one to carl, an Olm peer, and the forward shows labelled in carl's chat.
     */
    @Test
    fun postsArriveInTheOpenChannelAndAForwarderForwardsOneToAContact() {
        // carl publishes Olm keys and listens before the app signs in; the app must later find him
        // among its contacts so the picker lists him.
        val carl = OlmPeer("Carl Contact")
        val me = SignedIn.signIn("Fay Member")
        val bob = SignedIn.peer("Bob Notices")
        SignedIn.until("the roster") { SignedIn.app.contactRepository.findContactByJid(carl.jid) != null }
        SignedIn.servers().createChannel("Dock Notices", listOf(bob.account.jid), listOf(me), listOf(), listOf("ANNOUNCEMENT"))
        val channel = openChannel("Dock Notices")
        val channelJid = DatabaseManager.getGroupDao().loadAll().single { it.name == "Dock Notices" }.jid

        // four posts from Bob, one after another into the open channel
        for (i in 1..4) relayPost(bob, "Bob Notices", channelJid, "berth-$i", "Berth $i closed", "Until noon", "ANNOUNCEMENT")
        // Besides counting the four posts, each poll checks that the list's size stays the same
        // over a 50 ms sleep while the main looper is not running.
        SignedIn.until("the four posts") {
            // the screen's list changes on the main thread alone, which walks it: not while that thread rests
            val shown = channel.adapter.messages.size
            Thread.sleep(50)
            assertEquals(shown, channel.adapter.messages.size)
            channel.adapter.messages.count { it.headline.startsWith("Berth") } == 4
        }

        // a long press on a post offers Forward first, and no post's actions (the user may forward, not post); the picker
        // sends it to Carl
        val post = channel.adapter.messages[0]
        // The long press must be handled, and the menu must offer Forward first and no edit item.
        assertTrue(firstRow(channel).performLongClick())
        val options = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(channel.getString(R.string.forward), options.items.first().toString())
        assertFalse(options.items.any { it.toString() == channel.getString(R.string.bc_edit) })
        options.clickOnItem(0)
        val picker = Robolectric.buildActivity(ForwardContactSelectorActivity::class.java, shadowOf(channel).nextStartedActivity).setup().get()
        // The picker's items are of several types; only a Contact with carl's jid matches.
        val i = picker.chatAdapter.items.indexOfFirst { (it as? Contact)?.jid == carl.jid }
        // Scrolling, then measuring and laying out, makes the row at i get a view holder before it
        // is clicked.
        picker.chatsRecycler.scrollToPosition(i)
        picker.chatsRecycler.measure(0, 0); picker.chatsRecycler.layout(0, 0, 1000, 3000)
        picker.chatsRecycler.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.chat_row).performClick()
        picker.sendFab.performClick()
        // carl decrypts each incoming message until one reads the post's titles; the forward
        // carries a forwarded element and the channel's name.
        val got = carl.awaitText(post.titlesAsBody, 60).toXML().toString()
        assertTrue(got, got.contains("<forwarded") && got.contains("Dock Notices"))

        // Carl's row in the chats list opens his chat, where the post shows labelled as a forwarded channel post
        val main = SignedIn.next!!.apply { pause().resume() }
        // The chats list of the one visible MessagesFragment.
        val rows = (main.get() as AppCompatActivity).supportFragmentManager.fragments.filterIsInstance<MessagesFragment>().single { it.isVisible }.messagesRecycler
        var carlsRow: View? = null
        // Each poll lays out the list and looks for the row whose title reads Carl Contact.
        SignedIn.until("Carl's row") {
            rows.measure(0, 0); rows.layout(0, 0, 1000, 3000)
            carlsRow = (0 until rows.adapter!!.itemCount).mapNotNull { rows.findViewHolderForAdapterPosition(it)?.itemView }
                .firstOrNull { it.findViewById<TextView>(R.id.row_title).text == "Carl Contact" }
            carlsRow != null
        }
        carlsRow!!.performClick()
        val chat = Robolectric.buildActivity(SingleConversationActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().get()
        chat.conversationView.measure(0, 0); chat.conversationView.layout(0, 0, 1000, 3000)
        // The forwarded post is at position 0 of carl's chat, and its label shows the
        // forwarded-broadcast text.
        val label = chat.conversationView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.forwardedTV)
        assertEquals(chat.getString(R.string.forwarded_broadcast) to true, label.text.toString() to label.isShown)
        // Both peers' connections are closed so neither stays logged in for the later tests.
        carl.peer.connection.disconnect()
        bob.connection.disconnect()
    }

    /** [from]'s post to the app, as the channel's server relays it: CAP info encrypted with the channel's key. */
    private fun relayPost(from: SignedIn.Peer, name: String, channelJid: String, id: String, headline: String, text: String, severity: String) {
        // Values are put into the XML as they are, without escaping.
        val info = "<info><headline>$headline</headline><sender>${from.account.jid}</sender><senderName>$name</senderName>" +
            "<description>$text</description><severity>$severity</severity></info><msgType>Alert</msgType>"
        // The alert's channel attribute and severity attribute stay readable; only the info and
        // message type inside CipherValue are encrypted.
        val alert = "<alert xmlns='http://www.incident.com/cap/1.0' channel='$channelJid' severity='$severity'><identifier>$id</identifier>" +
            "<EncryptedData><CipherData><CipherValue>${ChannelKeyManager.encrypt(channelJid, info.toByteArray())}</CipherValue></CipherData></EncryptedData></alert>"
        // Sent as a chat message to the full jid of the app's connection.
        from.connection.sendStanza(Message(SignedIn.app.stanzaSender!!.connection!!.user, Message.Type.chat).apply {
            addExtension(element("alert", "http://www.incident.com/cap/1.0", alert))
        })
    }

    /**
     * An extension whose toXML returns the given XML unchanged, so prebuilt strings go on the wire
     * as written; name and namespace only label it for Smack.
     */
    private fun element(name: String, namespace: String, xml: String) = object : ExtensionElement {
        override fun getElementName() = name
        override fun getNamespace() = namespace
        override fun toXML(): CharSequence = xml
    }

    /**
     * The app's user posts an audio file picked from storage; its row's player runs to the end and
     * shows play again.
     */
    @Test
    fun aVoicePostPlaysToItsEnd() {
        val me = SignedIn.signIn("Eve Poster")
        val bob = SignedIn.peer("Bob Listener")
        SignedIn.servers().createChannel("Voices", listOf(me), listOf(bob.account.jid), listOf("ANNOUNCEMENT"))
        val channel = openChannel("Voices")
        channel.findViewById<View>(R.id.fab).performClick()
        val post = Robolectric.buildActivity(NewBroadcastPostActivity::class.java, shadowOf(channel).nextStartedActivity).setup().get()
        // Storage permissions are granted before the files button is pressed.
        shadowOf(SignedIn.app).grantPermissions(*PermissionChecker.getStoragePermissions())
        post.findViewById<View>(R.id.files_button).performClick()
        // 4000 bytes, 0 to 250 repeating, written to the cache directory and returned to the post
        // screen as the picked file.
        val voice = File(SignedIn.app.cacheDir, "voice.mp3").apply { writeBytes(ByteArray(4000) { (it % 251).toByte() }) }
        shadowOf(post).receiveResult(shadowOf(post).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(voice)))
        post.findViewById<EditText>(R.id.etTitle).setText("Listen")
        post.findViewById<View>(R.id.post_button).performClick()
        SignedIn.until("the voice post's row") { channel.adapter.messages.any { it.headline == "Listen" } }

        // play: the channel's player starts; at the end of the (one-second) recording the row's button shows play again
        var play: ImageButton? = null
        // The row's play button is polled until it is visible.
        SignedIn.until("the play button") { play = firstRow(channel).findViewById(R.id.play_pause_button); play!!.visibility == View.VISIBLE }
        play!!.performClick()
        assertTrue(channel.adapter.mediaPlayer!!.isPlaying)
        // Two seconds of looper time pass; the player has stopped and the button's drawable is
        // ic_play_light.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(channel.adapter.mediaPlayer!!.isPlaying)
        assertEquals(R.drawable.ic_play_light, shadowOf(play!!.drawable).createdFromResId)
        bob.connection.disconnect()
        // the broadcasts tab shows the sent post as the channel's latest
        SignedIn.until("the post sent") { DatabaseManager.getBroadcastMessageDao().loadAll().single { it.headline == "Listen" }.state == "sent" }
        // Reopening through the tab asserts that the channel's row shows Listen as its latest
        // post.
        openChannel("Voices", "Listen")
    }

    /** The launcher, the main screen's broadcasts tab, then the channel [name]'s row (showing its [latest] post's headline). */
    private fun openChannel(name: String, latest: String? = null): BroadcastChannelActivity {
        // Waits until the app has stored the broadcast group named name.
        SignedIn.until("the channel") { DatabaseManager.getGroupDao().loadAll().any { it.broadcast && it.name == name } }
        // Earlier starts are cleared so the launcher's next started activity is the one it starts
        // now.
        shadowOf(SignedIn.app).clearNextStartedActivities()
        val launch = SignedIn.app.packageManager.getLaunchIntentForPackage(SignedIn.app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
        // The launcher screen starts the main screen, which the test builds from the recorded
        // intent.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher.get()).nextStartedActivity).setup().get()
        // the channel's row (the last test's app, still connected in this JVM, may have stored its own channel here too)
        val jid = DatabaseManager.getGroupDao().loadAll().first { it.broadcast && it.name == name }.jid
        // Selecting the tab swaps in a MessagesFragment whose adapter fills asynchronously; the
        // wait ends once it lists the channel's jid.
        main.bottomNavigationView.selectedItemId = R.id.broadcasts_tab
        SignedIn.until("the broadcasts tab") { (main.supportFragmentManager.findFragmentById(R.id.fragment_container) as? MessagesFragment)?.adapter?.conversationJids?.contains(jid) == true }
        val tab = main.supportFragmentManager.findFragmentById(R.id.fragment_container) as MessagesFragment
        val list = tab.messagesRecycler
        // An exact 1000 by 1000 measure and layout gives the rows view holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 1000)
        // the user has no chats: the list's empty text is not drawn over the channels
        assertEquals(View.GONE, tab.emptyMessagesText.visibility)
        // a channel without posts shows its row too (its name and "None"), which the user taps
        val row = list.findViewHolderForAdapterPosition(tab.adapter.conversationJids.indexOf(jid))!!.itemView
        // The row is found at the position of the channel's jid in the adapter and must be
        // visible; !! fails if it was not laid out.
        assertEquals(View.VISIBLE, row.visibility)
        // Checked only when latest is given.
        latest?.let { assertEquals(it, row.findViewById<android.widget.TextView>(R.id.latest_post_title).text.toString()) }
        row.performClick()
        // The row's click records the channel screen's start, which is built here.
        return Robolectric.buildActivity(BroadcastChannelActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /** The channel's first row, laid out. */
    private fun firstRow(channel: BroadcastChannelActivity): View {
        // Measures and lays out the recycler at exactly 1000 by 1000 so position 0 has a view
        // holder; !! fails when the list is empty.
        val rows = channel.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.broadcast_recycler)
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 1000, 1000)
        return rows.findViewHolderForAdapterPosition(0)!!.itemView
    }

    /**
     * Extracts the first CipherValue text, decodes its Base64 and decrypts it with the channel's
     * key.
     */
    private fun decrypt(channelJid: String, alert: String): String = ChannelKeyManager.decrypt(channelJid,
        Base64.getDecoder().decode(alert.substringAfter("<CipherValue>").substringBefore("</CipherValue>")))

    companion object {
        // Runs once before the class's tests, so the backend is up and the broker URL property is
        // set before any test creates the application.
        @BeforeClass @JvmStatic fun servers() { SignedIn.servers() }
    }
}
