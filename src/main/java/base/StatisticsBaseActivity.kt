package base

import com.fenvotor.saltim.ui.activities.BaseActivity

/** Base of the developer statistics screen: an app screen, injected before it is created. */
abstract class StatisticsBaseActivity : BaseActivity()
