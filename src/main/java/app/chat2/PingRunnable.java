/*
 * Runnable that calls pingServerIfNecessary on the one PingManager given at construction, each
 * time it runs.
 */
package app.chat2;

import org.jivesoftware.smackx.ping.PingManager;

public final class PingRunnable implements Runnable {
    public final PingManager pingManager;

    public PingRunnable(PingManager manager) {
        pingManager = manager;
    }

    @Override
    public void run() {
        pingManager.pingServerIfNecessary();
    }
}
