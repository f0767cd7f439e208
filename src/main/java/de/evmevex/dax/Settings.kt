/*
 * Keeps user preferences as Compose state backed by the private SharedPreferences file "dax". init
 * loads every value once, and each update method sets the state and writes the same key, so the UI
 * and storage stay in step. Values change only through these update methods, and calling one
 * before init throws because prefs is lateinit.
 */
package de.evmevex.dax

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object Settings {
    private lateinit var prefs: SharedPreferences

    /**
     * Until init runs, these defaults apply. tutorialDone and setupSeen read true here, but read
     * false after init when their keys are absent.
     */
    var theme by mutableStateOf("dark");        private set
    var tileStyle by mutableStateOf("gradient");private set
    var sound by mutableStateOf(false);         private set
    var pulse by mutableStateOf(true);          private set
    var keepAwake by mutableStateOf(true);      private set
    var dimSecs by mutableStateOf(0);           private set
    var rotation by mutableStateOf("profile");  private set
    var usePcTheme by mutableStateOf(true);     private set
    var tutorialDone by mutableStateOf(true);   private set
    var setupSeen by mutableStateOf(true);      private set

    fun init(ctx: Context) {
        // Repeat calls return early, so stored values are read only on the first call.
        if (::prefs.isInitialized) return
        // Using the application context avoids holding on to an activity that may be destroyed.
        prefs = ctx.applicationContext.getSharedPreferences("dax", Context.MODE_PRIVATE)
        theme = prefs.getString("theme", "dark") ?: "dark"
        tileStyle = prefs.getString("tileStyle", "gradient") ?: "gradient"
        sound = prefs.getBoolean("sound", false)
        pulse = prefs.getBoolean("pulse", true)
        keepAwake = prefs.getBoolean("keepAwake", true)
        dimSecs = prefs.getInt("dimSecs", 0)
        rotation = prefs.getString("rotation", "profile") ?: "profile"
        usePcTheme = prefs.getBoolean("usePcTheme", true)
        tutorialDone = prefs.getBoolean("tutorialDone", false)
        setupSeen = prefs.getBoolean("setupSeen", false)
    }

    /**
     * apply writes to disk asynchronously, while the state change is visible at once.
     */
    fun updateTheme(v: String) { theme = v; prefs.edit().putString("theme", v).apply() }
    fun updateTileStyle(v: String) { tileStyle = v; prefs.edit().putString("tileStyle", v).apply() }
    fun updateSound(v: Boolean) { sound = v; prefs.edit().putBoolean("sound", v).apply() }
    fun updatePulse(v: Boolean) { pulse = v; prefs.edit().putBoolean("pulse", v).apply() }
    fun updateKeepAwake(v: Boolean) { keepAwake = v; prefs.edit().putBoolean("keepAwake", v).apply() }
    fun updateDimSecs(v: Int) { dimSecs = v; prefs.edit().putInt("dimSecs", v).apply() }
    fun updatePcTheme(v: Boolean) { usePcTheme = v; prefs.edit().putBoolean("usePcTheme", v).apply() }
    fun updateTutorialDone(v: Boolean) { tutorialDone = v; prefs.edit().putBoolean("tutorialDone", v).apply() }
    fun updateSetupSeen(v: Boolean) { setupSeen = v; prefs.edit().putBoolean("setupSeen", v).apply() }
    fun updateRotation(v: String) { rotation = v; prefs.edit().putString("rotation", v).apply() }
}
