/*
 * Button handler that dismisses the dialog it was clicked in, whichever button was pressed.
 */
package app.conversation.callbacks;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
