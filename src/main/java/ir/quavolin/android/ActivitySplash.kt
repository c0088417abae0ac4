/*
 * Shows the splash screen with the installed version name, decodes the app's main address from an
 * AES-encrypted Base64 constant, and hands over to MainActivity after a fixed delay. Encryption
 * and decryption share one key built by fixKey from a fixed literal, so text made by encrypt is
 * what decrypt expects. The decoded address is written into App.MAIN_ADDRESS before openMain runs,
 * so it is already set when MainActivity starts.
 */
package ir.quavolin.android

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import java.net.URL

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.json.JSONObject

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.Security

class ActivitySplash : AppCompatActivity() {

    companion object {
        /**
         * Base64-decodes the input, then AES-decrypts it in ECB mode with PKCS5 padding through
         * Bouncy Castle, which is registered first; Security.addProvider ignores a provider that
         * is already installed. A wrong key or corrupted text fails with a padding or block-size
         * exception, and malformed Base64 throws IllegalArgumentException.
         */
        fun decrypt(data: String): String {
            val ky = fixKey("just_sample_KEY_for_decrypt")
            Security.addProvider(BouncyCastleProvider())
            val secretKey = SecretKeySpec(ky.toByteArray(), "AES")
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "BC") // Ensure Bouncy Castle is the provider
            cipher.init(Cipher.DECRYPT_MODE, secretKey)
            val decryptedBytes = cipher.doFinal(Base64.decode(data, Base64.DEFAULT))
            return String(decryptedBytes)
        }

        @Throws(
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
        )
        /**
         * Mirrors decrypt with the same padded key and transformation, but takes the cipher from
         * whichever provider offers it by default. The Base64.DEFAULT output contains line breaks,
         * which decrypt's DEFAULT decoding accepts.
         */
        fun encrypt(data: String): String {
            val secretKey = SecretKeySpec(fixKey("just_sample_KEY_for_decrypt").toByteArray(), "AES")
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            val encryptedBytes = cipher.doFinal(data.toByteArray())
            return Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
        }


        /**
         * Pads the key with '0' up to the next valid AES length of 16, 24 or 32, or cuts it to 32.
         * For example, a 20-character key becomes 24 characters and a 40-character key keeps only
         * its first 32. Lengths are counted in characters, so a key with multibyte characters can
         * yield a byte array of a different size.
         */
        fun fixKey(key: String): String {

            return when {
                key.length < 16 -> key.padEnd(16, '0') // 128 bit
                key.length < 24 -> key.padEnd(24, '0') // 192 bit
                key.length < 32 -> key.padEnd(32, '0') // 256 bit
                else -> key.substring(0, 32) // Truncate if the key is too long
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forces light mode for the whole app and is set before the layout is inflated.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        setContentView(R.layout.activity_splash)


        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName
            findViewById<TextView>(R.id.appVersion).setText(" Version: $version")
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // Runs on the main thread outside the try above, so a decryption exception propagates out
        // of onCreate. It must finish before openMain schedules the switch.
        App.MAIN_ADDRESS = decrypt(App.MAIN_ADDRESS_HASH)
        openMain()
    }

    fun openMain() {
        // Waits SPLASH_TIME (3000 ms) on the main looper, then starts MainActivity and finishes
        // the splash so Back does not return to it.
        Handler(Looper.getMainLooper()).postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }, App.SPLASH_TIME)
    }


    private fun fetchEncryptedUrl(onResult: (String) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = "https://raw.githubusercontent.com/example-user/json_config/refs/heads/main/config.json"
                val response = URL(url).readText()
                val jsonObject = JSONObject(response)
                val encryptedUrl = jsonObject.getString("encrypted_url")
                withContext(Dispatchers.Main) {
                    onResult(encryptedUrl)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    onResult("Error: ${e.message}")
                }
            }
        }
    }

}
