package app.imanage.ui2

import app.zalberix.ManageLocalAttachmentsBaseFragment

/**
 * Hilt base of the export's sign-in and workspace fragments; they have no injected fields.
 */
abstract class BaseFragment3 : ManageLocalAttachmentsBaseFragment()
