/*
 * When the dialog shows, colors the positive button of the built dialog and moves focus into
 * PasswordDialog's text field so typing can begin at once. The negative button keeps its default
 * color.
 */
package app.dialogs2;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import fenvotor.com.saltim.R;

public final class PasswordDialogShowListener implements DialogInterface.OnShowListener {
  public final PasswordDialog passwordDialog;
  public final AlertDialog dialog;
  public final Activity activity;

  public PasswordDialogShowListener(PasswordDialog passwordDialog, AlertDialog alertDialog, FragmentActivity fragmentActivity) {
    this.passwordDialog = passwordDialog;
    dialog = alertDialog;
    activity = fragmentActivity;
  }

  @Override  // android.content.DialogInterface$OnShowListener
  public final void onShow(DialogInterface dialogInterface) {
    AlertDialog alertDialog = dialog;
    // -1 is the positive button, which exists once the dialog has been shown.
    alertDialog.getButton(-1).setTextColor(ContextCompat.getColor(activity, R.color.positive));

    passwordDialog.passwordField.requestFocus();
  }
}
