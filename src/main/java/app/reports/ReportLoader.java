package app.reports;

/**
 * The application graph's report loader, handed to SaltIMApplication and DeviceService. No caller
 * asks it anything yet.
 */
public class ReportLoader {
}
