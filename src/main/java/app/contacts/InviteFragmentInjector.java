package app.contacts;

/**
 * The object returned by generatedComponent() must implement this for InviteFragmentBase
 * attachment.
 */
public interface InviteFragmentInjector {
  void inject(InviteFragment inviteFragment);
}
