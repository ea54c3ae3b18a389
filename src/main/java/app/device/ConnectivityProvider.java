package app.device;

/**
 * The device's network connectivity, as DeviceService is given it by the application graph. No
 * caller asks it anything yet.
 */
public class ConnectivityProvider {
}
