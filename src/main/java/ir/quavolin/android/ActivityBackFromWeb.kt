/*
 * Relaunches MainActivity as the root of a fresh task as soon as this activity is created, then
 * closes itself.
 */
package ir.quavolin.android

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class ActivityBackFromWeb : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backToMain()

    }

    private fun backToMain() {

      val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TASK only takes effect together with NEW_TASK, and the pair removes every activity
        // already in that task.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }
}
