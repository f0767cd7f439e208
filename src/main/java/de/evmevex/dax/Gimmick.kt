/*
 * Draws vector logos, a painted backdrop and a 12.5-second animated wolf scene entirely with
 * Compose Canvas paths, and shows an overlay that asks for confirmation before a link is opened.
 * The logos are defined in fixed design grids of 100 and 120 units, and a factor k scales them
 * into the target rectangle. WolfScene turns a single 0..1 Animatable into seconds t. drawScene
 * maps a logical 400×225 stage onto the screen and derives its fade, typing, howl and glow
 * envelopes from t with ease. The helpers facets, cube/face and keyboard3d are stateless draw
 * functions. Fixed Random seeds make stars and brush strokes land in the same place on every
 * frame.
 */
package de.evmevex.dax

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

// ---- Szene-Timing (logische Auflösung 400×225) ----
private const val TOTAL_S = 12.5f

// ---- Wolfskopf als Polygon im 100×100-Raster ----
private val WOLF_HEAD = floatArrayOf(
    12f,4f, 34f,28f, 50f,24f, 66f,28f, 88f,4f, 92f,40f,
    84f,62f, 64f,78f, 56f,96f, 50f,100f, 44f,96f, 36f,78f,
    16f,62f, 8f,40f
)

// Smoothstep auf [0, 1] begrenzt
private fun ease(x: Float): Float { val t = x.coerceIn(0f, 1f); return t * t * (3f - 2f * t) }
/**
 * Linear interpolation without clamping: t = 0 gives a, t = 1 gives b, and other values
 * extrapolate. Example: mix(24, -28, 0.5) = -2.
 */
private fun mix(a: Float, b: Float, t: Float) = a + (b - a) * t

// ===== Logos (reines Canvas-Path) =====

private fun DrawScope.poly(pts: FloatArray, ox: Float, oy: Float, s: Float): Path {
    // Builds a closed polygon from interleaved x,y pairs. Each point is scaled by s and then
    // shifted by (ox, oy), so the array stays in design units. A trailing odd value is ignored
    // because n rounds down.
    val p = Path()
    val n = pts.size / 2
    for (i in 0 until n) {
        // The scene calls this with s = 1 for shapes that are already in local coordinates.
        val x = ox + pts[i * 2] * s; val y = oy + pts[i * 2 + 1] * s
        if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
    }
    p.close()
    return p
}

// Wolfskopf, s = Kantenlänge des Quadrats; Augen und Nase in der Detailfarbe
fun DrawScope.wolfHead(topLeft: Offset, s: Float, color: Color, detail: Color) {
    // k converts the 100-unit grid to pixels. With s = 76, k = 0.76, so grid point (50,100) lands
    // at topLeft + (38, 76).
    val k = s / 100f
    // Eyes and nose are drawn after the head outline so they sit on top of it; reversing the order
    // would hide them.
    drawPath(poly(WOLF_HEAD, topLeft.x, topLeft.y, k), color)
    drawPath(poly(floatArrayOf(30f,48f, 44f,52f, 32f,56f), topLeft.x, topLeft.y, k), detail)
    drawPath(poly(floatArrayOf(70f,48f, 56f,52f, 68f,56f), topLeft.x, topLeft.y, k), detail)
    drawPath(poly(floatArrayOf(43f,88f, 57f,88f, 50f,98f), topLeft.x, topLeft.y, k), detail)
}

// Tastatur und Maus mit Hand im 120er-Raster, w = Breite
fun DrawScope.keyMouseHand(topLeft: Offset, w: Float, color: Color, bg: Color) {
    // k = w / 120. Height is not a parameter, and parts reach down to y = 70 units, so the drawn
    // height is about 0.58 of w.
    val k = w / 120f
    fun o(x: Float, y: Float) = Offset(topLeft.x + x * k, topLeft.y + y * k)
    fun sz(a: Float, b: Float) = Size(a * k, b * k)
    // The outline stroke width scales with the drawing: 3 grid units.
    val st = Stroke(k * 3f)
    // Tastatur: Rahmen, zwei Tastenreihen, Leertaste
    drawRoundRect(color, o(0f, 22f), sz(78f, 40f), CornerRadius(k * 6f), style = st)
    // Row r has 6 - r keys, shifted right by 5 units per row. Row 0 keys start at x = 7, 18, …, 62
    // and row 1 keys at x = 12, …, 56, all inside the 78-unit frame.
    for (r in 0 until 2) {
        for (c in 0 until 6 - r) {
            drawRoundRect(color, o(c * 11f + 7f + r * 5f, r * 10f + 28f), sz(8f, 6f), CornerRadius(1.5f * k))
        }
    }
    drawRoundRect(color, o(18f, 48f), sz(42f, 6f), CornerRadius(2f * k))
    // Maus mit Tastentrennung
    drawRoundRect(color, o(92f, 30f), sz(24f, 34f), CornerRadius(12f * k), style = st)
    // Splits the upper half of the mouse at its centre, x = 92 + 24 / 2 = 104.
    drawLine(color, o(104f, 30f), o(104f, 45f), k * 3f)
    // Hand: Fläche in Hintergrundfarbe ausstanzen, dann Handfläche, Zeigefinger, Daumen
    drawRoundRect(bg, o(95f, 40f), sz(34f, 30f), CornerRadius(k * 10f))
    // Drawn in order: palm, index finger reaching up over the mouse button, then thumb to the
    // left.
    drawRoundRect(color, o(98f, 46f), sz(30f, 22f), CornerRadius(k * 9f))
    drawRoundRect(color, o(103f, 30f), sz(10f, 22f), CornerRadius(k * 5f))
    drawRoundRect(color, o(92f, 52f), sz(9f, 14f), CornerRadius(4.5f * k))
}

// Wolf-Badge (klickbar)
@Composable
fun WolfBadge(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Fixed 46dp square. The head is inset 12% and takes 76% of the width, so 0.12 + 0.76 + 0.12
    // fills it exactly. Clipping before clickable keeps the press indication inside the rounded
    // corners.
    Canvas(
        modifier.size(46.dp).clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick)
    ) {
        wolfHead(
            Offset(size.width * 0.12f, size.height * 0.12f),
            size.width * 0.76f, Color(0xFFF3F4F6), Color(0xFFDC2626)
        )
    }
}

// Piktogramm-Badge (klickbar): Tastatur, Maus und Hand
@Composable
fun PictoBadge(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // 84×52dp badge. Drawing width 0.88 × 84 ≈ 73.9dp gives a height of about 43dp, which with the
    // 4% top inset stays within the 52dp.
    Canvas(modifier.size(84.dp, 52.dp).clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick)) {
        keyMouseHand(
            Offset(size.width * 0.06f, size.height * 0.04f),
            size.width * 0.88f,
            Color(0xFFE5E7EB), Color(0xFF0B0E13)
        )
    }
}

// Kleines Piktogramm in der Ecke, weiß mit 55% Deckkraft
@Composable
fun EddieCorner(modifier: Modifier) {
    Canvas(modifier.size(78.dp, 46.dp)) {
        // The transparent background makes the hand knock-out invisible, so the whole pictogram is
        // a 55%-white outline.
        keyMouseHand(Offset(0f, 0f), size.width, Color.White.copy(alpha = 0.55f), Color.Transparent)
    }
}

// ===== Link-Bestaetigung: tippen oeffnet den Browser erst nach dieser Frage =====

@Composable
fun LinkConfirm(name: String, url: String, onDismiss: () -> Unit) {
    // The context is captured during composition so the click lambda below can start the activity.
    val ctx = LocalContext.current
    // The dimmed scrim fills the screen, and a tap anywhere on it dismisses without opening
    // anything.
    Box(
        Modifier.fillMaxSize().background(Color(0xCC000000))
            .pointerInput(Unit) { detectTapGestures { onDismiss() } },
        contentAlignment = Alignment.Center
    ) {
        // Width is capped at 380dp. The outer padding keeps a margin from the screen edges, and
        // the padding after border insets the content inside the frame.
        Column(
            Modifier.widthIn(max = 380.dp).padding(20.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Theme.panel)
                .border(1.dp, Theme.line, RoundedCornerShape(20.dp))
                .pointerInput(Unit) { detectTapGestures { } } // Klicks nicht durchlassen
                .padding(20.dp)
        ) {
            T(name, 18, bold = true)
            Spacer(Modifier.height(6.dp))
            T(
                "Das öffnet $url im Browser. Die App selbst verbindet sich nicht mit dem Internet.",
                13, color = Theme.muted
            )
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GhostButton("Abbrechen", Modifier.weight(1f), onDismiss)
                PrimaryButton("Öffnen", Modifier.weight(1f)) {
                    // runCatching swallows any exception from startActivity, for example when no
                    // app handles the URI, so the dialog still closes. FLAG_ACTIVITY_NEW_TASK
                    // allows the start from a context that is not an Activity.
                    runCatching {
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    // Runs whether or not the launch succeeded.
                    onDismiss()
                }
            }
        }
    }
}

// ===== Gemalter Hintergrund: langsam driftende Farbwolken mit Pinselstrichen =====

@Composable
fun PaintedBackdrop() {
    // drift runs 0→1 over 26 s and then back 1→0 because of Reverse, so the blobs sway back and
    // forth without jumping.
    val tr = rememberInfiniteTransition("paint")
    val drift by tr.animateFloat(
        0f, 1f, infiniteRepeatable(tween(26000, easing = LinearEasing), RepeatMode.Reverse), "drift"
    )
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width; val h = size.height
        // When activePcTheme is set, the colors come from Theme, and c2 and c3 are then the same
        // accent. Otherwise a fixed violet/pink palette is used.
        val pc = activePcTheme
        val c1 = if (pc != null) Theme.accent2 else Color(0xFF7C3AED)
        val c2 = if (pc != null) Theme.accent  else Color(0xFFDB2777)
        val c3 = if (pc != null) Theme.accent  else Color(0xFFA855F7)
        drawRect(if (pc != null) Theme.bg else Color(0xFF07030D))
        // A radial gradient that fades to transparent exactly at radius r, drawn as a circle of
        // the same radius, so the circle edge never shows.
        fun blob(cx: Float, cy: Float, r: Float, c: Color) = drawCircle(
            Brush.radialGradient(listOf(c, Color.Transparent), Offset(cx, cy), r),
            r, Offset(cx, cy)
        )
        // The first blob moves from x = 0.18w to 0.30w, the second from 0.88w to 0.76w, and the
        // third vertically from 0.45h to 0.57h. Radii depend on h only, so blob size ignores the
        // screen width.
        blob(w * (0.18f + drift * 0.12f), h * 0.20f, h * 1.0f, c1.copy(alpha = 0.44f))
        blob(w * (0.88f - drift * 0.12f), h * 0.85f, h * 0.90f, c2.copy(alpha = 0.38f))
        blob(w * 0.52f, h * (0.45f + drift * 0.12f), h * 0.65f, c3.copy(alpha = 0.25f))
        // leichte Pinselstrich-Struktur
        val rnd = Random(7)
        repeat(80) {
            val x = rnd.nextFloat() * w; val y = rnd.nextFloat() * h
            val l = h * (0.12f + rnd.nextFloat() * 0.40f)
            // Angle in radians from -0.7 to -0.1. Because y grows downward, the strokes rise
            // toward the right.
            val ang = -0.7f + rnd.nextFloat() * 0.6f
            val col = if (rnd.nextBoolean()) c1.copy(alpha = 0.09f) else c2.copy(alpha = 0.08f)
            drawLine(col, Offset(x, y), Offset(x + cos(ang) * l, y + sin(ang) * l),
                strokeWidth = h * (0.03f + rnd.nextFloat() * 0.06f), cap = StrokeCap.Round)
        }
        // Darkens the top and bottom edges and leaves the middle untouched.
        drawRect(Brush.verticalGradient(listOf(Color(0x55000000), Color.Transparent, Color(0x66000000))))
    }
}

// ===== 12,5-Sekunden-Szene: Wolf tippt, heult den Würfel an; Tippen schliesst =====

@Composable
fun WolfScene(onClose: () -> Unit) {
    // remember keeps the progress across recompositions. LaunchedEffect(Unit) starts the 12,500 ms
    // linear run once and calls onClose when it completes. If the scene leaves composition first,
    // the effect is cancelled and this onClose call does not happen.
    val prog = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        prog.animateTo(1f, tween((TOTAL_S * 1000).toInt(), easing = LinearEasing))
        onClose()
    }
    // Seconds into the scene, for example prog 0.5 → t = 6.25 s. Reading prog.value here
    // recomposes the scene on every animation frame.
    val t = prog.value * TOTAL_S
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .pointerInput(Unit) { detectTapGestures { onClose() } }
    ) {
        Canvas(Modifier.fillMaxSize()) { drawScene(t) }

        // Abspann, blendet ab 8,4 s ein
        val ta = ease((t - 8.4f) / 1.0f)
        // The credits reach full opacity at 9.4 s; at t = 8.9, ease(0.5) = 0.5.
        Column(
            Modifier.align(Alignment.BottomCenter).padding(bottom = 18.dp).graphicsLayer { alpha = ta },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Two centred credit lines; the second is smaller and pink.
            BasicText(
                "Danke, Max Beispiel.",
                style = TextStyle(
                    color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            )
            Spacer(Modifier.height(4.dp))
            BasicText(
                "Honorable Mention: beispielnutzer",
                style = TextStyle(color = Color(0xFFF472B6), fontSize = 16.sp, textAlign = TextAlign.Center)
            )
        }
    }
}

/**
 * Draws one frame for time t in seconds. Everything inside the transform uses the 400×225 logical
 * stage.
 */
private fun DrawScope.drawScene(t: Float) {
    // logische Fläche 400×225 einpassen und zentrieren
    val sc = min(size.width / 400f, size.height / 225f)
    val ox = (size.width - 400f * sc) / 2f
    val oy = (size.height - 225f * sc) / 2f
    // Vollbild-Verlauf im Bildschirmraum
    drawRect(Brush.verticalGradient(listOf(Color.Black, Color(0xFF14041F), Color(0xFF3B0A45))))
    // Envelopes: fade rises over 0–0.8 s and howl over 4.2–5.4 s, with typing as its complement.
    // glow rises over 4.8–6.4 s and then pulses between 0.5 and 1 of its value. At t = 4.8, howl =
    // 0.5 and typing = 0.5.
    val fade = ease(t / 0.8f)
    val howl = ease((t - 4.2f) / 1.2f)
    val typing = 1f - howl
    val glow = ease((t - 4.8f) / 1.6f) * (0.75f + 0.25f * sin(t * 7.0f))
    // Translate first, then scale about the origin, so logical (x, y) maps to (ox + x·sc, oy +
    // y·sc).
    withTransform({ translate(ox, oy); scale(sc, sc, Offset.Zero) }) {
        // Sterne
        val rnd = Random(3)
        repeat(46) {
            val x = rnd.nextFloat() * 400f; val y = rnd.nextFloat() * 150f
            val tw = 0.35f + 0.65f * (0.5f + 0.5f * sin(t * 2f + x))
            drawCircle(Color.White.copy(alpha = 0.7f * tw * fade), 0.9f, Offset(x, y))
        }
        // Mond mit Schein
        val vig = Brush.radialGradient(
            listOf(Color(0x66DC2626), Color.Transparent), Offset(62f, 44f), 60f
        )
        // The halo is drawn first and not faded; the solid moon follows and fades in with fade.
        drawCircle(vig, 60f, Offset(62f, 44f))
        drawCircle(Color(0xFFDC2626).copy(alpha = fade), 22f, Offset(62f, 44f))
        // Boden
        drawRect(Color(0xFF05020A), Offset(0f, 178f), Size(400f, 50f))
        drawLine(Color(0xFF7C3AED).copy(alpha = 0.8f), Offset(0f, 178f), Offset(400f, 178f), 1.5f)

        // Energie-Würfel
        val bob = sin(t * 1.6f) * 3f
        val bc = Offset(300f, 50f + bob)
        // The halo is skipped while glow is 0, which covers everything before 4.8 s.
        if (glow > 0f) drawCircle(
            Brush.radialGradient(listOf(Color(0xAA7C3AED).copy(alpha = 0.7f * glow), Color.Transparent), bc, 95f),
            95f, bc
        )
        // Cube edge length 30 units, centred on the bobbing point.
        cube(bc, 30f, glow)

        // ===== Tastatur + Wolf =====
        val wx = 140f; val wy = 176f; val ws = 0.85f
        // Half-sine pulses in antiphase: sin(9.5t) is clipped at 0, so the two paws alternate
        // about every 0.33 s. Both are zero before 0.8 s.
        val tapA = if (t > 0.8f) max(0f, sin(t * 9.5f)) else 0f
        val tapB = if (t > 0.8f) max(0f, sin(t * 9.5f + PI.toFloat())) else 0f
        val kbx = 128f; val kby = 192f
        // The keyboard is drawn before the wolf so the paws overlap it.
        keyboard3d(kbx, kby, t, typing, fade, tapA, tapB)

        // A wolf-local point (x, y) ends up at (140 + 0.85x, 176 + 0.85y) on the stage.
        translate(wx, wy) {
            scale(ws, ws, Offset.Zero) {
                // Schwanz
                facets(
                    floatArrayOf(-50f,-4f, -92f,-8f, -104f,-44f, -84f,-30f, -60f,-26f),
                    intArrayOf(0,1,4, 1,3,4, 1,2,3),
                    floatArrayOf(0.35f, 0.60f, 0.80f), fade
                )

                // Rumpf
                val bp = floatArrayOf(
                    -50f,0f, -62f,-30f, -54f,-62f, -36f,-92f, -14f,-106f,
                    10f,-108f, 30f,-92f, 36f,-64f, 30f,-36f, 44f,0f,
                    -30f,-36f, -12f,-66f, 10f,-84f, 14f,-40f, -6f,0f
                )
                // Each triple indexes into the 15 points of bp. There are 17 triangles, so facets
                // needs at least 17 shades or it indexes out of range.
                val bt = intArrayOf(
                    0,1,10, 1,2,10, 2,11,10, 2,3,11, 3,4,11, 4,12,11,
                    4,5,12, 5,6,12, 6,7,12, 7,11,12, 7,13,11, 7,8,13, 8,9,13, 0,10,14,
                    10,13,14, 13,9,14, 10,11,13
                )
                // One shade per triangle, in the same order as bt.
                facets(bp, bt, floatArrayOf(0.5f,0.7f,0.9f,0.8f,0.95f,0.65f,1f,0.85f,0.6f,0.55f,0.7f,0.65f,0.45f,0.45f,0.6f,0.4f,0.85f), fade)

                // Nackenfell und Brust
                facets(
                    floatArrayOf(-16f,-92f, 6f,-122f, 34f,-96f, 12f,-80f, -10f,-76f),
                    intArrayOf(0,1,4, 1,3,4, 1,2,3), floatArrayOf(0.85f,1f,0.7f), fade
                )
                // Chest: two triangles over five points.
                facets(
                    floatArrayOf(30f,-92f, 46f,-74f, 36f,-64f, 44f,-52f, 30f,-48f),
                    intArrayOf(0,1,2, 2,3,4), floatArrayOf(1f,0.8f), fade
                )

                // Vorderbeine: tippen abwechselnd, ruhen beim Heulen
                for (i in 0 until 2) {
                    // Paw 0 follows tapA and targets x = 36; paw 1 follows tapB and targets x =
                    // 68. A full tap lifts the paw 9 units, for example to (36, −13). As typing
                    // falls to 0, the paws blend to rest at (44, −6) and (52, −6).
                    val tap = if (i == 0) tapA else tapB
                    val tx = 36f + i * 32f
                    val ty = -4f - tap * 9f
                    val px = mix(44f + i * 8f, tx, typing)
                    val py = mix(-6f, ty, typing)
                    val sh = Offset(26f + i * 8f, -58f)
                    // A thick dark stroke first, then a thinner light one shifted up-left as a
                    // highlight; the order gives the two-tone leg.
                    drawLine(Color(0xFF8B7FC4).copy(alpha = fade), sh, Offset(px, py), 19f, StrokeCap.Round)
                    drawLine(Color(0xFFE9E4FF).copy(alpha = fade), sh + Offset(-1f, -2f), Offset(px, py - 2f), 12f, StrokeCap.Round)
                    // The paw polygon is placed at the current paw point using s = 1.
                    drawPath(poly(floatArrayOf(-8f,4f, -6f,-6f, 6f,-8f, 12f,-3f, 10f,4f), px, py, 1f),
                        Color(0xFFF5F3FF).copy(alpha = fade))
                    // Krallen
                    for (k in 0 until 3) {
                        // Three claw lines spaced 3.6 units apart.
                        drawLine(Color(0xFF6D5FA8).copy(alpha = fade * 0.8f),
                            Offset(px + 1f + k * 3.6f, py - 6f), Offset(px + 1f + k * 3.6f, py + 3f), 0.9f)
                    }
                }

                // Kopfneigung: vom Tippen nach oben zum Heulen
                val angle = mix(24f, -28f, howl) +
                            (if (howl > 0.99f) sin(t * 5f) * 2.5f else sin(t * 9.5f) * 1.5f * typing)
                // Maul öffnet ab 5 s und schliesst ab 9 s
                val open = 26f * (ease((t - 5.0f) / 0.5f) * (0.85f + 0.15f * sin(t * 6f)) *
                            (if (t < 9f) 1f else 1f - ease((t - 9f) / 0.8f)))
                // The head tilts from 24° while typing to −28° at full howl. While typing it also
                // nods ±1.5° at the tap rate, and once howl is above 0.99 it sways ±2.5° instead.
                // The jaw angle ramps to 26° over 5.0–5.5 s with a ±15% flutter, then closes over
                // 9.0–9.8 s. Example, t = 7: 26 · (0.85 + 0.15·sin 42).
                rotate(angle, Offset(10f, -104f)) {
                    // Head shapes use the neck pivot (10, −104) as their origin. The mouth
                    // interior is drawn before the head, so it shows only through the gap the
                    // lowered jaw opens.
                    translate(10f, -104f) {
                        // Ohr
                        drawPath(poly(floatArrayOf(-18f,-22f, -16f,-54f, 0f,-26f), 0f, 0f, 1f), Color(0xFF5B4B94).copy(alpha = fade))
                        // Maulinneres
                        drawPath(poly(floatArrayOf(14f,6f, 68f,4f, 40f,34f), 0f, 0f, 1f), Color(0xFF7F1D4B).copy(alpha = fade))
                        // Kopf
                        val hp = floatArrayOf(-16f,-4f, -8f,-28f, -2f,-60f, 14f,-26f, 24f,-20f,
                                              46f,-10f, 72f,-3f, 68f,7f, 44f,6f, 20f,14f,
                                              -8f,18f, -20f,12f, 4f,2f, 34f,-6f)
                        // 14 points and 14 triangles. Indices 12 and 13 are inner vertices shared
                        // by most triangles; the 14 shades match them in order.
                        val ht = intArrayOf(0,1,12, 1,3,12, 1,2,3, 3,4,13, 3,13,12, 4,5,13,
                                            5,6,13, 6,7,8, 6,8,13, 8,9,13, 9,12,13, 9,10,12,
                                            0,12,10, 0,10,11)
                        // Drawn after the ear and mouth interior so the head covers them.
                        facets(hp, ht, floatArrayOf(0.6f,0.7f,1f,0.95f,0.8f,1f,0.85f,0.5f,0.65f,0.55f,0.7f,0.45f,0.5f,0.35f), fade)
                        // Ohr-Innenseite
                        drawPath(poly(floatArrayOf(-3f,-26f, -2f,-48f, 8f,-26f), 0f, 0f, 1f), Color(0xFFF472B6).copy(alpha = fade * 0.55f))
                        // Unterkiefer öffnet sich
                        rotate(open, Offset(14f, 8f)) {
                            // The jaw and the lower fang below rotate together about the hinge
                            // (14, 8). The upper fang is drawn outside this block and stays fixed
                            // to the head.
                            facets(
                                floatArrayOf(14f,8f, 46f,6f, 68f,7f, 58f,20f, 36f,26f, 10f,30f, -2f,18f),
                                intArrayOf(0,1,4, 1,2,3, 1,3,4, 0,4,5, 0,5,6),
                                floatArrayOf(0.5f,0.35f,0.45f,0.4f,0.3f), fade
                            )
                            drawPath(poly(floatArrayOf(52f,6f, 56f,-2f, 60f,6f), 0f, 0f, 1f), Color.White.copy(alpha = fade))
                        }
                        // oberer Reisszahn
                        drawPath(poly(floatArrayOf(50f,4f, 54f,12f, 58f,4f), 0f, 0f, 1f),
                            Color.White.copy(alpha = fade))
                        // Auge mit Schein
                        drawCircle(Color(0xFFDC2626).copy(alpha = fade * 0.35f), 9f, Offset(34f, -10f))
                        // The eye triangle sits on top of the translucent glow circle drawn just
                        // before it.
                        drawPath(poly(floatArrayOf(27f,-9f, 43f,-15f, 38f,-5f), 0f, 0f, 1f),
                            Color(0xFFFF4D4D).copy(alpha = fade))
                        // Nase
                        drawCircle(Color(0xFF14041F).copy(alpha = fade), 4f, Offset(70f, -1f))
                    }
                }

                // Heul-Wellen vor dem Maul, 5,2 s bis 9,4 s
                if (t >= 5.2f && t <= 9.4f) {
                    // Matches the fully raised head tilt mix(24, −28, 1) = −28° and ignores the
                    // ±2.5° sway. The tip lies 80 units along that direction from the pivot, at
                    // about (80.6, −141.6).
                    val ang = -0.48869222f // -28° im Bogenmass
                    val tip = Offset(10f + cos(ang) * 80f, -104f + sin(ang) * 80f)
                    // Four arcs staggered by a quarter cycle. Each cycle lasts 1 / 0.75 ≈ 1.33 s,
                    // and within it the radius grows from 8 to 178 while alpha falls to 0.
                    // Example: t = 6.2, i = 1 gives phase (0.75 + 0.25) % 1 = 0, so r = 8 and
                    // alpha = 0.85.
                    repeat(4) { i ->
                        val phase = ((t - 5.2f) * 0.75f + i * 0.25f) % 1f
                        val r = 8f + 170f * phase
                        // Sweeps from −64° to +8° around the tip, opening toward the upper right
                        // of the stage.
                        drawArc(
                            color = Color(0xFFF472B6).copy(alpha = (1f - phase) * 0.85f),
                            startAngle = -64f, sweepAngle = 72f, useCenter = false,
                            topLeft = Offset(tip.x - r, tip.y - r), size = Size(r * 2f, r * 2f),
                            style = Stroke(2.4f, cap = StrokeCap.Round)
                        )
                    }
                }
            }
        }

        // Funken aus dem Würfel
        if (glow > 0.2f) {
            // Sparks appear only once glow exceeds 0.2. Sixteen sparks leave at angles 0.7 rad
            // apart and travel outward from radius 20 to 75 while rising 10 units. Each cycle
            // lasts 1 / 0.6 ≈ 1.67 s, staggered by i / 16.
            repeat(16) { i ->
                val ph = (t * 0.6f + i * 0.0625f) % 1f
                val a = i * 0.7f
                drawCircle(
                    color = Color(if (i % 2 == 0) 0xFFF472B6 else 0xFFFFFFFF).copy(alpha = (1f - ph) * glow),
                    radius = 1.6f,
                    center = Offset(bc.x + cos(a) * (20f + 55f * ph), bc.y + sin(a) * (20f + 55f * ph) - ph * 10f)
                )
            }
        }
    }
}

// Isometrischer Würfel: drei gekachelte Seiten und heller Umriss
private fun DrawScope.cube(c: Offset, a: Float, glow: Float) {
    // Isometric projection: dx = a·cos 30°. Each face is a parallelogram with corner o and edges u
    // and v. The top face is the rhombus from the top vertex, the left face runs from the
    // upper-left vertex, and the right face runs from the centre c. Seeds 1–3 give each face its
    // own tile pattern.
    val dx = 0.866f * a
    face(Offset(c.x, c.y - a), Offset(dx, a * 0.5f), Offset(-dx, a * 0.5f), Color(0xFF8B5CF6), 1, glow)
    face(Offset(c.x - dx, c.y - a * 0.5f), Offset(dx, a * 0.5f), Offset(0f, a), Color(0xFF5B21B6), 2, glow)
    face(Offset(c.x, c.y), Offset(dx, -a * 0.5f), Offset(0f, a), Color(0xFFB91C1C), 3, glow)
    // The hexagon silhouette, outlined with alpha from 0.55 to 0.95 as glow rises.
    val edge = Path().apply {
        moveTo(c.x, c.y - a)
        lineTo(c.x + dx, c.y - a * 0.5f)
        lineTo(c.x + dx, c.y + a * 0.5f)
        lineTo(c.x, c.y + a)
        lineTo(c.x - dx, c.y + a * 0.5f)
        lineTo(c.x - dx, c.y - 0.5f * a)
        close()
    }
    drawPath(
        edge,
        Color.White.copy(alpha = 0.55f + 0.4f * glow),
        style = Stroke(1.2f)
    )
}

// Seite als 6×6-Raster aus Parallelogrammen; Helligkeit per Hash-Rauschen, Leuchten hellt auf
private fun DrawScope.face(o: Offset, u: Offset, v: Offset, base: Color, seed: Int, glow: Float) {
    // k is a deterministic value from 0 to 1 per tile: the tile indices are hashed with a
    // multiply, and eight bits are taken above bit 10. Tiles darken by up to 32%, and glow
    // lightens them by up to 35%, less on tiles that are already dark.
    val n = 6
    for (i in 0 until n) for (j in 0 until n) {
        val k = ((i * 31 + j * 17 + seed * 13) * 2654435761L ushr 10 and 0xFFL).toInt() / 255f
        var col = lerp(base, Color.Black, 0.32f * k)
        col = lerp(col, Color.White, 0.35f * glow * (1f - k))
        // Tile corners are o + u·(i/n) + v·(j/n) for the four neighbouring (i, j) steps.
        val p00 = o + u * (i.toFloat() / n) + v * (j.toFloat() / n)
        val p10 = o + u * ((i + 1f) / n) + v * (j.toFloat() / n)
        val p11 = o + u * ((i + 1f) / n) + v * ((j + 1f) / n)
        val p01 = o + u * (i.toFloat() / n) + v * ((j + 1f) / n)
        val path = Path()
        path.moveTo(p00.x, p00.y); path.lineTo(p10.x, p10.y)
        path.lineTo(p11.x, p11.y); path.lineTo(p01.x, p01.y); path.close()
        drawPath(path, col)
    }
}

// Flach schattierte Dreiecke: je Dreieck ein Grauwert zwischen dunkel und weiß
private fun DrawScope.facets(pts: FloatArray, tris: IntArray, shades: FloatArray, alpha: Float) {
    // Shade 0 maps to dark violet and 1 to white, with out-of-range shades clamped.
    val dark = Color(0xFF3B2A6B)
    val light = Color.White
    // tris.size / 3 triangles, each with three point indices and one shades entry. The fill is
    // followed by a thin stroke in the same color, which covers the seams that antialiasing leaves
    // between adjacent triangles.
    for (k in 0 until tris.size / 3) {
        val i = tris[k * 3]
        val j = tris[k * 3 + 1]
        val l = tris[k * 3 + 2]
        val p = Path()
        p.moveTo(pts[i * 2], pts[i * 2 + 1])
        p.lineTo(pts[j * 2], pts[j * 2 + 1])
        p.lineTo(pts[l * 2], pts[l * 2 + 1])
        p.close()
        val c = lerp(dark, light, shades[k].coerceIn(0f, 1f)).copy(alpha = alpha)
        drawPath(p, c); drawPath(p, c, style = Stroke(0.7f))
    }
}

/**
 * Oblique keyboard whose front edge is at y0, with each row moved right by sx and up by rowStep. w
 * = 11·14.2 + 4·3.4 + 4 = 173.8 units.
 */
private fun DrawScope.keyboard3d(x0: Float, y0: Float, t: Float, typing: Float, fade: Float, tapA: Float, tapB: Float) {
    val cols = 11; val rows = 4
    val kw = 13f; val kd = 5.2f; val sx = 3.4f; val rowStep = 6.2f
    val w = cols * (kw + 1.2f) + rows * sx + 4f
    // Schein auf dem Tisch
    drawOval(
        brush = Brush.radialGradient(
            listOf(Color(0xFFEC4899).copy(alpha = 0.45f * fade * (0.5f + 0.5f * typing)), Color.Transparent),
            Offset(x0 + w / 2f, y0 + 6f), w * 0.7f
        ),
        topLeft = Offset(x0 - 14f, y0 - 6f), size = Size(w + 28f, 24f)
    )
    // Gehäuse
    val deck = Path().apply {
        moveTo(x0, y0); lineTo(x0 + w - rows * sx, y0)
        lineTo(x0 + w, y0 - rows * rowStep - 2f); lineTo(x0 + rows * sx, y0 - rows * rowStep - 2f); close()
    }
    drawPath(deck, Color(0xFF1E1B2E).copy(alpha = fade))
    // A 6-unit front face below the deck, edged in violet at the bottom and pink at the top.
    drawRect(Color(0xFF0F0D1A).copy(alpha = fade), Offset(x0, y0), Size(w - rows * sx, 6f))
    drawLine(Color(0xFF7C3AED).copy(alpha = fade), Offset(x0, y0 + 6f), Offset(x0 + w - rows * sx, y0 + 6f), 1.6f)
    drawLine(Color(0xFFEC4899).copy(alpha = fade * 0.7f), Offset(x0, y0), Offset(x0 + w - rows * sx, y0), 0.9f)

    // Tasten von hinten nach vorn; vorderste Reihe mit Leertaste über 5 Spalten
    for (r in rows - 1 downTo 0) {
        var c = 0
        while (c < cols) {
            // In row 0, the key at c = 3 spans columns 3–7 and is 5·14.2 − 1.2 = 69.8 wide. The
            // row therefore has 3 + 1 + 3 = 7 keys.
            val span = if (r == 0 && c == 3) 5 else 1
            val wKey = span * (kw + 1.2f) - 1.2f
            // Each row shifts right by sx and up by rowStep, matching the deck's slope.
            val kx = x0 + 3f + c * (kw + 1.2f) + r * sx
            val ky = y0 - 2f - r * rowStep
            val seed = c * 7 + r * 13
            // Only between 0.8 and 4.4 s: the step index changes every 1/9 s, and a key lights
            // when (step·5 + seed) % 9 == 0. In row 2, columns 3 and 6 also light while the
            // matching paw pulse is above 0.6. Example, t = 1.0: step 9, and key c = 0, r = 0 has
            // 45 % 9 = 0, so it is pressed.
            val pressed = t >= 0.8f && t <= 4.4f &&
                (((t * 9f).toInt() * 5 + seed) % 9 == 0 ||
                 (r == 2 && ((c == 3 && tapA > 0.6f) || (c == 6 && tapB > 0.6f))))
            // Pressed keys sink to depth 0.9 and turn pink. Unpressed tops cycle through three
            // shades by (c + r) % 3, giving factors 0, 0.5 and 1.
            val depth = if (pressed) 0.9f else 3.4f
            val side = if (pressed) Color(0xFFEC4899) else Color(0xFF3A3652)
            val top = if (pressed) Color(0xFFF9A8D4) else
                lerp(Color(0xFF4B4768), Color(0xFF5E5A82), ((c + r) % 3) / 2f)
            // Vorderseite
            drawRect(side.copy(alpha = fade), Offset(kx, ky - depth), Size(wKey, depth))
            // The key top slants like the deck: dxS = 3.4 · 5.2 / 6.2 ≈ 2.85 units to the right
            // over the key depth.
            val dxS = sx * (kd / rowStep)
            drawPath(
                Path().apply {
                    moveTo(kx, ky - depth); lineTo(kx + wKey, ky - depth)
                    lineTo(kx + wKey + dxS, ky - depth - kd); lineTo(kx + dxS, ky - depth - kd); close()
                },
                top.copy(alpha = fade)
            )
            // A faint highlight along the back edge of the key top.
            drawLine(Color.White.copy(alpha = fade * 0.25f),
                Offset(kx + dxS, ky - depth - kd), Offset(kx + wKey + dxS, ky - depth - kd), 0.6f)
            if (pressed) {
                drawCircle(Color(0xFFEC4899).copy(alpha = fade * 0.4f), 9f,
                    Offset(kx + wKey / 2f, ky - depth - 2f))
            }
            // Advancing by span skips the columns covered by the space bar.
            c += span
        }
    }
}
