package app.chat;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * Holds the app's XMPP connection. ConnectionManager sets it once the connection is up and clears
 * it when the connection is torn down; everything else reads it from here.
 */
public class XmppConnectionService {

    private volatile XMPPTCPConnection connection;

    public XMPPTCPConnection getConnection() {
        return connection;
    }

    public void setConnection(XMPPTCPConnection connection) {
        this.connection = connection;
    }

    public boolean isConnected() {
        XMPPTCPConnection current = connection;
        return current != null && current.isConnected();
    }
}
