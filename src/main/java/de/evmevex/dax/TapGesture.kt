/*
 * Treats any touch-down as activity: it stamps the time, clears the dimmed flag and consumes the
 * press.
 */
package de.evmevex.dax

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.tapGesture(
    lastTouch: MutableLongState,
    dimmed: MutableState<Boolean>,
) {
    awaitEachGesture {
        // requireUnconsumed = false lets a down already consumed elsewhere still count.
        val down = awaitFirstDown(requireUnconsumed = false)
        down.consume()
        lastTouch.longValue = System.currentTimeMillis()
        dimmed.value = false
        // Suspends until the finger lifts, so the next gesture starts from a fresh down.
        waitForUpOrCancellation()
    }
}
