/*
 * Renders broadcast messages in a RecyclerView and picks one of six row kinds for each message
 * from its attachment and text: text, location, image or video, file, and audio. The adapter
 * chooses the view type and creates the matching holder. Each holder's bind then fills the row
 * from the message and from its attachment, which it loads from the database. Two companion
 * collections, uploadingAttachmentIds and downloadingPlayers, share transfer state: rows read them
 * when binding and update them when EventBus transfer events arrive, and a success event also
 * posts a refresh event. All audio rows share one MediaPlayer through audioController, which
 * reports start, pause, stop and release to the last listener passed to play, and the adapter
 * stops it when the observed lifecycle pauses.
 */
package app.chat.broadcast

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.preference.PreferenceManager
import android.text.util.Linkify
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.jackandphantom.circularprogressbar.CircleProgressbar
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentEvents
import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.messaging.ui.forward.ForwardContactSelectorActivity
import fenvotor.com.saltim.R

import app.attachments.DownloadBroadcastAttachmentTask
import app.audio.AudioPlayer2.AudioFocusChangeListener
import app.calls.AttachmentRepository
import app.calls.GroupRepository
import app.chat.JidHolder
import app.chat2.ChatHelpers
import app.chat2.ChatStyles
import app.conversation.callbacks.MultiClickListener
import app.conversation.callbacks.RowClickListener
import app.conversation.callbacks.SettingsActionClickListener
import app.crypto.hmac.HmacKeyParser
import app.di.pxToSp
import app.events.AttachmentTransferFinishedEvent
import app.events.AttachmentTransferStartedEvent
import app.events.BroadcastEvents
import app.files.FileService
import app.groupinfo.dialogs.AnswerClickListener
import app.groupinfo.dialogs.DownloadAttachmentClickListener
import app.groupinfo.dialogs.ImageClickListener
import app.groupinfo.dialogs.VideoPlayClickListener
import app.invite.TapForInfoClickListener
import app.tasks3.CallCheckRunnable
import app.device.PreferenceService
import app.broadcast.BroadcastMessageService
import app.text.HtmlUtils
import com.fenvotor.saltim.attachments.AttachmentUtils
import ui.ViewHelpers.Companion.hideView
import ui.ViewHelpers.Companion.showView

import java.io.File
import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import timber.log.Timber

/**
 * Rows update only after a notify call when the list in messages is replaced or changed. Each
 * holder receives allowsMessageActions as isForwardAllowed and hasBroadcastPermission as
 * canForward. The adapter registers itself on the given lifecycle so that onPause can stop audio.
 */
class BroadcastMessageAdapter2(private val fileService: FileService,
                               private val preferenceService: PreferenceService,
                               private val hasBroadcastPermission: Boolean,
                               var messages: ArrayList<BroadcastMessage>,
                               lifecycle: Lifecycle,
                               private val allowsMessageActions: Boolean,
                               private val attachmentRepository: AttachmentRepository,
                               private val groupRepository: GroupRepository,
                               private val broadcastMessageService: BroadcastMessageService) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), LifecycleObserver {

    companion object {
        /**
         * Ids of attachments whose upload is under way, shared by every adapter instance. Rows
         * read it to show an upload spinner instead of play or download controls. The
         * transfer-finished handlers remove an id on success, and the image row also removes it on
         * an upload-failure event. Nothing in this class adds to it.
         */
        val uploadingAttachmentIds = ArrayList<Long>()
        /**
         * Download tasks keyed by attachment id narrowed to Int. An entry means a download is
         * running, so rows show a progress circle instead of a download button. Only the image row
         * removes entries, when its transfer finishes successfully.
         */
        val downloadingPlayers = SparseArray<DownloadBroadcastAttachmentTask>()
    }

    init {
        // Lets the ON_PAUSE handler below receive events from this lifecycle.
        lifecycle.addObserver(this)
    }

    /**
     * The one player shared by all audio rows. audioController reads and writes it through its own
     * mediaPlayer property, so it is null whenever no clip is loaded.
     */
    var mediaPlayer: MediaPlayer? = null

    override fun getItemCount(): Int {
        return messages.size
    }

    /**
     * Maps each message to a row kind: 1 plain text, 2 location, 3 image, 4 video, 5 other file, 6
     * audio. For example, a message with no attachment whose description contains "maps?q=1.5,2.5"
     * gives 2, and one with an audio attachment gives 6. A message with an attachment never
     * becomes a location row, even if its text holds a map link.
     */
    override fun getItemViewType(position: Int): Int {
        val msg = messages[position]
        return if (!msg.hasAttachment() && (msg.description.isNullOrEmpty() || !msg.description.contains("maps?q="))) {
            1
        } else if (!msg.hasAttachment() && !msg.description.isNullOrEmpty() && msg.description.contains("maps?q=")) {
            2
        } else {
            // Reads the attachment from the database on every call. If the attachment row is
            // missing, the message falls back to a plain text row.
            val attachment = DatabaseManager.getAttachmentDao().load(msg.attachment_id) ?: return 1
            val mime = attachment.mime
            // The decodable-image check comes before the video and audio mime checks, so any file
            // the file service can decode as an image becomes an image row.
            if (fileService.isDecodableImage(attachment)) {
                3
            } else if (fileService.isVideoMime(mime)) {
                4
            } else if (fileService.isAudioMime(mime)) {
                6
            } else {
                5
            }
        }
    }

    /**
     * The single playback controller handed to every audio row. It keeps the listener of the row
     * that started the current clip, and that clip's attachment id in playbackId. Started,
     * completed and stopped callbacks carry this id so rows can ignore clips that are not theirs.
     * Through PlayerHolder, the completion listener set on each start reads the same state.
     */
    private val audioController = object : AudioPlayerController, PlayerHolder {
        private lateinit var audioManager: AudioManager
        private var listener: MediaPlayerListener? = null
        private var audioFocusRequest: AudioFocusRequestCompat? = null
        // Attachment id of the clip last passed to startPlayback. It is set even when decryption
        // fails, so it can name a clip that never played.
        private var playbackId: Long = 0

        override var mediaPlayer: MediaPlayer?
            get() = this@BroadcastMessageAdapter2.mediaPlayer
            set(value) { this@BroadcastMessageAdapter2.mediaPlayer = value }
        override val item get() = playbackId
        override fun playbackCallback() = listener

        // Any clip already loaded is first stopped and released, with a reset sent to the old
        // listener, and only then is the new listener stored. The listener must be in place before
        // startPlayback, because a granted start reports onPlaybackStarted to it.
        override fun play(context: Context, attachment: Attachment, listener: BroadcastAudioViewHolder.AudioPlayerListenerImpl) {
            if (mediaPlayer == null) {
                this.listener = listener
                startPlayback(context, attachment)
            } else {
                stopAndRelease(true)
                this.listener = listener
                startPlayback(context, attachment)
            }
        }

        // Abandons audio focus and pauses only while a clip is playing. It always sends
        // onPlaybackCompleted with the current id, which turns the matching row's button back to
        // play and stops its progress updates.
        override fun pause() {
            if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                if (audioFocusRequest != null) AudioManagerCompat.abandonAudioFocusRequest(audioManager, audioFocusRequest!!)
                mediaPlayer!!.pause()
            }
            listener?.onPlaybackCompleted(playbackId)
        }

        // True only when this attachment is the one last started and the player exists and is
        // playing. A paused clip with the same id gives false.
        override fun isPlayingAttachment(attachment: Attachment): Boolean {
            if (playbackId != attachment.id) {
                return false
            }
            return mediaPlayer != null && mediaPlayer!!.isPlaying
        }

        // progress is a position in milliseconds taken from the seek bar, whose max is the
        // duration. The clip is paused, moved and started again through the focus request, so
        // seeking also resumes a paused clip when focus is granted. The row receives completed and
        // then started.
        override fun seekTo(progress: Int) {
            if (mediaPlayer != null) {
                pause()
                mediaPlayer!!.seekTo(progress)
                requestFocusAndStart()
            }
        }

        // This and getDuration return 0 when no player is loaded, so a row that reads them before
        // playback sees an empty clip.
        override fun getCurrentPosition() = mediaPlayer?.currentPosition ?: 0

        override fun getDuration() = mediaPlayer?.duration ?: 0

        // Stops a playing clip: abandons focus, tells the row it stopped, then releases and drops
        // the player. A failure while stopping or releasing is logged, and the released callback
        // still runs. notifyListener adds a reset, which moves the row's seek bar to 0. play
        // passes true when switching clips; the lifecycle pause passes false, so the row keeps its
        // position.
        fun stopAndRelease(notifyListener: Boolean) {
            // Ensure player exists or we'll NPE
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer!!.isPlaying) {
                        if (audioFocusRequest != null) AudioManagerCompat.abandonAudioFocusRequest(audioManager, audioFocusRequest!!)
                        mediaPlayer?.stop()
                        listener?.onPlaybackStopped(playbackId)
                    }
                    mediaPlayer!!.release()
                    mediaPlayer = null
                } catch (e: Exception) {
                    Timber.e(e)
                }
                listener?.onPlaybackReleased()
                if (notifyListener) {
                    listener?.onPlaybackReset()
                }
            }
        }

        // Decrypts the attachment to a temporary file. When that file exists, it creates the
        // player, builds a focus request for media playback with full gain, and starts the clip.
        // If decryption yields no file, no player is created and the row gets no callback.
        private fun startPlayback(context: Context, attachment: Attachment) {
            val file = fileService.decryptAttachmentToTemp(attachment, "audio.3gpp")
            playbackId = attachment.id
            if (file != null && file.exists()) {
                // MediaPlayer.create returns null when the file cannot be prepared;
                // requestFocusAndStart reaches the player only through safe calls.
                mediaPlayer = MediaPlayer.create(context, Uri.fromFile(file))
                // audioManager is lateinit and first set here, so requestFocusAndStart needs an
                // earlier startPlayback that found its file. seekTo calls it only when a player
                // exists.
                audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audioFocusRequest = AudioFocusRequestCompat
                        .Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(AudioAttributesCompat.Builder()
                                .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                                .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                                .build())
                        .setOnAudioFocusChangeListener(AudioFocusChangeListener())
                        .build()

                requestFocusAndStart()
            }
        }

        // Starts only if focus is granted; if focus is refused, the clip stays unstarted and no
        // callback is sent. The completion listener is set again on each start and receives this
        // controller, so it can read the player, the id and the listener.
        private fun requestFocusAndStart() {
            val audioFocusState = AudioManagerCompat.requestAudioFocus(audioManager, audioFocusRequest!!)
            if (audioFocusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mediaPlayer?.start()
                mediaPlayer?.setOnCompletionListener(PlaybackCompletionListener(this))
                listener?.onPlaybackStarted(playbackId)
            }
        }
    }

    init {
        notifyDataSetChanged()
        notifyDataSetChanged()
    }

    /**
     * Every holder created below extends BroadcastMessageViewHolder, so the cast holds and bind
     * dispatches to the override for the row kind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as BroadcastMessageViewHolder).bind(messages[position])
    }

    /**
     * Rows register with EventBus when bound. Unregistering on recycle stops a detached row from
     * reacting to transfer events for the attachment it used to show; a reused row registers again
     * in bind.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (EventBus.getDefault().isRegistered(holder)) EventBus.getDefault().unregister(holder)
    }

    /**
     * Inflates the layout for the row kind returned by getItemViewType. Images and videos share
     * one layout and holder, and only audio rows receive the shared audioController. Any other
     * type falls back to a plain text row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: BroadcastMessageViewHolder
        val inflater = LayoutInflater.from(parent.context)
        holder = when (viewType) {
            1 -> {
                val view = inflater.inflate(R.layout.row_msg_broadcast, parent, false)
                BroadcastMessageViewHolder(view, allowsMessageActions, hasBroadcastPermission,
                        preferenceService, attachmentRepository, groupRepository, broadcastMessageService)
            }
            2 -> {
                val view = inflater.inflate(R.layout.row_msg_location_broadcast, parent, false)
                BroadcastLocationViewHolder(view, allowsMessageActions, hasBroadcastPermission,
                        preferenceService, attachmentRepository, groupRepository, broadcastMessageService)
            }
            3, 4 -> {
                val view = inflater.inflate(R.layout.row_msg_img_broadcast, parent, false)
                BroadcastImageVideoViewHolder(view, fileService, allowsMessageActions, hasBroadcastPermission,
                        preferenceService, attachmentRepository, groupRepository, broadcastMessageService)
            }
            5 -> {
                val view = inflater.inflate(R.layout.row_msg_file_broadcast, parent, false)
                BroadcastFileViewHolder(view, fileService, allowsMessageActions, hasBroadcastPermission,
                        preferenceService, attachmentRepository, groupRepository, broadcastMessageService)
            }
            6 -> {
                val view = inflater.inflate(R.layout.row_msg_audio_broadcast, parent, false)
                BroadcastAudioViewHolder(view, audioController, fileService, allowsMessageActions, hasBroadcastPermission,
                        preferenceService, attachmentRepository, groupRepository, broadcastMessageService)
            }
            else -> {
                val view = inflater.inflate(R.layout.row_msg_broadcast, parent, false)
                BroadcastMessageViewHolder(view, allowsMessageActions, hasBroadcastPermission,
                        preferenceService, attachmentRepository, groupRepository, broadcastMessageService)
            }
        }
        return holder
    }

    /**
     * Runs when the observed lifecycle pauses. Stopping without a reset releases the player and
     * audio focus but leaves each audio row's seek bar where it was.
     */
    @OnLifecycleEvent(value = Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        audioController.stopAndRelease(false)
    }

    /** Controls audio playback for the audio rows. */
    interface AudioPlayerController {
        fun play(context: Context, attachment: Attachment, listener: BroadcastAudioViewHolder.AudioPlayerListenerImpl)
        fun pause()
        fun isPlayingAttachment(attachment: Attachment): Boolean
        /**
         * progress is in milliseconds, the same unit as getCurrentPosition and getDuration.
         */
        fun seekTo(progress: Int)
        fun getCurrentPosition(): Int
        fun getDuration(): Int
    }

    /** The shared player, the attachment it last started and the row to tell, for PlaybackCompletionListener. */
    interface PlayerHolder {
        val mediaPlayer: MediaPlayer?
        val item: Long
        /**
         * Returns the listener of the row that started the current clip, or null before any play
         * call.
         */
        fun playbackCallback(): MediaPlayerListener?
    }

    /** Provides callbacks for any listeners involved in playback */
    interface MediaPlayerListener {
        /**
         * aId is the attachment id of the clip concerned. Started, completed and stopped carry it
         * so each row acts only on its own clip; reset and released carry no id.
         */
        fun onPlaybackStarted(aId: Long)
        fun onPlaybackCompleted(aId: Long)
        fun onPlaybackStopped(aId: Long)
        fun onPlaybackReset()
        fun onPlaybackReleased()
    }

    /**
     * Plain text row, and base class for the other kinds, which call super.bind first and then add
     * their media views. isForwardAllowed decides whether the row gets a tap handler or a
     * long-press handler. canForward is one of the two conditions for offering forward in the
     * options dialog.
     */
    open class BroadcastMessageViewHolder(
            view: View,
            protected val isForwardAllowed: Boolean,
            protected val canForward: Boolean,
            protected val preferenceService: PreferenceService,
            val attachmentRepository: AttachmentRepository,
            protected val groupRepository: GroupRepository,
            protected val broadcastMessageService: BroadcastMessageService) : RecyclerView.ViewHolder(view) {
        companion object {
            /**
             * A file counts as downloaded only when local_path is non-empty and a file exists at
             * that path. A path whose file was deleted counts as not downloaded.
             */
            fun isFileDownloaded(a: Attachment): Boolean {
                return !a.local_path.isNullOrEmpty() && File(a.local_path).exists()
            }
        }

        protected val titleView: TextView = view.findViewById(R.id.post_title)
        protected val bodyView: TextView = view.findViewById(R.id.post_body)
        protected val timestampView: TextView = view.findViewById(R.id.timestamp)
        protected val severityIcon: ImageView = view.findViewById(R.id.severity_icon)
        protected val senderNameView: TextView = view.findViewById(R.id.sender_name)
        protected val correlationIdView: TextView = view.findViewById(R.id.broadcast_id)
        open fun bind(msg: BroadcastMessage) {
            titleView.text = msg.headline

            // pref_text_chat_scale holds -1, 0, 1 or 2, from small to extra large; any other value
            // uses normal. pxToSp converts the pixel dimension to sp because the textSize setter
            // takes sp. For example, "1" gives the title bc_title_size_large.
            when (PrefsHelper.getSecureString("pref_text_chat_scale", "0")) {
                "-1" -> {
                    titleView.textSize = pxToSp(itemView.resources.getDimension(R.dimen.bc_title_size_small))
                }
                "0" -> {
                    titleView.textSize = pxToSp(itemView.resources.getDimension(R.dimen.bc_title_size_normal))
                }
                "1" -> {
                    titleView.textSize = pxToSp(itemView.resources.getDimension(R.dimen.bc_title_size_large))
                }
                "2" -> {
                    titleView.textSize = pxToSp(itemView.resources.getDimension(R.dimen.bc_title_size_x_large))
                }
                else -> {
                    titleView.textSize = pxToSp(itemView.resources.getDimension(R.dimen.bc_title_size_normal))
                }
            }

            bodyView.text = msg.description
            // Linkify.ALL makes links, email addresses and phone numbers in the description
            // clickable.
            bodyView.autoLinkMask = Linkify.ALL

            // The body follows the same preference values, with its own text-size dimensions.
            when (PrefsHelper.getSecureString("pref_text_chat_scale", "0")) {
                "-1" -> {
                    bodyView.textSize = pxToSp(itemView.resources.getDimension(R.dimen.bc_text_size_small))
                }
                "0" -> {
                    bodyView.textSize = pxToSp(itemView.resources.getDimension(R.dimen.bc_text_size_normal))
                }
                "1" -> {
                    bodyView.textSize = pxToSp(itemView.resources.getDimension(R.dimen.bc_text_size_large))
                }
                "2" -> {
                    bodyView.textSize = pxToSp(itemView.resources.getDimension(R.dimen.bc_text_size_x_large))
                }
                else -> {
                    bodyView.textSize = pxToSp(itemView.resources.getDimension(R.dimen.bc_text_size_normal))
                }
            }

            timestampView.text = ChatHelpers.formatTimestamp(msg.createdAt.time)
            // Resets the title to the normal colour before severity may override it, so a recycled
            // row does not keep an earlier warning colour.
            titleView.setTextColor(ContextCompat.getColor(itemView.context, R.color.mainText))
            correlationIdView.text = msg.correlationId
            // A null sender name leaves the line empty and removes its padding so it takes no
            // space. A sender equal to this device's full JID, or to any connected JID, is shown
            // as "by you"; any other sender is shown by name.
            if (msg.sender_name == null) {
                senderNameView.text = ""
                senderNameView.setPadding(0, 0, 0, 0)
            } else if (msg.sender == JidHolder.getFullJid() || preferenceService.getConnectedJids().contains(msg.sender)) {
                senderNameView.text = itemView.context.getString(R.string.by) + " " + itemView.context.getString(R.string.you)
            } else {
                senderNameView.text = itemView.context.getString(R.string.by) + " " + msg.sender_name
            }

            // Each bind sets one of the two handlers: the long press when isForwardAllowed is
            // false, the tap otherwise.
            if (!isForwardAllowed) {
                itemView.setOnLongClickListener(BroadcastLongClickListener(this, msg))
            }
            if (isForwardAllowed) {
                itemView.setOnClickListener(RowClickListener(this, 2))
            }

            // An empty description hides the body so the row does not keep a blank line.
            if (msg.description.isNotEmpty()) {
                bodyView.visibility = View.VISIBLE
            } else {
                bodyView.visibility = View.GONE
            }
            // The service picks the icon for the severity. Severity 2 turns the title to the
            // negative colour and 1 to yellow; any other value keeps the normal colour. No
            // severity shows the info icon.
            if (msg.severity != null) {
                severityIcon.setImageResource(broadcastMessageService.getSeverityIcon(msg.severity!!.toInt()))
                if (msg.severity != null && msg.severity!!.toInt() == 2) {
                    titleView.setTextColor(ContextCompat.getColor(itemView.context, R.color.negative))
                } else if (msg.severity != null && msg.severity!!.toInt() == 1) {
                    titleView.setTextColor(ContextCompat.getColor(itemView.context, R.color.yellow))
                }
            } else {
                severityIcon.setImageResource(R.drawable.ic_severity_info)
            }
        }

        /**
         * Opens the contact selector with this single message id and the group's JID.
         */
        fun forwardMessage(msg: BroadcastMessage, group: Group2) {
            ForwardContactSelectorActivity.Launcher.launch(itemView.context, longArrayOf(msg.id), group.jid)
        }

        /**
         * Builds the options for a long-pressed message. Forward needs both the group's forward
         * flag and canForward. Copy needs a message without attachment and the
         * allow_text_copy_paste preference set. A group must exist for the message's groupJid.
         */
        fun showOptionsDialog(v: View, msg: BroadcastMessage) {
            val group = groupRepository.findGroupByJid(msg.groupJid)!!
            val isAdminForGroup = group.admin
            val mHasForwardPermission = group.has_forward_permission && canForward
            val mHasCopyTextPermission = if (msg.hasAttachment()) false else {
                PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.getInstance()
                        .applicationContext).getBoolean("allow_text_copy_paste", false)
            }
            // The list always holds burn, edit and info, then forward if allowed, then copy only
            // when forward is also allowed. For example, a text message with forward permission
            // and copying enabled gives five items; without forward permission, copy is left out
            // even when enabled.
            val dialogItems: Array<CharSequence> = if (mHasForwardPermission && mHasCopyTextPermission) {
                arrayOf(
                        v.context.getString(R.string.bc_burn),
                        v.context.getString(R.string.bc_edit),
                        v.context.getString(R.string.info),
                        v.context.getString(R.string.forward),
                        v.context.getString(R.string.bc_copy)
                )
            } else if (mHasForwardPermission) {
                arrayOf(
                        v.context.getString(R.string.bc_burn),
                        v.context.getString(R.string.bc_edit),
                        v.context.getString(R.string.info),
                        v.context.getString(R.string.forward)
                )
            } else {
                arrayOf(
                        v.context.getString(R.string.bc_burn),
                        v.context.getString(R.string.bc_edit),
                        v.context.getString(R.string.info),
                )
            }
            // Admins get the full list above. Other users who may forward get only forward, or
            // forward and copy. Users without forward permission see no dialog at all.
            if (isAdminForGroup!!) {
                AlertDialog.Builder(v.context, R.style.CustomAppCompatAlertDialog)
                        .setItems(dialogItems, MessageOptionsClickListener(v, msg, group, this))
                        .show()
            } else if (mHasForwardPermission) {
                if (!mHasCopyTextPermission) {
                    AlertDialog.Builder(v.context, R.style.CustomAppCompatAlertDialog)
                            .setItems(arrayOf(
                                    v.context.getString(R.string.forward)
                            ), AttachmentActionClickListener(v, msg, group, this))
                            .show()
                } else {
                    AlertDialog.Builder(v.context, R.style.CustomAppCompatAlertDialog)
                            .setItems(arrayOf(
                                    v.context.getString(R.string.forward),
                                    v.context.getString(R.string.bc_copy)
                            ), AttachmentActionClickListener(v, msg, group, this))
                            .show()
                }
            }
        }
    }

    /**
     * Audio attachment row. It shows a download button, download progress, upload progress or play
     * controls depending on transfer state, and drives playback through the shared controller
     * passed in as audioListener.
     */
    class BroadcastAudioViewHolder(
            view: View,
            val audioListener: AudioPlayerController,
            val fileService: FileService,
            isForwardAllowed: Boolean,
            canForward: Boolean,
            preferenceService: PreferenceService,
            attachmentRepository: AttachmentRepository,
            groupRepository: GroupRepository,
            broadcastMessageService: BroadcastMessageService) : BroadcastMessageViewHolder(view, isForwardAllowed, canForward, preferenceService, attachmentRepository, groupRepository, broadcastMessageService) {

        val downloadButton: ImageView = view.findViewById(R.id.download)
        private val playPauseButton: ImageButton = view.findViewById(R.id.play_pause_button)
        val progressView: CircleProgressbar = view.findViewById(R.id.upload_download_progress)
        private val uploadProgress: ProgressBar = view.findViewById(R.id.upload_progress)
        val durationText: TextView = view.findViewById(R.id.duration)
        val seekBar: AppCompatSeekBar = view.findViewById(R.id.seek_bar)
        /**
         * Created on the thread that builds the holder, which for RecyclerView is the main thread,
         * so seekRunnable runs there and can touch the seek bar.
         */
        val handler = Handler()
        private val seekRunnable: Runnable = PlaybackProgressUpdater(this, view)
        lateinit var playerListener: AudioPlayerListenerImpl
        var playing: Boolean = false
        lateinit var attachment: Attachment
        private lateinit var message: BroadcastMessage

        /**
         * Hides every control and blanks the duration, then shows the one control the state calls
         * for. For example: an incoming clip not on disk with no running download shows the
         * download button. An outgoing clip on disk whose id is in uploadingAttachmentIds shows
         * only the upload spinner. A downloaded clip that is not uploading shows play and loads
         * its duration.
         */
        override fun bind(msg: BroadcastMessage) {
            super.bind(msg)
            if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
            message = msg
            attachment = DatabaseManager.getAttachmentDao().loadByRowId(message.attachment_id.toLong())
            progressView.visibility = View.GONE
            playPauseButton.visibility = View.GONE
            downloadButton.visibility = View.GONE
            uploadProgress.visibility = View.GONE
            durationText.text = ""
            // A new listener on each bind ties callbacks to the row as now bound; the controller
            // receives it only when play is pressed.
            playerListener = AudioPlayerListenerImpl(this)
            // The download button appears only when the clip is not on disk and no download task
            // is registered. It stays hidden for outgoing clips that are still uploading.
            if (msg.outgoing.not() || !uploadingAttachmentIds.contains(attachment.id)) {
                if (!isFileDownloaded(attachment)) {
                    if (downloadingPlayers.get(attachment.id.toInt()) == null) {
                        downloadButton.visibility = View.VISIBLE
                        downloadButton.setOnClickListener(SettingsActionClickListener(this, 3))
                    }
                }
            }
            // When the file is missing and a download task is registered, the progress circle
            // replaces the button.
            if (!isFileDownloaded(attachment)) {
                if (downloadingPlayers.get(attachment.id.toInt()) != null) {
                    progressView.visibility = View.VISIBLE
                    downloadButton.visibility = View.GONE
                }
            }
            if (isFileDownloaded(attachment)) {
                downloadButton.visibility = View.GONE
                progressView.visibility = View.GONE
                playPauseButton.visibility = View.VISIBLE
                playPauseButton.setOnClickListener(MultiClickListener(this, 1))
                if (msg.outgoing) {
                    if (!uploadingAttachmentIds.contains(attachment.id)) {
                        progressView.visibility = View.GONE
                        playPauseButton.visibility = View.VISIBLE
                        downloadButton.visibility = View.GONE
                        loadDurationAsync()
                    } else {
                        uploadProgress.visibility = View.VISIBLE
                        progressView.visibility = View.GONE
                        playPauseButton.visibility = View.GONE
                        downloadButton.visibility = View.GONE
                    }
                } else {
                    loadDurationAsync()
                }
            }
        }

        /** Shows the playing position, in minutes and seconds, as the duration text. */
        fun setAudioPlaybackInfo() {
            // For example, a progress of 83500 ms gives 83 seconds, shown as 01:23.
            durationText.text = android.text.format.DateUtils.formatElapsedTime(seekBar.progress / 1000L)
        }

        /**
         * Runs CallCheckRunnable with code 2 on a new background thread. quitSafely right after
         * the post still lets messages already queued run, so the runnable executes once and the
         * thread then ends.
         */
        fun loadDurationAsync() {
            val durationExecutor = HandlerThread("pop-duration")
            durationExecutor.start()

            val handlerToUse = Handler(durationExecutor.looper)
            handlerToUse.post(CallCheckRunnable(this, 2))
            durationExecutor.quitSafely()
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(e: AttachmentTransferStartedEvent) {
            if (attachment.id == 0L) {
                progressView.visibility = View.VISIBLE
                downloadButton.visibility = View.GONE
                progressView.setProgress(0)
            }
        }

        /**
         * Reacts only to the event for this row's attachment. On success both controls hide, the
         * id leaves uploadingAttachmentIds, and a refresh event carrying the message is posted so
         * the list can redraw it. On failure the download button comes back.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(e: AttachmentTransferFinishedEvent) {
            if ((e.attachmentId == attachment.id)) {
                val iv = downloadButton
                val pgv = progressView
                if (e.success) {
                    pgv.visibility = View.GONE
                    iv.visibility = View.GONE
                    uploadingAttachmentIds.remove(attachment.id)
                    val c = EventBus.getDefault()
                    c.post(BroadcastEvents.BroadcastRefreshEvent(message))
                } else {
                    pgv.visibility = View.GONE
                    iv.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Routes controller callbacks to one bound row. Started, completed and stopped act only
         * when the id matches the row's current attachment, so a recycled row ignores its old
         * clip. Reset and released apply to whichever row holds this listener. Icon changes are
         * posted to the row view.
         */
        class AudioPlayerListenerImpl(private val bH: BroadcastAudioViewHolder) : MediaPlayerListener {

            override fun onPlaybackStarted(aId: Long) {
                Timber.d("mediaStarted id:$aId. My id = ${bH.attachment.id}")
                if (aId == bH.attachment.id) {
                    // The duration is in milliseconds, so seek bar progress and player positions
                    // share that unit. seekRunnable is posted here to start progress updates;
                    // completed, stopped or released remove it.
                    bH.seekBar.max = bH.audioListener.getDuration()
                    bH.seekBar.setOnSeekBarChangeListener(SeekBarChangeListener(bH))
                    bH.handler.post(bH.seekRunnable)
                    bH.itemView.post { bH.playPauseButton.setImageResource(R.drawable.ic_pause_light) }
                }
            }

            override fun onPlaybackCompleted(aId: Long) {
                if (aId == bH.attachment.id) {
                    bH.handler.removeCallbacks(bH.seekRunnable)
                    bH.itemView.post { bH.playPauseButton.setImageResource(R.drawable.ic_play_light) }
                }
            }

            override fun onPlaybackStopped(aId: Long) {
                if (aId == bH.attachment.id) {
                    bH.handler.removeCallbacks(bH.seekRunnable)
                    bH.itemView.post { bH.playPauseButton.setImageResource(R.drawable.ic_play_light) }
                }
            }

            override fun onPlaybackReset() {
                bH.seekBar.progress = 0
                bH.itemView.post { bH.playPauseButton.setImageResource(R.drawable.ic_play_light) }
            }

            override fun onPlaybackReleased() {
                Timber.d("Removing seekRunnable callbacks")
                bH.handler.removeCallbacks(bH.seekRunnable)
            }

            class SeekBarChangeListener(private val bH: BroadcastAudioViewHolder) : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                /**
                 * Seeks only when the user lets go of the thumb, not on each progress change, so
                 * one drag causes a single pause, seek and restart.
                 */
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    seekBar?.run {
                        bH.audioListener.seekTo(progress)
                    }
                }
            }
        }
    }

    /**
     * Generic file row. It shows the name and size, plus a preview for PDFs with a stored
     * thumbnail, then download or upload controls, or tap handlers once the file is available.
     */
    class BroadcastFileViewHolder(
            view: View,
            val fileService: FileService,
            isForwardAllowed: Boolean,
            canForward: Boolean,
            preferenceService: PreferenceService,
            attachmentRepository: AttachmentRepository,
            groupRepository: GroupRepository,
            broadcastMessageService: BroadcastMessageService) : BroadcastMessageViewHolder(view, isForwardAllowed, canForward, preferenceService, attachmentRepository, groupRepository, broadcastMessageService) {

        lateinit var attachment: Attachment
        private lateinit var message: BroadcastMessage
        private val fileLayout: View = view.findViewById(R.id.file_layout)
        private val actionsLayout: LinearLayout = fileLayout.findViewById(R.id.actions_layout)
        val downloadButton: ImageButton = fileLayout.findViewById(R.id.download_attachment)
        val downloadProgress: CircleProgressbar = fileLayout.findViewById(R.id.download_progress)
        private val uploadProgress: ProgressBar = fileLayout.findViewById(R.id.upload_progress)
        val pdfPreview = fileLayout.findViewById<ImageView>(R.id.pdf_preview)
        private val pdfPreviewLayout = fileLayout.findViewById<View>(R.id.pdf_preview_layout)
        override fun bind(msg: BroadcastMessage) {
            super.bind(msg)
            if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
            message = msg
            attachment = DatabaseManager.getAttachmentDao().loadByRowId(message.attachment_id.toLong())
            downloadButton.visibility = View.GONE
            downloadButton.setColorFilter(Color.parseColor("#434C58"))
            downloadProgress.visibility = View.GONE
            uploadProgress.visibility = View.GONE
            actionsLayout.visibility = View.GONE
            fileLayout.findViewById<TextView>(R.id.attachment_name).text = attachment.display_name
            fileLayout.findViewById<TextView>(R.id.attachment_name).textSize = pxToSp(ChatStyles.ChatTextUtils.getTextChatScale())
            fileLayout.findViewById<View>(R.id.remove_attachment).visibility = View.GONE
            // Glide refuses to start loads for a destroyed activity, so the preview is set up only
            // while the row's activity is alive. The row's context is cast to Activity here.
            if (!(itemView.context as Activity).isDestroyed) {
                val isPdfMime = fileService.isPdfMime(attachment.mime)
                if (isPdfMime) {
                    if (attachment.thumbnail_data != null) {
                        // A thumbnail of three bytes or fewer counts as absent and hides the
                        // preview.
                        if (attachment.thumbnail_data.size > 3) {
                            Glide.with(itemView.context).load(attachment.thumbnail_data).centerCrop().into(pdfPreview)
                            // Switches to the main thread to size the preview container to the
                            // image's intrinsic height. Any exception, for example when the
                            // drawable is not set yet, is logged, and the container keeps its
                            // layout height.
                            GlobalScope.launch(Dispatchers.IO) {
                                try {
                                    withContext(Dispatchers.Main) {
                                        val layoutParams = pdfPreviewLayout.layoutParams
                                        layoutParams.height = pdfPreview.drawable.intrinsicHeight
                                        pdfPreviewLayout.layoutParams = layoutParams
                                    }
                                } catch (e: Exception) {
                                    Timber.e(e)
                                }
                            }
                            showView(pdfPreviewLayout)
                        } else {
                            hideView(pdfPreviewLayout)
                        }
                    } else {
                        hideView(pdfPreviewLayout)
                    }
                } else {
                    hideView(pdfPreviewLayout)
                }
            }

            fileLayout.findViewById<TextView>(R.id.attachment_size).text = AttachmentUtils.getFileSizeDisplay(attachment)
            fileLayout.findViewById<TextView>(R.id.attachment_size).textSize = pxToSp(ChatStyles.ChatTextUtils.getTwelveStandardScale())
            // The first matching case wins. Not on disk with no download task shows the download
            // button. No local path with a task shows the progress circle. A sent outgoing file,
            // or an incoming file with a local path, gets tap and long-press handlers. For
            // example, an incoming file whose path is set but whose file was deleted, with no
            // task, matches the first case.
            if (!isFileDownloaded(attachment) && downloadingPlayers.get(attachment.id.toInt()) == null) {
                downloadButton.visibility = View.VISIBLE
                actionsLayout.visibility = View.VISIBLE
                downloadButton.setOnClickListener(DownloadAttachmentClickListener(this, 1))
            } else if ((attachment.local_path == null && (downloadingPlayers.get(attachment.id.toInt()) != null))) {
                actionsLayout.visibility = View.VISIBLE
                downloadProgress.visibility = View.VISIBLE
                downloadButton.visibility = View.GONE
            } else if ((msg.outgoing && (msg.sentAt != null)) || (!msg.outgoing && attachment.local_path != null)) {
                downloadProgress.visibility = View.GONE
                downloadButton.visibility = View.GONE
                actionsLayout.visibility = View.GONE
                fileLayout.setOnClickListener(TapForInfoClickListener(this, 2))
                fileLayout.setOnLongClickListener(MessageLongClickListener(this, msg))

            }
            // For outgoing files on disk the upload state overrides the above: while uploading,
            // the actions bar shows the spinner; otherwise the bar hides.
            if (msg.outgoing && isFileDownloaded(attachment)) {
                if (uploadingAttachmentIds.contains(attachment.id)) {
                    actionsLayout.visibility = View.VISIBLE
                    uploadProgress.visibility = View.VISIBLE
                } else {
                    actionsLayout.visibility = View.GONE
                    uploadProgress.visibility = View.GONE
                }
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(e: AttachmentTransferStartedEvent) {
            if (attachment.id == 0L) {
                downloadProgress.visibility = View.VISIBLE
                downloadButton.visibility = View.GONE
                downloadProgress.setProgress(0)
            }
        }

        /**
         * Same handling as the audio row, using this row's download button and progress circle.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(e: AttachmentTransferFinishedEvent) {
            if ((e.attachmentId == attachment.id)) {
                val iv = downloadButton
                val pgv = downloadProgress
                if (e.success) {
                    pgv.visibility = View.GONE
                    iv.visibility = View.GONE
                    uploadingAttachmentIds.remove(attachment.id)
                    val c = EventBus.getDefault()
                    c.post(BroadcastEvents.BroadcastRefreshEvent(message))
                } else {
                    pgv.visibility = View.GONE
                    iv.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Image and video row. It shows the stored thumbnail and then a high-resolution version, adds
     * download or upload state on top, and shows a play icon for downloaded videos.
     */
    class BroadcastImageVideoViewHolder(
            view: View,
            val fileService: FileService,
            isForwardAllowed: Boolean,
            canForward: Boolean,
            preferenceService: PreferenceService,
            attachmentRepository: AttachmentRepository,
            groupRepository: GroupRepository,
            broadcastMessageService: BroadcastMessageService) : BroadcastMessageViewHolder(view, isForwardAllowed, canForward, preferenceService, attachmentRepository, groupRepository, broadcastMessageService) {

        private val imageView: ImageView = view.findViewById(androidx.biometric.R.id.image)
        val downloadProgress: CircleProgressbar = view.findViewById(R.id.download_progress)
        val downloadIcon: ImageView = view.findViewById(R.id.download)
        private val uploadProgress: ProgressBar = view.findViewById(R.id.imageUploadProgress)
        private val videoPlayIcon: ImageView = view.findViewById(R.id.video_play)
        lateinit var attachment: Attachment
        private lateinit var message: BroadcastMessage

        /**
         * Registers as soon as the holder is built, before any bind has set attachment.
         */
        init {
            if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        }

        override fun bind(msg: BroadcastMessage) {
            super.bind(msg)
            if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
            message = msg
            // If no attachment row is found, bind returns after the base text fields and leaves
            // the media views untouched.
            attachment = DatabaseManager.getAttachmentDao().loadByRowId(message.attachment_id.toLong()) ?: return
            hideView(downloadProgress)
            hideView(downloadIcon)
            hideView(uploadProgress)
            hideView(videoPlayIcon)
            // Three states. Not on disk with no task shows the thumbnail and a download icon. Not
            // on disk with a task shows the thumbnail and the progress circle. Otherwise tap and
            // long-press handlers are set, and a file on disk shows its thumbnail, plus a play
            // icon for videos.
            if (!isFileDownloaded(attachment) && downloadingPlayers.get(attachment.id.toInt()) == null) {
                showThumbnail()
                showView(downloadIcon)
                downloadIcon.setOnClickListener(AnswerClickListener(this, 2))
            } else if (!isFileDownloaded(attachment) && downloadingPlayers.get(attachment.id.toInt()) != null) {
                showThumbnail()
                showView(downloadProgress)
                hideView(downloadIcon)
            } else {
                if (isFileDownloaded(attachment)) {
                    hideView(downloadIcon)
                    hideView(downloadProgress)
                    showThumbnail()

                    if (isVideoFile()) {
                        if (isFileDownloaded(attachment)) {
                            showView(videoPlayIcon)
                            videoPlayIcon.setOnClickListener(VideoPlayClickListener(this, 1))
                        }
                    }
                }
                imageView.setOnClickListener(ImageClickListener(this, 1))
                imageView.setOnLongClickListener(MessageLongClickListener2(this, msg))
            }
            // Outgoing rows then apply the upload state. While uploading, the play icon is hidden
            // under the spinner; once done, a downloaded video gets its play icon back.
            if (message.outgoing) {
                if (uploadingAttachmentIds.contains(attachment.id)) {
                    showView(uploadProgress)
                    videoPlayIcon.visibility = View.GONE
                } else {
                    hideView(uploadProgress)
                    if (!isVideoFile()) return
                    if (isFileDownloaded(attachment)) videoPlayIcon.visibility = View.VISIBLE
                }
            }
        }

        fun isVideoFile(): Boolean {
            return fileService.isVideoMime(attachment.mime)
        }


        /**
         * Shows the stored low-resolution thumbnail at once, then builds the high-resolution one
         * on the IO dispatcher and hands it to the main thread. target is captured before the
         * launch because attachment is reassigned when the row is rebound.
         */
        fun showThumbnail() {
            Glide.with(itemView.context).load(attachment.thumbnail_data).centerCrop().into(imageView)
            val target = attachment
            GlobalScope.launch(Dispatchers.IO) {
                val bitmap = fileService.getHighResThumbnail(target)
                val drawable = BitmapDrawable(itemView.context.resources, bitmap)
                launch(Dispatchers.Main) {
                    // Only update the drawable if it changed and the row still shows this attachment
                    if (target.id == attachment.id && imageView.drawable != drawable) imageView.setImageDrawable(drawable)
                }
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(e: AttachmentTransferStartedEvent) {
            // isInitialized covers events that arrive between registration in init and the first
            // bind.
            if (this::attachment.isInitialized && attachment.id == 0L) {
                downloadProgress.visibility = View.VISIBLE
                downloadIcon.visibility = View.GONE
                downloadProgress.setProgress(0)
            }
        }

        /**
         * Uses EventBus's default thread mode, so it runs on the posting thread. It only edits the
         * shared id list and touches no views. Every registered image row removes the id, whatever
         * attachment that row shows.
         */
        @Subscribe
        fun onEventAttachmentUploadFailed(fail: AttachmentEvents.AttachmentUploadFail) {
            uploadingAttachmentIds.remove(fail.attachmentId)
        }

        /**
         * Handled like the other rows. On success it also removes the download task entry, so
         * later binds of this attachment no longer show progress.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(e: AttachmentTransferFinishedEvent) {
            if (this::attachment.isInitialized && (e.attachmentId == attachment.id)) {
                val iv = downloadIcon
                val pgv = downloadProgress
                if (e.success) {
                    pgv.visibility = View.GONE
                    iv.visibility = View.GONE
                    uploadingAttachmentIds.remove(attachment.id)
                    downloadingPlayers.remove(attachment.id.toInt())
                    val c = EventBus.getDefault()
                    c.post(BroadcastEvents.BroadcastRefreshEvent(message))
                } else {
                    pgv.visibility = View.GONE
                    iv.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Location row: reads coordinates from the map link in the description and shows a map with a
     * marker there.
     */
    class BroadcastLocationViewHolder(
            view: View,
            isForwardAllowed: Boolean,
            canForward: Boolean,
            preferenceService: PreferenceService,
            attachmentRepository: AttachmentRepository,
            groupRepository: GroupRepository,
            broadcastMessageService: BroadcastMessageService) : BroadcastMessageViewHolder(view, isForwardAllowed, canForward, preferenceService, attachmentRepository, groupRepository, broadcastMessageService), OnMapReadyCallback {

        private val mapView: MapView = view.findViewById(R.id.locationMap)
        private var latitude: Double = 0.0
        private var longitude: Double = 0.0
        private val bodyText: TextView = view.findViewById(R.id.post_body)

        override fun bind(msg: BroadcastMessage) {
            super.bind(msg)
            // Re-reads the body text set by the base bind as HTML; if the result is empty, the
            // body hides.
            bodyText.text = HtmlUtils.fromHtml(bodyText.text.toString())
            if (bodyText.text.isEmpty()) {
                bodyText.visibility = View.GONE
            }
            // The regex takes the text after ?q= as two decimal numbers joined by a comma. For
            // "maps?q=1.5,-2.25" the group is "1.5,-2.25", giving latitude 1.5 and longitude
            // -2.25. Without a match, this bind does not set up the map.
            if (msg.description.contains("?q=")) {
                val name = Regex("""(?:\?q=)(-*\d+.\d+,-*\d+.\d+)""").find(msg.description)?.groups?.get(1)?.value
                val coords = name?.split(",")
                if (coords != null) {
                    latitude = coords[0].toDouble()
                    longitude = coords[1].toDouble()
                    // The MapView must get onCreate before getMapAsync; a null bundle means no
                    // saved map state.
                    mapView.onCreate(null)
                    mapView.getMapAsync(this)
                }
            }
        }

        /**
         * Clears any marker from an earlier bind, adds one at the stored coordinates, centres the
         * camera there, and opens the marker's info window when the marker was added.
         */
        override fun onMapReady(map: GoogleMap) {
            // Initializes the maps SDK with the latest renderer before the map is used, passing a
            // new HmacKeyParser as the third argument.
            MapsInitializer.initialize(itemView.context, MapsInitializer.Renderer.LATEST, HmacKeyParser())
            val position = LatLng(latitude, longitude)
            map.clear()
            val marker = map.addMarker(MarkerOptions().position(position))
            map.moveCamera(CameraUpdateFactory.newLatLng(position))
            marker?.showInfoWindow()
        }
    }
}
