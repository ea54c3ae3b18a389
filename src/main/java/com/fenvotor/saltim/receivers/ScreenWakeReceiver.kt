package com.fenvotor.saltim.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.fenvotor.saltim.NotificationHelper

/**
 * Stops the media player if it is still playing when the screen turns off
 **/
class ScreenWakeReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or action compares unequal, so nothing happens.
        if (intent?.action.equals(Intent.ACTION_SCREEN_OFF)) {
            NotificationHelper.mediaPlayer?.apply {
                // Only a player still playing is stopped.
                if(isPlaying) stop()
            }
        }
    }
}
