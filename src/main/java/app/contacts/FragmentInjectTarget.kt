package app.contacts

/** The chats tab of the main screen: the conversation list, injected through its own entry point. */
class FragmentInjectTarget : InjectableFragmentBase()
