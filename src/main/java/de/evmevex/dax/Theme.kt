/*
 * Resolves colours afresh on each read from the palette named by Settings.theme, falling back to
 * dark, and replaced via pcPalette whenever activePcTheme is set.
 */
package de.evmevex.dax

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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

/*
 * Holds the app's colour palettes and the small Compose widgets that draw with them. PALETTES and
 * the name lists supply the built-in themes and their labels. pcPalette builds a palette from a PC
 * theme's colour texts, filling gaps from a base palette. The composables and rttColor take their
 * colours from Theme each time they run, so a change in Theme shows up on the next recomposition.
 */
/**
 * linkedMapOf keeps insertion order, so iterating yields the palettes in the order listed here.
 */
val PALETTES = linkedMapOf(
    "dark"     to Palette(bg=Color(0xFF0B0E13), panel=Color(0xFF161B24), panel2=Color(0xFF1D2430), line=Color(0xFF2A3342), text=Color(0xFFE8ECF3), muted=Color(0xFF8A94A6), accent=Color(0xFF4F8CFF), accent2=Color(0xFF8B5CF6)),
    "midnight" to Palette(bg=Color(0xFF070B1A), panel=Color(0xFF0F1630), panel2=Color(0xFF172042), line=Color(0xFF26325F), text=Color(0xFFE6ECFF), muted=Color(0xFF8C9BC7), accent=Color(0xFF22D3EE), accent2=Color(0xFF6366F1)),
    "amoled"   to Palette(bg=Color(0xFF000000), panel=Color(0xFF0C0C0E), panel2=Color(0xFF16161A), line=Color(0xFF26262C), text=Color(0xFFF2F2F5), muted=Color(0xFF8E8E98), accent=Color(0xFF4F8CFF), accent2=Color(0xFFC026D3)),
    "lupus"    to Palette(bg=Color(0xFF07030D), panel=Color(0xFF150A24), panel2=Color(0xFF211036), line=Color(0xFF3F2166), text=Color(0xFFF7ECFF), muted=Color(0xFFAE90D1), accent=Color(0xFFEC4899), accent2=Color(0xFF8B5CF6)),
    "eddie"    to Palette(bg=Color(0xFF0E1013), panel=Color(0xFF16191E), panel2=Color(0xFF1E2229), line=Color(0xFF2C323B), text=Color(0xFFEEF0F4), muted=Color(0xFF8B93A1), accent=Color(0xFFEF4444), accent2=Color(0xFFB91C1C)),
    "light"    to Palette(bg=Color(0xFFF1F4F9), panel=Color(0xFFFFFFFF), panel2=Color(0xFFE8ECF4), line=Color(0xFFD3DAE6), text=Color(0xFF111827), muted=Color(0xFF5B6678), accent=Color(0xFF2563EB), accent2=Color(0xFF7C3AED)),
)

/**
 * Each pair is an id and its displayed label; the ids match the PALETTES keys, and Choice takes
 * such pairs as options and hands only the id to onPick.
 */
val THEME_NAMES = listOf("dark" to "Dunkel", "midnight" to "Mitternacht", "amoled" to "AMOLED", "lupus" to "Lupus", "eddie" to "Eddie", "light" to "Hell")
/**
 * The same id-to-label form as THEME_NAMES, for styles; these ids are not keys of PALETTES.
 */
val STYLE_NAMES = listOf("gradient" to "Verlauf", "flat" to "Flach", "glass" to "Glas")

/** Farbe aus einem Farbtext – oder null, wenn er nicht lesbar ist. */
internal fun hexColor(s: String): Color? = try {
    // parseColor throws on text it cannot read, and catching Throwable turns every such failure
    // into null so callers fall back to a base colour.
    Color(android.graphics.Color.parseColor(s))
} catch (_: Throwable) { null }

/** Das PC-Theme aus dem Layout, wenn es aktiv ist und in den Einstellungen genutzt wird. */
val activePcTheme: PcTheme?
    get() = Conn.layout?.theme?.takeIf { it.enabled && Settings.usePcTheme }

/** Baut aus dem PC-Theme eine Palette; fehlende Farben kommen aus base. */
internal fun pcPalette(t: PcTheme, base: Palette): Palette {
    // Each colour falls back on its own, so a PC theme may set only some colours and still yield a
    // full palette.
    val bg = hexColor(t.bg) ?: base.bg
    val panel = hexColor(t.panel) ?: base.panel
    val text = hexColor(t.text) ?: base.text
    // full is true as soon as bg, panel or text is non-empty, even if that text then fails to
    // parse. The derived colours are then blended from the resolved values: panel2 is panel moved
    // 8% toward text, line is 18% toward text, and muted is text moved 45% toward bg.
    val full = t.bg.isNotEmpty() || t.panel.isNotEmpty() || t.text.isNotEmpty()
    return Palette(
        bg = bg, panel = panel,
        panel2 = if (full) lerp(panel, text, 0.08f) else base.panel2,
        line = if (full) lerp(panel, text, 0.18f) else base.line,
        text = text, muted = if (full) lerp(text, bg, 0.45f) else base.muted,
        accent = hexColor(t.accent) ?: base.accent,
        accent2 = hexColor(t.accent2) ?: base.accent2,
    )
}

/**
 * Size is taken in sp, and bold selects SemiBold rather than Bold.
 */
@Composable
fun T(
    text: String, size: Int = 15, color: Color = Theme.text, bold: Boolean = false,
    modifier: Modifier = Modifier,
) = BasicText(
    text, modifier,
    TextStyle(color, size.sp, if (bold) FontWeight.SemiBold else FontWeight.Normal)
)

/**
 * Clip comes before background and clickable so both the fill and the click area are rounded.
 * Padding comes after clickable, so the whole padded area responds to taps.
 */
@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier.clip(RoundedCornerShape(14.dp))
            .background(Theme.gradient)
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 14.dp),
        Alignment.Center,
    ) { T(text, 16, Color.White, bold = true) }
}

/**
 * Same layout and modifier order as PrimaryButton, but drawn on panel2 with the default text
 * colour.
 */
@Composable
fun GhostButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier.clip(RoundedCornerShape(14.dp))
            .background(Theme.panel2)
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 14.dp),
        Alignment.Center,
    ) { T(text, 15) }
}

@Composable
fun Dot(color: Color, size: Int = 9) =
    Box(Modifier.size(size.dp).clip(CircleShape).background(color))

/**
 * Holds no state: a tap anywhere on the row calls onChange with the negated value, and the caller
 * must pass the new value back as on.
 */
@Composable
fun Toggle(on: Boolean, label: String, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { onChange(!on) }.height(44.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        T(label, 15)
        // The 46×26 track minus 3dp padding on each side leaves 40×20, so the 20dp knob fills the
        // height and moves between the start and end.
        Box(
            Modifier.size(46.dp, 26.dp)
                .clip(RoundedCornerShape(13.dp))
                .background(if (on) Theme.accent else Theme.line)
                .padding(3.dp),
            if (on) Alignment.CenterEnd else Alignment.CenterStart,
        ) { Box(Modifier.size(20.dp).clip(CircleShape).background(Color.White)) }
    }
}

/**
 * Compares against thresholds in order: 12 ms gives ok, 15 gives warn, 40 or more gives bad, and 0
 * or below gives muted.
 */
fun rttColor(ms: Double) = when {
    ms <= 0 -> Theme.muted
    ms < 15 -> Theme.ok
    ms < 40 -> Theme.warn
    else -> Theme.bad
}

@Composable
fun Choice(label: String, options: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        T(label, 13, Theme.muted)
        Spacer(Modifier.height(6.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for ((id, name) in options) {
                // Matching is by id, so if selected matches no option, no chip is highlighted.
                val on = id == selected
                Box(
                    Modifier.clip(RoundedCornerShape(12.dp))
                        .background(if (on) Theme.accent else Theme.panel2)
                        .clickable { onPick(id) }
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                ) { T(name, 14, if (on) Color.White else Theme.text, bold = on) }
            }
        }
    }
}
