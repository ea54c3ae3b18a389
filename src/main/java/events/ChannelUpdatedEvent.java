package events;

import com.fenvotor.saltim.db.Group2;

/**
 * A group or broadcast channel was updated on the server; screens showing it reload. The posters
 * do not name the group, so {@link #group} stays null.
 */
public class ChannelUpdatedEvent {
    public final Group2 group = null;
}
