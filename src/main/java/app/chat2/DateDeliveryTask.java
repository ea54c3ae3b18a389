/*
 * Runnable that hands one fixed Date to a TimeSyncCallback; TimeSyncTask posts it to the main
 * looper so onTimeSync runs there.
 */
package app.chat2;

import java.util.Date;

import app.chat2.NtpClient.TimeSyncCallback;

public final class DateDeliveryTask implements Runnable {
    public final TimeSyncCallback callback;
    public final Date date;

    public DateDeliveryTask(TimeSyncCallback callback, String dateStr, Date date) {
        this.callback = callback;
        this.date = date;
    }

    @Override
    public void run() {
        callback.onTimeSync(date);
    }
}
