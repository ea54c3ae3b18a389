package base

import app.groupinfo.dialogs.ThemedActivity
import fenvotor.com.saltim.R

/**
 * Hilt base of SettingsActivity: the settings layout (toolbar and fragment container) is always
 * used, whatever id is passed.
 */
abstract class SettingsBaseActivity(contentLayoutId: Int) : ThemedActivity(R.layout.activity_settings)
