package com.fenvotor.saltim.calls.model;

/**
 * Which in-call action buttons can be pressed. Every button starts disabled; the call screen
 * enables them as the call state allows.
 */
public class ActionButtonStates {
    public boolean muteEnabled;
    public boolean speakerEnabled;
    public boolean holdEnabled;
    public boolean videoEnabled;
    public boolean inviteEnabled;

    public void setMuteEnabled(boolean muteEnabled) {
        this.muteEnabled = muteEnabled;
    }

    public void setSpeakerEnabled(boolean speakerEnabled) {
        this.speakerEnabled = speakerEnabled;
    }

    public void setInviteEnabled(boolean inviteEnabled) {
        this.inviteEnabled = inviteEnabled;
    }
}
