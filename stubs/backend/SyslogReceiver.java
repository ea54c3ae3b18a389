// Stand-in for the portal's remote logging receiver, which the app's default sender (through the
// setting saltim.syslog.port) and its developer settings point at: a syslog server over TLS
// (RFC 5425 transport) on 127.0.0.1 that keeps every line it receives, as sent (the app
// writes RFC 5424 lines, one per log call, newline-delimited). Uses the backend's TLS key
// (Prosody's self-signed certificate).
package stubs.backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class SyslogReceiver {
    private final SSLServerSocket server;
    private final List<String> lines = new ArrayList<>();

    SyslogReceiver(SSLContext ssl) throws IOException {
        server = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accept, "syslog-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** The TCP port it listens on (127.0.0.1). */
    public int port() {
        return server.getLocalPort();
    }

    /** The lines received so far, oldest first. */
    public synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> read(s), "syslog-stand-in-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                synchronized (this) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            // the sender went away
        }
    }

    void close() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
