package app.logging

import androidx.compose.runtime.internal.StabilityInferred
import app.profile.AppConfig
import app.syslog.SyslogTree
import com.fenvotor.saltim.PrefsHelper
import app.device.DeviceService

@StabilityInferred(parameters = 0)
class LogTreeProvider(val deviceService: DeviceService) {

    val remotePreferences = PrefsHelper()

    /**
     * Each tree stays null until it is first built, then is reused.
     */
    private var remoteTree: SyslogTree? = null
    var papertrailTree: SyslogTree? = null
    var customRemoteTree: SyslogTree? = null

    /**
     * Used whenever "remote_log_port" is unset, which is stored as -1. The setting
     * saltim.syslog.port points it elsewhere (e.g. a receiver on this machine).
     */
    val defaultRemotePort: Int = Integer.getInteger("saltim.syslog.port", 6514)

    /**
     * Built once. Later changes to host or port preferences do not affect the cached tree.
     */
    fun getRemoteTree() : SyslogTree {

        if(remoteTree == null) {
            val builder = SyslogTree.Builder()
            builder.source = deviceService.getLoggingId()
            builder.deviceId = "android"
            builder.appName = "saltIM"
            builder.host = getRemoteHost2()
            builder.port = if (PrefsHelper.getInt2("remote_log_port", -1) != -1) PrefsHelper.getInt2(
                "remote_log_port", -1) else defaultRemotePort
            builder.level = 1
            builder.pinning = false
            remoteTree = builder.build()
        }

        return remoteTree!!
    }

    /**
     * A stored host wins, even an empty one. Without one, AppConfig.portalHost is used (its host
     * alone: a portal on another port than https's is served as host:port), and failing that "".
     */
    fun getRemoteHost2(): String {
        var remoteHost = PrefsHelper.getString("remote_log_host", null)
        if (remoteHost == null) {
            if (AppConfig.getPortalHost() != null) {
                remoteHost = AppConfig.getPortalHost()!!.substringBefore(':')

            } else remoteHost = ""
        }

        return remoteHost
    }

}
