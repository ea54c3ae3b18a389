/*
 * When Smack reports a newly created XMPPConnection, this listener passes it straight to
 * PingAlarmManager.configurePing and keeps no reference.
 */
package app.chat2;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnection;

public final class PingConnectionListener implements ConnectionCreationListener {
    @Override
    public void connectionCreated(XMPPConnection connection) {
        PingAlarmManager.configurePing(connection);
    }
}
