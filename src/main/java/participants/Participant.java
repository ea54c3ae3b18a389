package participants;

import java.io.Serializable;

/**
 * One member of a conference: its display name and jid, and how far it has come into the call.
 * Serializable, so the conference screens can pass the participant map in intent extras.
 */
public class Participant implements Serializable {
    public String name;
    public String jid;
    /** Its media connection to this device is up. */
    public boolean connected;
    /** It is in the conference room. */
    public boolean joined;
    /** It is leaving the room. */
    public boolean leaving;
    /** It declined the invitation as busy. */
    public boolean busy;
    public boolean isAdmin;
    public boolean showIndicator;

    public Participant(String name, String jid) {
        this.name = name;
        this.jid = jid;
    }

    /** The name shown for it in the call. */
    public String getNickname() {
        return name;
    }

    public boolean isConnected() {
        return connected;
    }
}
