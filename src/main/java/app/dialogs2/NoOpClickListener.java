/*
 * Button handler with an empty body; the dialog still closes by itself after the click.
 */
package app.dialogs2;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Do nothing
  }
}
