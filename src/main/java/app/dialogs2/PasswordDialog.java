/*
 * Password prompt that, in its constructor, builds and shows an AlertDialog holding a single
 * masked text field. PasswordConfirmClickListener reads that field on confirm.
 * PasswordDialogShowListener colors the confirm button and focuses the field when the dialog
 * shows. The class also watches the field's text and enables its own positive button only while
 * text is present.
 */
package app.dialogs2;

import android.app.Dialog;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentActivity;

import fenvotor.com.saltim.R;

public final class PasswordDialog extends AlertDialog implements TextWatcher {
    /**
     * Shared with PasswordConfirmClickListener, which reads it, and with
     * PasswordDialogShowListener, which focuses it.
     */
    public final AppCompatEditText passwordField;

    public PasswordDialog(FragmentActivity activity) {
        super(activity.findViewById(android.R.id.content).getContext(), R.style.CustomAppCompatAlertDialog);

        Resources res = Resources.getSystem();
        DisplayMetrics dm = res.getDisplayMetrics();
        // 16 dp converted to pixels using the system display density; for example, density 2.0
        // gives 32 px.
        int padding = (int) (16 * dm.density);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Enter Password");
        builder.setIcon(android.R.drawable.ic_lock_lock);
        builder.setPositiveButton(activity.getString(R.string.confirm), new PasswordConfirmClickListener(this, activity));
        builder.setNegativeButton(R.string.cancel, new DismissClickListener6());

        passwordField = new AppCompatEditText(activity);
        // The container set further down replaces this view on the builder, so the field ends up
        // wrapped inside the container.
        builder.setView(this.passwordField);
        passwordField.setLines(1);
        passwordField.addTextChangedListener(this);
        passwordField.setGravity(Gravity.TOP);
        // Single-line text input that is masked, with suggestions turned off.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Applies the same 16 dp margin on every side of the field and of the container.
        params.setMargins(padding, padding, padding, padding);

        passwordField.setLayoutParams(params);
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(params);
        container.addView(passwordField, params);
        builder.setView(container);

        AlertDialog dialog = builder.create();
        // The show listener receives both this object and the built dialog, so it can reach the
        // field and the visible buttons.
        dialog.setOnShowListener(new PasswordDialogShowListener(this, dialog, activity));
        dialog.show();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The positive button starts disabled because the field is empty when this dialog starts.
        getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Enables the positive button exactly when the field is non-empty. Deleting the last
        // character disables it again. getButton is null-checked because it returns null until
        // this dialog's views exist.
        if (passwordField.getText().toString().isEmpty()) {
            if (getButton(Dialog.BUTTON_POSITIVE) != null) {
                getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
            }
        } else {
            if (getButton(Dialog.BUTTON_POSITIVE) != null) {
                getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
            }
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {}
}
