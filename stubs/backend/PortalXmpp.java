/*
 * Stands in for the XMPP side of the app's own portal: what the portal does on the chat server.
 * It creates each device's account (in-band registration on the local Prosody), and, logged in as
 * the Prosody admin "portal", makes each device's pre-key pubsub node and sends the server-made
 * messages the app parses (group "chat-event"s, relayed channel alerts).
 */
package stubs.backend;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.pubsub.Affiliation;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.jid.parts.Resourcepart;

final class PortalXmpp {
    private final String host;
    private final String pin;
    private final String adminPassword;
    private XMPPTCPConnection admin;

    PortalXmpp(String host, String pin, String adminPassword) {
        this.host = host;
        this.pin = pin;
        this.adminPassword = adminPassword;
    }

    /** A connection to 127.0.0.1:5223 (XMPP domain [domain]) that trusts only the pinned certificate, as the app does. */
    private XMPPTCPConnection connect(String domain) throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{new X509TrustManager() {
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                for (X509Certificate c : chain) {
                    try {
                        if (pin.equals(Base64.getEncoder().encodeToString(
                                MessageDigest.getInstance("SHA-256").digest(c.getPublicKey().getEncoded())))) return;
                    } catch (java.security.NoSuchAlgorithmException e) {
                        throw new CertificateException(e);
                    }
                }
                throw new CertificateException("XMPP server certificate is not the pinned one");
            }
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("no client certificates");
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("127.0.0.1").setPort(5223).setXmppDomain(domain)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).setCustomSSLContext(ssl)
                .setHostnameVerifier((name, session) -> true) // the pin above is the check
                .setSendPresence(false).build());
        c.connect();
        return c;
    }

    private synchronized XMPPTCPConnection admin() throws Exception {
        if (admin == null || !admin.isAuthenticated()) {
            if (admin != null) admin.disconnect();
            admin = connect(host);
            admin.login("portal", adminPassword, Resourcepart.from("backend-" + Integer.toHexString(System.identityHashCode(this)))); // one resource per server: several may run at once
        }
        return admin;
    }

    /** In-band registration of a new account on the XMPP domain [domain] (the loopback Prosody allows it). */
    void createAccount(String domain, String localpart, String password) throws Exception {
        XMPPTCPConnection c = connect(domain);
        try {
            AccountManager.getInstance(c).createAccount(Localpart.from(localpart), password);
        } finally {
            c.disconnect();
        }
    }

    /** The device's pre-key node on pubsub.<host>, which only that device may publish to. */
    void createPreKeyNode(String node, String publisherJid) throws Exception {
        PubSubManager pubSub = PubSubManager.getInstance(admin(), JidCreate.bareFrom("pubsub." + host));
        LeafNode leaf;
        try {
            leaf = pubSub.createNode(node);
        } catch (XMPPException.XMPPErrorException e) {
            if (e.getXMPPError().getCondition() != XMPPError.Condition.conflict) throw e;
            leaf = pubSub.getNode(node);
        }
        leaf.modifyAffiliationAsOwner(Collections.singletonList(
                new Affiliation(JidCreate.bareFrom(publisherJid), Affiliation.Type.publisher)));
    }

    /** Sends [xml] (one or more elements) as the content of a chat message to each bare JID. */
    void send(Collection<String> to, String xml) throws Exception {
        XMPPTCPConnection c = admin();
        for (String jid : to) {
            Message m = new Message(JidCreate.from(jid), Message.Type.chat);
            m.addExtension(new ExtensionElement() {
                @Override public String getElementName() { return "raw"; }
                @Override public String getNamespace() { return "urn:xmpp:portal:raw"; }
                @Override public CharSequence toXML() { return xml; }
            });
            c.sendStanza(m);
        }
    }

    synchronized void close() {
        if (admin != null) admin.disconnect();
        admin = null;
    }
}
