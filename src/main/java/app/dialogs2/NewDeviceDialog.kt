/*
 * Tells the user that a new device joined mPOP and offers to open the device list in settings.
 * onCreate inflates dialog_new_device, wires both buttons, then launches a coroutine on appScope.
 * That coroutine fetches devices through getDeviceName and posts the formatted description back to
 * the UI thread. The positive button starts SettingsActivity with OPEN_DEVICES set to true and
 * dismisses, while the negative button only dismisses. dialogDescription must be assigned in
 * onCreate before the coroutine writes to it.
 */
package app.dialogs2

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.mpop2.MPopRepository
import app.scope.IoScope
import com.fenvotor.saltim.data.model.mpop.MPopDevice
import com.fenvotor.saltim.ui.activities.SettingsActivity
import kotlinx.coroutines.launch
import app.device.DeviceService
import fenvotor.com.saltim.R

/**
 * Dialog for new device added to mPOP features.
 */
class NewDeviceDialog(private val activity: Activity,
  private val mPopRepository: MPopRepository, private val appScope: IoScope,
  private val deviceService: DeviceService)
  : Dialog(activity, R.style.InfoDialog), View.OnClickListener, DialogInterface.OnDismissListener {

  private lateinit var dialogDescription: TextView

  private lateinit var devices : List<MPopDevice>
  private lateinit var dialogButtonPositive: Button
  private lateinit var dialogButtonNegative: Button

  /**
   * Walks every device and keeps the displayOS of the last one whose id differs from this device's
   * id. With devices [self, A, B] it returns B's displayOS; with no other device it returns an
   * empty string.
   */
  suspend fun getDeviceName(): String{
    var deviceName = ""
    // Overwrites the devices field on every call; the field is read only within this method.
    devices = mPopRepository.getMPopInfo()
    for(device in devices) {
      if(device.id != deviceService.getDeviceId())
        deviceName = device.displayOS
    }
    return deviceName
  }

  override fun onClick(view: View?) {
    when (view?.id) {
      R.id.new_device_positive_button -> {
        val intent = Intent(activity, SettingsActivity::class.java)
        intent.putExtra("OPEN_DEVICES", true)
        activity.startActivity(intent)
        dismiss()
      }
      R.id.new_device_negative_button -> dismiss()
    }

  }

  @Override
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_new_device)
        setCancelable(true)
        val dialogIcon: ImageView = findViewById(R.id.new_device_icon)
        val dialogTitle: TextView = findViewById(R.id.new_device_title)
        dialogDescription = findViewById(R.id.new_device_description)
        dialogButtonPositive = findViewById(R.id.new_device_positive_button)
        dialogButtonNegative = findViewById(R.id.new_device_negative_button)
        // A transparent window background leaves only the layout's own background visible, and the
        // width spans the screen while the height wraps the content.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT)
        dialogButtonPositive.setOnClickListener(this)
        dialogButtonNegative.setOnClickListener(this)
        setOnDismissListener(this)
        // The coroutine in appScope may run off the main thread, so the view update below is
        // posted through runOnUiThread.
        appScope.launch {
        val deviceName = getDeviceName()
        // The string resource is a format pattern into which the device name, possibly empty, is
        // substituted.
        activity.runOnUiThread { dialogDescription.text = java.lang.String.format(context.getString( R.string.mpop_new_device_added_dialog_body), deviceName) }
        }

  }

  /**
   * Registered on itself in onCreate, so each dismissal routes back here and calls dismiss again.
   */
  override fun onDismiss(dialogInterface: DialogInterface?) {
    dismiss()
  }
}
