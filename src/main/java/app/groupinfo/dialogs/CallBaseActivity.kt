/*
 * onCreate sets everything up in order: it gets the conference manager, inflates the bound layout,
 * looks up every view, reads the call mode from the intent, and only then builds the status
 * receiver and applies visibility, so the lateinit views exist before updateCallUi touches them.
 * The mode is the one piece of state that the click routing, the status text and the visibility
 * all share. Both setCallMode and sticky CallStateChangedEvent deliveries end in updateCallUi. The
 * timer is a runnable on a main-thread handler that reposts itself; it is started and stopped
 * explicitly and cleared in onDestroy.
 */
package app.groupinfo.dialogs

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import app.calls.ContactRepository
import app.calls.signaling.CallManager2
import app.calls2.CallActionButtons
import app.calls2.CandidateStatsReport
import app.callstate.CallStateStore
import app.databinding.ProfileBindingBase
import app.device.PreferenceService
import app.lockscreen.LockScreenPauseService
import app.voip.call.CallStateFlags
import app.voip.call.HoldTonePlayer
import app.webrtc.VideoContextService
import callevents.CallStateChangedEvent
import callservices.VideoCaptureService
import callservices.WebRtcCallService
import callstate.CallStatusUIReceiver
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.calls.ui.activity.CallActivity.Companion.CallMode
import com.fenvotor.saltim.ui.activities.LauncherActivity
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import com.fenvotor.saltim.voip.ConferenceManager
import fenvotor.com.saltim.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.DateTime
import peerhandler.PeerHandlerService
import permission.PermissionChecker
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * The base of the conference call screen: the call layout (activity_call) with its action
 * buttons, the call mode (incoming, outgoing, ongoing) taken from the intent, the status line and
 * the call timer. The buttons call the userPressed* actions the screen implements. The screen
 * receives its events while it is started.
 */
abstract class CallBaseActivity : ThemedActivity(), View.OnClickListener {

    @Inject
    lateinit var contactRepository: ContactRepository
    @Inject
    lateinit var callActionButtonService: CallActionButtons
    @Inject
    lateinit var callService: CallStateFlags
    @Inject
    lateinit var callEventBus: CallStateStore
    @Inject
    lateinit var videoCaptureService: VideoCaptureService
    @Inject
    lateinit var videoContextService: VideoContextService
    @Inject
    lateinit var webRTCCallService: WebRtcCallService
    @Inject
    lateinit var peerConnectionHelper: CallManager2
    @Inject
    lateinit var peerHandlerService: PeerHandlerService
    @Inject
    lateinit var lockScreenPauseService: LockScreenPauseService
    @Inject
    lateinit var callSoundEffectService: HoldTonePlayer
    @Inject
    lateinit var permissionService: PermissionChecker
    @Inject
    lateinit var preferenceService: PreferenceService
    @Inject
    lateinit var callActionButtonStates: CandidateStatsReport

    /**
     * Set in onCreate from the application; reading it before then throws.
     */
    lateinit var conferenceManager: ConferenceManager
    lateinit var callStatusUIReceiver: CallStatusUIReceiver

    /**
     * All view fields are looked up in onCreate after setContentView; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var muteButton: View
    lateinit var speakerButton: View
    lateinit var videoButton: View
    lateinit var inviteButton: View
    lateinit var holdButton: View
    lateinit var infoButton: View
    lateinit var endButton: View
    lateinit var answerButton: View
    lateinit var backButton: View
    lateinit var callerName: TextView
    lateinit var callDuration: TextView
    lateinit var callStatus: TextView
    lateinit var callTypeIcon: AvatarViewGroup
    lateinit var actionButtons: View
    lateinit var root: ConstraintLayout

    /**
     * Stays ONGOING until onCreate reads the intent extras, and changes afterwards only through
     * setCallMode.
     */
    private var mode = CallMode.ONGOING
    val callMode: CallMode
        get() = mode

    /** This user's microphone is off in the conference. */
    var isMuted = false
    var speakerEnabled = false

    /**
     * This main-looper handler carries only the timer's ticks, so clearing all its callbacks stops
     * the timer and nothing else.
     */
    private val ticker = Handler(Looper.getMainLooper())

    abstract val isCallInProgress: Boolean
    abstract val isSpeakerOn: Boolean

    abstract fun userPressedAnswer()
    abstract fun onPlaceholderAction()
    abstract fun userPressedMute()
    abstract fun userPressedLeave()
    abstract fun userPressedHangup()
    abstract fun userPressedSpeaker()
    abstract fun showCallLayout()

    /**
     * Starts the launcher on top without finishing this screen, so the call screen stays on the
     * back stack.
     */
    open fun userPressedBack() {
        startActivity(Intent(this, LauncherActivity::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs the application to hold a conference manager; a null one throws here, before any
        // view exists.
        conferenceManager = SaltIMApplication.getInstance().getConferenceManager()!!

        val binding = ProfileBindingBase.inflate(layoutInflater)
        binding.profile = callActionButtonService
        setContentView(binding.root)

        muteButton = findViewById(R.id.mute_button)
        speakerButton = findViewById(R.id.speaker_button)
        videoButton = findViewById(R.id.video_button)
        inviteButton = findViewById(R.id.invite_button)
        holdButton = findViewById(R.id.hold_button)
        infoButton = findViewById(R.id.info_button)
        endButton = findViewById(R.id.end_button)
        answerButton = findViewById(R.id.answer_button)
        backButton = findViewById(R.id.back_button)
        callerName = findViewById(R.id.caller_name)
        callDuration = findViewById(R.id.call_duration)
        callStatus = findViewById(R.id.call_status)
        callTypeIcon = findViewById(R.id.call_type_icon)
        actionButtons = findViewById(R.id.action_buttons)
        root = findViewById(R.id.root)

        // The incoming extra is checked first, so an intent carrying both flags opens as INCOMING,
        // and one carrying neither opens as ONGOING.
        mode = when {
            intent.getBooleanExtra("EXTRA_INCOMING_CONFERENCE_MODE", false) -> CallMode.INCOMING
            intent.getBooleanExtra("EXTRA_OUTGOING_MODE", false) -> CallMode.OUTGOING
            else -> CallMode.ONGOING
        }
        // The initial status key follows the mode, for example OUTGOING gives
        // CALL_STATUS_CONTACTING; a later setCallMode does not replace this receiver.
        callStatusUIReceiver = CallStatusUIReceiver(this, callStatus, when (mode) {
            CallMode.INCOMING -> "CALL_STATUS_INCOMING"
            CallMode.OUTGOING -> "CALL_STATUS_CONTACTING"
            CallMode.ONGOING -> "CALL_STATUS_ONGOING"
        })

        // With no active conference the screen starts unmuted.
        isMuted = conferenceManager.activeConference?.isMuted() ?: false

        // Only these seven buttons route to onClick; the invite and info buttons get no listener
        // here.
        for (button in listOf(answerButton, endButton, muteButton, speakerButton, holdButton, videoButton, backButton)) {
            button.setOnClickListener(this)
        }
        // Applies the mode to the layout before the first frame is drawn.
        updateCallUi()
    }

    override fun onStart() {
        super.onStart()
        // EventBus throws when an already registered subscriber registers again, hence the check;
        // because the subscriber is sticky, registering also delivers the latest
        // CallStateChangedEvent at once.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        // An answer given on the notification is carried out once the screen shows.
        if (intent.getBooleanExtra("EXTRA_ALREADY_ANSWERED", false) && mode == CallMode.INCOMING) {
            // Removing the extra before answering keeps a later resume of the same intent from
            // answering twice.
            intent.removeExtra("EXTRA_ALREADY_ANSWERED")
            userPressedAnswer()
        }
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the registration in onStart, so no events reach the screen while it is
        // stopped.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        // Cancels the pending tick first; otherwise the runnable would keep reposting itself and
        // writing to callDuration after the screen is gone.
        stopCallTimer()
        super.onDestroy()
    }

    fun setCallMode(callMode: CallMode) {
        mode = callMode
        updateCallUi()
    }

    /** The answer button shows only while the invitation rings; the action buttons once it is answered. */
    open fun updateCallUi() {
        answerButton.visibility = if (mode == CallMode.INCOMING) View.VISIBLE else View.GONE
        actionButtons.visibility = if (mode == CallMode.INCOMING) View.GONE else View.VISIBLE
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.answer_button -> userPressedAnswer()
            // Ending a ringing invitation declines it.
            R.id.end_button -> if (mode == CallMode.INCOMING) userPressedLeave() else userPressedHangup()
            R.id.mute_button -> userPressedMute()
            R.id.speaker_button -> userPressedSpeaker()
            R.id.back_button -> userPressedBack()
            // Hold and video share the placeholder action; an id that matches none of these, or a
            // null view, is ignored.
            R.id.hold_button, R.id.video_button -> onPlaceholderAction()
        }
    }

    /** Tells the user once that the participant list opens from "tap for info". */
    fun showInfoHint() {
        Toast.makeText(this, R.string.tap_for_info, Toast.LENGTH_LONG).show()
        // Only records the flag; this method does not read it, so calling it again shows the toast
        // again.
        preferenceService.putBoolean("conference_info_hint_seen", true)
    }

    /** Shows the time since the conference started (someone joined), once a second. */
    fun startCallTimer() {
        // Clearing first keeps a single chain of ticks, so a second start does not make the clock
        // run at double speed; the first tick runs right away.
        ticker.removeCallbacksAndMessages(null)
        ticker.post(tickerRunnable)
        callDuration.visibility = View.VISIBLE
    }

    fun stopCallTimer() {
        ticker.removeCallbacksAndMessages(null)
    }

    private val tickerRunnable = object : Runnable {
        override fun run() {
            // Elapsed seconds are measured from the call state's last update time; a zero time
            // reads as 00:00, and a time 90000 ms ago shows 01:30.
            val startedAt = callService.lastUpdateTime
            callDuration.text = DateUtils.formatElapsedTime(
                if (startedAt == 0L) 0L else TimeUnit.MILLISECONDS.toSeconds(DateTime().millis - startedAt)
            )
            // Reposts itself every second until stopCallTimer clears the handler.
            ticker.postDelayed(this, TimeUnit.SECONDS.toMillis(1))
        }
    }

    /**
     * Delivered on the main thread, so updateCallUi can touch the views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    open fun onEventMainThread(callStateChanged: CallStateChangedEvent) {
        updateCallUi()
    }
}
