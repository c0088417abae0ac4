/*
 * Checks the splash screen under Robolectric. It must show the version, fill App.MAIN_ADDRESS by
 * decrypting, and after App.SPLASH_TIME of main-looper time start MainActivity and finish. The
 * file also checks the encrypt, decrypt and fixKey helpers.
 */
package ir.quavolin.android

import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ActivitySplashTest {

    @Test
    fun splashShowsVersionDecryptsAddressThenOpensMain() {
        // Emptied first, so the later non-empty check proves that the splash filled it.
        App.MAIN_ADDRESS = ""
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        assertEquals(" Version: 1.3.2", splash.findViewById<TextView>(R.id.appVersion).text.toString())
        assertTrue(App.MAIN_ADDRESS.isNotEmpty())
        assertFalse(splash.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(App.SPLASH_TIME))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun encryptThenDecryptGivesTheTextBack() {
        // Non-ASCII letters and a query string check that the round trip keeps every character.
        val text = "https://example.org/صفحه?id=42"
        val encrypted = ActivitySplash.encrypt(text)
        assertNotEquals(text, encrypted)
        assertEquals(text, ActivitySplash.decrypt(encrypted))
    }

    @Test
    fun fixKeyPadsToTheNextAesSizeOrCuts() {
        // Shorter keys are padded with '0' up to 16, 24 or 32 characters: 3 becomes 16, 16 becomes
        // 24 and 27 becomes 32, and anything past 32 is cut.
        assertEquals("key0000000000000", ActivitySplash.fixKey("key"))
        assertEquals("k".repeat(16) + "00000000", ActivitySplash.fixKey("k".repeat(16)))
        assertEquals("k".repeat(27) + "00000", ActivitySplash.fixKey("k".repeat(27)))
        assertEquals("k".repeat(32), ActivitySplash.fixKey("k".repeat(32) + "extra"))
    }
}
