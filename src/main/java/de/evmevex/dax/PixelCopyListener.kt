/*
 * Resumes a coroutine suspended on PixelCopy with true only on SUCCESS; the isActive check skips a
 * continuation that was already cancelled.
 */
package de.evmevex.dax

import android.view.PixelCopy
import kotlinx.coroutines.CancellableContinuation

internal class PixelCopyListener(
    private val cont: CancellableContinuation<Boolean>,
) : PixelCopy.OnPixelCopyFinishedListener {
    override fun onPixelCopyFinished(r: Int) {
        if (cont.isActive) cont.resume(r == PixelCopy.SUCCESS, null)
    }
}
