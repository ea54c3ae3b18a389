/*
 * Presents four mute options and reports the chosen duration to a callback supplied by the caller.
 * Labels come from mute_chat_settings_names and durations from mute_chat_settings_values, both
 * read in the same index order: disabled, eight hours, a week, forever. onClick converts the
 * selected value to a long, flags whether the disable option was tapped, calls callback and
 * dismisses. callback must be set before any tap.
 */
package app.dialogs2

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import fenvotor.com.saltim.R

/**
 * The user interface for muting chats.
 */
class MuteChatsDialog(context: Activity) : AlertDialog(context), View.OnClickListener {

  interface MuteDurationListener {
    fun onMuteSelected(muteDuration: Long, isMuteDisabled: Boolean)
  }

  lateinit var callback: MuteDurationListener

  init {
      val view = LayoutInflater.from(context).inflate(R.layout.dialog_mute_chats, null)
      setView(view)
      val muteOptions = context.resources.getStringArray(R.array.mute_chat_settings_names)

      val eightHours = view.findViewById<TextView>(R.id.mute_eight_hours)
      val weekHours = view.findViewById<TextView>(R.id.mute_for_a_week)
      val muteForever = view.findViewById<TextView>(R.id.mute_forever)
      val disableMute = view.findViewById<TextView>(R.id.mute_disabled)
      disableMute.text = muteOptions[0]
      eightHours.text = muteOptions[1]
      weekHours.text = muteOptions[2]
      muteForever.text = muteOptions[3]
      muteForever.setOnClickListener(this)
      eightHours.setOnClickListener(this)
      weekHours.setOnClickListener(this)
      disableMute.setOnClickListener(this)
  }

  override fun onClick(view: View?) {
    // Durations are looked up on each click rather than cached in init.
    val muteDurations = context.resources.getStringArray(R.array.mute_chat_settings_values)
    // A null view or an unknown id falls back to index 0, the disable value, yet the flag below
    // stays false in that case because it checks the id directly. toLong throws if a value is not
    // an integer string.
    val duration: Long = (when (view?.id) {
      R.id.mute_disabled -> {
        muteDurations[0]
      }
      R.id.mute_eight_hours -> {
        muteDurations[1]
      }
      R.id.mute_for_a_week -> {
        muteDurations[2]
      }
      R.id.mute_forever -> {
        muteDurations[3]
      }
      else -> {
        muteDurations[0]
      }
    })!!.toLong()
    val muteDisabled = view != null && view.id == R.id.mute_disabled
    callback.onMuteSelected(duration, muteDisabled)
    dismiss()
  }
}
