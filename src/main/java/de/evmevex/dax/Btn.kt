/*
 * Models one button's position, appearance and action, plus an optional toggle state key and
 * alternative look.
 */
package de.evmevex.dax

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

class Btn(
    val id: Int, val pos: Int, val label: String, val emoji: String, val image: ImageBitmap?,
    val color: Color, val action: Act, val stateKey: String? = null, val toggle: Boolean = false,
    val alt: Alt? = null
) {
    /**
     * True only when the action type is exactly slider.
     */
    val isSlider: Boolean get() = action.type == "slider"
}
