package app.chat2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import app.chat2.NtpClient.TimeSyncCallback;

/**
 * Blocks on network I/O for up to the socket timeout, so run it off the main thread. Both the
 * result and the failure are posted to the main thread.
 */
public final class TimeSyncTask implements Runnable {
    public final TimeSyncCallback callback;

    public final TimeZone timeZone;

    public TimeSyncTask(TimeSyncCallback callback, TimeZone timeZone) {
        this.callback = callback;
        this.timeZone = timeZone;
    }

    @Override
    public void run() {
        boolean success = false;
        final NtpClient ntpClient = new NtpClient(callback);

        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // receive waits at most 5 seconds. A timeout throws and is reported as a failure.
            socket.setSoTimeout(5000);

            // Send request
            final InetAddress inetAddress = InetAddress.getByName(System.getProperty("saltim.ntp.host", "time.google.com"));
            final byte[] buf = new byte[48];
            // 48 bytes is the NTP packet size and 123 is the NTP port (settings saltim.ntp.host/port point both elsewhere).
            final DatagramPacket packet = new DatagramPacket(buf, buf.length, inetAddress, Integer.getInteger("saltim.ntp.port", 123));
            // Set mode = 3 to be a client
            buf[0] = 0x1B;
            // Get local system time
            final long systemTimeRef = System.currentTimeMillis();
            // elapsedRealtime is monotonic, so wall-clock jumps during the request don't distort
            // the round trip.
            final long elapsedRealtimeRef = SystemClock.elapsedRealtime();
            // Set transmit timestamp to system time
            NtpClient.writeTimestamp(buf, systemTimeRef);

            socket.send(packet);

            // Get response
            socket.receive(new DatagramPacket(buf, buf.length));

            // Local time at which the response was received
            long requestTimeout = SystemClock.elapsedRealtime() - elapsedRealtimeRef;
            // Local wall-clock time at receipt, taken as the send time plus the round trip.
            long responseTime = systemTimeRef + requestTimeout;

            // Timestamps from the response, converted to milliseconds since the Unix epoch
            final long originateTime = NtpClient.readTimestampMillis(24, buf); // request sent by client
            final long receiveTime = NtpClient.readTimestampMillis(32, buf); // request received by server
            final long transmitTime = NtpClient.readTimestampMillis(40, buf); // response sent by server

            // System clock offset (not the round trip delay)
            long offset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
            // This stores the corrected current time, not the offset. Example: originate 1000,
            // receive 1600, transmit 1610, response 1200 gives offset (600+410)/2 = 505 and a
            // stored value of 1705.
            ntpClient.offsetMillis = responseTime + offset;
            success = true;
        } catch (final Exception e) {
            // A failure to resolve, send or receive makes the callback get null.
            final Handler mainHandler = new Handler(Looper.getMainLooper());

            // Report the failure on the main thread
            mainHandler.post(new TimeSyncErrorTask(ntpClient, e));
        } finally {
            if (socket != null) {
                socket.close();
            }
        }

        // On failure nothing more happens here, because the catch block already posted the error.
        if (success) {
            final long time = ntpClient.offsetMillis;
            final SimpleDateFormat format = NtpClient.ISO_FORMAT;
            // The zone is set on the shared static format, and the change stays for later users.
            format.setTimeZone(timeZone);
            final String timeStr = format.format(time);
            try {
                // Formatting and then parsing drops the milliseconds, because the pattern stops at
                // whole seconds.
                final Date date = format.parse(timeStr);
                final Handler mainHandler = new Handler(Looper.getMainLooper());

                // Deliver the result on the main thread
                mainHandler.post(new DateDeliveryTask(callback, timeStr, date));
            } catch (final ParseException e) {
                final Handler mainHandler = new Handler(Looper.getMainLooper());

                // A parse failure goes to TimeSyncErrorTask instead of the date callback.
                mainHandler.post(new TimeSyncErrorTask(ntpClient, e));
            }
        }
    }
}
