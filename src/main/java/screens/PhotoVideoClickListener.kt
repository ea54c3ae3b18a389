package screens

import android.view.View
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity

/**
 * Type 0 is the new post's photo or video button: the capture screen takes either, once the camera
 * may be used. A wrong owner fails the cast.
 */
class PhotoVideoClickListener(private val owner: Any, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            0 -> (owner as NewBroadcastPostActivity).onCameraClicked()
        }
    }
}
