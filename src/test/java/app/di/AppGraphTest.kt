package app.di

import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.auth.SaltAuthenticatorActivity
import com.fenvotor.saltim.db.SaltDatabaseHelper
import com.fenvotor.saltim.ui.activities.LauncherActivity
import dagger.hilt.android.EntryPointAccessors
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The application of the manifest creates the object graph; its own fields, its entry points and
 * the screens it opens are filled from it.
 */
@RunWith(RobolectricTestRunner::class)
class AppGraphTest {

    @Test
    fun theApplicationGraphHandsOutOneSingletonAndBuildsAScreensViewModelFromIt() {
        val app = RuntimeEnvironment.getApplication() as SaltIMApplication

        // a singleton asked for twice through an entry point, as the database helper asks for it
        val entryPoint = EntryPointAccessors.fromApplication(app, SaltDatabaseHelper.PreferenceServiceProvider::class.java)
        val preferences = entryPoint.preferenceService()
        assertSame(preferences, entryPoint.preferenceService())
        assertSame(preferences, app.preferenceService)

        // the sign-in screen a fresh start opens: injected on creation, its view model from its default factory
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val screen = Robolectric.buildActivity(SaltAuthenticatorActivity::class.java,
            shadowOf(launcher).nextStartedActivity).setup().get()
        assertSame(preferences, screen.preferences)
        assertSame(preferences, screen.viewModel.preferenceService)
        assertSame(app.saltAccountService, screen.viewModel.saltAccountService)
    }
}
