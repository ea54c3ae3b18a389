package app.gallery;

/**
 * The object returned by generatedComponent() must implement this for ProfileSettingsFragmentBase
 * attachment.
 */
public interface ProfileSettingsFragmentInjector {
  void inject(ProfileSettingsFragment profileSettingsFragment);
}
