/*
 * TimeSyncTask posts this when sync fails; run then delivers null, not a Date, to the NtpClient's
 * callback.
 */
package app.chat2;

public final class TimeSyncErrorTask implements Runnable {
    public final NtpClient callback;

    public TimeSyncErrorTask(final NtpClient ntpClient, Exception error) {
        this.callback = ntpClient;
    }

    @Override
    public void run() {
        callback.callback.onTimeSync(null);
    }
}
