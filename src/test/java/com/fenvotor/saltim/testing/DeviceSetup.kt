package com.fenvotor.saltim.testing

import androidx.lifecycle.LifecycleDispatcher
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.HelloTask
import com.fenvotor.saltim.ui.activities.BaseActivity
import org.greenrobot.eventbus.EventBus
import org.robolectric.android.internal.AndroidTestEnvironment
import org.robolectric.internal.TestEnvironment
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.inject.Injector
import stubs.keystore.AndroidKeyStoreProvider
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Robolectric runs this before it creates the manifest's application for a test (registered in
 * META-INF/services): the device's key store stand-in goes in, a bound service is created and bound
 * for real as Android does, every sound the app loads plays (one second, as Robolectric's media
 * player needs to be told), and the process-wide singletons that a new process starts without
 * (WorkManager and its constraint trackers, the default EventBus, the one-hello-at-a-time slot, the data saver notice's once-per-process flag,
 * androidx.startup's initializer and ProcessLifecycleOwner) are cleared, since Robolectric runs every test in one process.
 * As Android does before the application's onCreate, the manifest's content providers are created
 * (androidx.startup's InitializationProvider attaches ProcessLifecycleOwner to the new application,
 * so the app sees itself come to the foreground when a screen starts): Robolectric can, but nothing asks it to.
 */
class DeviceSetup(private val injector: Injector) : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        AndroidKeyStoreProvider.install()
        System.setProperty("robolectric.bindRealServices", "true")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // the last test's app ends with its process: a request its AsyncTasks still await (a hello, a group sync) is
        // answered before the singletons are cleared, or its answer would reach them (a hello's WorkManager call would
        // initialize WorkManager for that app, and this app's own initialize would fail); its XMPP connection closes
        // with it, and a stanza it is still handling is let finish, or its post would create the default EventBus before
        // this app installs its indexed one
        runCatching { SaltIMApplication.getInstance().stanzaSender?.apply { disableReconnection(); connection?.instantShutdown() } }
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().values.any { trace -> trace.any {
                    it.className.startsWith("android.os.AsyncTask") && it.methodName == "call" || it.className == "app.chat.MessageProcessor" } }) Thread.sleep(20)
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        Trackers::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        HelloTask::class.java.getDeclaredField("helloJobSlot").apply { isAccessible = true }.set(null, null)
        BaseActivity.restrictedDialogShown = false
        // a new process starts in the background and without the last one's 60 s disconnect countdown
        SaltIMApplication.isForeground = false
        runCatching { SaltIMApplication.getInstance().timeoutDisconnectService.cancelDisconnectTimeout() }
        (injector.getInstance(TestEnvironment::class.java) as AndroidTestEnvironment).setInstallContentProviders(true)
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        (LifecycleDispatcher::class.java.getDeclaredField("initialized").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
        val owner = ProcessLifecycleOwner.get()
        for ((name, value) in listOf("registry" to LifecycleRegistry(owner), "startedCounter" to 0, "resumedCounter" to 0,
                "pauseSent" to true, "stopSent" to true, "handler" to null)) {
            ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        }
    }
}
