package de.evmevex.dax

import androidx.compose.ui.graphics.Color

/** Farbsatz der Oberfläche. */
class Palette(
    val bg: Color, val panel: Color, val panel2: Color, val line: Color, val text: Color,
    val muted: Color, val accent: Color, val accent2: Color,
)
