/*
 * Builds and immediately shows a non-cancelable confirmation for burning one call. Confirm passes
 * the call id, the peer id and the MessageBurner to EndCallClickListener, cancel dismisses the
 * dialog, and the button colors are applied when the dialog shows.
 */
package app.dialogs2;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.burn.MessageBurner;

import fenvotor.com.saltim.R;

public final class BurnCallConfirmDialog extends AlertDialog {
    public BurnCallConfirmDialog(FragmentActivity activity, String callId, String peerId,
                          Context context, MessageBurner callback) {
        // The dialog that appears is the one built below from the activity, not this instance; the
        // context argument only satisfies the superclass constructor.
        super(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomAppCompatAlertDialog);
        builder.setTitle(R.string.confirm_burn_call);
        builder.setMessage(R.string.confirm_burn_call_msg);
        builder.setPositiveButton(R.string.confirm, new EndCallClickListener(callback, callId, peerId));
        builder.setNegativeButton(R.string.cancel, new DismissClickListener4());
        // Back presses and outside taps cannot close it, so the user must pick a button.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogButtonColorListener2(dialog, activity));
        dialog.show();
    }
}
