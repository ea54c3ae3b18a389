package com.fenvotor.saltim.ui.fragments;

import app.contacts.AccountFragmentInjector;
import app.contacts.BaseContactFragment;
import app.contacts.FavouritesFragment;

/**
 * Hilt base of FavouritesFragment: the contact list base attaches and injects, and this override
 * injects the favourites fragment through its own injector.
 */
public abstract class ListFragmentBase extends BaseContactFragment {
  private boolean injected = false;

  @Override
  public void inject() {
    if (!injected) {
      injected = true;
      ((AccountFragmentInjector) generatedComponent()).inject((FavouritesFragment) this);
    }
  }
}
