/*
 * Plants Timber trees that send logs to a syslog server. plantRemoteLogging launches a
 * PreferenceObserver on the remote_logging preference in the preference service's scope. When its
 * callback gets true, it plants either a custom tree or the provider's standard remote tree. Trees
 * are built once and cached on LogTreeProvider. A separate tree with a fixed host and port can
 * also be planted while no account exists.
 */
package app.logging

import app.saltaccount.SaltAccountService
import android.util.Log
import androidx.compose.runtime.internal.StabilityInferred
import app.messages.MessageRepository
import app.syslog.SyslogTree
import com.fenvotor.saltim.PrefsHelper
import kotlinx.coroutines.launch
import app.device.DeviceService
import services.PreferenceObserver
import app.device.PreferenceService
import timber.log.Timber

@StabilityInferred(parameters = 0)
class LogTreeSetup(val timberTreeProvider: LogTreeProvider, val preferenceService: PreferenceService, val deviceService: DeviceService, val saltAccountService: SaltAccountService, messageRepository: MessageRepository) {

    val logTag = "[LOGGING]"

    fun plantRemoteLogging() {

        // watch the remote logging preference and plant the matching tree once it is enabled
        preferenceService.scope.launch(block = PreferenceObserver({
            // A false value does nothing, and trees already planted stay planted.
            if (it) {
                val customRemoteLogHost = PrefsHelper.getString("remote_log_host", "")
                val customRemoteLogPort = PrefsHelper.getInt2("remote_log_port", -1)
                val customRemoteLogPinning =
                    PrefsHelper.getBoolean2("remore_log_pinning_enabled", false)

                // The custom branch is taken when pinning is on, or a stored port other than -1
                // differs from defaultRemotePort, or a stored non-empty host differs from
                // getRemoteHost2(). For example, a stored port of 514 against a default of 6514
                // takes this branch, while a stored 6514 alone does not.
                if ((customRemoteLogHost .isNotEmpty() && customRemoteLogHost != timberTreeProvider.getRemoteHost2()) || (customRemoteLogPort != -1 && customRemoteLogPort != timberTreeProvider.defaultRemotePort) || (customRemoteLogPinning)) {

                    Timber.i("$logTag Adding custom remote logging tree")
                    // Built only the first time; later changes to host, port or pinning do not
                    // rebuild it once it is cached.
                    if (timberTreeProvider.customRemoteTree == null) {
                        val builder = SyslogTree.Builder()
                        builder.source = timberTreeProvider.deviceService.getLoggingId()
                        builder.deviceId = "android"
                        builder.appName = "saltIM"
                        // Host is the stored one, else the portal host without its port, else
                        // empty. Port is the stored one unless it is -1, else defaultRemotePort.
                        builder.host = timberTreeProvider.getRemoteHost2()
                        builder.port =
                            if (PrefsHelper.getInt2(
                                    "remote_log_port",
                                    -1
                                ) != -1
                            ) PrefsHelper.getInt2(
                                "remote_log_port",
                                -1
                            ) else timberTreeProvider.defaultRemotePort
                        // Level is Log.INFO here, while getRemoteTree uses 1 and sets pinning
                        // false.
                        builder.level = Log.INFO
                        builder.pinning = PrefsHelper.getBoolean2(
                            "remore_log_pinning_enabled", false
                        )
                        timberTreeProvider.customRemoteTree = builder.build()
                    }

                    // The forest check keeps a repeated true callback from planting the same tree
                    // twice.
                    if (!Timber.forest().contains(timberTreeProvider.customRemoteTree!!)) {
                        Timber.plant(timberTreeProvider.customRemoteTree!!)
                    }
                } else {
                    Timber.i("$logTag Adding Loki tree")
                    // getRemoteTree builds its tree on first use and returns that same tree
                    // afterwards.
                    val remoteTree = timberTreeProvider.getRemoteTree()
                    if (!Timber.forest().contains(remoteTree)) {
                        Timber.plant(remoteTree)
                    }
                }
            }
        }, preferenceService, "remote_logging", false))

        if ("fenvotor.com.saltim".equals("com.saltim.report", true)) {
            // This tree is planted only while there is no account yet and the equals check
            // passes.
            if (!saltAccountService.hasAccount()) {
                Timber.i("$logTag adding pre-verification logging tree")
                // Built once and kept on the provider. Source and deviceId here hold "Android" and
                // the logging id, the reverse of the other trees.
                if (timberTreeProvider.papertrailTree == null) {
                    val builder = SyslogTree.Builder()
                    builder.source = "Android"
                    builder.deviceId = timberTreeProvider.deviceService.getLoggingId()
                    builder.appName = "saltIM"
                    builder.host = "logs7.papertrailapp.com"
                    builder.port = 27218
                    builder.level = Log.INFO
                    builder.pinning = PrefsHelper.getBoolean2(
                        "remore_log_pinning_enabled", false
                    )
                    timberTreeProvider.papertrailTree = builder.build()
                }

                Timber.plant(timberTreeProvider.papertrailTree!!)
            }
        }
    }
}
