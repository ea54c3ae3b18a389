/*
 * Builds and immediately shows a non-cancelable confirmation for burning one conference call.
 * Confirm passes the conference id and the MessageBurner to ConferenceDeleteListener, cancel
 * dismisses the dialog, and button colors are set on show.
 */
package app.dialogs2;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import android.content.Context;

import app.burn.MessageBurner;

import fenvotor.com.saltim.R;

public final class BurnCallDialog extends AlertDialog {
    public BurnCallDialog(FragmentActivity activity, String conferenceId, Context context, MessageBurner callback) {
        // This instance is never shown itself; constructing it shows the separate dialog that the
        // builder creates.
        super(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomAppCompatAlertDialog);
        builder.setTitle(R.string.confirm_burn_call);
        builder.setMessage(R.string.confirm_burn_call_msg);
        // The conference id is the only identifier handed to the delete listener.
        builder.setPositiveButton(R.string.confirm, new ConferenceDeleteListener(callback, conferenceId));
        builder.setNegativeButton(R.string.cancel, new DismissClickListener5());
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogButtonColorListener4(dialog, activity));
        dialog.show();
    }
}
