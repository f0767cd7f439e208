/*
 * Encodes one bitmap as an in-memory JPEG and forwards the bytes to Conn.
 */
package de.evmevex.dax

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope

/** Komprimiert den Screenshot als JPEG und schiebt ihn als Spiegel-Frame
 *  über die Verbindung. */
suspend fun CoroutineScope.sendMirrorFrame(bmp: Bitmap) {
    // The capacity only presizes the buffer; larger frames make the stream grow.
    val bo = ByteArrayOutputStream(60000)
    bmp.compress(Bitmap.CompressFormat.JPEG, 62, bo)
    Conn.sendMirror(bo.toByteArray())
}
