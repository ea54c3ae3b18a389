package app.contacts;

/**
 * The object returned by generatedComponent() must implement this for ChatFragmentBase attachment.
 */
public interface ChatFragmentInjector {
  void inject(MessagesFragment messagesFragment);
}
