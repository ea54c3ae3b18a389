/*
 * Injector contract ConversationFragmentBase casts its fragment component to before injecting.
 */
package app.contacts;

public interface ConversationFragmentInjector {
  void inject(ConversationFragment conversationFragment);
}
