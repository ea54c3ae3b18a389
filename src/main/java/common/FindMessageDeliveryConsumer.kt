package common

import com.fenvotor.saltim.ui.activities.FindMessageByIDActivity
import ui.ViewHelpers.Companion.setViewVisible

/**
 * Tells on the find-message screen when no message has the id searched for.
 */
class FindMessageDeliveryConsumer(private val activity: FindMessageByIDActivity) : (Boolean) -> Unit {

    override fun invoke(found: Boolean) {
        setViewVisible(activity.unableToFindMessageText, !found)
    }
}
