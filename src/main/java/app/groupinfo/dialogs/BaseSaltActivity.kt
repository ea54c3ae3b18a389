package app.groupinfo.dialogs

import com.fenvotor.saltim.ui.activities.BaseActivity

/** A screen whose content the user can reload (pull to refresh) or reset. */
abstract class BaseSaltActivity : BaseActivity() {
    abstract fun onRefresh()

    abstract fun onReset()
}
