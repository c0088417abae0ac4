/*
 * Sets up process-wide state before any screen runs. It keeps the application context and a custom
 * typeface in static fields, swaps that typeface into Typeface.MONOSPACE, and configures the crash
 * screen. Firebase analytics and messaging start only when a network is connected and Google Play
 * services report success; the messaging token is then saved to shared preferences and the device
 * subscribes to the "general" topic. The companion holds the encrypted address that ActivitySplash
 * decodes into MAIN_ADDRESS.
 */
package ir.quavolin.android

import android.app.Application
import android.content.Context
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.provider.Settings
import android.util.Log

import androidx.multidex.MultiDex

import cat.ereza.customactivityoncrash.config.CaocConfig

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        typeFaceRegular = Typeface.createFromAsset(assets, "vazir.ttf")
        // This must follow the asset load, because replaceFont writes typeFaceRegular into the
        // system field.
        replaceFont()

        val android_id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        val cm = applicationContext.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        // activeNetworkInfo is null when there is no network, and that counts as offline.
        val isConnected = activeNetwork != null && activeNetwork.isConnected

        CaocConfig.Builder.create()
            .backgroundMode(CaocConfig.BACKGROUND_MODE_SILENT)
            .showErrorDetails(true)
            .showRestartButton(true)
            .logErrorOnRestart(true)
            .trackActivities(true)
            .minTimeBetweenCrashesMs(2000)
            .apply()

        // If either check fails, Firebase setup is skipped for this process, and nothing here
        // retries it later.
        if ( isConnected&& isGooglePlayServicesAvailable()) {



            try {
                //Firebase and cloud message
                FirebaseApp.initializeApp(applicationContext)
                val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
                firebaseAnalytics.setUserId(android_id)

                FirebaseMessaging.getInstance().setAutoInitEnabled(true)
                // The token arrives asynchronously, so errors inside this listener are not caught
                // by the surrounding try. A failed task is only logged, and a successful one is
                // saved under "token".
                FirebaseMessaging.getInstance().token
                    .addOnCompleteListener(OnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            Log.e("test", task.exception?.message.toString())

                            return@OnCompleteListener
                        }
                        // Get new FCM registration token
                        val token = task.result
                        val myPreference = SharedPreferencesHelper(applicationContext)
                        myPreference.sharedPreferencesSave("token", token!!)
                        Log.e("test", token)
                    })
                FirebaseMessaging.getInstance().subscribeToTopic("general")
                    .addOnSuccessListener { }
            } catch (e: Exception) {
                e.printStackTrace()
            }


        }
    }

    private fun isGooglePlayServicesAvailable(): Boolean {
        val googleApiAvailability: GoogleApiAvailability =
            GoogleApiAvailability.getInstance()
        val status: Int =
            googleApiAvailability.isGooglePlayServicesAvailable(applicationContext)
        return status == ConnectionResult.SUCCESS
    }

    private fun replaceFont() {
        // Overwrites the static Typeface.MONOSPACE through reflection, so every view using the
        // monospace family draws with the loaded font.
        val monospaceField = Typeface::class.java.getDeclaredField("MONOSPACE")
        monospaceField.isAccessible = true
        monospaceField[null] = typeFaceRegular
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // This runs in attachBaseContext so that classes from secondary dex files can be loaded
        // before onCreate.
        MultiDex.install(this)
    }

    companion object {

        const val CURRENT_VERSION = 132
        /**
         * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var context: Context

        lateinit var typeFaceRegular: Typeface //vazir.ttf

        var MAIN_ADDRESS_HASH = "Q2F9evH0DS4k5h4Zi7UnWcD7atI0V0H4fWKCiG29+OsiysbgcwyGNlYj9G+wqA8n"
        var MAIN_ADDRESS = ""

        const val SPLASH_TIME: Long = 3000
        const val EXIT_INTERVAL: Long = 1500
    }
}
