/*
 * Singleton listener whose onEvent throws NullPointerException for every event, so any dispatch to
 * it fails.
 */
package listeners;

import events.Event;
import events.Listener;

public final class NullHandler implements Listener {
    public static final NullHandler INSTANCE = new NullHandler();

    @Override
    public final void onEvent(Event event) {
        // Every event is rejected.
        throw new NullPointerException();
    }
}
