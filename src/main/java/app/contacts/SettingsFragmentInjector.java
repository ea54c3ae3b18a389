package app.contacts;

/**
 * The object returned by generatedComponent() must implement this for SettingsFragmentBase
 * attachment.
 */
public interface SettingsFragmentInjector {
  void inject(BaseContactFragment baseContactFragment);
}
