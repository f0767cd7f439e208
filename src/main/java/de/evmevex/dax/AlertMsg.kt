/*
 * Bundles one alert's display data with a seq number and an ms value, all read-only.
 */
package de.evmevex.dax

import androidx.compose.ui.graphics.Color

class AlertMsg(
    val seq: Int, val title: String, val text: String, val emoji: String,
    val color: Color, val kind: String, val ms: Int
)
