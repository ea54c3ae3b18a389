/*
 * Stores an auto-lock timeout in the default shared preferences, then builds
 * LockScreenAutoLockTimeoutService over a PreferenceService that reads it. Each test sets
 * backgroundTimestamp to a point in the past to check when isTimeoutPassed and isLocked become
 * true.
 */
package app.lockscreen

import android.app.Application
import android.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import app.device.PreferenceService
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LockScreenAutoLockTimeoutServiceTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    /** The service as the app builds it, with the auto-lock timeout the settings dialog stores. */
    private fun service(timeoutMs: Long): LockScreenAutoLockTimeoutService {
        // commit writes synchronously, so the timeout is stored before the service is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("auto_lock_timeout", timeoutMs).commit()
        return LockScreenAutoLockTimeoutService(PreferenceService(context, GlobalScope, null))
    }

    @Test
    fun locksAfterTheChosenTimeInTheBackgroundAndNotBefore() {
        val service = service(30000)
        service.unlock()
        // 10 000 ms in the background against a 30 000 ms timeout is not past the limit, and after
        // unlock the service does not read locked.
        service.backgroundTimestamp = System.currentTimeMillis() - 10000
        assertFalse(service.isTimeoutPassed)
        assertFalse(service.isLocked)

        // 31 000 ms is more than 30 000 ms, so both values read true.
        service.backgroundTimestamp = System.currentTimeMillis() - 31000
        assertTrue(service.isTimeoutPassed)
        assertTrue(service.isLocked)
    }

    @Test
    fun aFreshStartIsLockedButNeverTimedOut() {
        val service = service(30000)
        // Without unlock a new service reads locked, yet no timeout has passed, because no
        // background time has been set.
        assertTrue(service.isLocked)
        assertFalse(service.isTimeoutPassed)
    }

    @Test
    fun immediateLockMeansAnyTimeInTheBackground() {
        val service = service(0)
        // With a timeout of 0, even 5 ms in the background is enough to lock.
        service.backgroundTimestamp = System.currentTimeMillis() - 5
        assertTrue(service.isLocked)
    }
}
