/*
 * The app's start on this machine: MainActivity under Robolectric as a phone in landscape starts
 * it, with the real classes, running in real time until stopped (or for -Dseconds=N). Conn
 * connects by USB (127.0.0.1:4750) to whatever agent runs there. The screen goes to
 * target/screen.png once a second; standard input is the touch screen: tap TEXT, type TEXT, clear,
 * slide TEXT F, touch X Y, swipe X1 Y1 X2 Y2 (points in dp). What the app starts is printed as
 * "opens: ACTION DATA". Not a test: surefire leaves it out, README.md gives its command.
 */
package de.evmevex.dax

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w891dp-h411dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun run() {
        val input = LinkedBlockingQueue<String>()
        Thread { System.`in`.bufferedReader().forEachLine { input.put(it) } }.apply { isDaemon = true }.start()
        val phone = Phone().start()
        val ticks = System.getProperty("seconds")?.toLong()?.times(50)
        var shown = emptyList<String>()
        var tick = 0L
        while (ticks == null || tick < ticks) {
            input.poll()?.let { println(phone.command(it)) }
            // What the app starts (the browser for a link) is shown as a phone would open it.
            shadowOf(phone.activity).nextStartedActivity?.let { println("opens: ${it.action} ${it.dataString}") }
            // The round trip changes all the time; the other texts are printed when they change.
            val texts = phone.texts()
            val key = texts.map { it.replace(Regex("[\\d.,]+ ms"), "ms") }
            if (key != shown) { shown = key; println("screen: " + texts.joinToString(" | ")) }
            if (tick++ % 50 == 0L) phone.screenshot(File("target/screen.png"))
            phone.idle(20)
        }
        phone.stop()
    }
}
