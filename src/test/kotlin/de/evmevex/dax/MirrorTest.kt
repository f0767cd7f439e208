/*
 * Checks screen mirroring end to end with Robolectric's native graphics. Mirror on makes the deck
 * send frames, and mirror off stops them. The JPEG written to mirror.jpg has the window's size.
 * After the connection drops, a restarted agent gets no frames until it asks again.
 */
package de.evmevex.dax

import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MirrorTest : AppTest() {
    @Test fun mirrorSendsJpegsOfTheWindowUntilOffOrTheConnectionDrops() {
        java.io.File("mirror.jpg").delete()
        // Both agents get this keystore path, so the second one is reconnected to by token without
        // a PIN.
        val ks = java.io.File.createTempFile("dax-agent", ".p12").apply { delete(); deleteOnExit() }
        val a = deck(agent("--keystore", ks.path))
        a.send("mirror on")
        // PixelCopy answers on the main thread: the phone runs while the agent is awaited.
        assertTrue(phone.waitFor { a.await("mirror frame", 20) != null })
        a.send("mirror off"); assertNotNull(a.await("sent mirror off"))
        phone.idle(300); a.lines.clear()
        val jpg = java.io.File("mirror.jpg").readBytes()
        // A JPEG starts with FF D8 and ends with FF D9.
        assertEquals(0xFF, jpg[0].toInt() and 0xff); assertEquals(0xD8, jpg[1].toInt() and 0xff)
        assertEquals(0xD9, jpg[jpg.size - 1].toInt() and 0xff)
        val bmp = BitmapFactory.decodeByteArray(jpg, 0, jpg.size)
        assertEquals(phone.activity.window.decorView.width, bmp.width)
        assertEquals(phone.activity.window.decorView.height, bmp.height)
        assertFalse(phone.waitFor(1000) { a.await("mirror frame", 20) != null })
        // The connection drops while mirroring: the agent started again gets no frames until it asks.
        a.send("mirror on"); assertTrue(phone.waitFor { a.await("mirror frame", 20) != null })
        a.close()
        val b = agent("--keystore", ks.path)
        assertTrue(phone.waitFor { b.await("login", 20) != null })
        // Mirroring does not resume by itself after a reconnect.
        assertFalse(phone.waitFor(1500) { b.await("mirror frame", 20) != null })
        b.send("mirror on"); assertTrue(phone.waitFor { b.await("mirror frame", 20) != null })
    }
}
