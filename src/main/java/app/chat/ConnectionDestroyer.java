/*
 * Tears down the connection manager's keep-alive and network state. It unregisters the ping alarm
 * receiver and cancels its alarm, turns off reconnection, shuts the XMPP connection down at once
 * if one exists, and unregisters itself from EventBus if registered.
 */
package app.chat;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import app.chat2.PingAlarmManager;
import timber.log.Timber;

public final class ConnectionDestroyer implements Runnable {
    public final ConnectionManager owner;

    public ConnectionDestroyer(ConnectionManager owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        Timber.d("Destroying ConnectionManager");

        // unregister receiver and cancel alarms
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that isn't
            // registered; that exception is logged and teardown continues with the connection.
            PingAlarmManager.context.unregisterReceiver(PingAlarmManager.receiver);
            PingAlarmManager.alarmManager.cancel(PingAlarmManager.pendingIntent);
        } catch (IllegalArgumentException ex) {
            Timber.e("There was an error destroying the pingWithAlarmManager %s",
                    ex.toString());
        }

        // disable reconnection and instantly shutdown the connection
        this.owner.disableReconnection();
        XMPPTCPConnection connection = this.owner.connection;
        if (connection != null) {
            connection.instantShutdown();
        }

        // unregister from the event bus
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
