/*
 * Binds an audio attachment message to a row with a play/pause button, a seek bar, a duration
 * label and a switcher that toggles between those controls and a transfer progress ring. Playback
 * state lives in the shared AudioProgressSink, which records the one message it has loaded. Each
 * bind compares that id with its own message to pick the icon and to decide whether to reset the
 * seek bar. The holder registers itself on the default EventBus during bind and reacts on the main
 * thread to transfer progress, finished downloads and message selection, matching events by
 * correlation id or message id. Duration text is computed on the IO dispatcher and posted back to
 * the label.
 */
package conversation.viewholder

import android.os.Trace
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.compose.runtime.internal.StabilityInferred
import app.calls.ContactRepository
import app.calls.GroupMemberRepository
import app.calls.GroupRepository
import app.chat2.ChatStyles
import app.di.pxToSp
import app.files.FileService
import app.files.TextUtilsService
import app.messages.MessageRepository
import app.messaging.MpopService
import app.scope.ActivityIOScope
import app.ui.datetime.RelativeDateFormatter
import app.playback.AudioProgressSink
import com.jackandphantom.circularprogressbar.CircleProgressbar
import com.fenvotor.saltim.db.Message2
import events.AttachmentDownloadEvent
import app.events.BroadcastEvents
import events.MediaProgressEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.device.PreferenceService
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import fenvotor.com.saltim.R
import timber.log.Timber

@StabilityInferred(parameters = 0)
class AudioMessageViewHolder(
    view: View,
    val progressListener: AudioProgressSink,
    val clickListener: AudioHolderCallback,
    timeService: RelativeDateFormatter,
    activityIOScope: ActivityIOScope,
    preferenceService: PreferenceService,
    val fileService: FileService,
    mpopService: MpopService,
    textUtilsService: TextUtilsService,
    messageRepository: MessageRepository,
    groupRepository: GroupRepository,
    groupMemberRepository: GroupMemberRepository,
    contactRepository: ContactRepository, ) : MessageViewHolder2(
    view,
    timeService,
    activityIOScope,
    preferenceService,
    mpopService,
    textUtilsService,
    messageRepository,
    groupRepository,
    groupMemberRepository,
    contactRepository) {

    /**
     * Kept as a property because a constructor parameter is only visible in initializers, and the
     * duration lookups in bind and the download handler need it.
     */
    val ioScope = activityIOScope
    val userControls = view.findViewById<ViewSwitcher>(R.id.user_controls)
    val progressBar = view.findViewById<CircleProgressbar>(R.id.upload_download_progress)
    val playPauseButton = view.findViewById<ImageButton>(R.id.play_pause_button)
    val seekBar = view.findViewById<SeekBar>(R.id.seek_bar)
    val durationView = view.findViewById<TextView>(R.id.duration)
    /**
     * Created once per holder and reattached on every bind, so rebinding does not allocate new
     * listeners.
     */
    val playClickListener = PlayClickListener(this, preferenceService, messageRepository)
    val seekListener = AudioSeekListener(this)

    override fun bind(message: Message2, callerId: Boolean, flag1: Boolean, flag2:Boolean, flag3:Boolean, flag4:Boolean) {
        super.bind(message, callerId,flag1,flag2,flag3,flag4)
        Trace.beginSection("AudioMessageViewHolder.bind")
        Timber.i("bind audio")
        bindBroadcastText()

        // The sink tracks a single loaded message, and only the matching row mirrors its play
        // state. Every other row shows play and a seek bar at 0, so a position left by an earlier
        // bind does not linger.
        val playingId = progressListener.messageId
        if (message.id == playingId) {
            updatePlayIcon(!progressListener.isPlaying)
        } else {
            updatePlayIcon(true)
            seekBar.progress = 0
        }

        playPauseButton.setOnClickListener(playClickListener)
        seekBar.setOnSeekBarChangeListener(seekListener)

        durationView.setTextSize(pxToSp(ChatStyles.ChatTextUtils.getTwelveStandardScale()))
        try {
            Trace.beginSection("AudioMessageViewHolder.retrieveMediaInfo")
            // The duration is only looked up once a local path exists; a successful download event
            // repeats this lookup.
            if (message.attachment.local_path != null) {
                ioScope.launch {
                    getMediaInfo()
                }
            }
        }  catch (e: Exception) {
            Timber.e(e)
        }
        Trace.endSection()

        // Ensure that events are only registered once.
        Trace.beginSection("AudioMessageViewHolder.registerForEventBus")
        // EventBus throws when a subscriber that is already registered is registered again, and
        // bind runs each time the holder is reused.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        Trace.endSection()

        Trace.endSection()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MediaProgressEvent) {
        // Events for other attachments are ignored. Progress of 100 or more swaps back to the
        // controls; anything lower shows the ring, so 42 fills it to 42.
        if (event.correlationId != message.correlation_id) return
        val progress = event.progress
        if (progress >= 100L) {
            userControls.displayedChild = 0
        } else {
            userControls.displayedChild = 1
            progressBar.setProgress(progress.toFloat())
        }
    }

    fun hasLocalFile(): Boolean {
        // True only when a path is set and the file is actually on disk, so a stale path still
        // yields the download icon.
        return message.attachment.local_path != null && File(message.attachment.local_path!!).exists()
    }

    fun updatePlayIcon(isPlaying: Boolean) {
        // A missing file takes precedence and shows a download icon. Otherwise true selects the
        // play drawable and false the pause drawable, with the variant chosen by message.outgoing,
        // which must be non-null because of the !! operator.
        playPauseButton.setImageResource(
            when {
                !hasLocalFile() && message.outgoing!! -> R.drawable.ic_download
                !hasLocalFile() && !message.outgoing!! -> R.drawable.ic_download_dark
                isPlaying && message.outgoing!! -> R.drawable.ic_play_dark
                isPlaying && !message.outgoing!! -> R.drawable.ic_play_light
                !isPlaying && message.outgoing!! -> R.drawable.ic_pause_dark
                !isPlaying && !message.outgoing!! -> R.drawable.ic_pause_light
                else -> R.drawable.ic_play_dark
            })

        // Always returns to the controls child, hiding any progress ring.
        userControls?.displayedChild = 0
    }

    fun togglePlayback(audioMessage: Message2) {
        // Resume playback.
        val autoStart = true
        // Prepare runs first so that isPrepared and mediaPlayer refer to this message before the
        // saved seek position is applied.
        progressListener.prepare(autoStart, audioMessage)
        if (seekBar.progress > 0) {
            // The seek bar position becomes a fraction: progress 50 of max 100 gives 0.5, so a
            // 60000 ms clip starts at 30000 ms. Above 0.99 the bar is reset to 0 instead of
            // seeking.
            val seekTo = seekBar.progress.toDouble() / seekBar.max
            when {
                seekTo > 0.99 -> seekBar.progress = 0
                progressListener.isPrepared -> progressListener.mediaPlayer?.apply {
                    this.seekTo((duration * seekTo).toInt())
                }
                else -> Unit // Do nothing.
            }
        }
        progressListener.play(autoStart, audioMessage)
        // False selects the pause icon while audio plays.
        updatePlayIcon(false)
    }

    open class PlayClickListener(
        private val viewHolder: AudioMessageViewHolder,
        preferenceService: PreferenceService,
        messageRepository: MessageRepository) : AttachmentClickListener(
        viewHolder,
        preferenceService,
        messageRepository) {

        override fun onClick(widget: View) {
            Trace.beginSection("AudioMessageViewHolder.PlayClickListener.onClick")
            // The base handling plays, pauses, downloads or asks for permission. Child 1 is the
            // progress ring, so taps during a transfer do nothing more.
            super.onClick(widget)
            if (viewHolder.userControls.displayedChild != 0) { Trace.endSection(); return } // Download is on-going.
            Trace.endSection()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AttachmentDownloadEvent) {
        if (event.correlationId != message.correlation_id) return
        // On success the new path is stored on the message so that hasLocalFile and later binds
        // can see it; on failure only the icon and controls are restored.
        if (event.success) {
            message.attachment.local_path = event.localPath
            try {
                if (message.attachment.local_path != null) {
                    ioScope.launch {
                        getMediaInfo()
                    }
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
        // Runs for success and failure alike: the download icon becomes play, or stays download
        // when no file exists.
        updatePlayIcon(true)
        userControls.displayedChild = 0
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BroadcastEvents.MessageSelectedEvent) {
        // A null message applies to every holder; otherwise only the holder of the selected
        // message pauses.
        if (event.message != null && event.message!!.id != message.id) return
        progressListener.pause(message)
        updatePlayIcon(true)
    }

    private suspend fun getMediaInfo() = withContext(Dispatchers.IO) {
        // There is nothing to measure without a path.
        val local_path = message.attachment.local_path ?: return@withContext
        val duration = fileService.getDurationText(message.attachment)
        // Views must be touched on the main thread, so only the text assignment switches back.
        withContext(Dispatchers.Main) {
            durationView.text = duration
        }
    }

    interface AudioHolderCallback
}
