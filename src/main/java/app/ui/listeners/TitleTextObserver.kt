/*
 * Copies each observed value into the activity's text view.
 */
package app.ui.listeners

import androidx.lifecycle.Observer
import com.fenvotor.saltim.imanage.ui.view.activity.IManageActivity

/**
 * Text change observer
 */
class TitleTextObserver(private val activity: IManageActivity) : Observer<Any> {

    override fun onChanged(t: Any) {
        // Every emitted value must be a String, since the cast throws otherwise.
        activity.textView.text = t as String
    }

}
