/*
 * Runnable that starts a HelloTask with the stored token and true, logging a fixed placeholder
 * rather than the token. Any exception thrown while creating or starting the task is caught and
 * logged with its text, so none escapes run.
 */
package app.chat;

import com.fenvotor.saltim.api.HelloTask;

import timber.log.Timber;

public final class HelloSender implements Runnable {
    public final String token;

    public HelloSender(String token) {
        this.token = token;
    }

    @Override
    public final void run() {
        try {
            Timber.i("[XMPP-UTILS]FCM Registration Token: <redacted>");
            Timber.i("[XMPP-UTILS]Saying 'hello' as I have just verified");
            new HelloTask(this.token, true).execute(new Void[0]);
        } catch (Exception e) {
            StringBuilder errorLine = new StringBuilder();
            Timber.e(errorLine.append("[XMPP-UTILS]FCM Registration: error: ")
                    .append(e).toString());
        }
    }
}
