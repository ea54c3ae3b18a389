/*
 * When the dialog shows, colors its positive button with the positive color and its negative
 * button with the negative color, both resolved through the activity.
 */
package app.dialogs2;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import fenvotor.com.saltim.R;

public final class DialogButtonColorListener implements DialogInterface.OnShowListener {
  public final AlertDialog dialog;
  public final Activity activity;

  public DialogButtonColorListener(AlertDialog alertDialog, FragmentActivity fragmentActivity) {
    dialog = alertDialog;
    activity = fragmentActivity;
  }

  @Override  // android.content.DialogInterface$OnShowListener
  public final void onShow(DialogInterface dialogInterface) {
    AlertDialog alertDialog = dialog;
    // -1 and -2 are the positive and negative button ids. The buttons exist only once the dialog
    // has been shown, which is why the coloring runs in onShow.
    TextView button = alertDialog.getButton(-1);
    Activity activity = this.activity;
    button.setTextColor(ContextCompat.getColor(activity, R.color.positive));
    alertDialog.getButton(-2).setTextColor(ContextCompat.getColor(activity, R.color.negative));
  }
}
