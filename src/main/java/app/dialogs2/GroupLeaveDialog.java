/*
 * Builds and shows a non-cancelable group dialog whose buttons depend on the user's role and
 * intent. Admins who are leaving get disband or leave, admins who are disbanding get a disband
 * confirmation, and everyone else gets only leave. Every variant adds a neutral cancel button.
 */
package app.dialogs2;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.fenvotor.saltim.db.Group2;
import com.fenvotor.saltim.ui.activities.GroupInfoActivity;

import fenvotor.com.saltim.R;

public final class GroupLeaveDialog extends AlertDialog {
    public static final int DEFAULT = 0;

    public GroupLeaveDialog(GroupInfoActivity activity, Group2 participant, Context context, boolean isDisband) {
        super(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomAppCompatAlertDialog);
        // The admin check comes first; isDisband matters only for admins.
        if (participant.getAdmin()) {
            if (!isDisband) {
                builder.setTitle(R.string.leave_confirm_title);
                builder.setMessage(R.string.leave_confirm_message);
                // The positive slot holds disband and the negative slot holds leave, so the color
                // listener shows leave in the negative color.
                builder.setPositiveButton(R.string.disband, new LeaveAsAdminDisbandListener(participant));
                builder.setNegativeButton(R.string.leave, new LeaveGroupClickListener(participant));
            }
            else {
                // The disband confirmation has a title but no message.
                builder.setTitle(R.string.are_you_sure_disband);
                builder.setPositiveButton(R.string.disband, new DisbandGroupConfirmListener(participant));
            }
        }
        else {
            // Non-admins are handled by the ActionClickListener in the app.dialogs package, not by
            // this package's class of the same name; it is given the group and 1.
            builder.setPositiveButton(R.string.leave, new app.dialogs.ActionClickListener(participant, 1));
        }
        // Cancel uses the neutral slot, so it never collides with the positive or negative actions
        // above.
        builder.setNeutralButton(R.string.cancel, new DismissClickListener7());
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogButtonColorListener6(dialog, activity));
        dialog.show();
    }
}
