/*
 * Button listener that dismisses the dialog it was clicked in, whichever button was pressed.
 */
package app.dialogs2;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
