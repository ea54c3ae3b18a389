/*
 * Self-rescheduling runnable that, while the activity is started, shows the player position as
 * elapsed time, moves the seek bar and reposts itself. Once the activity is no longer started, it
 * removes itself and the loop ends.
 */
package app.conversation.callbacks

import android.os.Handler
import android.text.format.DateUtils
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import java.util.concurrent.TimeUnit
import timber.log.Timber

class UpdateSeekBarRunnable(private val _duration: Int,
                            private val activity: AbstractConversationActivity ) : Runnable {

  override fun run() {
    Timber.i("updateSeekBarRunnable running")
    // The delay is one hundredth of the duration, at least 1 ms. For example, 30000 ms gives 300
    // ms, so progress runs from 0 to 100 over the track.
    val delay = (_duration / 100).toLong().coerceAtLeast(1L)
    val handler: Handler = activity.handler
    if (activity.isStarted) {
      val secondsString = DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(activity.audioPreviewProgressListener.mediaPlayer?.currentPosition?.toLong() ?: 0))
      activity.recordingDurationView.text = secondsString
      activity.seekBar.progress = (activity.audioPreviewProgressListener.mediaPlayer?.currentPosition ?: 0) / delay.toInt()
      handler.postDelayed(this, delay)
    } else {
      handler.removeCallbacks(this)
    }
  }
}
