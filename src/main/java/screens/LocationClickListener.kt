package screens

import android.content.Intent
import android.view.View
import com.fenvotor.saltim.ui.activities.LocationActivity
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity

/**
 * Type 0 is the new post's location button: the location screen returns a map link (request code
 * 13) that goes into the body. A wrong owner fails the cast.
 */
class LocationClickListener(private val owner: Any, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            0 -> with(owner as NewBroadcastPostActivity) {
                hideChooser()
                @Suppress("DEPRECATION")
                startActivityForResult(Intent(this, LocationActivity::class.java), 13)
            }
        }
    }
}
