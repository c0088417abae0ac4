/*
 * Passes calls from the page's JavaScript to three callbacks of the hosting activity. getVersion
 * runs its callback on the calling thread, while the other two are posted to the main looper.
 */
package ir.quavolin.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * Added to the WebView as "app". The page calls these methods on a background thread, so whatever
 * touches views is posted to the main thread.
 */
class WebViewJavaScriptInterfaceForCache(
    private val context: Context,
    private val onShowVersionInfo: () -> Unit,
    private val onShowConnectionError: () -> Unit
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    /** The page asks for the app version; it gets it back through set_android_version(v). */
    @JavascriptInterface
    fun getVersion() {
        onShowVersionInfo()
    }

    @JavascriptInterface
    fun showConnectionError() {
        mainHandler.post { onShowConnectionError() }
    }

    /** Clears the cache and restarts the app at the splash. */
    @JavascriptInterface
    fun clearCache() {
        // The context must be a MainActivity, or the cast throws when the posted task runs.
        mainHandler.post { (context as MainActivity).clearCacheAndRestart() }
    }
}
