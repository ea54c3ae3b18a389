package app.gallery;

import android.content.Context;

import androidx.annotation.CallSuper;

import app.zalberix.ManageLocalAttachmentsBaseFragment;
import fenvotor.com.saltim.R;

/**
 * Hilt base of ProfileSettingsFragment: shows fragment_profile_settings and fills the fragment's
 * injected fields once, on the first attach.
 */
public abstract class ProfileSettingsFragmentBase extends ManageLocalAttachmentsBaseFragment {
  private boolean injected = false;

  public ProfileSettingsFragmentBase() {
    super(R.layout.fragment_profile_settings);
  }

  @CallSuper
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (!injected) {
      injected = true;
      ((ProfileSettingsFragmentInjector) generatedComponent()).inject((ProfileSettingsFragment) this);
    }
  }
}
