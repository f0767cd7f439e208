/*
 * Dispose handle that calls setBrightness(false) on the activity when its effect leaves
 * composition.
 */
package de.evmevex.dax

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

internal class BrightnessReset(private val act: Activity) : DisposableEffectResult {
    override fun dispose() = act.setBrightness(false)
}
