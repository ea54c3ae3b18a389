package app.groupinfo.dialogs

import com.fenvotor.saltim.ui.activities.BaseActivity

/** Base of the launcher screen: an app screen, injected before it is created. */
abstract class BaseActivity2 : BaseActivity()
