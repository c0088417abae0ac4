/*
 * Checks what App sets up when Robolectric starts it: the shared context and font, the
 * crash-screen settings, and that push registration leaves no token behind. The last test installs
 * the crash library's uncaught-exception handler. It then opens the library's error activity
 * directly, with a fake stack trace and config, to check its buttons and details dialog.
 */
package ir.quavolin.android

import android.content.ComponentName
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.TextView
import cat.ereza.customactivityoncrash.CustomActivityOnCrash
import cat.ereza.customactivityoncrash.activity.DefaultErrorActivity
import cat.ereza.customactivityoncrash.config.CaocConfig
import cat.ereza.customactivityoncrash.provider.CaocInitProvider
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The cast works only because Robolectric creates the application class named in the manifest.
     */
    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun startLoadsTheFontAndConfiguresTheCrashScreen() {
        assertSame(app, App.context)
        assertSame(App.typeFaceRegular, Typeface.MONOSPACE)
        val config = CustomActivityOnCrash.getConfig()
        assertEquals(CaocConfig.BACKGROUND_MODE_SILENT, config.backgroundMode)
        assertTrue(config.isShowErrorDetails && config.isShowRestartButton && config.isLogErrorOnRestart && config.isTrackActivities)
        assertEquals(2000, config.minTimeBetweenCrashesMs)
    }

    @Test
    fun pushRegistrationIsSkippedWithoutPlayServices() {
        // Robolectric has no Play Services, so no Firebase app is created and no token is saved,
        // and the load returns its default.
        assertTrue(FirebaseApp.getApps(app).isEmpty())
        assertEquals("none", SharedPreferencesHelper(app).sharedPreferencesLoad("token", "none"))
    }

    @Test
    fun crashScreenShowsDetailsAndRestartButton() {
        // The provider replaces the process-wide default handler, so the previous one is kept and
        // put back in finally for the tests that run after this one.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            val provider = app.packageManager.getProviderInfo(ComponentName(app, CaocInitProvider::class.java), 0)
            // Creating the provider is what installs the library's handler, which the assertion
            // recognises by its package name.
            Robolectric.buildContentProvider(CaocInitProvider::class.java).create(provider)
            assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith("cat.ereza.customactivityoncrash"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }

        // The handler ends the process, so the error screen is started here as the handler starts it.
        val config = CustomActivityOnCrash.getConfig()
        // The launcher activity from the manifest is given as the class that the restart button
        // goes back to.
        config.restartActivityClass = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.let { Class.forName(it.className) }
            as Class<out android.app.Activity>
        // These extras carry the stack trace and config under the keys the error activity reads
        // them from.
        val crash = Intent(app, DefaultErrorActivity::class.java)
            .putExtra("cat.ereza.customactivityoncrash.EXTRA_STACK_TRACE", RuntimeException("boom").stackTraceToString())
            .putExtra("cat.ereza.customactivityoncrash.EXTRA_CONFIG", config)
        val screen = Robolectric.buildActivity(DefaultErrorActivity::class.java, crash).setup().get()
        val restart = screen.findViewById<Button>(cat.ereza.customactivityoncrash.R.id.customactivityoncrash_error_activity_restart_button)
        assertEquals(screen.getString(cat.ereza.customactivityoncrash.R.string.customactivityoncrash_error_activity_restart_app), restart.text.toString())
        val details = screen.findViewById<Button>(cat.ereza.customactivityoncrash.R.id.customactivityoncrash_error_activity_more_info_button)
        assertEquals(View.VISIBLE, details.visibility)
        // Clicking the details button opens a dialog whose message holds the stack trace passed
        // above.
        details.performClick()
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertTrue(message.text.contains("java.lang.RuntimeException: boom"))
    }
}
