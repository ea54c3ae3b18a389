package app.contacts;

/**
 * The object returned by generatedComponent() must implement this for InjectableFragmentBase
 * attachment.
 */
public interface FragmentInjectorEntryPoint {
  void inject(FragmentInjectTarget fragmentInjectTarget);
}
