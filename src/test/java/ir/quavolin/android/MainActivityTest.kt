/*
 * Exercises MainActivity under Robolectric. It calls the activity's WebViewClient,
 * WebChromeClient, JavaScript bridge and buttons directly. It then checks the shadow WebView, the
 * visible containers, the started intents and the dialogs. Network state is switched through the
 * ConnectivityManager shadow, and timed behaviour is driven by running the main looper forward
 * with idleFor.
 */
package ir.quavolin.android

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These are getters, not stored values: each call reads the current controller, so a test that
     * calls start twice sees the new activity and its WebView.
     */
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.webview)
    private val shadowWebView get() = shadowOf(webView)
    private val client get() = shadowWebView.webViewClient
    private val chromeClient get() = shadowWebView.webChromeClient
    /**
     * Decrypted from the same hash, so the tests compare against the address the activity is
     * expected to load.
     */
    private val mainAddress get() = ActivitySplash.decrypt(App.MAIN_ADDRESS_HASH)

    private fun start(online: Boolean = true): MainActivity {
        // Offline is set before the activity is built, so onCreate already sees no network.
        if (!online) setOnline(false)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Drains tasks posted during creation, such as fragment commits, before the caller checks
        // the screen.
        idle()
        return activity
    }

    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    /**
     * Read once, while the emulated network is still up, so setOnline(true) can put the same
     * network back after it was cleared.
     */
    private val onlineNetwork = connectivity.activeNetworkInfo

    private fun setOnline(online: Boolean) =
        shadowOf(connectivity).setActiveNetworkInfo(if (online) onlineNetwork else null)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun nextStarted(): Intent = shadowOf(activity).nextStartedActivity

    private fun snackText() =
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /**
     * Every load is expected to send these headers. The token is whatever was saved under token,
     * and an empty string when nothing was saved, as the later tests expect.
     */
    private fun headers(token: String) = mapOf("app" to "android", "fcm" to token)

    @After
    fun tearDown() = Glide.tearDown()

    @Test
    fun mainPageLoadsOnlineWithHeadersAndShowsNoInternetOffline() {
        SharedPreferencesHelper(app).sharedPreferencesSave("token", "token-1")
        start()
        assertEquals(mainAddress, shadowWebView.lastLoadedUrl)
        assertEquals(headers("token-1"), shadowWebView.lastAdditionalHttpHeaders)
        assertFalse(visible(R.id.frmContainerNoNet))

        // The second start builds a new activity with its own WebView, so a null last URL means
        // nothing was loaded while offline.
        start(online = false)
        assertNull(shadowWebView.lastLoadedUrl)
        assertTrue(visible(R.id.frmContainerNoNet))
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.frmContainerNoNet) is FragmentNoInternet)
    }

    @Test
    fun loadingScreenShowsWhilePageLoadsAndHeaderTakesTitle() {
        start()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.frmContainerLoading) is DialogLoading)
        val icon = activity.findViewById<ImageView>(R.id.imgIcon)
        // Glide decodes the GIF on its own threads, so the main looper is drained up to 50 times,
        // with 100 ms pauses, until the icon has a drawable.
        for (i in 1..50) {
            idle()
            if (icon.drawable != null) break
            Thread.sleep(100)
        }
        assertTrue(icon.drawable is GifDrawable)

        // The client is called directly, in place of the WebView finishing the page.
        client.onPageFinished(webView, mainAddress)
        assertFalse(visible(R.id.frmContainerLoading))
        assertTrue(visible(R.id.webview))
        val header = activity.findViewById<TextView>(R.id.tvHeader).text.toString()
        assertTrue(header.isNotEmpty())
        assertEquals(webView.title, header)

        // A new page start brings the loading screen back and hides the WebView until the next
        // finish.
        client.onPageStarted(webView, mainAddress, null)
        idle()
        assertTrue(visible(R.id.frmContainerLoading))
        assertFalse(visible(R.id.webview))
    }

    @Test
    fun headerButtonsReloadClearOldCacheAndBackAsksToExit() {
        start()
        activity.findViewById<View>(R.id.imgRefresh).performClick()
        assertEquals(1, shadowWebView.reloadInvocations)

        // The cut-off lies between 99 and 101 days: old, at 101 days, is deleted, and recent, at
        // 99 days, stays.
        val day = 24 * 60 * 60 * 1000L
        val folder = File(activity.cacheDir, "folder").apply { mkdirs() }
        val old = File(folder, "old").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 101 * day) }
        val recent = File(activity.cacheDir, "recent").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 99 * day) }
        // Set after writing old, because adding a file to the folder updates the folder's own
        // time.
        folder.setLastModified(System.currentTimeMillis() - 101 * day)
        activity.findViewById<View>(R.id.imgRefresh).performLongClick()
        assertFalse(old.exists())
        assertTrue(recent.exists())
        // The long click also reloads, so with the first click there are two reloads.
        assertEquals(2, shadowWebView.reloadInvocations)

        activity.findViewById<View>(R.id.imgBack).performClick()
        idle()
        // Back in the header opens the exit snackbar, and its action finishes the activity.
        assertEquals(activity.getString(R.string.exit_title), snackText())
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_action).apply {
            assertEquals(activity.getString(R.string.backExit), text.toString())
            performClick()
        }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun plainLinkLoadsInWebViewWithHeaders() {
        start()
        client.onPageFinished(webView, mainAddress)
        // Returning true means the activity handles the link itself, here by loading it in its own
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/page"))
        idle()
        assertEquals("https://example.org/page", shadowWebView.lastLoadedUrl)
        // No token was saved in this test, so the fcm header is empty.
        assertEquals(headers(""), shadowWebView.lastAdditionalHttpHeaders)
        assertTrue(visible(R.id.frmContainerLoading))
    }

    @Test
    fun linkRoutingSendsAppLinksOutDownloadsMediaAndHandlesErrorsAndOffline() {
        start()
        // Phone and messenger links are not loaded; each becomes an ACTION_VIEW intent with the
        // link as its data.
        for (url in listOf("tel:+989120000000", "https://api.whatsapp.com/send?phone=98912", "tg://resolve?domain=x")) {
            client.shouldOverrideUrlLoading(webView, url)
            val intent = nextStarted()
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(url), intent.data)
        }
        // With checkActivities on, Robolectric throws when nothing handles an intent. The sms link
        // must still return true, so that failure does not escape the client.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:+989120000000"))
        shadowOf(app).checkActivities(false)

        // A video link goes to DownloadManager. The title is a fixed prefix plus the file name
        // without its extension, and the saved file keeps its full name.
        client.shouldOverrideUrlLoading(webView, "https://example.org/films/movie.mp4")
        val manager = activity.getSystemService(DownloadManager::class.java)
        // Only one download was queued, so the first row's id is the request made above.
        val id = manager.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        val request = shadowOf(shadowOf(manager).getRequest(id))
        assertEquals("در حال دانلود movie", request.title)
        assertEquals("movie.mp4", request.destination.lastPathSegment)

        // The file is one second old, so only a clear that removes every file, not just old ones,
        // deletes it.
        val cached = File(activity.cacheDir, "page").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 1000) }
        // This address makes the activity clear the cache, show the error screen and load
        // about:blank.
        client.shouldOverrideUrlLoading(webView, "https://example.org/defaultwebpage.cgi")
        idle()
        assertFalse(cached.exists())
        assertTrue(visible(R.id.frmContainerError))
        assertEquals("about:blank", shadowWebView.lastLoadedUrl)

        // Offline, any link shows the no-internet screen instead of being loaded.
        setOnline(false)
        client.shouldOverrideUrlLoading(webView, "https://example.org/other")
        idle()
        assertTrue(visible(R.id.frmContainerNoNet))
        assertEquals("about:blank", shadowWebView.lastLoadedUrl)
    }

    @Test
    fun errorAndNoInternetScreensAndTheirRetryButtons() {
        start()
        // An error for the main address while online brings up the error screen.
        client.onReceivedError(webView, -2, "error", mainAddress)
        idle()
        assertTrue(visible(R.id.frmContainerError))
        activity.findViewById<View>(R.id.frmContainerError).findViewById<View>(R.id.btnRetry).performClick()
        assertFalse(visible(R.id.frmContainerError))
        // Retry on the error screen loads the main address again, with the headers.
        assertEquals(mainAddress, shadowWebView.lastLoadedUrl)
        assertEquals(headers(""), shadowWebView.lastAdditionalHttpHeaders)

        setOnline(false)
        client.onReceivedError(webView, -2, "error", mainAddress)
        idle()
        assertTrue(visible(R.id.frmContainerNoNet))
        val retry = activity.findViewById<View>(R.id.frmContainerNoNet).findViewById<View>(R.id.btnRetry)
        // Still offline, so retry leaves the no-internet screen up.
        retry.performClick()
        idle()
        assertTrue(visible(R.id.frmContainerNoNet))

        setOnline(true)
        val reloads = shadowWebView.reloadInvocations
        retry.performClick()
        // Retry acts after a delay, so 800 ms of main-looper time is run before checking that it
        // hid the screen and reloaded once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertFalse(visible(R.id.frmContainerNoNet))
        assertEquals(reloads + 1, shadowWebView.reloadInvocations)

        // After an offline start nothing has been loaded, so retry must load the main address
        // itself.
        start(online = false)
        setOnline(true)
        activity.findViewById<View>(R.id.frmContainerNoNet).findViewById<View>(R.id.btnRetry).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertEquals(mainAddress, shadowWebView.lastLoadedUrl)
    }

    @Test
    fun backGoesBackInWebHistoryOffTheMainAddress() {
        start()
        // Lets the shadow report history, since no page was really loaded.
        shadowWebView.setCanGoBack(true)
        // Following a link off the main address makes back step through web history.
        client.shouldOverrideUrlLoading(webView, "https://example.org/page")
        activity.onBackPressed()
        assertEquals(1, shadowWebView.goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backOnTheMainAddressAsksThenExitsWithinTheInterval() {
        start()
        shadowWebView.setCanGoBack(true)
        // On the main address, back ignores history and asks to exit instead.
        client.shouldOverrideUrlLoading(webView, mainAddress)
        activity.onBackPressed()
        idle()
        assertEquals(0, shadowWebView.goBackInvocations)
        assertEquals(activity.getString(R.string.exit_title), snackText())
        assertFalse(activity.isFinishing)

        // After more than App.EXIT_INTERVAL the first press has expired, so this press only asks
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(App.EXIT_INTERVAL + 100))
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        // This press comes App.EXIT_INTERVAL minus 500 ms after the last one, inside the interval,
        // so the activity finishes with the fade animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(App.EXIT_INTERVAL - 500))
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(R.anim.fadein, shadowOf(activity).pendingTransitionEnterAnimationResourceId)
        assertEquals(R.anim.fadeout, shadowOf(activity).pendingTransitionExitAnimationResourceId)
    }

    /**
     * Filled by the callback passed to onShowFileChooser; null after an answer means the page
     * received no files.
     */
    private var chosen: Array<Uri>? = null
    private var chooserAnswered = false

    private fun openChooser(): Intent {
        // Reset so that a test can tell a null answer from no answer at all.
        chooserAnswered = false
        chromeClient!!.onShowFileChooser(webView, ValueCallback { chosen = it; chooserAnswered = true }, null)
        // The chooser is started for a result, which receiveResult answers later.
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun fileChooserOffersCameraAndPickerAndReturnsTheCameraPhoto() {
        start()
        val camera = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "camera.app.Camera" }
        }
        // Registering a camera app makes the activity add a take-picture intent to the chooser.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val chooser = openChooser()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val picker = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/*", picker.type)
        @Suppress("DEPRECATION")
        val takePicture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        @Suppress("DEPRECATION")
        val output = takePicture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The photo target is a content uri from the app's own provider, whose authority is the
        // package name plus .provider.
        assertEquals("${activity.packageName}.provider", output.authority)

        // A result with no data is taken as the camera photo. It is returned as a file uri whose
        // name matches the output uri's last segment.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        val photo = chosen!!.single()
        assertEquals("file", photo.scheme)
        assertEquals(output.lastPathSegment, File(photo.path!!).name)
    }

    @Test
    fun fileChooserResultsForPickedImageAndCancel() {
        start()
        var chooser = openChooser()
        val picked = Uri.parse("content://media/external/images/1")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), chosen)

        chooser = openChooser()
        // Cancelling still answers the page, with null, so its file input is not left waiting.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertTrue(chooserAnswered)
        assertNull(chosen)
    }

    @Test
    fun jsAlertAndConfirmAskWithConfirmAndCancel() {
        start()
        // Both handlers must return true, showing that the activity shows its own dialog, and must
        // end the JsResult through that dialog's buttons.
        for (ask in listOf(chromeClient!!::onJsAlert, chromeClient!!::onJsConfirm)) {
            // The receiver runs when the result completes, and the assertion inside checks that it
            // completed as confirmed.
            val confirmed = JsResult { assertTrue(it.result) }
            assertTrue(ask(webView, mainAddress, "پیام", confirmed))
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("پیام", shadowOf(dialog).message.toString())
            assertEquals("تایید", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            // wasCancelled being false shows that the positive button confirmed the result.
            assertFalse(shadowOf(confirmed).wasCancelled())

            val cancelled = JsResult { }
            ask(webView, mainAddress, "پیام", cancelled)
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).apply {
                assertEquals("بازگشت", text.toString())
                performClick()
            }
            idle()
            // The negative button cancels the JsResult.
            assertTrue(shadowOf(cancelled).wasCancelled())
        }
    }

    @Test
    fun webPermissionsGoOnlyToTheMainHostAndItsSubdomains() {
        start()
        val host = Uri.parse(mainAddress).host!!
        // The exact host and a dot-separated subdomain are granted. A host that only ends with the
        // same letters, and an unrelated host, are denied.
        val answers = listOf("https://$host/", "https://media.$host/", "https://other$host/", "https://example.org/").map { origin ->
            var granted: Boolean? = null
            chromeClient!!.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
                // check fails the test if the activity answers the same request twice.
                override fun grant(resources: Array<String>) { check(granted == null); granted = true }
                override fun deny() { check(granted == null); granted = false }
            })
            granted
        }
        assertEquals(listOf(true, true, false, false), answers)
    }

    @Test
    fun javaScriptBridgeAnswersVersionShowsNoInternetAndClearsCache() {
        start()
        val bridge = shadowWebView.getJavascriptInterface("app") as WebViewJavaScriptInterfaceForCache
        // Called on the test thread, where the page would call it from a background thread.
        bridge.getVersion()
        idle()
        assertEquals("javascript: set_android_version('1.3.2')", shadowWebView.lastLoadedUrl)

        // Posted to the main looper, so idle runs it before the check.
        bridge.showConnectionError()
        idle()
        assertTrue(visible(R.id.frmContainerNoNet))

        val cached = File(activity.cacheDir, "page").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 1000) }
        // Deletes even a one-second-old file, then starts the splash and finishes this activity.
        bridge.clearCache()
        idle()
        assertFalse(cached.exists())
        assertEquals(ActivitySplash::class.java.name, nextStarted().component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun browserLinkOpensMainActivityAlone() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("quavolin://open")).addCategory(Intent.CATEGORY_BROWSABLE)
        // The manifest routes this browsable link to ActivityBackFromWeb, which starts
        // MainActivity and finishes itself.
        val resolved = app.packageManager.resolveActivity(link, 0)!!
        assertEquals(ActivityBackFromWeb::class.java.name, resolved.activityInfo.name)
        val back = Robolectric.buildActivity(ActivityBackFromWeb::class.java, link).setup().get()
        val main = shadowOf(back).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // CLEAR_TASK together with NEW_TASK removes the activities already in the task, so only
        // MainActivity remains.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, main.flags)
        assertTrue(back.isFinishing)
    }

    @Test
    fun landscapeHidesSystemBarsAndPortraitShowsThem() {
        start()
        val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
        val insets = activity.window.insetsController!!
        // Getting the same activity instance after the change shows that the activity handles
        // orientation itself instead of being recreated.
        controller.configurationChange(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertSame(activity, controller.get())
        // Zero means neither the status bars nor the navigation bars are requested visible; a
        // swipe brings them back for a moment.
        assertEquals(0, insets.requestedVisibleTypes and bars)
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.systemBarsBehavior)
        controller.configurationChange(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        assertEquals(bars, insets.requestedVisibleTypes and bars)
    }

    @Test
    fun asksCameraAndStorageAtStartAndNotificationsOnResume() {
        // Only create runs here, so the first permission request can be checked before resume asks
        // for notifications.
        controller = Robolectric.buildActivity(MainActivity::class.java).create()
        var asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions)
        controller.start().resume()
        asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)
    }

    @Test
    fun pageDownloadGoesToAnOutsideApp() {
        start()
        // A download started by the page is handed to another app as ACTION_VIEW on the file's
        // url.
        shadowWebView.downloadListener.onDownloadStart("https://example.org/file.pdf", "agent", "", "application/pdf", 10)
        val intent = nextStarted()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://example.org/file.pdf"), intent.data)
    }
}
