/*
 * Runs the full-screen call screen for a single call. It picks an incoming, incoming-video or
 * outgoing layout from intent extras, wires the action buttons, and turns taps into EventBus posts
 * or calls on injected call services. Call progress arrives as EventBus events, mostly sticky and
 * on the main thread. These set callMode, start or stop the one-second duration ticker, the
 * ringing media service and vibration, and recompute which buttons are enabled. Video tracks reach
 * the top (local) and bottom (remote) renderers through two frame forwarders, and layout changes
 * clone constraints from other layout files onto the same root. onCreate registers with EventBus
 * and a screen-off receiver, which onDestroy undoes; onStart consumes sticky video events, and
 * onResume resyncs button state and starts vibration or the timer.
 */
package com.fenvotor.saltim.calls.ui.activity

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.provider.Settings
import android.provider.Settings.SettingNotFoundException
import android.text.format.DateUtils
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.transition.TransitionManager
import com.fenvotor.saltim.NotificationHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.calls.model.ActionButtonStates
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.receivers.ScreenWakeReceiver
import com.fenvotor.saltim.services.MediaPlayerService
import com.fenvotor.saltim.ui.activities.LauncherActivity
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import com.fenvotor.saltim.voip.CallManager
import com.fenvotor.saltim.voip.ConferenceManager
import app.calls2.CallActionButtons
import app.calls2.CandidateStatsReport
import callevents.CallCancelledEvent
import callevents.ConferenceStartedEvent
import callevents.EndCallEvent
import callevents.HoldRequestEvent
import callevents.MuteEvent
import callevents.RejectCallEvent
import callevents.UserAnsweredCallEvent
import app.voip.call.CallStateFlags
import app.voip.call.HoldTonePlayer
import callevents.CallStateChangedEvent
import callevents.CallStateEvent
import app.callstate.CallStateStore
import callstate.CallStatusUIReceiver
import callstate.CameraSwitchedEvent
import callevents.HoldStateChangedEvent
import callevents.LocalVideoTrackEvent
import callevents.MuteStateChangedEvent
import callevents.RemoteMediaStreamEvent
import callevents.RemoteVideoEnabledEvent
import callstate.VideoStateEvent
import app.groupinfo.dialogs.ThemedActivity as BaseCallActivity
import app.calls.ContactRepository
import app.databinding.BaseCallBinding
import app.databinding.ItemRowBinding
import app.databinding.ListItemBinding
import app.databinding.ProfileBindingBase
import app.databinding.RootConstraintBinding
import app.databinding.ToolbarContainerBinding
import app.dialogs2.ResultCallback
import ui.ViewHelpers.Companion.setViewVisible
import javax.inject.Inject
import app.lockscreen.LockScreenPauseService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import app.calls.signaling.CallManager2
import permission.PermissionChecker
import app.device.PreferenceService
import app.profile.AppConfig
import peerhandler.PeerHandlerService
import callservices.VideoCaptureService
import app.webrtc.VideoContextService
import callservices.WebRtcCallService
import fenvotor.com.saltim.R
import org.joda.time.DateTime
import timber.log.Timber
import app.call.VideoFrameForwarder
import java.util.concurrent.TimeUnit

/**
 * Subclasses can override the open userPressed* handlers and state queries, but the lifecycle
 * overrides are final, so registration and teardown order stay fixed.
 */
open class CallActivity : BaseCallActivity(), View.OnClickListener,
    ResultCallback {

    private var conferenceManager: ConferenceManager? = null
    lateinit var callActionButtonStates: CandidateStatsReport

    lateinit var callStatusUIReceiver: CallStatusUIReceiver
    /**
     * Set in onCreate from the intent extras, replaced by the saved value in
     * onRestoreInstanceState, and switched to ONGOING when a CALL_STATUS_ONGOING state arrives; it
     * decides whether the end button rejects or hangs up.
     */
    lateinit var callMode: CallMode
    /**
     * Created in onCreate on the main thread, so the duration runnable it posts updates views on
     * the UI thread.
     */
    private lateinit var ticker: Handler

    private var wasMuted = false

    /**
     * Local copy of the speaker state, flipped on tap and forced on when local video starts;
     * onResume re-reads it from callService.
     */
    private var speakerOn = false
    /**
     * Flipped optimistically on a hold tap, then overwritten by HoldStateChangedEvent and re-read
     * from callService in onResume.
     */
    private var onHold = false

    /**
     * Only obtained in INCOMING mode, which is why the other call sites check isInitialized before
     * cancelling.
     */
    private lateinit var vibrator: Vibrator

    /**
     * When true, onResume runs the answer flow itself unless the call is already ONGOING;
     * userPressedAnswer clears it so that does not repeat.
     */
    private var alreadyAnswered = false

    lateinit var  muteButton: View
    lateinit var  speakerButton: View
    lateinit var  videoButton: View
    lateinit var  inviteButton: View
    lateinit var  holdButton: View
    lateinit var  endButton: View
    lateinit var  answerButton: View
    lateinit var  backButton: View
    lateinit var  switchCameraButton: View
    lateinit var  infoButton: View
    private lateinit var  topVideoView: SurfaceViewRenderer
    private lateinit var  bottomVideoView: SurfaceViewRenderer
    private lateinit var  callDuration: TextView
    private lateinit var  callStatus: TextView
    private lateinit var  callerName: TextView
    private lateinit var  callTypeIcon: AvatarViewGroup
    private lateinit var  avatar: AvatarViewGroup
    private lateinit var  root: ConstraintLayout
    private lateinit var  actionButtons: ConstraintLayout
    /**
     * Only one of these three bindings is inflated per instance, matching the layout chosen in
     * onCreate.
     */
    private lateinit var activityIncomingCallBinding: ItemRowBinding
    private lateinit var activityIncomingVideoCallBinding: ListItemBinding
    private lateinit var activityCallBinding: ProfileBindingBase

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

    /**
     * Registered for ACTION_SCREEN_OFF in onCreate and unregistered in onDestroy.
     */
    private val screenWakeReceiver = ScreenWakeReceiver()

    companion object {
        const val NO_FLAGS = 0

        // Carries only the contact JID and no mode extras. In onCreate that means the outgoing
        // layout branch is taken, callMode becomes ONGOING and the status starts as
        // CALL_STATUS_ONGOING.
        fun createStartIntent(
            context: Context,
            contactJid: String
        ): Intent {
            Timber.i("[CALL-LOG] createStartIntent()")
            return Intent(context, CallActivity::class.java).also { intent ->
                intent.putExtra("EXTRA_CONTACT_JID", contactJid)
                // CLEAR_TASK only takes effect together with NEW_TASK; the pair starts the
                // activity as the root of a fresh task from any Context.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_NO_USER_ACTION or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        }

        // Decides whether ringing should vibrate by combining the system vibrate-when-ringing
        // setting with the current ringer mode.
        fun shouldVibrateOnRing(
            context: Context,
            vibrator: Vibrator
        ): Boolean {
            // A missing setting counts as enabled, so a device without it still vibrates in normal
            // ringer mode.
            val vibrateWhenRinging = try {
                Settings.System.getInt(
                    context.contentResolver,
                    Settings.System.VIBRATE_WHEN_RINGING
                ) == 1
            } catch (e: SettingNotFoundException) {
                true
            }

            val audio = context.getSystemService(Context.AUDIO_SERVICE)
                    as AudioManager

            // Examples: normal ringer with the setting at 0 gives false; vibrate mode gives true
            // whatever the setting is; silent mode, or no vibrator hardware, always gives false.
            return vibrator.hasVibrator() &&
                    (audio.ringerMode == AudioManager.RINGER_MODE_NORMAL &&
                            vibrateWhenRinging
                            || audio.ringerMode == AudioManager.RINGER_MODE_VIBRATE)
        }

        // Saved and restored via Bundle serialization, which Kotlin enums support as
        // java.io.Serializable.
        enum class CallMode { INCOMING, OUTGOING, ONGOING }
    }

    /**
     * Chooses and inflates the layout, binds all views, registers event and broadcast receivers,
     * and sets callMode before any lifecycle callback that reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.i("[CALL-LOG] onCreate()")

        // set theme
        val theme = if (AppConfig.getProfileName() != "ENVESTNET") R.style.CallTheme else R.style.CallThemeEnvestnet
        // The theme has to be applied before super.onCreate and setContentView so the inflated
        // views pick it up.
        setTheme(theme)

        super.onCreate(savedInstanceState)

        // Clears the flag that isMuted() reads, so every new screen starts with the mute button
        // off.
        callService.isVideoEnabled = false

        wasMuted = false

        // Incoming video needs both the incoming extra and isVideoCallIntent(); with neither
        // incoming extra the outgoing layout is used; the remaining cases, including incoming
        // conference and incoming video with video disabled in preferences, fall to the incoming
        // audio layout.
        if (intent.getBooleanExtra("EXTRA_INCOMING_MODE", false) && isVideoCallIntent()) {
            Timber.i("[CALL-LOG] setting incoming video layout")
            activityIncomingVideoCallBinding =
                DataBindingUtil.inflate<ListItemBinding>(
                    layoutInflater,
                    R.layout.activity_incoming_video_call,
                    null,
                    false
                )

            activityIncomingVideoCallBinding.item = callActionButtonService
            setContentView(activityIncomingVideoCallBinding.rootLayout)
        } else if (!intent.getBooleanExtra("EXTRA_INCOMING_MODE", false) &&
            !intent.getBooleanExtra("EXTRA_INCOMING_CONFERENCE_MODE", false)) {
            Timber.i("[CALL-LOG] setting outgoing layout")
            activityCallBinding =
                DataBindingUtil.inflate<ProfileBindingBase>(
                    layoutInflater,
                    R.layout.activity_call,
                    null,
                    false
                )
            activityCallBinding.profile = callActionButtonService
            setContentView(activityCallBinding.rootLayout)
        } else {
            Timber.i("[CALL-LOG] setting incoming layout")
            activityIncomingCallBinding =
                DataBindingUtil.inflate<ItemRowBinding>(
                    layoutInflater,
                    R.layout.activity_incoming_call,
                    null,
                    false
                )
            activityIncomingCallBinding.item = callActionButtonService
            setContentView(activityIncomingCallBinding.rootLayout)
        }

        // The same ids are looked up whichever layout was inflated, so all three layouts are
        // expected to contain every one of these views.
        topVideoView = findViewById(R.id.top_video_view)
        bottomVideoView = findViewById(R.id.bottom_video_view)
        muteButton = findViewById(R.id.mute_button)
        speakerButton = findViewById(R.id.speaker_button)
        videoButton = findViewById(R.id.video_button)
        inviteButton = findViewById(R.id.invite_button)
        holdButton = findViewById(R.id.hold_button)
        switchCameraButton = findViewById(R.id.switch_camera_button)
        infoButton = findViewById(R.id.info_button)
        callTypeIcon = findViewById(R.id.call_type_icon)
        callDuration = findViewById(R.id.call_duration)
        endButton = findViewById(R.id.end_button)
        answerButton = findViewById(R.id.answer_button)
        backButton = findViewById(R.id.back_button)
        callStatus = findViewById(R.id.call_status)
        callerName = findViewById(R.id.caller_name)
        root = findViewById(R.id.root)
        actionButtons = findViewById(R.id.action_buttons)
        avatar = findViewById(R.id.called_user_avatar)

        infoButton.setOnClickListener { }
        // For video calls the avatar shows the peer currently held by peerConnectionHelper, not
        // the JID passed in the intent.
        if (isVideoCallIntent()) {
            peerConnectionHelper.currentPeer?.peerJid?.let {
                val contact: Contact? = contactRepository.findContactByJid(it)
                avatar.loadContact(contact)
            }
        }

        //hide the switch camera button when we first come into this activity.
        switchCameraButton.visibility = View.GONE

        // Hide invite button if we haven't come from conference mode
        if (!intent.getBooleanExtra("EXTRA_INCOMING_CONFERENCE_MODE", false)) {
            Timber.i("[CALL-LOG] hiding invite button as we're not in conference")
            inviteButton.visibility = View.GONE
        } else {
            Timber.i("[CALL-LOG] showing invite button as we're in conference")
            inviteButton.visibility = View.VISIBLE
        }

        // Hide video button.
        callActionButtonService.setActionButtonVisibility(this.videoButton, false)

        // Stays null when the application has no conference manager, and later checks treat that
        // like having no active conference.
        SaltIMApplication.AppHelper.getInstance().getConferenceManager()?.let {
            conferenceManager = it
        }

        // Seeds the local speaker flag from callService so the first tap toggles from the real
        // state.
        speakerOn = isSpeakerEnabled()

        // The no-argument Handler binds to the looper of the calling thread, which is the main
        // thread here.
        ticker = Handler()

        // Guards against a second register, which EventBus would reject for the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        alreadyAnswered = intent.getBooleanExtra("EXTRA_ALREADY_ANSWERED", false)

        // The incoming status wins whenever the video extra is set without the outgoing extra,
        // because it is checked before the outgoing one.
        callStatusUIReceiver = CallStatusUIReceiver(
            this,
            callStatus,
            if (intent.getBooleanExtra("EXTRA_INCOMING_MODE", false) ||
                intent.getBooleanExtra("EXTRA_INCOMING_CONFERENCE_MODE", false) ||
                (intent.getBooleanExtra("IS_VIDEO_CALL", false) &&
                        !intent.getBooleanExtra("EXTRA_OUTGOING_MODE", false))
            ) {
                "CALL_STATUS_INCOMING"
            } else if (intent.getBooleanExtra("EXTRA_OUTGOING_MODE", false)) {
                "CALL_STATUS_CONTACTING"
            } else {
                "CALL_STATUS_ONGOING"
            }
        )

        // Makes the hardware volume keys adjust the voice-call stream while this screen is in
        // front.
        volumeControlStream = AudioManager.STREAM_VOICE_CALL

        // wake the screen and show it over the lock screen
        val window = this.window
        val params = window.attributes
        // Adds to the existing window flags so the call screen turns the display on, shows over
        // the keyguard and ignores cheek touches during the call.
        params.flags = (params.flags or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES)
        window.attributes = params

        // Registered after the status receiver exists so a sticky call state is delivered to it
        // right away.
        EventBus.getDefault().register(callStatusUIReceiver)

        val screenOffFilter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        ContextCompat.registerReceiver(
            this,
            screenWakeReceiver, screenOffFilter, ContextCompat.RECEIVER_EXPORTED
        )

        // The outgoing extra is checked first, so an intent with both outgoing and incoming extras
        // ends up in OUTGOING mode.
        if (intent.getBooleanExtra("EXTRA_OUTGOING_MODE", false)) {
            callMode = CallMode.OUTGOING
            callDuration.visibility = View.GONE
            inviteButton.visibility = View.GONE
        }
        else if (intent.getBooleanExtra("EXTRA_INCOMING_MODE", false) ||
            intent.getBooleanExtra("EXTRA_INCOMING_CONFERENCE_MODE", false)) {
            callMode = CallMode.INCOMING
            // The vibrator is only fetched here; onResume uses it to ring, and the cancel paths
            // check that it was initialized.
            vibrator = getSystemService(
                Context.VIBRATOR_SERVICE
            ) as Vibrator
        }
        else {
            callMode = CallMode.ONGOING
            inviteButton.visibility = View.GONE
        }

        // This activity is the single click listener; onClick dispatches on the view id.
        backButton.setOnClickListener(this)

        muteButton.setOnClickListener(this)
        speakerButton.setOnClickListener(this)
        holdButton.setOnClickListener(this)
        endButton.setOnClickListener(this)
        answerButton.setOnClickListener(this)
        videoButton.setOnClickListener(this)
        switchCameraButton.setOnClickListener(this)


        // If no contact matches the JID, the caller name stays as the layout left it, and the
        // avatar is loaded with null.
        val contact = contactRepository.findContactByJid(
            intent.getStringExtra("EXTRA_CONTACT_JID")
        )

        contact?.let {
            callerName.text = it.name
        }

        Timber.i("[CALL-LOG] caller name = ${contact?.name}")
        callTypeIcon.loadContact(contact)

        // Only the incoming video layout has this text view.
        if (intent.getBooleanExtra("IS_VIDEO_CALL", false) &&
            this::activityIncomingVideoCallBinding.isInitialized) {
            activityIncomingVideoCallBinding.nameText.text = getString(R.string.video_call_incoming)
        }

        // While callService reports ringing, tracks that already exist are attached and the layout
        // is chosen from callService flags; with neither flag set the inflated layout is left as
        // is.
        if (callService.isRinging) {
            webRTCCallService.remoteVideoTrack?.let { attachRemoteVideoSink(it) }
            webRTCCallService.localVideoTrack?.let { attachLocalVideoSink(it) }
            if (callService.isScreenSharing && callService.isConnected) {
                transitionToTwoWayLayout()
            } else if (callService.isScreenSharing && !callService.isConnected) {
                transitionToLocalOnlyLayout()
            } else if (!callService.isScreenSharing && callService.isConnected) {
                transitionToRemoteOnlyLayout()
            }
        }
    }

    /**
     * Opens the launcher screen without ending the call or finishing this activity.
     */
    open fun userPressedBack() {
        Timber.i("[CALL-LOG] userPressedBack()")
        startActivity(Intent(this@CallActivity, LauncherActivity::class.java))
    }

    /**
     * The flag that isMuted() reads is flipped first, so the posted MuteEvent and the button
     * update both read the new value.
     */
    open fun userPressedMute() {
        Timber.i("[CALL-LOG] userPressedMute()")
        callService.isVideoEnabled = !isMuted()
        EventBus.getDefault().post(MuteEvent(!isMuted()))
        Timber.i("[CALL-LOG] userPressedMute. Updating Mute UI state: mute enabled? ${isMuted()}")
        callActionButtonService.updateMuteState(muteButton, isMuted())
    }

    /**
     * While a GSM call is active, hold is refused with a toast and no hold state changes.
     */
    open fun userPressedHold() {
        Timber.i("[CALL-LOG] userPressedHold()")
        if (peerHandlerService.isGsmCall()) {
            Toast.makeText(this, getString(R.string.end_gsm_to_continue), Toast.LENGTH_LONG).show()
        } else {
            // onHold is updated before HoldRequestEvent is confirmed; a later
            // HoldStateChangedEvent overwrites it with the real state.
            onHold = !onHold
            EventBus.getDefault().post(HoldRequestEvent(onHold))
            callActionButtonService.updateHoldState(holdButton, onHold)
        }
    }

    /**
     * The speaker route changes through callEventBus and the button mirrors the new local value.
     */
    open fun userPressedSpeaker() {
        Timber.i("[CALL-LOG] userPressedSpeaker()")
        speakerOn = !speakerOn
        callEventBus.changeAudioSpeaker(speakerOn)
        callActionButtonService.updateSpeakerState(speakerButton, speakerOn)
    }

    /**
     * Posts the rejection and stops vibration but does not finish the activity; closing is left to
     * the resulting call state events.
     */
    open fun userPressedReject() {
        Timber.i("[CALL-LOG] userPressedReject()")
        EventBus.getDefault().post(RejectCallEvent())
        cancelVibration()
    }

    /**
     * The timer is stopped before finish() so no tick is still pending once the views go away.
     */
    open fun userPressedHangup() {
        Timber.i("[CALL-LOG] userPressedHangup()")
        stopTimer()
        EventBus.getDefault().post(EndCallEvent())
        // Disabling the end button stops a second tap from posting another EndCallEvent before the
        // activity closes.
        endButton.isEnabled = false
        finish()
    }

    /**
     * Accepts the call if every call permission is held; otherwise it requests them and
     * onRequestPermissionsResult completes the answer once they are granted.
     */
    open fun userPressedAnswer() {
        // we have to cancel this in either case.
        Timber.i("[CALL-LOG] User pressed answer. Cancelling vibration")
        // Cleared so that onResume does not call this again after the permission dialog returns.
        alreadyAnswered = false
        cancelVibration()

        if (permissionService.hasAllCallPermissions()) {
            Timber.i("[CALL-LOG] We have a all call permissions, continuing to accept call")
            releaseCallResources()

            // Video calls mark callService as connected before computing the layout, so
            // updateVideoLayout picks a layout with remote video.
            if (isVideoCallIntent()) {
                Timber.i("[CALL-LOG][VIDEO-LOG] User answered a video call and changing to video layout")
                callService.isConnected = true

                updateVideoLayout()
            } else if (isRemoteVideoEnabled() || isLocalVideoEnabled()) {
                Timber.i("[CALL-LOG] not a video call but one of the video streams is enabled. Updating video layout")
                updateVideoLayout()
            } else { // Ordinary audio call. Just show the ordinary layout
                Timber.i("[CALL-LOG][VIDEO-LOG] User answered a video call and no video was active - set to callAnswered default")
                showCallAnsweredLayout()
            }

        } else {
            Timber.i("[CALL-LOG] We have don't have all call permissions, requesting call permissions")
            permissionService.requestCallPermissions(this)
        }

    }

    open fun isMuted() = callService.isVideoEnabled

    private fun isLocalVideoEnabled() = callService.isScreenSharing

    private fun isRemoteVideoEnabled() = callService.isConnected

    open fun isSpeakerEnabled() = callService.isSpeakerOn


    /**
     * Removing pending callbacks first ensures that calling this twice leaves only one one-second
     * loop running.
     */
    private fun startTimer() {
        Timber.v("startTimer()")
        ticker.removeCallbacksAndMessages(null)
        ticker.post(tickerRunnable)
        callDuration.visibility = View.VISIBLE
        callDuration.invalidate()
    }

    /**
     * Every second it refreshes lastUpdateTime from the current peer's call time, shows the
     * elapsed time, and reposts itself until stopTimer clears the handler.
     */
    private val tickerRunnable = object : Runnable {
        override fun run() {
            peerConnectionHelper.currentPeer?.let {
                callService.lastUpdateTime = it.callTime
            }

            // A start time of zero shows 00:00. For example, a start 65,000 ms before now gives 65
            // seconds, which formatElapsedTime shows as 01:05.
            callDuration.text = DateUtils.formatElapsedTime(
                callService.lastUpdateTime.takeUnless {
                    it == 0L
                }?.let {
                    TimeUnit.MILLISECONDS.toSeconds(DateTime().millis - callService.lastUpdateTime)
                } ?: 0L
            )

            ticker.postDelayed(this, TimeUnit.SECONDS.toMillis(1))
        }
    }

    /**
     * Clearing with a null token removes the ticker runnable and any other pending callback on
     * this handler.
     */
    private fun stopTimer() {
        Timber.v("stopTimer()")
        ticker.removeCallbacksAndMessages(null)
    }

    /**
     * Re-syncs local state with callService after the screen was in the background, and starts
     * ringing vibration or the duration timer depending on callMode.
     */
    override fun onResume() {
        Timber.i("[CALL-LOG] onResume()")
        super.onResume()

        // handle vibration
        if (callMode != CallMode.INCOMING) {
            // For non-incoming modes any leftover ringing vibration is stopped first.
            if (this::vibrator.isInitialized) vibrator.cancel()

            // Hold, mute and speaker are re-read from callService so changes made while paused are
            // reflected.
            onHold = callService.isMuted
            wasMuted = isMuted()
            speakerOn = isSpeakerEnabled()

            callDuration.visibility = View.VISIBLE

            // Only ONGOING calls run the timer; for OUTGOING the duration view is INVISIBLE, which
            // keeps its space in the layout.
            if (callMode == CallMode.ONGOING) startTimer()
            callDuration.visibility = if (callMode == CallMode.ONGOING) View.VISIBLE else View.INVISIBLE
        } else {
            // In INCOMING mode onCreate always initialized the vibrator, so this call can use it
            // directly.
            if (shouldVibrateOnRing(this, vibrator)) {
                // With repeat index 0 the pattern loops: wait 500 ms, vibrate 500 ms, and again
                // until cancelled.
                val vibratePattern = longArrayOf(500L, 500L)
                Timber.d("Starting vibrate!")
                vibrator.vibrate(vibratePattern, 0)
            }
        }

        // Action buttons are shown only outside a conference and when not launched as an incoming
        // call; incoming calls get them through the ONGOING call state.
        if (conferenceManager?.activeConference == null
            && !intent.getBooleanExtra("EXTRA_INCOMING_MODE", false)) {
            actionButtons.visibility = View.VISIBLE
        }

        // Lets an answer recorded in the intent go through once the activity is visible.
        if (alreadyAnswered && callMode != CallMode.ONGOING) {
            Timber.i("[CALL-LOG] onResume and call mode is: $callMode so we're calling userPressedAnswer as user has already answered call")
            userPressedAnswer()
        }

        // If video calling is off in preferences, every video control and renderer is hidden,
        // whatever the call state.
        if (!preferenceService.isVideoCallEnabled()) {
            hideVideoViews()
        }

        // Outside a conference, the caller icon and name are refreshed from the current peer,
        // which may differ from the JID in the intent.
        if (conferenceManager?.activeConference == null) {
            peerConnectionHelper.currentPeer?.let {
                it.peerJid?.let { jid ->
                    val contact = contactRepository.findContactByJid(jid)
                    callTypeIcon.loadContact(contact)
                    contact?.let {
                        callerName.text = it.name
                    }
                }

            }
        }
    }

    /**
     * Stops the timer while not visible; onResume restarts it for ONGOING calls.
     */
    final override fun onPause() {
        Timber.i("[CALL-LOG] onPause()")
        super.onPause()
        stopTimer()

        //Mute the video feed when this activity is no longer in the foreground
        if (isLocalVideoEnabled()) {
            // Local capture is turned off when leaving the foreground; it is not turned back on
            // automatically in onResume.
            toggleLocalVideo()
        }

    }

    /**
     * Video tracks created before this activity subscribed are picked up here from sticky events,
     * outside conferences only.
     */
    override fun onStart() {
        Timber.i("[CALL-LOG] onStart()")
        super.onStart()

        if (conferenceManager?.activeConference == null) {
            val localVideoEvent = EventBus.getDefault()
                .getStickyEvent(LocalVideoTrackEvent::class.java)
            handleStickyLocalVideo(localVideoEvent)
            val remoteVideoEvent = EventBus.getDefault()
                .getStickyEvent(RemoteMediaStreamEvent::class.java)
            handleStickyRemoteStream(remoteVideoEvent)
        }

        //Automatically enable the users local video.
        if (intent.getBooleanExtra("EXTRA_OUTGOING_MODE", false) && isVideoCallIntent()) { //Outgoing call and CallType == VideoCall
            // Outgoing video calls start with the local camera on; toggleLocalVideo asks for
            // camera permission first if needed.
            toggleLocalVideo()
        }

    }

    final override fun onNewIntent(intent: Intent) {
        Timber.i("[CALL-LOG] onNewIntent()")
        super.onNewIntent(intent)
        // Replacing the stored intent makes later extra checks, such as in onStart and onResume,
        // read the new extras.
        setIntent(intent)
    }

    /**
     * Only callMode is preserved; the rest is rebuilt from the intent and callService.
     */
    final override fun onSaveInstanceState(outState: Bundle) {
        Timber.i("[CALL-LOG] onSaveInstanceState() saving callMode: $callMode")
        super.onSaveInstanceState(outState)
        outState.putSerializable("EXTRA_CALL_MODE", callMode)
    }

    final override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Runs after onCreate, so the restored mode replaces the one derived from the intent
        // extras.
        callMode = savedInstanceState.getSerializable("EXTRA_CALL_MODE") as CallMode
        Timber.i("[CALL-LOG] onRestoreInstanceState() restoring callMode: $callMode")
    }

    final override fun onUserLeaveHint() {
        super.onUserLeaveHint() // call on home or recents key pressed
        // Leaving via home or recents during an incoming call rejects it unless
        // lockScreenPauseService is paused.
        if (callMode == CallMode.INCOMING && !lockScreenPauseService.isPaused) {
            Timber.i("[CALL-LOG] onUserLeaveHint() -> userPressedReject()")
            userPressedReject()
        }
    }

    /**
     * Undoes everything onCreate set up: vibration, the screen-off receiver, both EventBus
     * registrations and the two renderers, then resets callService.
     */
    final override fun onDestroy() {
        Timber.i("[CALL-LOG] onDestroy()")
        if (this::vibrator.isInitialized) vibrator.cancel()
        // Paired with the registration in onCreate; unregistering a receiver that was never
        // registered throws.
        this.unregisterReceiver(screenWakeReceiver)
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        if (this::callStatusUIReceiver.isInitialized &&
            EventBus.getDefault().isRegistered(callStatusUIReceiver)) {
            EventBus.getDefault().unregister(callStatusUIReceiver)
        }
        // Each renderer is paused before it is released so no frame is drawn during release.
        topVideoView.pauseVideo()
        topVideoView.release()

        bottomVideoView.pauseVideo()
        bottomVideoView.release()

        // Resetting callService here means flags such as ringing and video are cleared once the
        // screen is gone.
        callService.reset()

        // super.onDestroy runs last, after the activity's own cleanup.
        super.onDestroy()
    }


    /**
     * Handles two flows: the request with code 103 turns local video on when granted, and any
     * other code finishes answering the call once all call permissions are held.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as when a request is interrupted, has no denied index and counts
        // as approved here; toggleLocalVideo still checks the permission again itself.
        if (requestCode == 103) {
            val indexOfCameraPermission = grantResults.indices.filter {
                grantResults[it] != PackageManager.PERMISSION_GRANTED
            }

            if (indexOfCameraPermission.isEmpty()) {
                Timber.i("[VIDEO-CALL] Received permission response for CAMERA. Approved. Enabling video")
                toggleLocalVideo()
            } else {
                Timber.i("[VIDEO-CALL] Received permission response for CAMERA. Denied.")
                Toast.makeText(
                    this, R.string.permissions_cannot_start_video_call,
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            Timber.i("[VIDEO-CALL] Received permission response for requestCode: $requestCode")
            // Lists the positions in grantResults whose permission was not granted.
            val deniedPermissionIndices = grantResults.indices.filter {
                grantResults[it] != PackageManager.PERMISSION_GRANTED
            }

            if (deniedPermissionIndices.isNotEmpty()) {
                val sb = StringBuilder()

                // Builds a log line with each permission and its raw grant code (0 granted, -1
                // denied); it also logs when the system would show a rationale for a denied one.
                for ((index, permission) in permissions.withIndex()) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED &&
                        shouldShowRequestPermissionRationale(permission)) {
                        Timber.i("[CALL-LOG] the user has likely denied the permission multiple times now and it is likely automatically being denied without user interaction")
                    }
                    sb.append("[CALL-LOG] $permission allowed?: ${grantResults[index]}")
                    sb.append(", ")
                }

                Timber.i("[CALL-LOG] One or more call permissions has been denied: $sb")
                Toast.makeText(
                    this, R.string.permissions_cannot_start_call,
                    Toast.LENGTH_SHORT
                ).show()
            }

            // Re-checks through permissionService instead of reading grantResults, so the call is
            // answered only when every call permission is held now.
            if (permissionService.hasAllCallPermissions()) {
                Timber.i("[VIDEO-CALL] Received permission response. We have all permissions. Answering.")
                releaseCallResources()
                showCallAnsweredLayout()
            }
        }
    }

    /**
     * Accepts the call: tells the call manager, clears the incoming notification, accepts on the
     * peer connection, stops the tone stream and clears the flag that isMuted() reads.
     */
    private fun releaseCallResources() {
        // The !! means the application must hold a call manager here, or this throws
        // NullPointerException.
        val callManager: CallManager = SaltIMApplication.AppHelper.getInstance().getCallManager()!!
        callManager.onCallAnswered()
        NotificationHelper.cancelIncomingP2PCallNotification(this)
        peerConnectionHelper.acceptCall()
        // Stops only the tone stream identified by streamId; nothing happens if there is no sound
        // pool.
        callSoundEffectService.soundPool?.stop(callSoundEffectService.streamId)
        callService.isVideoEnabled = false
        wasMuted = false
    }

    /**
     * Animates the root into the constraints of the plain call layout; only constraints change,
     * the views in the current layout stay.
     */
    open fun showCallAnsweredLayout() {
        Timber.i("[VIDEO-CALL][CALL-LOG] call answered transition")

        // ConstraintSet.load reads constraints straight from the layout resource without inflating
        // views.
        val set = ConstraintSet()
        set.load(this, R.layout.activity_call)
        TransitionManager.beginDelayedTransition(root)
        set.applyTo(root)
        inviteButton.visibility = View.GONE

        callDuration.visibility = View.VISIBLE
    }

    /**
     * The acknowledged permissions are only logged.
     */
    final override fun onResult(permissionsAcknowledged: ArrayList<*>) {
        Timber.i("[CALL-LOG] User has acknowledged the dialog")
    }

    /**
     * Assumes the vibrator was initialized, which onCreate does only in INCOMING mode.
     */
    private fun cancelVibration() {
        vibrator.cancel()
    }

    /**
     * A call counts as video only when the intent says so and video calling is enabled in
     * preferences.
     */
    private fun isVideoCallIntent(): Boolean {
        val isVideo = intent.getBooleanExtra("IS_VIDEO_CALL", false)
        return isVideo && preferenceService.isVideoCallEnabled()
    }

    /**
     * GONE removes the views from the layout, so the remaining controls reflow into their space.
     */
    private fun hideVideoViews() {
        videoButton.visibility = View.GONE
        switchCameraButton.visibility = View.GONE
        topVideoView.visibility = View.GONE
        bottomVideoView.visibility = View.GONE
    }

    /**
     * Being sticky, the latest call state is delivered as soon as this activity registers, so a
     * state posted before onCreate still sets up the buttons. Example: CALL_STATUS_ONGOING sets
     * callMode to ONGOING, shows the action buttons, starts the timer, cancels vibration, stops
     * the media service and enables mute, speaker, hold and, if supported, video.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    open fun onEventMainThread(callStateChanged: CallStateChangedEvent) {
        val state = callStateChanged.state
        Timber.i("[CALL-LOG] onEvent callStateChanged -> ${state}")

        // Per-state side effects; states not listed here do nothing in this block.
        when(state) {
            "CALL_STATUS_CONTACT_HELD" -> {
                if (isLocalVideoEnabled()) {
                    Timber.i("[VIDEO-CALL][CALL-LOG] Received they held but our local video is enabled. Disabling local video")
                    toggleLocalVideo()
                }
            }
            "CALL_STATUS_CONNECTION_DOWN" -> {
                // Clears every sticky event, including this state and any pending video track
                // events, so later subscribers do not replay them.
                EventBus.getDefault().removeAllStickyEvents()
            }
            "CALL_STATUS_ONGOING" -> {
                Timber.i("[CALL-LOG] callStateChanged-> call is ONGOING")
                callMode = CallMode.ONGOING
                actionButtons.setViewVisible(true)
            }
        }

        // Terminal states stop the duration timer and ONGOING starts it; other states, such as
        // hold and reconnecting, leave it running.
        when (state) {
            "CALL_STATUS_YOU_REJECTED",
            "CALL_STATUS_CONTACT_REJECTED",
            "CALL_STATUS_CONTACT_TERMINATED",
            "CALL_STATUS_CONNECTION_DOWN",
            "CALL_STATUS_CONTACT_BUSY",
            "CALL_STATUS_RUNGOUT",
            "CALL_STATUS_YOU_TERMINATED" -> stopTimer()
            "CALL_STATUS_ONGOING" -> startTimer()
        }

        // Every state listed cancels ringing vibration; INCOMING and RINGING are absent, so
        // vibration continues while the call is still ringing here.
        when (state) {
            "CALL_STATUS_YOU_REJECTED",
            "CALL_STATUS_CONTACT_REJECTED",
            "CALL_STATUS_CONTACT_TERMINATED",
            "CALL_STATUS_CONNECTION_DOWN",
            "CALL_STATUS_YOU_HELD",
            "CALL_STATUS_CONTACT_HELD",
            "CALL_STATUS_RECONNECTED",
            "CALL_STATUS_RECONNECTING",
            "CALL_STATUS_CONTACT_BUSY",
            "CALL_STATUS_RUNGOUT",
            "CALL_STATUS_CONTACTING",
            "CALL_STATUS_ONGOING",
            "CALL_STATUS_YOU_TERMINATED" -> if (this::vibrator.isInitialized) vibrator.cancel()
        }

        // Active and terminal states stop the ringing media service; CONTACTING and RINGING start
        // it, so an outgoing call plays its ring until one of the stop states arrives.
        when (state) {
            "CALL_STATUS_YOU_REJECTED",
            "CALL_STATUS_CONTACT_REJECTED",
            "CALL_STATUS_CONTACT_TERMINATED",
            "CALL_STATUS_CONNECTION_DOWN",
            "CALL_STATUS_YOU_HELD",
            "CALL_STATUS_CONTACT_HELD",
            "CALL_STATUS_RECONNECTED",
            "CALL_STATUS_RECONNECTING",
            "CALL_STATUS_CONTACT_BUSY",
            "CALL_STATUS_RUNGOUT",
            "CALL_STATUS_ONGOING",
            "CALL_STATUS_YOU_TERMINATED" -> {
                MediaPlayerService.stop(this)
            }

            "CALL_STATUS_CONTACTING",
            "CALL_STATUS_RINGING" ->
                startService(Intent(this@CallActivity, MediaPlayerService::class.java))
        }

        // The shared button state object is changed in place, and the update calls below push it
        // to the views.
        val buttonStates: ActionButtonStates = callActionButtonService.actionButtonStates

        Timber.i("[CALL-LOG] toggle mute button enabled state")
        // Mute and speaker are enabled from incoming or contacting through ongoing, hold and
        // reconnecting; rejected, terminated, busy, rung-out and unknown states disable them.
        buttonStates.muteEnabled = when (state) {
            "CALL_STATUS_CONTACT_HELD",
            "CALL_STATUS_RECONNECTED",
            "CALL_STATUS_YOU_HELD",
            "CALL_STATUS_ONGOING",
            "CALL_STATUS_INCOMING",
            "CALL_STATUS_RECONNECTING",
            "CALL_STATUS_CONTACTING",
            "CALL_STATUS_RINGING" -> true
            else -> false
        }
        Timber.i("[CALL-LOG] mute toggled to ${buttonStates.muteEnabled}")

        Timber.i("[CALL-LOG] toggle speaker button enabled state")
        buttonStates.speakerEnabled = when (state) {
            "CALL_STATUS_CONTACT_HELD",
            "CALL_STATUS_RECONNECTED",
            "CALL_STATUS_YOU_HELD",
            "CALL_STATUS_ONGOING",
            "CALL_STATUS_INCOMING",
            "CALL_STATUS_RECONNECTING",
            "CALL_STATUS_CONTACTING",
            "CALL_STATUS_RINGING" -> true
            else -> false
        }
        Timber.i("[CALL-LOG] speaker toggled to ${buttonStates.speakerEnabled}")

        Timber.i("[CALL-LOG] toggle hold button enabled state")
        // Hold is enabled only once a call is connected or reconnecting, not while ringing or
        // contacting.
        buttonStates.holdEnabled = when (state) {
            "CALL_STATUS_RECONNECTED",
            "CALL_STATUS_YOU_HELD",
            "CALL_STATUS_ONGOING",
            "CALL_STATUS_RECONNECTING" -> true
            else -> false
        }
        Timber.i("[CALL-LOG] hold toggled to ${buttonStates.holdEnabled}")

        // Video is offered only when supported and the call is ongoing or just reconnected.
        if (webRTCCallService.isVideoSupported()) {
            Timber.i("[CALL-LOG] toggle video button enabled state")
            buttonStates.videoEnabled = state == "CALL_STATUS_ONGOING" || state == "CALL_STATUS_RECONNECTED"
            Timber.i("[CALL-LOG] video toggled to ${buttonStates.videoEnabled}")
        } else {
            Timber.i("[CALL-LOG] toggle video enabled:false")
            buttonStates.videoEnabled = false
        }

        // Invite is always disabled here, whatever the state.
        callActionButtonService.actionButtonStates.inviteEnabled = false

        callActionButtonService.updateMuteState(muteButton, isMuted())
        callActionButtonService.updateSpeakerState(speakerButton, speakerOn)
        callActionButtonService.updateHoldState(holdButton, onHold)

        val isActive = isLocalVideoEnabled()
        Timber.i("[CALL-LOG] update video state. isActive:$isActive")
        // The icon shows the on drawable while local video is active, otherwise the branded or
        // default off drawable.
        callActionButtonService.videoIcon.set(
            if (isActive) R.drawable.ic_video_call_on
            else if (CallActionButtons.isBrandedProfile()) R.drawable.ic_video_call_envestnet
            else R.drawable.ic_video_call
        )
        callActionButtonService.setActionButtonText(R.string.video, videoButton)
        // The video button is hidden unless videoEnabled was set above.
        callActionButtonService.setActionButtonVisibility(
            videoButton,
            callActionButtonService.actionButtonStates.videoEnabled
        )

        callActionButtonService.updateInviteState(inviteButton)
    }


    /**
     * Being sticky, the last hold state also reaches a newly created screen, replacing the
     * optimistic value set in userPressedHold.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    open fun onEventMainThread(holdStateChanged: HoldStateChangedEvent) {
        onHold = holdStateChanged.isOnHold
        callActionButtonService.updateHoldState(holdButton, onHold)
    }

    /**
     * Stores the reported state in callService so isMuted() and the mute button match the event.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    open fun onEventMainThread(muteStateChanged: MuteStateChangedEvent) {
        val enabled = muteStateChanged.isEnabled
        Timber.i("[CALL-LOG] onEvent MuteStateChanged. Enabled? $enabled")
        callService.isVideoEnabled = enabled
        Timber.i("[CALL-LOG] onEvent MuteStateChanged. Updating Mute UI state: mute enabled? ${isMuted()}")
        callActionButtonService.updateMuteState(muteButton, isMuted())
    }

    /**
     * The end button rejects while the call is INCOMING and hangs up in every other mode.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.answer_button -> userPressedAnswer()

            R.id.end_button -> {
                if (callMode == CallMode.INCOMING) {
                    userPressedReject()
                } else {
                    userPressedHangup()
                }
            }
            R.id.hold_button -> userPressedHold()
            R.id.speaker_button -> userPressedSpeaker()
            R.id.mute_button -> userPressedMute()
            R.id.back_button -> userPressedBack()
            R.id.video_button -> toggleLocalVideo()
            R.id.switch_camera_button -> {
                // Capture is stopped before a new capturer is created so the old camera is
                // released first.
                videoCaptureService.videoCapturer?.stopCapture()//Stop capturing the current camera input

                val lookingForSelfie = videoCaptureService.isFrontCamera
                val handler = videoCaptureService.cameraEventsHandler

                // From the front camera it switches to the first camera in cameraNames(false) if
                // there is one; otherwise it goes to the first camera in cameraNames(true).
                // cameraNames is queried with the same flag value that isFrontCamera is set to.
                if (lookingForSelfie && videoCaptureService.cameraNames(false).isNotEmpty())
                {
                    videoCaptureService.isFrontCamera = false
                    val cameraName = videoCaptureService.cameraNames(false)[0]
                    videoCaptureService.videoCapturer = videoCaptureService.getCameraEnumerator().createCapturer(cameraName, handler)
                    videoCaptureService.restartCapture()
                }
                else if (videoCaptureService.cameraNames(true).isNotEmpty())
                {
                    videoCaptureService.isFrontCamera = true
                    val cameraName = videoCaptureService.cameraNames(true)[0]
                    videoCaptureService.videoCapturer= videoCaptureService.getCameraEnumerator().createCapturer(cameraName, handler)
                    videoCaptureService.restartCapture()
                }
            }
        }
    }

    /**
     * Without a thread mode this runs on the posting thread; the timer counts from this moment
     * unless the ticker finds a current peer and uses its call time.
     */
    @Subscribe
    fun onConferenceStarted(e: ConferenceStartedEvent) {
        callService.lastUpdateTime = DateTime().millis
    }

    /**
     * Shows a connection error toast when the call was cancelled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCallCancelledOnError(e: CallCancelledEvent) {
        Toast.makeText(this@CallActivity, R.string.no_server_connection, Toast.LENGTH_SHORT).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCallStateChanged(e: CallStateEvent) {
    }

    /**
     * Shows the duration view once the other side answers; the timer itself starts on the ONGOING
     * state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventUserAnsweredCall(e: UserAnsweredCallEvent) {
        Timber.d("recipAnsweredCallEvent")
        callDuration.visibility = View.VISIBLE
    }


    /**
     * Attaches a local track from a sticky or live event, and skips it if local video is already
     * on so the renderer does not get a second sink.
     */
    private fun handleStickyLocalVideo(event: LocalVideoTrackEvent?) {
        if (event == null) {
            return
        } else if (isLocalVideoEnabled()) {
            Timber.i("[VIDEO-CALL] Local video is already enabled")
            return
        }

        attachLocalVideoSink(event.videoTrack)

        //Remove the consumed sticky event
        val removed = EventBus.getDefault().removeStickyEvent(event)
        // Removing the consumed sticky event stops the next onStart from attaching the same track
        // again.
        Timber.i("[VIDEO-CALL] Removed sticky local event? $removed")
    }

    /**
     * Live events take the same path as sticky ones picked up in onStart.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLocalVideoTrackCreated(event: LocalVideoTrackEvent?) {
        if (event == null) {
            Timber.w("[VIDEO-CALL] LocalVideoTrackCreated event was null. Can't continue")
            return
        }

        handleStickyLocalVideo(event)
    }

    /**
     * While on hold the update is ignored; otherwise the layout is rebuilt from callService flags,
     * not from e.isEnabled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRemoteVideoEnabled(e: RemoteVideoEnabledEvent) {
        if (onHold) {
            Timber.i("[VIDEO-CALL] Remote video enabled update (${e.isEnabled}) but the call is currently on hold, ignoring")
            return
        }
        Timber.i("[VIDEO-CALL] Received RemoteVideoToggled event. Enabled? ${e.isEnabled}")
        updateVideoLayout()
    }


    /**
     * Maps the two video flags onto one of four layouts and hides the hold button while any video
     * is showing.
     */
    private fun updateVideoLayout() {
        Timber.i("[CALL-LOG] remoteVideoToggled. Updating layout. RemoteVideoEnabled: ${isRemoteVideoEnabled()}")
        Timber.d("[VIDEO-CALL] [CALL-LOG] transitioning logic RemoteVideo:${isRemoteVideoEnabled()} LocalVideo: ${isLocalVideoEnabled()}")
        // The four cases cover every combination of the two flags, so exactly one transition runs.
        when {
            // No local or remote video
            !isLocalVideoEnabled() && !isRemoteVideoEnabled() -> transitionToCallLayout()
            // no local video but remote video enabled
            !isLocalVideoEnabled() && isRemoteVideoEnabled() -> transitionToRemoteOnlyLayout()
            // local video enabled, remote video not enabled
            isLocalVideoEnabled() && !isRemoteVideoEnabled() -> transitionToLocalOnlyLayout()
            // Local and remote video enabled
            isLocalVideoEnabled() && isRemoteVideoEnabled() -> transitionToTwoWayLayout()
        }

        // Hold is hidden whenever either video flag is on and shown only for audio-only calls.
        holdButton.visibility = if (isLocalVideoEnabled() || isRemoteVideoEnabled()) View.GONE else View.VISIBLE

    }

    /**
     * Live remote streams take the same path as the sticky one read in onStart.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRemoteMediaStreamReceived(e: RemoteMediaStreamEvent) {
        handleStickyRemoteStream(e)
    }

    /**
     * Unlike the local path, there is no already-enabled check, so each event adds the forwarder
     * as a sink to its track again.
     */
    private fun handleStickyRemoteStream(event: RemoteMediaStreamEvent?) {
        if (event == null) {
            Timber.w("[VIDEO-CALL] RemoteMediaStreamReceived event was null. Can't continue")
            return
        }

        attachRemoteVideoSink(event.videoTrack)

        //Remove the consumed sticky event
        val removed = EventBus.getDefault().removeStickyEvent(event)
        Timber.i("[VIDEO-CALL] Removed sticky remote event? $removed")
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCameraSwitched(e: CameraSwitchedEvent) {
        // The mirror follows the camera in use after a camera switch.
        topVideoView.setMirror(videoCaptureService.isFrontCamera)
    }

    /**
     * Sets up the bottom renderer for remote video, then routes the track through
     * remoteVideoForwarder to it.
     */
    private fun attachRemoteVideoSink(remoteVideoTrack: VideoTrack) {
        Timber.i("[VIDEO-CALL] Received remoteMediaStream. Adding video sink")
        // Any exception during renderer setup is logged and the track is still connected to the
        // forwarder.
        try {
            bottomVideoView.init(videoContextService.eglBaseContext(), null)
            bottomVideoView.setEnableHardwareScaler(true)
            bottomVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            // A secure surface keeps its content out of screenshots and off non-secure displays.
            bottomVideoView.setSecure(true)
            bottomVideoView.requestLayout()
        } catch (e: Exception) {
            Timber.e(e)
        }
        // The track's sink is the forwarder, whose target points at the renderer.
        remoteVideoForwarder.target = bottomVideoView
        remoteVideoTrack.addSink(remoteVideoForwarder)
    }

    /**
     * Sets up the top renderer for the local camera preview and routes the track to it through
     * localVideoForwarder.
     */
    private fun attachLocalVideoSink(localVideoTrack: VideoTrack) {
        Timber.i("[VIDEO-CALL] Received local video track. Adding video sink")
        try {
            topVideoView.init(videoContextService.eglBaseContext(), null)
            topVideoView.setEnableHardwareScaler(true)
            // Draws the local preview surface above the remote video surface where they overlap.
            topVideoView.setZOrderMediaOverlay(true)
            topVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            topVideoView.setSecure(true)
            // Mirrored at first; onCameraSwitched sets it again from isFrontCamera after each
            // switch.
            topVideoView.setMirror(true)
            topVideoView.requestLayout()
        } catch (e: Exception) {
            Timber.e(e)
        }
        localVideoForwarder.target = topVideoView
        localVideoTrack.addSink(localVideoForwarder)
    }

    /**
     * One forwarder per direction; each is added as a sink to its track and passes frames to its
     * target renderer.
     */
    private val remoteVideoForwarder = VideoFrameForwarder()
    private val localVideoForwarder = VideoFrameForwarder()

    /**
     * Switches local video on or off, choosing the next layout from the current local and remote
     * flags, and always needs camera permission first.
     */
    private fun toggleLocalVideo() {
        // Without camera permission it only asks for it; the request result for code 103 calls
        // back into this method.
        if (!permissionService.hasCameraPermission()) {
            permissionService.requestCameraPermission(this)
            return
        }
        // State table: neither on leads to local-only with capture on; local only leads to the
        // call layout with capture off; remote only leads to two-way with capture on; both lead to
        // remote-only with capture off.
        if (!isLocalVideoEnabled() && !isRemoteVideoEnabled()) {
            transitionToLocalOnlyLayout()
            setLocalVideoCapture(true)
            // Turning local video on also routes audio to the speaker, and the speaker button is
            // updated to match.
            speakerOn = true
            callEventBus.changeAudioSpeaker(speakerOn)
            callActionButtonService.updateSpeakerState(speakerButton, speakerOn) //Update Speaker UI
        } else if (isLocalVideoEnabled() && !isRemoteVideoEnabled()) {
            transitionToCallLayout()
            setLocalVideoCapture(false)
        } else if (!isLocalVideoEnabled() && isRemoteVideoEnabled()) {
            transitionToTwoWayLayout()
            setLocalVideoCapture(true)
            speakerOn = true
            callEventBus.changeAudioSpeaker(speakerOn)
            callActionButtonService.updateSpeakerState(speakerButton, speakerOn) //Update Speaker UI
        } else if (isLocalVideoEnabled() && isRemoteVideoEnabled()) {
            transitionToRemoteOnlyLayout()
            setLocalVideoCapture(false)
        }

        //Update camera icon
        videoButton.findViewById<ImageView>(R.id.action_button_image)
            .setImageResource ((if(isLocalVideoEnabled()) {R.drawable.ic_video_call_on}
        else if (CallActionButtons.isBrandedProfile()) {R.drawable.ic_video_call_envestnet}
        else {R.drawable.ic_video_call}))

        // Hold is hidden while either video flag is on and shown only for audio-only calls.
        holdButton.visibility = if (isLocalVideoEnabled() || isRemoteVideoEnabled()) View.GONE else View.VISIBLE

    }

    /**
     * Starts or stops the camera capturer, shows or hides the local preview and the switch-camera
     * button, and posts VideoStateEvent with the new state.
     */
    private fun setLocalVideoCapture(enabled: Boolean) {
        if (enabled) {
            // Requests 640x480 at 30 frames per second; the ?. call yields null only when there is
            // no capturer, which is only logged.
            val failed = videoCaptureService.videoCapturer?.startCapture(640, 480, 30)
            if (failed == null) {
                Timber.i("[CAMERA-SERVICE] startLocalVideoCapture() null videoCapturer")
            }
        } else {
            videoCaptureService.videoCapturer?.stopCapture()
        }
        // The preview and switch-camera button appear only while capture is on.
        topVideoView.visibility =  if (enabled) View.VISIBLE else View.GONE
        switchCameraButton.visibility = if (!enabled) View.GONE else View.VISIBLE
        EventBus.getDefault().post(VideoStateEvent(enabled))
    }

    /**
     * Inflates the plain call layout only to clone its constraints, then animates the current root
     * into them; the inflated views are discarded.
     */
    private fun transitionToCallLayout() {
        Timber.i("[VIDEO-CALL][CALL-LOG] transitioning to call layout")
        Timber.d("[VIDEO-CALL][CALL-LOG] transitioning logic RemoteVideo:${isRemoteVideoEnabled()} LocalVideo: ${isLocalVideoEnabled()}")
        val binding = DataBindingUtil.inflate<ProfileBindingBase>(
            layoutInflater,
            R.layout.activity_call,
            null,
            false
        )
        val set = ConstraintSet()
        set.clone(binding.rootLayout)
        TransitionManager.beginDelayedTransition(root)
        set.applyTo(root)
    }

    /**
     * Animates the root into the local-only video constraints and, unlike the other transitions,
     * also posts VideoStateEvent(true).
     */
    private fun transitionToLocalOnlyLayout() {
        Timber.i("[VIDEO-CALL][CALL-LOG] transitioning to local only layout")
        Timber.d("[VIDEO-CALL][CALL-LOG] transitioning logic RemoteVideo:${isRemoteVideoEnabled()} LocalVideo: ${isLocalVideoEnabled()}")
        val binding = DataBindingUtil.inflate<BaseCallBinding>(
            layoutInflater,
            R.layout.activity_video_call_local_only,
            null,
            false
        )
        val set = ConstraintSet()
        set.clone(binding.rootLayout)
        TransitionManager.beginDelayedTransition(root)
        set.applyTo(root)
        EventBus.getDefault().post(VideoStateEvent(true))
    }

    /**
     * Animates the root into the remote-only video constraints, matching views by id.
     */
    private fun transitionToRemoteOnlyLayout() {
        Timber.i("[VIDEO-CALL][CALL-LOG] transitioning to remote only layout")
        Timber.d("[VIDEO-CALL][CALL-LOG] transitioning logic RemoteVideo:${isRemoteVideoEnabled()} LocalVideo: ${isLocalVideoEnabled()}")
        val binding = DataBindingUtil.inflate<RootConstraintBinding>(
            layoutInflater,
            R.layout.activity_video_call_remote_only,
            null,
            false
        )
        val set = ConstraintSet()
        set.clone(binding.rootLayout)
        TransitionManager.beginDelayedTransition(root)
        set.applyTo(root)
    }

    /**
     * Animates the root into the two-way video constraints; views with no matching id in that
     * layout keep their current constraints.
     */
    private fun transitionToTwoWayLayout() {
        Timber.i("[VIDEO-CALL][CALL-LOG] transitioning to two way layout")
        Timber.d("[VIDEO-CALL][CALL-LOG] transitioning logic RemoteVideo:${isRemoteVideoEnabled()} LocalVideo: ${isLocalVideoEnabled()}")
        val binding = DataBindingUtil.inflate<ToolbarContainerBinding>(
            layoutInflater,
            R.layout.activity_video_call_two_way,
            null,
            false
        )
        val set = ConstraintSet()
        set.clone(binding.rootLayout)
        TransitionManager.beginDelayedTransition(root)
        set.applyTo(root)
    }
}
