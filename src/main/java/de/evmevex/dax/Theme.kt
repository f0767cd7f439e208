/*
 * Resolves colours afresh on each read from the palette named by Settings.theme, falling back to
 * dark, and replaced via pcPalette whenever activePcTheme is set.
 */
package de.evmevex.dax

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object Theme {
    private val p: Palette get() =
        (PALETTES[Settings.theme] ?: PALETTES.getValue("dark")).let { base ->
            // Setzt der PC ein Theme, wird dessen Palette verwendet.
            activePcTheme?.let { pcPalette(it, base) } ?: base
        }

    val bg get() = p.bg
    val panel get() = p.panel
    val panel2 get() = p.panel2
    val line get() = p.line
    val text get() = p.text
    val muted get() = p.muted
    val accent get() = p.accent
    val accent2 get() = p.accent2

    // Ampelfarben
    val ok = Color(0xFF34D399)
    val warn = Color(0xFFFBBF24)
    val bad = Color(0xFFF87171)

    /** Diagonaler Akzentverlauf. */
    val gradient: Brush get() = Brush.linearGradient(listOf(p.accent, p.accent2))
}
