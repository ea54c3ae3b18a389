package com.fenvotor.saltim.testing

import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import com.fenvotor.saltim.api.HelloTask
import org.greenrobot.eventbus.EventBus
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.keystore.AndroidKeyStoreProvider

/**
 * Robolectric runs this before it creates the manifest's application for a test (registered in
 * META-INF/services): the device's key store stand-in goes in, a bound service is created and bound
 * for real as Android does, every sound the app loads plays (one second, as Robolectric's media
 * player needs to be told), and the process-wide singletons that a new process starts without
 * (WorkManager and its constraint trackers, the default EventBus, the one-hello-at-a-time slot) are cleared, since Robolectric runs every test in one process.
 */
class DeviceSetup : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        AndroidKeyStoreProvider.install()
        System.setProperty("robolectric.bindRealServices", "true")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        Trackers::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        HelloTask::class.java.getDeclaredField("helloJobSlot").apply { isAccessible = true }.set(null, null)
    }
}
