package app.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.UserManager;

/**
 * What this device and this build of the app are, as the hello request and the start-up checks
 * report them.
 */
public class DeviceInfoProvider {

    private final Context context;

    public DeviceInfoProvider(Context context) {
        this.context = context;
    }

    public String getDeviceOs() {
        return "Android";
    }

    /** Manufacturer and model, for example "Google Pixel 7". */
    public String getDeviceModelInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The Android release, for example "14". */
    public String getDeviceVersionInfo() {
        return Build.VERSION.RELEASE;
    }

    public String getApplicationId() {
        return context.getPackageName();
    }

    /** The app's version name, or null when the package manager does not know it. */
    public String getApplicationVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Before Android 6 there is no keystore-backed encryption for stored files and backups. */
    public boolean isLegacyDevice() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * The platform's own backup restores this app's data (android:allowBackup), so the app need not
     * offer its cloud restore (HelloTask).
     */
    public boolean isRestoreSupported() {
        return (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_ALLOW_BACKUP) != 0;
    }

    /** A device policy restricts what this user may do on the device (a managed device). */
    public boolean isRestricted() {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return userManager != null && !userManager.getUserRestrictions().isEmpty();
    }

    /** The system runs in a test harness (automated testing), not in a user's hands. */
    public boolean isTestEnvironment() {
        return ActivityManager.isRunningInTestHarness();
    }
}
