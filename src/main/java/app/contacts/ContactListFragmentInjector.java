/*
 * Injector contract ContactListFragmentBase casts its component to before injecting.
 */
package app.contacts;

public interface ContactListFragmentInjector {
  void inject(ContactListFragment contactListFragment);
}
