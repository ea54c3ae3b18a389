/*
 * Dismisses the dialog on click; BurnCallConfirmDialog uses it for cancel.
 */
package app.dialogs2;

import android.content.DialogInterface;

public final class DismissClickListener4 implements DialogInterface.OnClickListener {
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
