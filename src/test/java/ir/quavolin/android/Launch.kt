/*
 * Drives the real launch path without a device. It creates the manifest's content providers, opens
 * the launcher activity from the launch intent, lets the splash delay pass, and opens whatever
 * activity the splash started: first with the network up, then with it removed. For each screen,
 * show waits for the loading image and prints which containers are visible and what the WebView
 * was asked to load, and screenshot saves a PNG.
 */
package ir.quavolin.android

import android.app.Activity
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command (`mvn -B test -Dtest=Launch`): starts the app the way the phone does, under
 * Robolectric, and prints what is on screen. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun start() {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        // Each provider the manifest declares is created by hand, so whatever it installs at
        // start, such as the crash handler AppTest checks, is in place before the first activity
        // opens.
        info.providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launcher is read from the manifest rather than named, so the test follows whichever
        // activity the phone would open.
        val splash = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<Activity>, launcher)
            .setup().get()
        println("splash: ${splash.findViewById<TextView>(R.id.appVersion).text}")
        screenshot(splash, "splash")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(App.SPLASH_TIME))
        println("splash finished: ${splash.isFinishing}")
        val next = shadowOf(splash).nextStartedActivity
        show(Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get(), "online")

        // With no active network, a fresh MainActivity built from the same intent should take the
        // offline path.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        show(Robolectric.buildActivity(MainActivity::class.java, next).setup().get(), "offline")
    }

    private fun show(activity: Activity, name: String) {
        // Glide decodes the loading GIF on its own threads and hands it to the main looper.
        for (i in 1..50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.findViewById<View>(R.id.frmContainerLoading).visibility != View.VISIBLE ||
                activity.findViewById<ImageView>(R.id.imgIcon)?.drawable != null) break
            Thread.sleep(100)
        }
        println("$name: loading GIF shown: ${activity.findViewById<ImageView>(R.id.imgIcon)?.drawable?.javaClass?.simpleName}")
        val visible = { id: Int -> activity.findViewById<View>(id).visibility == View.VISIBLE }
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webview))
        // The load check counts only when MAIN_ADDRESS is set, so an empty address never matches
        // an empty last URL.
        println("$name: ${activity.javaClass.simpleName} shows; header \"${activity.findViewById<TextView>(R.id.tvHeader).text}\"; " +
            "loading ${visible(R.id.frmContainerLoading)}, error ${visible(R.id.frmContainerError)}, " +
            "no internet ${visible(R.id.frmContainerNoNet)}; WebView asked to load App.MAIN_ADDRESS: " +
            "${webView.lastLoadedUrl == App.MAIN_ADDRESS && App.MAIN_ADDRESS.isNotEmpty()}, headers ${webView.lastAdditionalHttpHeaders}")
        screenshot(activity, name)
    }

    private fun screenshot(activity: Activity, name: String) {
        val root = activity.window.decorView
        // Before layout the decor view can be 0 by 0, and a bitmap that small cannot be created,
        // so each side is at least 1 pixel.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Saved under Maven's target folder, replacing any earlier file of the same name.
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/$name.png")
    }
}
