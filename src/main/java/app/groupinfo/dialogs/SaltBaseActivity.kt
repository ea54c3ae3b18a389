package app.groupinfo.dialogs

/**
 * Base of the share-into-the-app screen: a themed, injected screen without the conversation and
 * lock-screen duties of BaseActivity.
 */
abstract class SaltBaseActivity : ThemedActivity()
