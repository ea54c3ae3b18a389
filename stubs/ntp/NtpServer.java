/*
 * Stand-in for the public NTP server the app's clock check asks (app.chat2.TimeSyncTask names
 * time.google.com:123; the settings saltim.ntp.host / saltim.ntp.port point it here). A plain SNTP
 * server on 127.0.0.1 (RFC 4330): it answers each 48-byte client request with its own clock as
 * receive and transmit time, and the request's transmit time as originate time.
 */
package stubs.ntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicInteger;

public final class NtpServer implements AutoCloseable {
    /** Requests answered so far. */
    public final AtomicInteger requests = new AtomicInteger();
    /** How far this server's clock is ahead of this machine's (a test sets it to play a device whose clock is wrong). */
    public volatile long clockOffsetMillis;
    private final DatagramSocket socket;

    private NtpServer(DatagramSocket socket) {
        this.socket = socket;
        Thread t = new Thread(this::serve, "ntp-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** Starts on 127.0.0.1 at a free port ({@link #port()}). */
    public static NtpServer start() throws SocketException {
        return new NtpServer(new DatagramSocket(0, InetAddress.getLoopbackAddress()));
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void serve() {
        byte[] buf = new byte[48];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                long now = System.currentTimeMillis() + clockOffsetMillis;
                if (p.getLength() < 48 || (buf[0] & 7) != 3) continue; // not a client request
                System.arraycopy(buf, 40, buf, 24, 8); // originate = the client's transmit time
                buf[0] = 0x24; // no leap warning, version 4, mode 4 (server)
                buf[1] = 1; // stratum 1
                write(buf, 32, now);
                write(buf, 40, now);
                requests.incrementAndGet();
                socket.send(new DatagramPacket(buf, 48, p.getSocketAddress()));
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    /** An NTP time stamp: seconds since 1900 and a 32-bit fraction, big endian. */
    private static void write(byte[] b, int at, long millis) {
        long seconds = millis / 1000 + 2208988800L;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (seconds >> (24 - 8 * i));
            b[at + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
