package app.contacts;

/**
 * The object returned by generatedComponent() must implement this for GroupFragmentBase attachment.
 */
public interface GroupFragmentInjector {
  void inject(SettingsFragment settingsFragment);
}
