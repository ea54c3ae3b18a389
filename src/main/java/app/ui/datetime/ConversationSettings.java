package app.ui.datetime;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;

/**
 * Hands out the application context and the system services the notification, call and audio
 * code reads from it.
 */
public class ConversationSettings {

    private final Context context;

    public ConversationSettings(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public AudioManager getAudioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
