package app.device;

/**
 * The device's system state, as DeviceService is given it by the application graph. No caller
 * asks it anything yet.
 */
public class SystemInfo {
}
