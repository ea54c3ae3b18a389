package app.device;

import android.content.Context;

import app.files.FileService;
import app.reports.ReportLoader;
import app.resources.ResourceService;
import app.scope.AppIOScope;
import timber.log.Timber;

/**
 * This device as the app's servers and logs know it: its id (the one SaltIMApplication derives
 * and saves at start-up), the id it logs under, and the device details it reports.
 */
public class DeviceService {

    private final Context context;
    private final PreferenceService preferenceService;
    private final DeviceInfoProvider deviceInfoProvider;
    private final AppIOScope scope;

    public DeviceService(Context context, ResourceService resourceService, ReportLoader reportLoader,
            PreferenceService preferenceService, DeviceInfoProvider deviceInfoProvider,
            ConnectivityProvider connectivityProvider, SystemInfo systemInfo, AppIOScope scope,
            FileService fileService) {
        this.context = context;
        this.preferenceService = preferenceService;
        this.deviceInfoProvider = deviceInfoProvider;
        this.scope = scope;
    }

    public Context getContext() {
        return context;
    }

    public AppIOScope getScope() {
        return scope;
    }

    public DeviceInfoProvider getDeviceInfoProvider() {
        return deviceInfoProvider;
    }

    /** The id the portal APIs know this device by; saved before the graph is built. */
    public String getDeviceId() {
        return preferenceService.getDeviceId();
    }

    /** The source name of this device's lines in the remote logs. */
    public String getLoggingId() {
        return getDeviceId();
    }

    /** The user that crash reports are filed under: this account's identity JID. */
    public String getUserId() {
        return preferenceService.getMyHandle();
    }

    /** Records this device, with the details the hello reports, in the log. */
    public void registerDevice() {
        Timber.i("Device %s: %s %s, %s %s, app %s %s", getDeviceId(), deviceInfoProvider.getDeviceOs(),
                deviceInfoProvider.getDeviceVersionInfo(), deviceInfoProvider.getDeviceModelInfo(),
                deviceInfoProvider.isTestEnvironment() ? "(test)" : "", deviceInfoProvider.getApplicationId(),
                deviceInfoProvider.getApplicationVersion());
    }
}
