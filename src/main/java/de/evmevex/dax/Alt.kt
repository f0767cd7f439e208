package de.evmevex.dax

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

/** Alternative Anzeige eines Buttons. */
class Alt(val label: String?, val emoji: String, val image: ImageBitmap?, val color: Color?)
