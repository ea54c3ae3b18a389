/*
 * Contract ProfileFragmentBase casts its component to for injecting a ProfileFragment.
 */
package app.contacts;

public interface ProfileFragmentInjector {
  void inject(ProfileFragment profileFragment);
}
