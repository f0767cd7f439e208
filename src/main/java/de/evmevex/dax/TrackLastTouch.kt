/*
 * Stamps the wall-clock time of every pointer event, looping until the pointer-input coroutine is
 * cancelled.
 */
package de.evmevex.dax

import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.trackLastTouch(lastTouch: MutableLongState) {
    while (true) {
        // The Initial pass sees events before children, so touches they consume still update the
        // time.
        awaitPointerEvent(PointerEventPass.Initial)
        lastTouch.longValue = System.currentTimeMillis()
    }
}
