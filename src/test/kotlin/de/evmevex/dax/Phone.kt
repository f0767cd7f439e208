/*
 * Drives MainActivity under Robolectric as a phone's user would: it reads the Compose semantics
 * tree for the texts on screen and touches elements with real MotionEvents (finger down, moves,
 * up). The tests and the start (Start.kt) use it; Agent runs the stand-in PC agent beside them.
 */
package de.evmevex.dax

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
class Phone {
    var controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity get() = controller.get()

    /** Frames come every 16 ms of the looper's clock, so that endless animations let idle() return. */
    fun start() = apply {
        ShadowChoreographer.setPaused(true); ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        controller.setup(); idle(100)
    }

    /** The app stopped and started again as a new activity; Conn and Settings stay as in a running process. */
    fun restart() = apply { stop(); controller = Robolectric.buildActivity(MainActivity::class.java); start() }

    /** The app stopped; waits until Conn's connection thread has ended, as it does between a phone's app starts. */
    fun stop() {
        controller.pause().stop().destroy()
        waitFor(3000) { Thread.getAllStackTraces().keys.none { it.name == "dax-conn" } }
    }

    /** Runs the main thread's work for ms, in real time, so that Conn's threads keep pace. */
    fun idle(ms: Long = 20) {
        var left = ms
        // Compose's own sender of these notifications runs on the first test's main looper only.
        do { val step = minOf(left, 20); Thread.sleep(step); Snapshot.sendApplyNotifications(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step)); left -= step } while (left > 0)
        // With paused frames the view's traversals lag; Compose's test hook lays new content out now.
        activity.window?.decorView?.let { find(it) }?.measureAndLayoutForTest()
    }

    /** Waits up to ms for cond, running the main thread meanwhile. */
    fun waitFor(ms: Long = 10_000, cond: () -> Boolean): Boolean {
        repeat((ms / 20).toInt()) { if (cond()) return true; idle(20) }
        return cond()
    }

    fun waitText(text: String, ms: Long = 10_000) = waitFor(ms) { node(text) != null }

    private val root: ViewRootForTest get() = find(activity.window.decorView)!!
    private fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    private fun nodes() = root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
    private fun SemanticsNode.text() = (config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text } ?: "") +
        (config.getOrNull(SemanticsProperties.EditableText)?.text ?: "")

    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotBlank() }

    /** The topmost laid-out element that shows text, else the topmost whose text contains it. */
    fun node(text: String): SemanticsNode? = nodes().filter { it.size.width > 0 && it.size.height > 0 }
        .let { n -> n.lastOrNull { it.text() == text } ?: n.lastOrNull { it.text().contains(text) } }

    fun has(text: String) = node(text) != null

    private fun touch(action: Int, x: Float, y: Float, down: Long) {
        val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        root.view.dispatchTouchEvent(e); e.recycle()
    }

    /** The bounds of the element that shows text and takes drags: the text's nearest layout with pointer input. */
    fun bounds(text: String): Rect? {
        val n = node(text) ?: return null
        var l: LayoutInfo? = n.layoutInfo
        while (l != null && l.getModifierInfo().none { it.modifier.javaClass.simpleName.contains("PointerInput") }) l = l.parentInfo
        return l?.coordinates?.boundsInRoot() ?: n.boundsInRoot
    }

    /** Finger down at the centre of the element that shows text, held for holdMs, then up. */
    fun tap(text: String, holdMs: Long = 40): Boolean {
        waitFor(2000) { node(text) != null }; idle(150)
        tap(node(text) ?: return false, holdMs)
        return true
    }

    /** Scrolls the element into view where it lies outside the screen, then touches its centre. */
    fun tap(n: SemanticsNode, holdMs: Long = 40) {
        val h = root.view.height; val top = n.positionInRoot.y; val bottom = top + n.size.height
        val dy = if (bottom > h) bottom - h + 24 else if (top < 0) top - 24 else 0f
        if (dy != 0f) generateSequence(n.parent) { it.parent }.firstOrNull { it.config.contains(SemanticsActions.ScrollBy) }
            ?.let { it.config[SemanticsActions.ScrollBy].action!!(0f, dy); idle(800) }
        tapAt(n.boundsInRoot.center, holdMs)
    }

    /** The clickable elements that show no text (logo, badges, corner pictogram), in screen order. */
    fun untitled(): List<SemanticsNode> = nodes().filter { it.config.contains(SemanticsActions.OnClick) && it.size.width > 0 && it.allText().isEmpty() }
    private fun SemanticsNode.allText(): String = text() + children.joinToString("") { it.allText() }

    fun tapAt(c: Offset, holdMs: Long = 40) {
        val t = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, c.x, c.y, t); idle(holdMs)
        touch(MotionEvent.ACTION_UP, c.x, c.y, t); idle(100)
    }

    /** Finger down on the element, moved to fraction f of its length (from the bottom where it is taller than wide), then up. */
    fun slide(text: String, f: Float): Boolean {
        waitFor(2000) { node(text) != null }
        val b = bounds(text) ?: return false
        val c = b.center
        drag(c, if (b.height > b.width) Offset(c.x, b.bottom - f * b.height) else Offset(b.left + f * b.width, c.y))
        return true
    }

    /** Finger down at from, moved in five steps to to, then up (points in the Compose root's pixels). */
    fun drag(from: Offset, to: Offset) {
        val t = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, from.x, from.y, t); idle()
        for (i in 1..5) { val p = from + (to - from) * (i / 5f); touch(MotionEvent.ACTION_MOVE, p.x, p.y, t); idle(30) }
        touch(MotionEvent.ACTION_UP, to.x, to.y, t); idle(60)
    }

    /** A point given in dp from the screen's top-left corner, in the Compose root's pixels. */
    private fun screen(x: Float, y: Float): Offset {
        val d = activity.resources.displayMetrics.density
        val at = IntArray(2).also { root.view.getLocationInWindow(it) }
        return Offset(x * d - at[0], y * d - at[1])
    }

    private fun field() = nodes().lastOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
        ?: nodes().lastOrNull { it.config.contains(SemanticsActions.SetText) }

    /** Types text into the focused text field (the last one where the window has no focus). */
    fun type(text: String): Boolean {
        val n = field() ?: return false
        val old = n.config.getOrNull(SemanticsProperties.EditableText)?.text ?: ""
        n.config[SemanticsActions.SetText].action!!(AnnotatedString(old + text)); idle(60)
        return true
    }

    /** Empties the focused text field, as holding the keyboard's delete key does. */
    fun clear(): Boolean {
        val n = field() ?: return false
        n.config[SemanticsActions.SetText].action!!(AnnotatedString("")); idle(60)
        return true
    }

    /** One line of the start's input: tap TEXT, type TEXT, clear, slide TEXT F, touch X Y or swipe X1 Y1 X2 Y2 (dp). */
    fun command(line: String): String {
        val (cmd, arg) = line.trim().split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        val xy = arg.split(" ").mapNotNull { it.toFloatOrNull() }
        val ok = when (cmd) {
            "tap" -> tap(arg)
            "type" -> type(arg)
            "clear" -> clear()
            "slide" -> arg.substringAfterLast(' ').toFloatOrNull()?.let { slide(arg.substringBeforeLast(' '), it) } ?: false
            "touch" -> (xy.size == 2).also { if (it) tapAt(screen(xy[0], xy[1])) }
            "swipe" -> (xy.size == 4).also { if (it) drag(screen(xy[0], xy[1]), screen(xy[2], xy[3])) }
            else -> return "unknown command: $line (tap TEXT, type TEXT, clear, slide TEXT F, touch X Y, swipe X1 Y1 X2 Y2)"
        }
        return if (ok) "ok: $line" else when (cmd) {
            "type", "clear" -> "no focused text field"
            "touch", "swipe" -> "give the points in dp: touch X Y, swipe X1 Y1 X2 Y2"
            else -> "not on screen: $arg"
        }
    }

    fun screenshot(file: File) {
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** The stand-in PC agent (stubs/DaxAgent.java) as its own process; its printed lines are collected. */
class Agent(vararg args: String) : AutoCloseable {
    private val proc = ProcessBuilder(listOf(System.getProperty("java.home") + "/bin/java", "stubs/DaxAgent.java", "--pin", PIN) + args)
        .redirectErrorStream(true).start()
    val lines = LinkedBlockingQueue<String>()

    init {
        Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
        Thread { proc.inputStream.bufferedReader().forEachLine { lines.put(it) } }.apply { isDaemon = true }.start()
        check(await("listening", 30_000) != null) { "agent did not start" }
    }

    fun send(cmd: String) { proc.outputStream.write("$cmd\n".toByteArray()); proc.outputStream.flush() }

    /** The next printed line that contains text, waiting up to ms. */
    fun await(text: String, ms: Long = 10_000): String? {
        repeat((ms / 20).toInt()) { lines.poll(20, TimeUnit.MILLISECONDS)?.let { if (it.contains(text)) return it } }
        return null
    }

    override fun close() { proc.destroy(); proc.waitFor() }

    companion object { const val PIN = "246810" }
}
