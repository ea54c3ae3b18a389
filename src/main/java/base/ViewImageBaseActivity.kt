package base

import com.fenvotor.saltim.ui.activities.BaseActivity

/**
 * Base of the full-screen image viewer.
 */
abstract class ViewImageBaseActivity : BaseActivity()
