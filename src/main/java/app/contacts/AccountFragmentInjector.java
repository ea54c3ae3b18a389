/*
 * Single-method contract for injecting dependencies into a FavouritesFragment instance.
 */
package app.contacts;

public interface AccountFragmentInjector {
  void inject(FavouritesFragment favouritesFragment);
}
