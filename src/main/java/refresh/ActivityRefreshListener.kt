package refresh

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.groupinfo.dialogs.BaseSaltActivity

/** Pull to refresh reloads the screen's content. */
class ActivityRefreshListener(private val activity: BaseSaltActivity) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() = activity.onRefresh()
}
