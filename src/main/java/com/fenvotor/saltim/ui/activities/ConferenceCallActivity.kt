/*
 * Shows a multi-party conference call whose state lives in the injected conferenceManager, and
 * keeps the screen in step with it through EventBus events. User actions arrive through
 * CallBaseActivity hooks (answer, mute, speaker, leave, hang up); they call into conferenceManager
 * and then refresh the layout with showCallLayout and updateCallUi. Incoming events such as
 * UserChangeEvent, CallStateChangedEvent and the terminate, destroy and GSM events update the
 * participant adapter, status text and call timer, or close the screen. onCreate binds the
 * lateinit views and the adapter that later handlers use, and sets the shared isActive flag that
 * onStop clears. The nested ConferenceCallIntents object builds the Intents that open this screen,
 * carrying caller name, start time, participants and the admin flag as extras.
 */
package com.fenvotor.saltim.ui.activities

import ui.ViewHelpers.Companion.setViewVisible
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.calls.ui.activity.CallActivity.Companion.CallMode
import com.fenvotor.saltim.services.MediaPlayerService
import com.fenvotor.saltim.voip.ConferenceManager
import callevents.CallStateChangedEvent
import conference.GsmInterruptEvent
import participants.Participant
import app.profile.AppConfig
import app.databinding.ProfileBindingBase
import app.databinding.RootConstraintBinding2
import app.chat.JidHolder
import org.greenrobot.eventbus.ThreadMode
import fenvotor.com.saltim.R
import app.messaging.MpopService
import app.groupinfo.dialogs.AnswerClickListener
import app.groupinfo.dialogs.CallBaseActivity
import app.groupinfo.dialogs.TerminateDialogPositiveListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber
import app.invite.CallDetailsClickListener
import app.invite.TapForInfoClickListener
import app.chat.broadcast.ConferenceParticipantAdapter
import app.chat.broadcast.DescendingMessageComparator
import app.chat.broadcast.TargetNameMatcher
import events.ConferenceDestroyedEvent
import events.ReconnectingEvent
import events.RoomDestroyedEvent
import events.SpeakerStateEvent
import events.TerminateEvent
import events.UserChangeEvent
import events.UserRejectedEvent
import app.conversation.callbacks.CallDialogClickListener
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap
import java.util.regex.Pattern
import javax.inject.Inject

class ConferenceCallActivity : CallBaseActivity() {

    /**
     * Shared across every instance: onCreate sets it to true once an active conference exists and
     * the views are bound, and onStop sets it to false, so a hidden screen counts as inactive.
     */
    companion object {
        var isActive: Boolean = false
    }

    /**
     * Read once in onCreate from EXTRA_IS_ADMIN and false when that extra is absent; it decides
     * whether the invite button opens the invite selector or goes to AnswerClickListener.
     */
    private var isAdmin = false
    /**
     * Set by the first UserChangeEvent with a connected participant, or by an ongoing or
     * reconnected CallStateChangedEvent. Nothing here resets it, so the connect-time setup in the
     * UserChangeEvent handler runs at most once per instance.
     */
    private var isCallConnected = false
    /**
     * Records which constraint set toggleConferenceList applied last; userPressedBack reads it to
     * collapse the list instead of leaving the screen.
     */
    private var isConferenceListShown = false

    private lateinit var conferenceParticipantsList: RecyclerView
    private lateinit var callDetails: View
    private lateinit var tapForInfo: TextView
    @Inject lateinit var mpopService: MpopService

    private var conferenceCallersAdapter: ConferenceParticipantAdapter? = null
    /**
     * Holds the latest map from UserChangeEvent and is sent whole as the CONFERENCE_MEMBERS extra
     * when inviting. It is the same map object the event carried, so removing the local JID in
     * that handler removes it here too.
     */
    var participants: HashMap<String, Participant> = HashMap()

    /**
     * True whenever the manager holds any conference, whether or not it has started.
     */
    override val isCallInProgress: Boolean
        get() {
            return conferenceManager.activeConference != null
        }
    override val isSpeakerOn: Boolean
        get() {
            // The non-null assertion throws if the manager has no speakerState; onResume reads
            // this on every resume.
            val state = conferenceManager.speakerState!!.isSpeakerOn
            return state
        }

    /**
     * Takes one of two paths. A conference that has already started only needs the layout switch.
     * Otherwise the call is accepted when every call permission is granted; if not, permissions
     * are requested and onRequestPermissionsResult completes the accept later. updateCallUi runs
     * on both of the latter paths.
     */
    override fun userPressedAnswer() {
        Timber.i("[CONF-CALL-LOG] userPressedAnswer()")
        conferenceManager.activeConference?.also {
            if (it.isConferenceStarted) {
                Timber.i("[CONF-CALL-LOG] userPressedAnswer() -> We're already in a conf so just UI transition")
                showCallLayout()
                updateCallUi()
                return
            }
        }
        Timber.i("[CONF-CALL-LOG] userPressedAnswer() We have no active conference, join()")
        if (permissionService.hasAllCallPermissions()) {
            Timber.i("[CONF-CALL-LOG] userPressedAnswer() accepting call as we have all required permissions")
            conferenceManager.acceptCall()
            showCallLayout()
        } else {
            Timber.i("[CONF-CALL-LOG] userPressedAnswer() cannot accept call as we do not have all required permissions. Requesting.")
            permissionService.requestCallPermissions(this)
        }
        updateCallUi()
    }

    /**
     * Back first collapses the expanded participant list; only a press with the list hidden
     * reaches CallBaseActivity's handling.
     */
    override fun userPressedBack() {
        if (isConferenceListShown) {
            toggleConferenceList()
        } else {
            super.userPressedBack()
        }
    }

    override fun onPlaceholderAction() {
        //Simply stub out
    }

    override fun userPressedMute() {
        Timber.i("[CONF-CALL-LOG] userPressedMute")
        // isMuted is the UI flag and the microphone gets its inverse: pressing while unmuted gives
        // isMuted true and sends false, which turns the mic off.
        isMuted = !isMuted
        ConferenceManager.setMicrophoneState(!isMuted)
        callActionButtonService.setToggleState(muteButton, isMuted)
    }

    override fun userPressedLeave() {
        // Rejecting only leaves the call; the conference itself is not terminated here, unlike the
        // direct path in userPressedHangup.
        conferenceManager.rejectCall()
        updateCallUi()
        finish()
    }

    override fun userPressedHangup() {
        // The outcome of the dialog below (ConferenceDestroyedEvent, UserRejectedEvent) must reach
        // this screen; CallBaseActivity has it registered already while it is started.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)

        // Conferences that use a config form get a dialog offering to terminate
        // (TerminateDialogPositiveListener) or to leave (CallDialogClickListener); all others are
        // terminated at once. Comparing to true sends a missing conference to the else branch.
        if(conferenceManager.activeConference?.isUseConfigForm == true)
        {
            val title = R.string.terminate_call_dialog_title
            val message = R.string.terminate_call_dialog_msg
            val themeResId = SaltIMApplication.alertDialogThemeResId
            val alertDialogBuilder = AlertDialog.Builder(this, themeResId)
            alertDialogBuilder
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.terminate_call_dialog_term_optn, TerminateDialogPositiveListener(this))
                .setNegativeButton(R.string.terminate_call_dialog_leave_optn, CallDialogClickListener(this, 1))
                .show()
        }
        else {
            conferenceManager.terminateConference()
            // Stops the playback that onResume starts for outgoing calls before the screen closes.
            MediaPlayerService.stop(this)
            finish()
        }
    }

    override fun userPressedSpeaker() {
        // Unlike mute, the audio route is not switched here. The new state is posted as a
        // SpeakerStateEvent for its subscribers, and the button shows it as an active state, not a
        // toggle.
        speakerEnabled = !speakerEnabled
        Timber.i("[CONF-CALL-LOG] setSpeakerState: %s", speakerEnabled)
        EventBus.getDefault().post(SpeakerStateEvent(speakerEnabled))
        callActionButtonService.setActiveState(speakerButton, speakerEnabled)
    }

    override fun onClick(view: View?) {
        // Every click reaches the super implementation first. Only the invite button, with a live
        // conference, is handled here, and only admins reach it, because onCreate gives non-admins
        // a different listener.
        super.onClick(view)

        val id: Int? = view?.id
        if (id == R.id.invite_button
                && conferenceManager.activeConference != null) {

            val inviteIntent = Intent(this, ConferenceInviteSelectorActivity::class.java)

            // participants is a HashMap, so it travels as a Serializable extra.
            inviteIntent.putExtra("CONFERENCE_MEMBERS", participants)
            inviteIntent.putExtra("COMMS_TYPE", 2)
            startActivity(inviteIntent)
        }
    }

    public override fun onCreate(bundle: Bundle?) {
        Timber.i("[CONF-CALL-LOG] onCreate")

        // The theme has to be set before super.onCreate so the inflated layout uses it. The style
        // depends only on whether the profile name equals one fixed value.
        val brand = AppConfig.getProfileName()
        if (brand == "ENVESTNET")
            setTheme(R.style.CallTheme)
        else
            setTheme(R.style.CallThemeEnvestnet)

        super.onCreate(bundle)

        // This registration happens before the active-conference check, so it also takes place on
        // the early-finish path below.
        EventBus.getDefault().register(callStatusUIReceiver)

        // With no conference there is nothing to show. Finishing here leaves the lateinit views
        // unbound, which is why showInfoControls checks isInitialized.
        if(conferenceManager.activeConference == null) {
            Timber.w("[CONF-CALL-LOG] Attempted to open conference call activity with no active conference.")
            finish()
            return
        }

        conferenceParticipantsList = findViewById(R.id.conference_participants_list)
        callerName = findViewById(R.id.caller_name)
        callDetails = findViewById(R.id.call_details)
        callDuration = findViewById(R.id.call_duration)
        callStatus = findViewById(R.id.call_status)
        tapForInfo = findViewById(R.id.tap_for_info)
        actionButtons = findViewById(R.id.action_buttons)
        root = findViewById(R.id.root)

        isActive = true

        val layoutManager = LinearLayoutManager(this)
        conferenceParticipantsList.layoutManager = layoutManager

        // The UserChangeEvent handler later replaces this adapter's participant list and reads its
        // service to check MPoP.
        conferenceCallersAdapter = ConferenceParticipantAdapter(this, mpopService, preferenceService).also {
            conferenceParticipantsList.adapter = it
        }

        isAdmin = intent?.extras?.getBoolean("EXTRA_IS_ADMIN") ?: false

        // Non-admins still see the invite button, but dimmed to half opacity.
        if(!isAdmin) {
            inviteButton.alpha = 0.5f
        }

        inviteButton.setOnClickListener(
            if (isAdmin) {
                this
            } else AnswerClickListener(this, 0))

        // Incoming calls show the name passed in the intent; other modes show the nickname list
        // built by getParticipantNames. A missing extra assigns null, and the TextView then shows
        // empty text.
        if (callMode == CallMode.INCOMING) {
            intent.getStringExtra("EXTRA_CONTACT_NAME").let { name ->
                callerName.text = name
            }
        } else
            callerName.text = getParticipantNames()

        callTypeIcon.loadAvatar(null)
    }

    /**
     * The subscription is sticky, so a TerminateEvent posted before this screen registered is
     * still delivered on registration. The handler goes through userPressedHangup, so a
     * config-form conference shows the terminate-or-leave dialog instead of ending at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEventMainThread(terminate: TerminateEvent) {
        stopCallTimer()
        Timber.i("[CONF-CALL-LOG] calling userPressedHangup on behalf of user as we caught a Terminate event")
        userPressedHangup()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventUserRejected(e: UserRejectedEvent) {
        // Refreshes the shared call UI before closing the screen.
        updateCallUi()
        finish()
    }

    /**
     * Reached after the request made in userPressedAnswer. The call is accepted and set to ONGOING
     * only when every call permission is now granted; after a denial the incoming screen stays as
     * it is.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (permissionService.hasAllCallPermissions()) {
            setCallMode(CallMode.ONGOING)
            conferenceManager.acceptCall()
            showCallLayout()
            updateCallUi()
        }
    }

    override fun onResume() {
        Timber.i("[CONF-CALL-LOG] onResume")
        super.onResume()

        // Outgoing calls start MediaPlayerService while they wait. It is stopped when a
        // UserChangeEvent gets past the connection check, on hangup, or on a GSM interrupt.
        if (callMode == CallMode.OUTGOING)
            startService(Intent(this, MediaPlayerService::class.java))

        Timber.i("[CONF-CALL-LOG] setMuteButton isOnMute?$isMuted")
        callActionButtonService.setToggleState(muteButton, isMuted)

        // Syncs speakerEnabled with the manager on every resume, so the next userPressedSpeaker
        // flips the real state.
        speakerEnabled = isSpeakerOn
        callActionButtonService.setToggleState(speakerButton, isSpeakerOn)

        // Each branch calls the three reset methods of callActionButtonService first and only then
        // re-applies mute and speaker state and the invite button; doing it the other way round
        // would let the resets wipe those states.
        when (callMode) {
            CallMode.OUTGOING -> {
                Timber.i("[CONF-CALL-LOG] setupOutgoingConference")

                videoButton.visibility = View.GONE

                holdButton.visibility = View.GONE
                inviteButton.visibility = View.VISIBLE
                callStatus.setText(R.string.conference_status_waiting)
                callStatus.setTextColor(ContextCompat.getColor(this, R.color.positive))

                // While an outgoing call waits, the info text is hidden and both info views get no
                // click handler until showInfoControls attaches them.
                tapForInfo.visibility = View.GONE
                tapForInfo.setOnClickListener(null)
                callDetails.setOnClickListener(null)

                callActionButtonService.resetButtons()
                callActionButtonService.resetVisibility()
                callActionButtonService.resetState()

                callActionButtonService.setToggleState(muteButton, isMuted)
                callActionButtonService.setActiveState(speakerButton, isSpeakerOn)

                callActionButtonService.setButtonVisible(inviteButton)
            }

            // Compared with OUTGOING, this branch also shows the call duration and attaches the
            // tap-for-info and call-details controls.
            CallMode.ONGOING -> {
                Timber.i("[CONF-CALL-LOG] setupConference")

                videoButton.visibility = View.GONE

                holdButton.visibility = View.GONE

                inviteButton.visibility = View.VISIBLE
                callDuration.visibility = View.VISIBLE

                callStatus.text = getString(R.string.conference_status_ongoing)
                callStatus.setTextColor(ContextCompat.getColor(this, R.color.positive))

                showInfoControls()

                callActionButtonService.resetButtons()
                callActionButtonService.resetVisibility()
                callActionButtonService.resetState()

                callActionButtonService.setToggleState(muteButton, isMuted)
                callActionButtonService.setActiveState(speakerButton, isSpeakerOn)

                callActionButtonService.setButtonVisible(inviteButton)
            }

            // This branch leaves tapForInfo, callDetails and callDuration as they were.
            CallMode.INCOMING -> {
                Timber.i("[CONF-CALL-LOG] setupIncomingConference")
                callStatus.text = getString(R.string.incoming_conference_call)
                callStatus.setTextColor(ContextCompat.getColor(this, R.color.positive))
                videoButton.visibility = View.GONE
                holdButton.visibility = View.GONE
                inviteButton.visibility = View.VISIBLE

                callActionButtonService.resetButtons()
                callActionButtonService.resetVisibility()
                callActionButtonService.resetState()

                callActionButtonService.setToggleState(muteButton, isMuted)
                callActionButtonService.setActiveState(speakerButton, isSpeakerOn)

                callActionButtonService.setButtonVisible(inviteButton)
            }
        }

        // The hint keeps showing on each resume until the preference records that it has been
        // seen.
        if (!preferenceService.hasSeenInfoHint()) {
            showInfoHint()
        }

        // A conference that has already started gets its info controls and call timer here,
        // whatever the current callMode is.
        conferenceManager.activeConference?.also {
            if (it.isConferenceStarted) {
                Timber.i("[CONF-CALL-LOG] Conference is ongoing. Showing tap for info")
                showInfoControls()
                startCallTimer()
            }
        }

        // Runs after the mode branches, so infoButton ends up hidden whatever happened above.
        infoButton.setViewVisible(false)
    }

    override fun onStart() {
        super.onStart()

        // This debug toast only appears when show_dev_settings is on. It lists the STUN, TURN and
        // force-TURN flags (TURN defaults to true, force-TURN to false), then each ICE server on
        // its own line. The assertions throw if the manager lacks preferences or iceServers.
        if (preferenceService.sharedPreferences.getBoolean("show_dev_settings", false)) {
            val manager = conferenceManager
            val builder = StringBuilder("STUN enabled?: ")
                    .append(manager.preferences!!.isStunEnabled)
                    .append("\nTURN enabled?: ")
                    .append(manager.preferences!!.sharedPreferences.getBoolean("turn_enabled", true))
                    .append("\nFORCE TURN enabled?: ")
                    .append(manager.preferences!!.sharedPreferences.getBoolean("force_turn_enabled", false))
                    .append("\nICE Servers: ")
            for (server in manager.iceServers!!) {
                builder.append(server).append("\n")
            }

            Toast.makeText(this, builder.toString(), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onStop() {
        super.onStop()
        isActive = false
    }

    /**
     * Returns an empty string without an active conference. With MPoP on, the seen-names list
     * starts with the user's own display name, so entries with that nickname or a repeated
     * nickname are dropped. For example, own name X and participants X, Y, Y give "Y".
     */
    private fun getParticipantNames(): String {
        var participantList: List<Participant>

        conferenceManager.activeConference?.also {
            var fullName: String
            var displayName: String

            if (mpopService.isMPopEnabled()) {
                displayName = JidHolder.getDisplayName()
                val namesList = arrayListOf<String>()
                namesList.add(displayName)

                val uniqueParticipants = ArrayList<Participant>()
                participantList = uniqueParticipants
                it.participantsByJid.values.forEach { participant ->
                    displayName = participant.getNickname()
                    if (!namesList.contains(displayName)) {
                        // Only add participant if not added before
                        uniqueParticipants.add(participant)
                        namesList.add(displayName)
                    }
                }
            } else {
                participantList = it.participantsByJid.values.toList()
            }

            val nameString = StringBuilder()
            // The loop runs from 0 through size inclusive. Indexes before the last append a
            // nickname and ", ", the last index appends only the nickname, and index size matches
            // neither branch. [A, B, C] gives "A, B, C", and an empty list gives "".
            val lastIndex = participantList.size
            for (i in 0 ..lastIndex){
                if (i < participantList.size - 1){
                    fullName = participantList[i].getNickname()
                    nameString.append(fullName).append(", ")
                }
                else if (i == participantList.size - 1){
                    fullName = participantList[i].getNickname()
                    nameString.append(fullName)
                }
            }
            return nameString.toString()
        }

        return ""
    }

    private fun showInfoControls() {
        // These checks keep the method safe to call after onCreate has finished early without
        // binding views.
        if (::tapForInfo.isInitialized) {
            tapForInfo.apply {
                visibility = View.VISIBLE
                setOnClickListener(TapForInfoClickListener(this@ConferenceCallActivity, 1))
            }
        }

        if (::callDetails.isInitialized) {
            callDetails.apply {
                visibility = View.VISIBLE
                setOnClickListener(CallDetailsClickListener(this@ConferenceCallActivity, 1))
            }
        }
    }

    /**
     * Inflates two throwaway layouts only to clone their constraints, then animates root to one of
     * them: the profile-bound layout when the list is showing (collapse), the other when it is
     * hidden (expand). The flag flips after applying, so it describes the new state.
     */
    fun toggleConferenceList() {
        val callActivityConstraintSet = ConstraintSet()
        val callActivityLayout = ProfileBindingBase.inflate(layoutInflater)
        callActivityLayout.profile = callActionButtonService
        callActivityConstraintSet.clone(callActivityLayout.rootLayout)

        val callActivityButtonsBinding = RootConstraintBinding2.inflate(layoutInflater)
        val constraintSet = ConstraintSet()
        constraintSet.clone(callActivityButtonsBinding.rootLayout)

        TransitionManager.beginDelayedTransition(root)

        (if(isConferenceListShown) callActivityConstraintSet else constraintSet).applyTo(root)

        isConferenceListShown = isConferenceListShown.not()

        // tapForInfo is forced visible only when collapsing; expanding leaves whatever the applied
        // constraints give.
        if (!isConferenceListShown) {
            tapForInfo.visibility = View.VISIBLE
        }

        holdButton.setViewVisible(false)
        inviteButton.setViewVisible(true)
        infoButton.setViewVisible(false)
    }

    /**
     * While reconnecting, the adapter's list is emptied so stale participants vanish; the next
     * UserChangeEvent fills it again. Reconnecting only restores the status text and color.
     */
    private fun setReconnecting(connecting: Boolean) {
        if (connecting) {
            callStatus.setTextColor(ContextCompat.getColor(this, R.color.negative))
            callStatus.setText(R.string.conference_status_reconnecting)
            conferenceCallersAdapter?.apply {
                participants = ArrayList()
                notifyDataSetChanged()
            }
        } else {
            callStatus.setTextColor(ContextCompat.getColor(this, R.color.positive))
            callStatus.setText(R.string.conference_status_ongoing)
        }
    }

    /**
     * Loads the constraints from the activity_call layout resource, animates root to them, then
     * refreshes the name and shows duration, info controls and action buttons.
     */
    override fun showCallLayout() {
        val constraintSet = ConstraintSet()
        constraintSet.load(this, R.layout.activity_call)
        TransitionManager.beginDelayedTransition(root)
        constraintSet.applyTo(root)

        if (callMode == CallMode.INCOMING) {
            intent.getStringExtra("EXTRA_CONTACT_NAME").let { name ->
                callerName.text = name
            }
        } else
            callerName.text = getParticipantNames()
        callDuration.visibility = View.VISIBLE
        showInfoControls()
        actionButtons.visibility = View.VISIBLE
        holdButton.visibility = View.GONE
        inviteButton.visibility = View.VISIBLE
    }

    /**
     * The subscription is sticky, so a room destroyed before this screen registered still closes
     * it once it registers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEventMainThread(roomDestroyed: RoomDestroyedEvent) {
        stopCallTimer()
        callStatus.setText(R.string.conference_status_destroyed)
        callStatus.setTextColor(ContextCompat.getColor(this, R.color.negative))
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ConferenceDestroyedEvent) {
        stopCallTimer()
        finish()
        // The toast uses this activity as context and is shown after finish has been requested.
        Toast.makeText(this, R.string.conference_status_destroyed, Toast.LENGTH_SHORT).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(gsmInterrupt: GsmInterruptEvent) {
        // A GSM interruption terminates the whole conference, not just this user's leg, and stops
        // media playback.
        conferenceManager.terminateConference()
        MediaPlayerService.stop(this)
        finish()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEventMainThread(userChange: UserChangeEvent) {
        Timber.i("[CONF-CALL-LOG] Received userChange event")
        val participantMap = userChange.participants

        if (participantMap.isNotEmpty() && !isCallConnected) {
            Timber.i("[CONF-CALL-LOG] participants not empty and call not connected")
            var foundOne = false
            // The loop stops at the first connected entry, so foundOne tells whether any
            // participant is connected: {a offline, b online} gives true, {a offline} returns.
            for (k in participantMap.keys) {
                foundOne = participantMap[k]?.isConnected ?: false
                if (foundOne) {
                    break
                }
            }

            if (foundOne) {
                Timber.i("[CONF-CALL-LOG] starting call timer and setting isCallConnected to true")
                startCallTimer()
                isCallConnected = true

                MediaPlayerService.stop(this)
                showInfoControls()

                Timber.i("[CONF-CALL-LOG] calling setMicrophoneState from userChange")
                // Applies a mute chosen before connecting: muted earlier means the mic is sent
                // false now.
                ConferenceManager.setMicrophoneState(!isMuted)
                callActionButtonService.setButtonEnabled(muteButton, true)
                callActionButtonService.setButtonEnabled(speakerButton, true)
            } else {
                return
            }
        }

        conferenceManager.activeConference?.also {
            if (it.isConferenceStarted) {
                Timber.i("[CONF-CALL-LOG] setting call mode to ongoing")
                setCallMode(CallMode.ONGOING)
            }
        }

        // The cast throws ClassCastException if the event carries another Map type. The map is
        // stored as-is, so the JID removal below changes participants too.
        val participantHashMap = participantMap as HashMap<String, Participant>
        participants = participantHashMap
        conferenceCallersAdapter?.apply {
            if (participantHashMap.containsKey(JidHolder.getFullJid())) {
                participantHashMap.remove(JidHolder.getFullJid())
            }

            var list: MutableList<Participant> = ArrayList(participantHashMap.values)
            // With MPoP enabled, keep one entry per nickname and prefer a connected one
            if (service.isMPopEnabled()) {
                // The seen list starts with the user's own display name so the user's other
                // devices are skipped. When a nickname repeats and the new entry is connected,
                // entries TargetNameMatcher accepts for it are removed and it is appended, so [x
                // offline, x online] becomes [x online].
                val clientResourcesList = arrayListOf<String>()
                clientResourcesList.add(JidHolder.getDisplayName())
                val filteredList = arrayListOf<Participant>()
                list.forEach { participant ->
                    if (!clientResourcesList.contains(participant.getNickname())) {
                        filteredList.add(participant)
                        clientResourcesList.add(participant.getNickname())
                    } else if (participant.isConnected) {
                        filteredList.removeIf { TargetNameMatcher(participant)(it) }
                        filteredList.add(participant)
                    }
                }

                list = filteredList
            }

            // Both lists built above are ArrayLists, the adapter's list type.
            this.participants = list as ArrayList<Participant>

            // list and the adapter's participants are the same object, so sorting in place after
            // the assignment orders the adapter's data; DescendingMessageComparator decides the
            // order.
            list.sortWith { p1, p2 -> DescendingMessageComparator(p1, p2) }

            // Flag the adapter when any nickname contains non-ASCII characters
            for (entry in this.participants) {
                if (entry.getNickname().isNullOrEmpty()) continue
                var isAscii = true
                entry.getNickname()?.also { nickname ->
                    for (i: Int in 0 until nickname.length) {
                        val character: String = nickname[i].toString()
                        // Matches each character alone against the range 0x00 to 0x7F and stops at
                        // the first one outside it. For example, a nickname containing "ë" fails
                        // there and sets editable. Nothing here sets editable back to false, so it
                        // stays set across later events.
                        val pattern = Pattern.compile("[\\x00-\\x7F]")
                        val matcher = pattern.matcher(character)
                        if (!matcher.matches()) {
                            isAscii = false
                            break
                        }
                    }
                }
                if (!isAscii) {
                    this.editable = true
                }
            }

            this.notifyDataSetChanged()
        }

        // The status text follows the current callMode, which may have just become ONGOING above.
        if (callMode == CallMode.INCOMING)
            callerName.text = intent.getStringExtra("EXTRA_CONTACT_NAME")
        else
            callerName.text = getParticipantNames()

        callDuration.visibility = View.VISIBLE
        callStatus.text = resources.getString(
            when (callMode) {
                CallMode.OUTGOING -> R.string.conference_status_waiting
                CallMode.INCOMING -> R.string.incoming_conference_call
                CallMode.ONGOING -> R.string.conference_status_ongoing
            }
        )
        // Called on every event that gets past the connection gate, not only the first.
        MediaPlayerService.stop(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    override fun onEventMainThread(callStateChanged: CallStateChangedEvent) {
        super.onEventMainThread(callStateChanged)

        val callStatus = callStateChanged.status
        when (callStatus) {
            "CALL_STATUS_RECONNECTING" -> {
                EventBus.getDefault().post(ReconnectingEvent())
                setReconnecting(true)
            }
            "CALL_STATUS_ONGOING", "CALL_STATUS_RECONNECTED" -> {
                setReconnecting(false)
                Timber.i("[CONF-CALL-LOG] call state ONGOING || RECONNECTED. call connected = true")
                isCallConnected = true
            }
        }
    }

    object ConferenceCallIntents {

        /**
         * NEW_TASK with CLEAR_TASK starts the screen in a fresh task and clears the task's
         * existing activities; NO_USER_ACTION stops the move from counting as a user-initiated
         * leave.
         */
        fun createStartIntent(context: Context, name: String): Intent {

            Timber.i("[CONF-CALL-LOG] createStartIntent (context,name)")
            return Intent(context, ConferenceCallActivity::class.java).apply {

                putExtra("EXTRA_CONTACT_NAME", name)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        }

        /**
         * A null map passes the Serializable cast, but a map that is not Serializable throws
         * ClassCastException. addFlags ORs these flags into any already set. In this class,
         * onCreate reads only EXTRA_IS_ADMIN of these extras.
         */
        fun createStartIntentWithParticipants(context: Context,
                                                      name: String?,
                                                      startTime: Long,
                                                      participants: Map<*, *>?,
                                                      isAdmin: Boolean): Intent {

            Timber.i("[CONF-CALL-LOG] createStartIntent (context,name,startTime,participants,isAdmin")
            return Intent(context, ConferenceCallActivity::class.java).apply {

                putExtra("EXTRA_CALLER", name)
                    .putExtra("EXTRA_CALL_TIME", startTime)
                    .putExtra("EXTRA_PARTICIPANTS", participants as Serializable?)
                    .putExtra("EXTRA_IS_ADMIN", isAdmin)

                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
        }

        /**
         * Builds on createStartIntent, so it keeps those flags and EXTRA_CONTACT_NAME, then adds
         * the caller, start time, participants, admin flag and EXTRA_IS_REOPEN set to true.
         */
        fun createReopenIntent(context: Context,
                                       name: String,
                                       startTime: Long,
                                       participants: HashMap<String, Participant>,
                                       isAdmin: Boolean): Intent {

            Timber.i("[CONF-CALL-LOG] createStartFromNotificationIntent")

            return createStartIntent(context, name).apply {
                putExtra("EXTRA_CALLER", name)
                    .putExtra("EXTRA_CALL_TIME", startTime)
                    .putExtra("EXTRA_PARTICIPANTS", participants )
                    .putExtra("EXTRA_IS_REOPEN", true)
                    .putExtra("EXTRA_IS_ADMIN", isAdmin)
            }
        }

        fun startConference(
            context: Context,
            name: String?,
            startTime: Long,
            participants: HashMap<String, Participant>?,
            isAdmin: Boolean) {
            Timber.i("[CONF-CALL-LOG] start")
            context.startActivity(createStartIntentWithParticipants(context,
                    name,
                    startTime,
                    participants,
                    isAdmin).apply {
                // Assigning flags replaces the ones createStartIntentWithParticipants added; here
                // they are the same three.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
        }

        /**
         * Reads start time, participants and admin flag from the application's active conference,
         * using isUseConfigForm as the admin flag. Each assertion throws when there is no manager
         * or no active conference, so call this only while a conference exists. The intent also
         * carries incoming-mode and already-answered markers.
         */
        fun startIncomingConference(context: Context, contactName: String) {
            Timber.i("[CONF-CALL-LOG] startIncomingConferenceFromNotification")
            val startTime = SaltIMApplication.AppHelper.getInstance().conferenceManager!!.activeConference!!.startTime
            val participants = SaltIMApplication.AppHelper.getInstance().conferenceManager!!.activeConference!!.participantsByJid!!
            val isAdmin = SaltIMApplication.AppHelper.getInstance().conferenceManager!!.activeConference!!.isUseConfigForm

            context.startActivity(
                    createStartIntentWithParticipants(context,
                            contactName,
                            startTime,
                            participants,
                            isAdmin).apply {
                        putExtra("EXTRA_INCOMING_CONFERENCE_MODE", true)
                        putExtra("EXTRA_ALREADY_ANSWERED", true)
                    }
            )
        }
    }
}
