/*
 * Builds and shows an upgrade prompt that cannot be cancelled. Upgrade now checks connectivity and
 * then opens the URL stored under upgrade_url in the upgrade.prefs preferences with an ACTION_VIEW
 * intent. Not now only dismisses.
 */
package app.dialogs2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.fenvotor.saltim.receivers.ConnectionReceiver;

import fenvotor.com.saltim.R;

import timber.log.Timber;

public final class UpgradeDialogs {
    public static void showUpgradeDialog(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomAppCompatAlertDialog);
        builder.setTitle(activity.getString(R.string.upgrade_upgrade_available));
        builder.setMessage(activity.getString(R.string.upgrade_upgrade_available_details));
        builder.setPositiveButton(activity.getString(R.string.upgrade_upgrade_now_option), (dialog, which) -> {
            // When offline, this shows a short toast and returns before dismissing, so no URL
            // lookup or activity start happens.
            if (!ConnectionReceiver.isNetworkConnected(activity.getApplicationContext())) {
                Toast.makeText(activity, "You need to be online to continue with this operation. Please try again later.", Toast.LENGTH_SHORT).show();
                return;
            }

            dialog.dismiss();
            // The URL is read when the button is clicked, not when the dialog is built, so a value
            // stored while the dialog is open is still used.
            final String upgradeURL = activity.getSharedPreferences("upgrade.prefs", Context.MODE_PRIVATE)
                    .getString("upgrade_url", null);
            if (upgradeURL == null) {
                Timber.d("The upgrade URL is null. Cannot continue with upgrade");
                return;
            }
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeURL));
            activity.startActivity(intent);
        });
        builder.setNegativeButton(activity.getString(R.string.upgrade_upgrade_not_now_option), new DismissClickListener());
        // Back presses and outside touches do not close the dialog; only the two buttons do.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        // The button colours are set on show because getButton returns the button views only once
        // the dialog has been shown.
        dialog.setOnShowListener(di -> {
            final AlertDialog alertDialog = (AlertDialog) di;
            final TextView negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.negative));
            final TextView positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.positive));
        });
        dialog.show();
    }
}
