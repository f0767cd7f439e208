/*
 * Maps a touch on a slider area to a value from 0 to 1, shows it through local while the finger
 * moves and sends it to Conn under btn.id. Sends during a drag are throttled. After lift, the
 * release job clears local 800 ms later, and the next touch cancels a pending clear first.
 */
package de.evmevex.dax

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.sliderGesture(
    btn: Btn,
    scope: CoroutineScope,
    release: MutableState<Job?>,
    touching: MutableState<Boolean>,
    local: MutableState<Float?>,
) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        val vertical = size.height >= size.width
        fun frac(p: Offset) =
            if (vertical) 1f - p.y / size.height else p.x / size.width
        release.value?.cancel()
        touching.value = true
        var v = frac(down.position).coerceIn(0f, 1f)
        local.value = v; Conn.slider(btn.id, v); down.consume()
        var last = 0L
        while (true) {
            val ev = awaitPointerEvent()
            // An event without changes ends the drag.
            val ch = ev.changes.firstOrNull() ?: break
            v = frac(ch.position).coerceIn(0f, 1f)
            local.value = v
            // Während des Ziehens höchstens alle 25 ms senden
            val now = System.nanoTime()
            if (now - last > 25_000_000L) { Conn.slider(btn.id, v); last = now }
            ch.consume()
            if (!ch.pressed) break
        }
        // The final value is sent unthrottled, so the lift position always arrives.
        Conn.slider(btn.id, v)
        touching.value = false
        release.value = scope.launch {
            delay(800); local.value = null
        }
    }
}
