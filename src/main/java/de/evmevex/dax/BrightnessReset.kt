/*
 * Dispose handle that calls setBrightness(false) on the activity when its effect leaves
 * composition.
 */
package de.evmevex.dax

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class BrightnessReset(private val act: Activity) : DisposableEffectResult {
    override fun dispose() = act.setBrightness(false)
}

/** Dimmt das Fenster (true) oder gibt die Helligkeit ans System zurück (false). */
fun Activity.setBrightness(dim: Boolean) {
    window.attributes = window.attributes.apply {
        screenBrightness = if (dim) 0.05f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
    }
}
