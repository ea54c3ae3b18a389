/*
 * Holds the enabled flags and the observable icon and label resources for a call screen's action
 * buttons, and applies them to button views. Each button view is expected to contain an
 * action_button_image child and an action_button_text child, which updateActionButtonState dims or
 * restores. The update*State methods pick an icon from the on state, the branded profile or the
 * default set. They then apply the matching flag from actionButtonStates, so a button's flag
 * should be set, through the enable* methods or setButtonEnabled, before its state is refreshed.
 * Hidden views are held weakly, so resetVisibility can show them again without keeping them alive.
 */
package app.calls2

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.databinding.ObservableField
import app.profile.AppConfig
import com.fenvotor.saltim.calls.model.ActionButtonStates
import fenvotor.com.saltim.R
import timber.log.Timber

/**
 * The context is only used to resolve string resources in setActionButtonText.
 */
class CallActionButtons(val context: Context) {
    companion object {
        @JvmStatic
        fun isBrandedProfile(): Boolean {
            // True only when AppConfig reports exactly the one profile name compared here; in
            // every other case the icon choices below fall back to the default drawables.
            return "ENVESTNET" == AppConfig.getProfileName()
        }
    }

    /**
     * Shared flag store: the enable* methods and setButtonEnabled write it, resetState clears it,
     * and the update*State methods read it to decide whether a button view is enabled.
     */
    val actionButtonStates: ActionButtonStates = ActionButtonStates()
    /**
     * Image alphas on the 0..255 scale; a disabled button's image is drawn at 150/255, about 59%
     * opacity, and its label gets the same fraction as a view alpha.
     */
    val enabledAlpha: Int = 255
    val disabledAlpha: Int = 150
    /**
     * Observable resource ids: setting one notifies whatever observes it, so changing an icon here
     * never touches a view directly.
     */
    val muteIcon: ObservableField<Int> = ObservableField(R.drawable.ic_mute_call)
    val speakerIcon: ObservableField<Int> = ObservableField(R.drawable.ic_speaker_call)
    val holdIcon: ObservableField<Int> = ObservableField(R.drawable.ic_hold_call)
    val videoIcon: ObservableField<Int> = ObservableField(R.drawable.ic_video_call)
    val inviteIcon: ObservableField<Int> = ObservableField(R.drawable.ic_invite)
    /**
     * Holds a string resource id rather than text, in the same way that the icon fields hold
     * drawable ids.
     */
    val muteLabel: ObservableField<Int> = ObservableField(R.string.mute_off)

    /**
     * Only sets the flag; the view changes the next time updateInviteState or setButtonEnabled
     * runs for it.
     */
    fun enableInviteButton() {
        Timber.i("[CALL-LOG] toggle invite enabled:true")
        actionButtonStates.setInviteEnabled(true)
    }

    fun enableMuteButton() {
        Timber.i("[CALL-LOG] toggle mute enabled:true")
        actionButtonStates.setMuteEnabled(true)
    }

    fun enableSpeakerButton() {
        Timber.i("[CALL-LOG] toggle speaker enabled:true")
        actionButtonStates.setSpeakerEnabled(true)
    }

    /**
     * The root must contain action_button_image and action_button_text children, or the lookups
     * below fail.
     */
    fun updateActionButtonState(root: View, isEnabled: Boolean) {
        Timber.i("[CALL-LOG] updateActionButtonState. Enabled:$isEnabled")
        root.setEnabled(isEnabled)
        val appCompatImageView = root.findViewById<ImageView>(R.id.action_button_image)
        // Example: when disabled, the image alpha is 150 and the text alpha is 150 / 255f, about
        // 0.59; when enabled, both are fully opaque.
        appCompatImageView.setImageAlpha(
            if (isEnabled) enabledAlpha else disabledAlpha
        )
        // View alpha is 0..1, the button alphas are 0..255
        root.findViewById<TextView>(R.id.action_button_text)
            .setAlpha(if (isEnabled) enabledAlpha / 255f else disabledAlpha / 255f)
    }

    /** Buttons hidden through setActionButtonVisibility, which resetVisibility shows again. */
    private val hiddenButtons = java.util.WeakHashMap<View, Boolean>()

    /**
     * GONE rather than INVISIBLE, so a hidden button takes no layout space. Hiding records the
     * view and showing removes it, so repeated calls leave at most one entry per view.
     */
    fun setActionButtonVisibility(root: View, isVisible: Boolean) {
        root.visibility = if (isVisible) View.VISIBLE else View.GONE
        if (isVisible) hiddenButtons.remove(root) else hiddenButtons[root] = true
    }

    fun setButtonVisible(root: View) = setActionButtonVisibility(root, true)

    fun resetVisibility() {
        // Iterates over a copy of the keys because each setActionButtonVisibility call removes its
        // view from the map during the loop.
        for (root in hiddenButtons.keys.toList()) setActionButtonVisibility(root, true)
    }

    /** Every button disabled, as before a call connects. */
    fun resetState() {
        // Only the flags change; the views show the cleared flags after the next update*State or
        // setButtonEnabled call.
        actionButtonStates.muteEnabled = false
        actionButtonStates.speakerEnabled = false
        actionButtonStates.holdEnabled = false
        actionButtonStates.videoEnabled = false
        actionButtonStates.inviteEnabled = false
    }

    /** Every icon in its off state. */
    fun resetButtons() {
        // Picks each button's off-state drawable for the current profile; the on-state drawables
        // used by the update methods are the same for both profiles.
        muteIcon.set(if (!isBrandedProfile()) R.drawable.ic_mute_call else R.drawable.ic_mute_call_envestnet)
        speakerIcon.set(if (!isBrandedProfile()) R.drawable.ic_speaker_call else R.drawable.ic_speaker_call_envestnet)
        holdIcon.set(if (!isBrandedProfile()) R.drawable.ic_hold_call else R.drawable.ic_hold_call_envestnet)
        videoIcon.set(if (!isBrandedProfile()) R.drawable.ic_video_call else R.drawable.ic_video_call_envestnet)
        inviteIcon.set(if (!isBrandedProfile()) R.drawable.ic_invite else R.drawable.ic_invite_envestnet)
        muteLabel.set(R.string.mute_on)
    }

    /** Enables or disables the mute, speaker or invite button of a conference. */
    fun setButtonEnabled(root: View, isEnabled: Boolean) {
        // Only these three ids have a flag here. For any other view, including hold and video, no
        // flag changes, but the view itself is still enabled or disabled below.
        when (root.id) {
            R.id.mute_button -> actionButtonStates.muteEnabled = isEnabled
            R.id.speaker_button -> actionButtonStates.speakerEnabled = isEnabled
            R.id.invite_button -> actionButtonStates.inviteEnabled = isEnabled
        }
        updateActionButtonState(root, isEnabled)
    }

    /** A conference's mute or speaker button shows whether it is on. */
    fun setToggleState(root: View, isOn: Boolean) {
        // Views other than the mute and speaker buttons are left unchanged.
        when (root.id) {
            R.id.mute_button -> updateMuteState(root, isOn)
            R.id.speaker_button -> updateSpeakerState(root, isOn)
        }
    }

    fun setActiveState(root: View, isActive: Boolean) = setToggleState(root, isActive)

    /**
     * label must be a string resource id; it is resolved through the stored context before it is
     * set on the text view.
     */
    fun setActionButtonText(@StringRes label: Int, root: View) {
        val appCompatTextView: TextView = root.findViewById(R.id.action_button_text)
        appCompatTextView.setText(context.getString(label))
    }

    fun updateHoldState(root: View, isHolding: Boolean) {
        Timber.i( "[CALL-LOG] update hold state. isActive:" + isHolding)
        // While holding, the shared on-state drawable is used whatever the profile; otherwise the
        // profile decides between the default and branded drawables.
        holdIcon.set(
            if (isHolding) R.drawable.ic_hold_call_on else if (!isBrandedProfile()) R.drawable.ic_hold_call else R.drawable.ic_hold_call_envestnet
        )
        setActionButtonText(R.string.hold, root)
        // The enabled state comes from holdEnabled, not from isHolding. Within this class,
        // holdEnabled is only ever cleared, by resetState.
        updateActionButtonState(root, actionButtonStates.holdEnabled)
    }

    fun updateInviteState(root: View) {
        Timber.i("[CALL-LOG] update invite state")
        inviteIcon.set(
            if (isBrandedProfile()) R.drawable.ic_invite_envestnet else R.drawable.ic_invite
        )
        setActionButtonText(R.string.invite, root)
        updateActionButtonState(root, actionButtonStates.inviteEnabled)
    }

    fun updateMuteState(root: View, isMuted: Boolean) {
        Timber.i("[CALL-LOG] update mute state. isActive:" + isMuted)
        muteIcon.set(
            if (isMuted) R.drawable.ic_mute_call_on else if (!isBrandedProfile()) R.drawable.ic_mute_call else R.drawable.ic_mute_call_envestnet
        )
        // Example: isMuted true gives mute_off, false gives mute_on, the same label resetButtons
        // sets.
        muteLabel.set(if (isMuted) R.string.mute_off else R.string.mute_on)
        updateActionButtonState(root, actionButtonStates.muteEnabled)
    }

    fun updateSpeakerState(root: View, isInSpeaker: Boolean) {
        Timber.i("[CALL-LOG] update speaker state. isActive:" + isInSpeaker)
        speakerIcon.set(
            if (isInSpeaker) R.drawable.ic_speaker_call_on else if (!isBrandedProfile()) R.drawable.ic_speaker_call else R.drawable.ic_speaker_call_envestnet
        )
        updateActionButtonState(root, actionButtonStates.speakerEnabled)
        setActionButtonText(R.string.speaker, root)
    }
}
