package app.chat2;

import androidx.appcompat.widget.a_2;

/**
 * Reports a failed sync by passing null to the callback. The exception is not kept.
 */
public final class TimeSyncErrorTask implements Runnable {
    public final NtpClient callback;

    public TimeSyncErrorTask(final NtpClient ntpClient, Exception error) {
        this.callback = ntpClient;
    }

    @Override
    public void run() {
        ((a_2) callback.callback).e(null);
    }
}
