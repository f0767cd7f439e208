/*
 * Wraps composable field content, emitting a hint ahead of it only while the shared manual string
 * is empty.
 */
package de.evmevex.dax

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Decoration for the manual address field: shows an example address while the field is empty.
private class ManualHintContent(private val manual: MutableState<String>) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        if (manual.value.isEmpty()) {
            T("z. B. 192.168.1.20", 16, Theme.muted)
        }
        // Always called, so the field stays present alongside the hint.
        inner()
    }
}
