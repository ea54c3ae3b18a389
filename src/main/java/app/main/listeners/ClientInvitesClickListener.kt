/*
 * Forwards each click on the attached view to the activity's openClientInvites, passing the
 * clicked view.
 */
package app.main.listeners

import android.view.View
import com.fenvotor.saltim.ui.main.MainActivity

class ClientInvitesClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.openClientInvites(view)
    }
}
