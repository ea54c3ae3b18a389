package app.chat2;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * NTP timestamp helpers and the time obtained for a callback.
 */
public final class NtpClient {
    /**
     * One shared, mutable instance. TimeSyncTask sets its time zone on each run.
     */
    public static final SimpleDateFormat ISO_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    /**
     * Despite the name, TimeSyncTask stores the corrected current time here, in ms since the Unix
     * epoch.
     */
    public long offsetMillis;
    public final TimeSyncCallback callback;

    public NtpClient(TimeSyncCallback callback) {
        this.callback = callback;
    }

    /**
     * Reads an unsigned 32 bit big endian number from the given offset in the
     * buffer.
     */
    public static long readUnsignedInt(int offset, byte[] buffer) {
        int b0 = buffer[offset];
        int b1 = buffer[offset + 1];
        int b2 = buffer[offset + 2];
        int b3 = buffer[offset + 3];
        // Each signed byte is mapped to 0..255 (for example, -1 becomes 0x7F + 0x80 = 255). The
        // result therefore spans 0 to 2^32-1 in a long.
        return ((long) ((b0 & 0x80) == 0x80 ? (b0 & 0x7F) + 0x80 : b0) << 24)
                + ((long) ((b1 & 0x80) == 0x80 ? (b1 & 0x7F) + 0x80 : b1) << 16)
                + ((long) ((b2 & 0x80) == 0x80 ? (b2 & 0x7F) + 0x80 : b2) << 8)
                + ((b3 & 0x80) == 0x80 ? (b3 & 0x7F) + 0x80 : b3);
    }

    /**
     * Reads the NTP time stamp from the given offset in the buffer and returns
     * it as a system time (milliseconds since January 1, 1970).
     */
    public static long readTimestampMillis(int offset, byte[] buffer) {
        // NTP epoch is 2208988800 seconds before Unix epoch
        long seconds = readUnsignedInt(offset, buffer) - 2208988800L;
        // The fraction counts units of 2^-32 seconds. For example, 0x80000000 becomes 500 ms.
        long fraction = readUnsignedInt(offset + 4, buffer);
        return seconds * 1000L + fraction * 1000L / 0x100000000L;
    }

    /**
     * Writes system time (milliseconds since January 1, 1970) as an NTP time
     * stamp at offset 40 (transmit timestamp) of the buffer.
     */
    public static void writeTimestamp(byte[] buffer, long timeMillis) {
        // The buffer must be at least 48 bytes. Only bytes 40 to 47 are overwritten.
        long seconds = timeMillis / 1000L;
        long milliseconds = timeMillis - seconds * 1000L;
        // Seconds since 1900
        seconds += 2208988800L;
        // Integer part, big endian
        buffer[40] = (byte) (seconds >> 24);
        buffer[41] = (byte) (seconds >> 16);
        buffer[42] = (byte) (seconds >> 8);
        buffer[43] = (byte) (seconds >> 0);
        // This is the inverse of the read: 500 ms gives 0x80000000. Only its top three bytes are
        // written, and byte 47 gets random bits.
        long fraction = milliseconds * 0x100000000L / 1000L;
        // Fractional part, big endian
        buffer[44] = (byte) (fraction >> 24);
        buffer[45] = (byte) (fraction >> 16);
        buffer[46] = (byte) (fraction >> 8);
        // Random low-order byte
        buffer[47] = (byte) (Math.random() * 255.0);
    }

    public interface TimeSyncCallback {
        void onTimeSync(java.util.Date date);
    }
}
