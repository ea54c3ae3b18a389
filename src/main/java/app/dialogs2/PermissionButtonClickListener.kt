/*
 * Steps a PermissionDialog through its pending permissions on each button tap, dropping the head
 * entry and dismissing once none remain.
 */
package app.dialogs2

import android.view.View
import android.widget.Button
import fenvotor.com.saltim.R

/**
 * Click listener for the permission dialog button.
 */
class PermissionButtonClickListener(private val dialog: PermissionDialog,
                                    private val button: Button
) : View.OnClickListener {

  override fun onClick(v: View?) {
    // The cast needs a mutable list at runtime, and removeAt(0) throws on an empty list. Example:
    // with three entries a tap leaves two and shows next, the next tap leaves one and shows
    // got_it, and the last tap dismisses.
    val permissions = dialog.permissions as MutableList<String>
    permissions.removeAt(0)
    if (permissions.size == 0) {
      dialog.dismiss()
    } else if (permissions.size > 1) {
      dialog.permissionButton.text = button.context.getString(R.string.next)
      dialog.updateContent()
    } else if (permissions.size == 1) {
      dialog.permissionButton.text = button.context.getString(R.string.got_it)
      dialog.updateContent()
    }
  }
}
