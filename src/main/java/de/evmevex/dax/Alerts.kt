/*
 * Shows the first queued alert as an animated toast over a confetti burst, then dismisses it.
 * AlertOverlay takes the head of Conn.alerts and runs two timelines per alert: one sets the card
 * visible and drives a 0..1 burst progress that it passes to Confetti on every frame, the other
 * hides the card and then calls Conn.dismissAlert. AlertCard draws the card itself, and Confetti
 * turns the progress into dot positions from a list seeded by the alert's seq.
 */
package de.evmevex.dax

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * The motion toast for the first pending alert. Top-centre, springs down
 * + fade + scale, holds for the alert's duration, then slides back up + fades
 * and dismisses the alert; per-kind gradient + gentle emoji pulse, with a
 * confetti burst behind it.
 */
@Composable
fun AlertOverlay() {
    // Only the head alert is shown, so later alerts wait until it leaves the list; an empty list
    // draws nothing.
    val a = Conn.alerts.firstOrNull() ?: return
    // Keying on seq discards the remembered state and restarts both effects when the head alert
    // changes, so each alert gets a fresh timeline.
    key(a.seq) {
        var shown by remember { mutableStateOf(false) }
        val burst = remember { Animatable(0f) }
        LaunchedEffect(Unit) {
            shown = true
            // The burst runs 1500 ms regardless of the alert's duration; Confetti stops drawing
            // once progress reaches 1.
            burst.animateTo(1f, tween(1500, easing = LinearEasing))
        }
        LaunchedEffect(Unit) {
            // The hold time leaves 350 ms for the exit, so ms = 3000 waits 2650 and then 350,
            // which is 3000 in total; ms = 500 is raised to 600 and lasts 950.
            delay((a.ms - 350L).coerceAtLeast(600L))
            shown = false
            delay(350)
            // Dismissing only after the 300 ms exit tween has finished keeps the card from
            // vanishing mid-slide.
            Conn.dismissAlert(a.seq)
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Confetti is drawn before the card, so it sits behind it.
            Confetti(a, burst.value)
            // The slide offsets of -2 × height start and end the card two of its own heights above
            // its resting place.
            AnimatedVisibility(
                visible = shown,
                modifier = Modifier.align(Alignment.TopCenter).padding(start = 16.dp, top = 52.dp, end = 16.dp),
                enter = slideInVertically(spring(dampingRatio = 0.6f, stiffness = 400f)) { -it * 2 }
                    .plus(fadeIn(tween(150)))
                    .plus(scaleIn(spring(dampingRatio = 0.6f), initialScale = 0.8f)),
                exit = slideOutVertically(tween(300)) { -it * 2 }.plus(fadeOut(tween(300))),
            ) { AlertCard(a) }
        }
    }
}

@Composable
private fun AlertCard(a: AlertMsg) {
    val t = rememberInfiniteTransition("alert")
    // The emoji scale swings between 1 and 1.18 every 520 ms, and the border alpha swings between
    // 0.35 and 0.9 every 800 ms.
    val bounce by t.animateFloat(
        1f, 1.18f, infiniteRepeatable(tween(520), RepeatMode.Reverse), label = "bounce"
    )
    val glow by t.animateFloat(
        0.35f, 0.9f, infiniteRepeatable(tween(800), RepeatMode.Reverse), label = "glow"
    )
    val r = RoundedCornerShape(22.dp)
    Row(
        Modifier
            .widthIn(max = 460.dp)
            .clip(r)
            .background(
                Brush.horizontalGradient(listOf(lerp(a.color, Color.Black, 0.25f), a.color, lerp(a.color, Color.White, 0.2f)))
            )
            .border(2.dp, Color.White.copy(alpha = glow), r)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(a.emoji, Modifier.scale(bounce), style = TextStyle(fontSize = 34.sp))
        Spacer(Modifier.width(14.dp))
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
            BasicText(a.title, style = TextStyle(Color.White, 20.sp, FontWeight.Bold))
            // An empty body is skipped, and a long one is clipped to two lines.
            if (a.text.isNotEmpty()) {
                BasicText(
                    a.text,
                    style = TextStyle(Color.White.copy(alpha = 0.92f), 15.sp, textAlign = TextAlign.Start),
                    maxLines = 2,
                )
            }
        }
    }
}

private val CONFETTI = listOf(
    Color(0xFFFBBF24), Color(0xFFF472B6), Color(0xFF60A5FA), Color(0xFF34D399), Color(0xFFA78BFA), Color.White
)

/** A one-shot radial dot burst from the top-centre; gifts get a denser burst. */
@Composable
private fun Confetti(a: AlertMsg, p: Float) {
    // Nothing is drawn before the burst starts or after it ends, and at p = 1 the alpha would be
    // zero anyway.
    if (p <= 0f || p >= 1f) return
    // Seeding with seq gives each alert a fixed, repeatable dot layout.
    val parts = remember(a.seq) {
        val r = Random(a.seq)
        // gifts: full confetti; other kinds: a subtler burst
        val count = if (a.kind == "gift") 46 else 28
        List(count) {
            floatArrayOf(
                r.nextFloat() * 6.2831855f, // angle
                0.25f + r.nextFloat() * 0.75f, // spread
                5f + r.nextFloat() * 7f, // size dp
                r.nextInt(CONFETTI.size).toFloat(), // color index
            )
        }
    }
    Canvas(Modifier.fillMaxSize()) {
        val cx = size.width / 2f
        // The burst centre is 36 dp below the card's 52 dp top padding.
        val cy = 52.dp.toPx() + 36.dp.toPx()
        // The ease-out curve gives p = 0.5 → 0.75, so dots cover most of their distance early.
        val ease = 1f - (1f - p) * (1f - p) // ease-out
        // Each dot travels between 0.25 and 1 times this distance, scaled by its spread.
        val dist = size.minDimension * 0.55f
        for (q in parts) {
            val x = cx + cos(q[0]) * q[1] * dist * ease
            // The droop grows with p², which adds 40 dp at p = 0.5 and 160 dp at the end.
            val y = cy + sin(q[0]) * q[1] * dist * ease + p * p * 160.dp.toPx() // gravity droop
            // Alpha fades linearly with progress, and the radius is half the dot's size in dp.
            drawCircle(CONFETTI[q[3].toInt()].copy(alpha = (1f - p).coerceIn(0f, 1f)), q[2].dp.toPx() / 2f, Offset(x, y))
        }
    }
}
