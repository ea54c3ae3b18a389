/*
 * Alert dialog that tells the user about resetting a passcode and also receives an API result. A
 * false result shows a long snackbar on the anchor view, and a true result changes nothing.
 */
package app.dialogs2;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.fenvotor.saltim.api.ApiAsyncTaskListener;

import fenvotor.com.saltim.R;

import timber.log.Timber;

public final class ResetPasscodeDialog extends AlertDialog implements ApiAsyncTaskListener {
    public final View anchorView;

    public ResetPasscodeDialog(View anchorView) {
        super(anchorView.getContext());
        this.anchorView = anchorView;
        this.setTitle(R.string.dialog_reset_passcode);
        this.setMessage(this.getContext().getString(R.string.reset_pin));
        // The button has no listener of its own, so a click only closes the dialog, as AlertDialog
        // buttons do.
        this.setButton(AlertDialog.BUTTON_POSITIVE, this.getContext().getString(R.string.dismiss),
                (DialogInterface.OnClickListener) null);
        this.setCancelable(true);
    }

    @Override
    public void onComplete(Object result) {
        // The result is unboxed as a boolean, so a null or non-Boolean result throws here before
        // any snackbar check.
        boolean success = (boolean) result;
        if (!success) {
            if (anchorView == null) {
                Timber.w("Cannot create snackbar as view is null");
            } else {
                Snackbar.make(anchorView, R.string.reset_passcode_unauthorised, Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
