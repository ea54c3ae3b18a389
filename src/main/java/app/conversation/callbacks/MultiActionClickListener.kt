/*
 * One click listener is shared by three screens and chosen by the action code. Code 0 ends an
 * audio recording and switches the conversation screen to its preview layout. Code 1 returns a
 * maps link for LocationActivity's last position, or else asks for location. Any other code opens
 * the backup password screen when the network is up. The activity is cast to the type each branch
 * needs, so a mismatched action and activity throws ClassCastException on click.
 */
package app.conversation.callbacks

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import app.chat2.AudioHelper
import app.dialogs2.PermissionDialog
import screens.LocationPermissionDialogCallback as PermissionResultCallback
import app.tasks3.CallCheckRunnable
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import com.fenvotor.saltim.receivers.ConnectionReceiver
import com.fenvotor.saltim.ui.activities.LocationActivity
import com.fenvotor.saltim.ui.activities.backup.EnterBackupPasswordActivity
import com.fenvotor.saltim.ui.activities.backup.RestoreBackupActivity
import fenvotor.com.saltim.R
import com.google.common.collect.Lists.newArrayList

class MultiActionClickListener(private val activity: AppCompatActivity,
                               private val action: Int)
  : View.OnClickListener {

  override fun onClick(v: View) {
    when (action) {
      0 -> {
        val conversationActivity: AbstractConversationActivity = activity as AbstractConversationActivity
        AudioHelper.stopRecording(conversationActivity)
        conversationActivity.audioPreviewProgressListener.pause()
        conversationActivity.finishAudioRecordButton.visibility = View.INVISIBLE
        conversationActivity.audioRecordingPreviewLayout.visibility = View.VISIBLE
        val backgroundDrawable: Drawable? = AppCompatResources.getDrawable(conversationActivity, R.drawable.bg_recording_bar_extended)
        conversationActivity.recordBar.background = backgroundDrawable
        // Clears the dot's animation and dims the timer text to mainText60, so the bar no longer
        // looks live.
        conversationActivity.recordingDot.clearAnimation()
        conversationActivity.recordingTimerView.setTextColor(ContextCompat.getColor(conversationActivity, R.color.mainText60))
        // The timer may be null if none was started; the safe call then skips cancelling it.
        conversationActivity.recordingTimer?.cancel()
        conversationActivity.runOnUiThread(CallCheckRunnable(conversationActivity, 1))
      }
      1 -> {
        val activityLocation = activity as LocationActivity
        // With a known position, the coordinates are appended as the query, e.g. latitude 52.5 and
        // longitude 13.4 give "q=52.5,13.4". The link is returned under RESULT_URL with RESULT_OK
        // before the activity finishes.
        if (activityLocation.lastLatLng != null) {
          val url: String = "https://www.google.com/maps?q=" + activityLocation.lastLatLng?.latitude + "," + activityLocation.lastLatLng?.longitude
          val resultIntent = Intent()
          resultIntent.putExtra("RESULT_URL", url)
          activityLocation.setResult(Activity.RESULT_OK, resultIntent)
          activityLocation.finish()
        } else if (ContextCompat.checkSelfPermission(activityLocation.permissionService.context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
          Toast.makeText(activityLocation.applicationContext, activityLocation.getString(R.string.no_location), Toast.LENGTH_SHORT).show()
          activityLocation.requestLocationUpdates(activityLocation.locationRequestWrapper)
        } else {
          // Permission not granted: show the permission dialog for LOCATION, with
          // PermissionResultCallback bound to this activity.
          PermissionDialog.Launcher.show(activityLocation, newArrayList("LOCATION"), PermissionResultCallback(activityLocation))
        }
      }
      else -> {
        val backupActivity = activity as RestoreBackupActivity
        if (ConnectionReceiver.isNetworkConnected(backupActivity)) {
          // The password screen is started for a result, so its outcome comes back to this
          // activity's result handler under request code 758.
          backupActivity.startActivityForResult(Intent(backupActivity, EnterBackupPasswordActivity::class.java), 758)
        } else {
          // When offline, only a short toast is shown and nothing is started.
          Toast.makeText(backupActivity, R.string.no_server_connection, Toast.LENGTH_SHORT).show()
        }
      }
    }
  }
}
