/*
 * Stores and reads string values in one private preferences file. A save is written in the
 * background by apply, and a load falls back to the given default when the key is absent.
 */
package ir.quavolin.android

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesHelper(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    fun sharedPreferencesSave(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun sharedPreferencesLoad(key: String, default: String): String {
        return preferences.getString(key, default) ?: default
    }
}
