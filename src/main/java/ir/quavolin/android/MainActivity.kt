/*
 * Hosts the site at MAIN_ADDRESS in a WebView and surrounds it with native loading, error and
 * no-network overlays, file upload, downloads and a double-press exit. onCreate builds the overlay
 * fragments, the WebView settings and both clients before the first load. Every link then passes
 * through shouldOverrideUrlLoading, which sends some schemes and hosts to other apps, media files
 * to DownloadManager and everything else back into the WebView with the custom headers. Uploads
 * run from onShowFileChooser through openFileChooser to onActivityResult, which share
 * filePathCallback and cameraPhotoPath. The show methods dereference the fragments with !!, so
 * onCreate must create the fragments before any of them runs.
 */
package ir.quavolin.android

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.format.DateUtils
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat
import com.google.android.material.snackbar.Snackbar
import ir.quavolin.android.App.Companion.MAIN_ADDRESS
import ir.quavolin.android.App.Companion.MAIN_ADDRESS_HASH
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Last URL seen by shouldOverrideUrlLoading; onBackPressed compares it with MAIN_ADDRESS to
     * decide between going back in history and starting the exit sequence. Pages reached by goBack
     * or reload do not update it.
     */
    var currentURL: String = ""
    private lateinit var webview: WebView
    private lateinit var imgRefresh: ImageView
    private lateinit var imgBack: ImageView
    private lateinit var tvHeader: TextView
    private lateinit var snack: Snackbar
    /**
     * Set as a side effect of every checkInternet call, so it holds the result of the latest
     * check, not a live value.
     */
    var isOnline: Boolean = true
    var defaultUserAgent: String = ""
    /**
     * Request code passed to startActivityForResult in openFileChooser; onActivityResult only
     * handles results carrying this same value.
     */
    private val fileChooserRequestCode = 100
    private var fragmentError: FragmentError? = null
    private var fragmentNoNet: FragmentNoInternet? = null
    private var dialogLoading: DialogLoading? = null
    /**
     * True during the App.EXIT_INTERVAL window after the first back press with no history left; a
     * second press inside that window finishes the activity.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * A "file:" URI string for the photo file the camera writes to; onActivityResult returns it
     * when the camera result carries no data.
     */
    private var cameraPhotoPath: String? = null
    /**
     * Pending WebView upload callback, kept from onShowFileChooser until onActivityResult answers
     * it and sets it back to null.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private val PERMISSION_REQUEST_CODE = 1
    private val NOTIFICATION_REQUEST_PERMISSIONS = 4

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape gives the page the whole screen by hiding the system bars, and portrait shows
        // them again; other orientation values change nothing.
        when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                hideStatusBarAndNavigationBar()
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                showStatusBarAndNavigationBar()
            }
        }
    }

    private fun hideStatusBarAndNavigationBar() {
        // On API 30 and later the insets controller hides both bar types, and the swipe behavior
        // lets the user pull them back for a moment without leaving full screen. Older versions
        // only have FLAG_FULLSCREEN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let { controller ->
                controller.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                controller.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
    }

    private fun showStatusBarAndNavigationBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let { controller ->
                controller.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            }
        } else {
            @Suppress("DEPRECATION")
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forces the light theme whatever the system night-mode setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        setContentView(R.layout.activity_main)
        webview = findViewById(R.id.webview)
        imgRefresh = findViewById(R.id.imgRefresh)
        imgBack = findViewById(R.id.imgBack)
        tvHeader = findViewById(R.id.tvHeader)
        webview.isHorizontalScrollBarEnabled = false
        webview.settings.useWideViewPort = true
        webview.settings.loadWithOverviewMode = true
        webview.settings.javaScriptEnabled = true
        // Consumes only events with two or more pointers, so pinch gestures never reach the
        // WebView while single-finger taps and scrolls pass through. This works together with the
        // zoom settings turned off below.
        webview.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                val pointerCount = event?.pointerCount ?: 0
                return pointerCount > 1
            }
        })
        imgRefresh.setOnClickListener {
            webview.reload()

        }
        // A long press deletes cache entries not modified in the last 100 days before reloading; a
        // short press only reloads. Returning true marks the long click as handled, so no click
        // follows it.
        imgRefresh.setOnLongClickListener {
            clearCache(this, 100)
            webview.reload()
            true
        }
        imgBack.setOnClickListener {
            onBackPressed()
        }
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptThirdPartyCookies(webview, true)
        // The three overlays are created once here, before the first showFrgLoading, showFrgError
        // or showFrgNoNet call, because those methods use the fields with !!.
        if (fragmentError == null)
            fragmentError = FragmentError.newInstance(object : FragmentError.Interaction {
                override fun onTry() {
                    hideFrgError()
                    showFrgLoading()
                    // MAIN_ADDRESS is filled lazily from ActivitySplash.decrypt(MAIN_ADDRESS_HASH)
                    // the first time it is needed, and the same check appears in onCreate and
                    // loadWebView.
                    if (MAIN_ADDRESS.isEmpty()){
                        MAIN_ADDRESS = ActivitySplash.decrypt(MAIN_ADDRESS_HASH)
                    }

                    webview.loadUrl(MAIN_ADDRESS,getCustomHeaders())
                }
            })

        if (fragmentNoNet == null) {
            fragmentNoNet = FragmentNoInternet.newInstance(object : FragmentNoInternet.Interaction {
                override fun onTry() {
                    // When the network is back, the loading overlay shows at once and the
                    // no-network overlay is removed after 800 ms. A WebView that never loaded
                    // anything (url is null) loads the main address, and any other WebView reloads
                    // its current page.
                    if (checkInternet()) {
                        Handler(Looper.getMainLooper()).postDelayed({
                            hideFrgNoNet()
                            if (webview.url == null) loadWebView() else webview.reload()
                        }, 800)
                        showFrgLoading()
                    } else {
                        showFrgNoNet()
                    }
                }
            })
        }

        if (dialogLoading == null)
            dialogLoading = DialogLoading.newInstance(object : DialogLoading.Interaction {
                // Cancelling the loading overlay only removes it and shows the WebView; any page
                // load in progress keeps going.
                override fun onCancel() {
                    hideFrgLoading()
                }
            })

        webview.settings.builtInZoomControls = false
        webview.settings.setSupportZoom(false)
        // First load. It sends the custom headers and starts with only the loading overlay
        // visible, or shows the no-network overlay when no network is connected.
        if (checkInternet()) {
            hideFrgError()
            hideNoNet()
            showFrgLoading()
            if (MAIN_ADDRESS.isEmpty()) {
                MAIN_ADDRESS = ActivitySplash.decrypt(MAIN_ADDRESS_HASH)
            }
            webview.loadUrl(MAIN_ADDRESS,getCustomHeaders())

        } else {
            showFrgNoNet()
        }
        // Asks for camera and external-storage write access every time the activity is created,
        // with PERMISSION_REQUEST_CODE. The result is not read anywhere in this class.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ), PERMISSION_REQUEST_CODE
        )
        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webview.settings.setDomStorageEnabled(true)
        webview.settings.setSupportZoom(false)
        webview.settings.allowFileAccess = true
        webview.settings.pluginState = WebSettings.PluginState.ON
        webview.settings.setLoadsImagesAutomatically(true)
        webview.settings.setAllowContentAccess(true)
        webview.settings.javaScriptEnabled = true
        webview.settings.saveFormData = true
        // Exposes the object to page scripts as window.app. The two lambdas let page scripts make
        // the activity send back the version name or show the no-network overlay.
        webview.addJavascriptInterface(WebViewJavaScriptInterfaceForCache(
                this@MainActivity,
                { onShowVersionInfo() },
                { onShowConnectionError() }
        ), "app")
        webview.settings.allowFileAccess = true
        webview.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        // The WebView's back/forward history is restored from the saved state after the main
        // address load has already been started above.
        if (savedInstanceState != null) {
            webview.restoreState(savedInstanceState)
        }

        webview.settings.loadWithOverviewMode = true
        webview.settings.useWideViewPort = true

        webview.setWebChromeClient(object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Stores the WebView's callback so onActivityResult can deliver the chosen URIs.
                // Returning true tells the WebView this activity will answer the callback.
                this@MainActivity.filePathCallback = filePathCallback
                openFileChooser()


                return true
            }

            override fun onJsConfirm(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                // Page confirm() calls become a native dialog that cannot be cancelled, so the
                // user must tap a button and exactly one of confirm or cancel reaches the script.
                // Returning true tells the WebView not to show its own dialog.
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton("تایید") { _, _ ->
                        result?.confirm()
                    }
                    .setNegativeButton("بازگشت") { _, _ ->
                        result?.cancel()
                    }
                    .setCancelable(false)
                    .show()
                return true
            }

            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                // alert() is handled the same way as confirm(): a non-cancellable native dialog,
                // with the positive button confirming and the negative button cancelling.
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton("تایید") { _, _ ->
                        result?.confirm()
                    }
                    .setNegativeButton("بازگشت") { _, _ ->
                        result?.cancel()
                    }
                    .setCancelable(false)
                    .show()
                return true
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Grant the requested resources, the camera among them if asked for
                if (!isMainAddressOrigin(request.origin)) {
                    request.deny()
                    return
                }
                request.grant(request.resources)
            }
        })


        webview.settings.databaseEnabled = true
        webview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                currentURL = url
                // A URL containing defaultwebpage.cgi clears the whole cache (numDays 0 deletes
                // every entry last modified before now) and swaps the page for the error overlay.
                if (url.contains("defaultwebpage.cgi")) {
                    clearCache(this@MainActivity, 0)
                    showFrgError()
                } else if (url.startsWith("tel:") ||
                    url.startsWith("t.me/:") ||
                    url.startsWith("sms:") ||
                    url.contains("instagram://") ||
                    url.contains("tg://") ||
                    url.contains("whatsapp://") ||
                    url.contains("instagram.com") ||
                    url.contains("maps.google.com") ||
                    url.contains("whatsapp")
                ) {
                    // Listed schemes and hosts open in whichever app handles ACTION_VIEW for them.
                    // If no app handles the URL, the exception is swallowed and the WebView stays
                    // on its current page.
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // No app on the device opens this link
                    }
                } else {
                    if (checkInternet()) {
                        // URLs ending in one of these media or subtitle extensions are saved
                        // through DownloadManager instead of being shown. A URL with a query
                        // string after the extension, such as a.mp4?x=1, does not match and loads
                        // in the WebView.
                        if (url.endsWith(".mp4")|| url.endsWith(".vtt") || url.endsWith(".srt") || url.endsWith(
                                ".ass") || url.endsWith(".mkv") || url.endsWith(".mp3") || url.endsWith(
                                ".m4v")) {
                            downloadFile(url)
                            return true
                        }
                        hideFrgError()
                        hideNoNet()
                        showFrgLoading()
                        // Reloading through loadUrl, instead of returning false, lets every in-app
                        // navigation carry the app and fcm headers.
                        view.loadUrl(url,getCustomHeaders())
                    } else {
                        showFrgNoNet()
                    }
                }
                // Always true, so the WebView never follows a link by itself; every path above
                // either loads the URL explicitly, hands it off or drops it.
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                hideFrgLoading()
                // The native header shows the finished page's title; a null view leaves setText a
                // null value.
                tvHeader.setText(view?.title)
            }


            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showFrgLoading()
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                // A failed load shows the error overlay while a network is connected, and the
                // no-network overlay otherwise.
                if (checkInternet()) {
                    showFrgError()
                } else {
                    showFrgNoNet()
                }
            }

        }
        // Downloads the page starts itself, as opposed to the extension matches in
        // shouldOverrideUrlLoading, are passed to another app through ACTION_VIEW on the raw URL.
        webview.setDownloadListener { url, _, _, _, _ ->
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        }

    }

    /**
     * Queues the URL with the system DownloadManager and saves it in the public Downloads folder
     * under the URL's last path segment. For a URL ending in /clip.v2.mp4 the file is clip.v2.mp4
     * and the title suffix is clip.v2, because substringBeforeLast drops only the final extension.
     * The notification stays visible after the download completes.
     */
    fun downloadFile(url: String) {
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(
                "در حال دانلود " +
                        url.substringAfterLast("/")
                            .substringBeforeLast(".")
            )
            .setDescription("دانلود در حال انجام است.")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, url.substringAfterLast("/"))

        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.enqueue(request)
    }
    /**
     * Same steps as the initial load in onCreate; the no-network retry calls it when the WebView
     * has never loaded a URL.
     */
    private fun loadWebView() {
        if (checkInternet()) {
            hideFrgError()
            hideNoNet()
            showFrgLoading()
            if (MAIN_ADDRESS.isEmpty()) {
                MAIN_ADDRESS = ActivitySplash.decrypt(MAIN_ADDRESS_HASH)
            }
            webview.loadUrl(MAIN_ADDRESS,getCustomHeaders())
        } else {
            showFrgNoNet()
        }
    }

    private fun onShowConnectionError() {
        // Show the connection error form.
        showFrgNoNet()
    }

    /**
     * results stays null when the user cancels or the camera path was never set, and
     * onReceiveValue(null) tells the WebView the chooser closed without files. Clearing the
     * callback afterwards means it is answered only once.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == fileChooserRequestCode) {
            var results: Array<Uri>? = null
            if (resultCode == Activity.RESULT_OK) {
                // The camera writes to the EXTRA_OUTPUT file and may return no data intent, so a
                // missing data URI means the photo at cameraPhotoPath is the result. A picked file
                // arrives as intent.data instead.
                if (intent == null || intent.data == null) {
                    if (cameraPhotoPath != null) {
                        results = arrayOf(Uri.parse(cameraPhotoPath))
                    }
                } else {
                    intent.data?.let {
                        results = arrayOf(it)
                    }
                }
            }
            filePathCallback?.onReceiveValue(results)
            filePathCallback = null
        }

    }

    override fun onResume() {
        super.onResume()

        // POST_NOTIFICATIONS exists only from API 33, and while it is not granted the request
        // repeats on every resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    NOTIFICATION_PERMISSION,
                    NOTIFICATION_REQUEST_PERMISSIONS
                )

            }
        }

    }


    /**
     * Builds headers that mark the client as Android and carry the token saved under the "token"
     * preference key; an empty string is sent when no token is stored.
     */
    private fun getCustomHeaders(): Map<String, String>{
        var sp = SharedPreferencesHelper(this)
        val customHeaders = HashMap<String, String>()
        var fcm = sp.sharedPreferencesLoad("token","")
        customHeaders["app"] = "android"
        customHeaders["fcm"] = fcm
        return customHeaders
    }


    /**
     * Making the WebView visible again here pairs with showFrgLoading hiding it, so a page is only
     * shown once loading is done or the overlay is cancelled.
     */
    private fun hideFrgLoading() {
        findViewById<FrameLayout>(R.id.frmContainerLoading).visibility = View.GONE
        webview.visibility = View.VISIBLE
    }
    /**
     * Attaches the loading fragment and hides the WebView. The fragment is replaced on each call,
     * so repeated page-start events keep a single instance in the container.
     */
    private fun showFrgLoading() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.frmContainerLoading, dialogLoading!!).commit()
        findViewById<FrameLayout>(R.id.frmContainerLoading).visibility = View.VISIBLE
        webview.visibility = View.GONE
    }
    private fun hideFrgError() {
        findViewById<FrameLayout>(R.id.frmContainerError).visibility = View.GONE
    }

    private fun hideNoNet() {
        findViewById<FrameLayout>(R.id.frmContainerNoNet).visibility = View.GONE
    }

    /**
     * Builds a chooser whose main entry picks any openable image and which also offers the camera.
     * The camera writes into a file from createImageFile, shared through the FileProvider
     * authority "<package>.provider", and its path is kept in cameraPhotoPath for
     * onActivityResult. If creating the file throws, the camera intent still appears but has no
     * output file.
     */
    private fun openFileChooser() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
                takePictureIntent.putExtra("PhotoPath", cameraPhotoPath)
            } catch (ex: IOException) {
                // Error occurred while creating the File
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                cameraPhotoPath =
                    "file:" + photoFile.absolutePath
                val photoURI = FileProvider.getUriForFile(
                    applicationContext,
                    "$packageName.provider",
                    photoFile
                )
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            }
        }

        val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
        contentSelectionIntent.type = "image/*"

        val intentArray = arrayOf(takePictureIntent)
        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Select Image Source")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
        startActivityForResult(
            chooserIntent,
            fileChooserRequestCode
        )

    }

    /**
     * Names follow the pattern JPEG_yyyyMMdd_HHmmss_ plus the random digits createTempFile adds,
     * so two photos taken in the same second still get different files. They are stored in the
     * app's own external Pictures directory.
     */
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    /**
     * Besides showing the error fragment, it loads about:blank so the failed page is not left in
     * the WebView behind the overlay.
     */
    private fun showFrgError() {
        supportFragmentManager.beginTransaction().replace(
            R.id.frmContainerError, fragmentError!!
        ).commit()
        findViewById<FrameLayout>(R.id.frmContainerError).visibility = View.VISIBLE
        webview.loadUrl("about:blank")

    }

    /**
     * Leaves the WebView's content in place; only the overlay container on top of it becomes
     * visible.
     */
    private fun showFrgNoNet() {
        supportFragmentManager.beginTransaction().replace(
            R.id.frmContainerNoNet, fragmentNoNet!!
        ).commit()
        findViewById<FrameLayout>(R.id.frmContainerNoNet).visibility = View.VISIBLE
    }

    private fun hideFrgNoNet() {
        findViewById<FrameLayout>(R.id.frmContainerNoNet).visibility = View.GONE
    }


    /**
     * Goes back in WebView history unless the last intercepted URL is exactly MAIN_ADDRESS. At the
     * main page or with no history, the first press shows the exit snackbar and a second press
     * within App.EXIT_INTERVAL finishes the activity.
     */
    override fun onBackPressed() {
        if (webview.canGoBack() && currentURL != MAIN_ADDRESS) {
            showFrgLoading()
            webview.goBack()
        } else {
            if (doubleBackToExitPressedOnce) {
                overridePendingTransition(R.anim.fadein, R.anim.fadeout)
                finish()
                return
            }
            this.doubleBackToExitPressedOnce = true
            val text = getString(R.string.exit_title)
            showSnack(text)
            // The Handler resets the flag after the interval, so a later single press starts the
            // exit sequence over.
            Handler().postDelayed({ doubleBackToExitPressedOnce = false }, App.EXIT_INTERVAL)
        }
    }

    private fun showSnack(str: String) {

        // The message is wrapped in an HTML font tag to draw it in white, and the snackbar action
        // exits at once with the same fade animation as a second back press.
        snack = Snackbar.make(
            findViewById(R.id.mainLayout),
            HtmlCompat.fromHtml("<font color=\"#ffffff\">$str</font>", HtmlCompat.FROM_HTML_MODE_LEGACY),
            Snackbar.LENGTH_SHORT
        )
            .setAction(getString(R.string.backExit)) {
                snack.dismiss()
                overridePendingTransition(R.anim.fadein, R.anim.fadeout)
                finish()

            }
            .setActionTextColor(Color.parseColor("#ff0036"))
        snack.show()
    }


    /**
     * Checks only whether the active network reports a connection, not whether the site can be
     * reached.
     */
    private fun checkInternet(): Boolean {
        val cm =
            applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        isOnline =
            activeNetwork != null && activeNetwork.isConnected
        return isOnline
    }

    /**
     * Walks the directory depth first and deletes every entry last modified before now minus
     * numDays days, returning how many deletes succeeded. Children are handled before their parent
     * is tested, because a directory can only be deleted once it is empty. With numDays 100 the
     * cutoff is 8,640,000,000 ms before now; the product is a Long, so it does not overflow.
     */
    private fun clearCacheFolder(dir: File?, numDays: Int): Int {
        var deletedFiles = 0
        if (dir != null && dir.isDirectory) {
            try {
                for (child in dir.listFiles()) {
                    //first delete subdirectories recursively
                    if (child.isDirectory) {
                        deletedFiles += clearCacheFolder(child, numDays)
                    }

                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    if (child.lastModified() < Date().time - numDays * DateUtils.DAY_IN_MILLIS) {
                        if (child.delete()) {
                            deletedFiles++
                        }
                    }
                }
            } catch (e: Exception) {
                // Stop cleaning on failure and report what was deleted so far
            }

        }
        return deletedFiles
    }

    /**
     * Deletes every cache entry, starts ActivitySplash again, and finishAffinity closes this
     * activity and the others below it in the task, so the app starts over from the splash screen.
     */
    fun clearCacheAndRestart() {
        clearCache(this, 0)
        val intent = Intent(this, ActivitySplash::class.java)
        startActivity(intent)
        finishAffinity()  // Close all activities
    }
    /**
     * Called through the script interface, which runs off the main thread, so runOnUiThread is
     * needed before touching the WebView. It calls the page function set_android_version with the
     * app's version name.
     */
    private fun onShowVersionInfo() {
        runOnUiThread {
            val versionName = packageManager.getPackageInfo(
                    packageName, 0).versionName
            webview.loadUrl("javascript: set_android_version('$versionName')")
        }
    }

    /**
     * Only the app's internal cache directory is cleaned, and the count of deleted files is
     * dropped.
     */
    fun clearCache(context: Context, numDays: Int) {
        clearCacheFolder(context.cacheDir, numDays)
    }

    /**
     * Compares hosts without regard to case. If the main host is h, the origins h and a.h match
     * while xh does not, because the suffix check requires the leading dot. A missing host on
     * either side denies.
     */
    private fun isMainAddressOrigin(origin: Uri?): Boolean {
        val mainHost = Uri.parse(MAIN_ADDRESS).host
        val originHost = origin?.host
        if (mainHost.isNullOrEmpty() || originHost.isNullOrEmpty()) {
            return false
        }
        return originHost.equals(mainHost, ignoreCase = true) ||
                originHost.endsWith(".$mainHost", ignoreCase = true)
    }

    /**
     * Permission name given as a string array to requestPermissions in onResume.
     */
    private val NOTIFICATION_PERMISSION = arrayOf("android.permission.POST_NOTIFICATIONS")

}
