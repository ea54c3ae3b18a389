/*
 * Builds an auto-lock duration picker from two parallel string arrays: names label the options and
 * values are handed to a click listener for each option. Only the first two entries are used, for
 * the immediate and thirty-second labels. The thirty-second option's listener stores its value,
 * notifies listener if set and dismisses the dialog. A caller assigns listener before the dialog
 * is shown to hear about the choice.
 */
package app.dialogs2

import android.app.Activity
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import app.databinding.AutoLockBinding
import app.device.PreferenceService
import app.resources.ResourceService
import fenvotor.com.saltim.R
import timber.log.Timber

/**
 * Dialog for configuring app auto-lock duration
 */
class AutoLockDialog(activityContext: Activity, resourceService: ResourceService,
  private val preferenceService: PreferenceService) : AlertDialog(activityContext) {

  interface AutoLockListener {
    fun onSelected()
  }

  var listener: AutoLockListener? = null

  init {
    val autoLockDurationNames = resourceService.getStringArray(R.array.auto_lock_duration_names)
    // Values are indexed in parallel with the names, so index 1 in both arrays is the same option,
    // and both arrays need at least two entries.
    val autoLockDurationValues = resourceService.getStringArray(R.array.auto_lock_duration_values)
    // Inflate the view for the dialog
    val inflater = LayoutInflater.from(activityContext)
    // Inflated with a null parent and attachToRoot false because the root is passed to setView
    // below rather than attached here.
    val binding: AutoLockBinding = DataBindingUtil.inflate(inflater, R.layout.dialog_autolock, null, false)
    // item labels
    binding.immediateLabel.text = autoLockDurationNames[0]
    binding.thirtySecondsLabel.text = autoLockDurationNames[1]

    // listeners
    binding.immediateLabel.setOnClickListener(AutoLockClickListener(this, autoLockDurationValues))
    binding.thirtySecondsLabel.setOnClickListener(AutoLockOptionClickListener(this, autoLockDurationValues))

    // bind to layout
    Timber.i("HOO-Ha: Calling setView")
    // Runs in init so the custom view is in place before the dialog is first shown.
    setView(binding.root)
  }
}
