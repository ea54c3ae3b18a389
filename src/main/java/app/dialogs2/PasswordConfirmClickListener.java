/*
 * Confirm handler for PasswordDialog. It reads the typed text and shows a toast when the text is
 * empty. On a case-insensitive match with a fixed string, it sets a static application flag, saves
 * the dev_settings_unlocked preference and opens DeveloperSettingsActivity. Any other text does
 * nothing.
 */
package app.dialogs2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.fenvotor.saltim.SaltIMApplication;
import com.fenvotor.saltim.ui.activities.DeveloperSettingsActivity;

public final class PasswordConfirmClickListener implements DialogInterface.OnClickListener {
  public final PasswordDialog passwordField;
  public final Activity activity;

  public PasswordConfirmClickListener(PasswordDialog passwordDialog, FragmentActivity fragmentActivity) {
    passwordField = passwordDialog;
    activity = fragmentActivity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    PasswordDialog dialog1 = passwordField;
    // The text is read from PasswordDialog's field, which sits inside the dialog that is actually
    // shown.
    String s = dialog1.passwordField.getText().toString();
    Activity context = activity;
    if (s.isEmpty()) {
      // Toast duration 0 is LENGTH_SHORT.
      Toast.makeText(context, "Nothing entered", 0).show();
    }
    else if ((dialog1.passwordField.getText().toString()).equalsIgnoreCase("DEV_SETTINGS_PASSWORD")) {
      SaltIMApplication.isRequestingMedia = true;
      // apply writes the preference asynchronously, so the activity below can start before the
      // value reaches disk.
      PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.AppHelper.getInstance().getApplicationContext()).edit()
          .putBoolean("dev_settings_unlocked", true).apply();
      context.startActivity(new Intent(context, DeveloperSettingsActivity.class));
    }
  }
}
