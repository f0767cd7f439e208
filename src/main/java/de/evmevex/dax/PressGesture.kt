/*
 * Reports a button's press and release through the down and up callbacks and mirrors the state in
 * pressed.
 */
package de.evmevex.dax

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.pressGesture(
    down: State<(Btn) -> Unit>,
    btn: Btn,
    up: State<(Btn) -> Unit>,
    pressed: MutableState<Boolean>,
) {
    awaitEachGesture {
        awaitFirstDown(requireUnconsumed = false)
        pressed.value = true
        // Callbacks are read from State when called, so newer lambdas apply without restarting the
        // gesture.
        down.value(btn)
        waitForUpOrCancellation()
        // A cancelled touch also runs up, so pressed does not stay true.
        pressed.value = false
        up.value(btn)
    }
}
