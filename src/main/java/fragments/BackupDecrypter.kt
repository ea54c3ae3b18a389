package fragments

import app.zalberix.ManageLocalAttachmentsBaseFragment

/**
 * Hilt base of IManageWorkspacesFragment; it has no injected fields.
 */
abstract class BackupDecrypter : ManageLocalAttachmentsBaseFragment()
