/*
 * Shows the PC's layout as the deck: a 12 dp margin, a 34 dp top bar and the shown folder's grid
 * of tiles below it. The shown profile and the folder path live in remembered state, by id, so a
 * new layout from the PC keeps them where they still exist. Tiles send presses, releases and
 * slider values through Conn; folder, back, profile and none stay local. Over the grid lie the
 * PC's toasts and alerts, the tutorial, the menu and the dimming scrim, and while the PC asks for
 * it the deck sends its screen as mirror frames.
 */
package de.evmevex.dax

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.PixelCopy
import android.view.SoundEffectConstants
import android.view.WindowManager
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

@Composable
fun DeckScreen() {
    // Until Conn.layout is set, the early return leaves the whole screen empty, overlays included.
    val layout = Conn.layout ?: return
    val act = LocalContext.current as Activity
    // The profile picked last (profile button, menu or PC) and the folders opened from its first.
    var pick by remember { mutableStateOf<String?>(null) }
    // Holds folder ids in the order they were opened. show() clears it, and the back action drops
    // its last id.
    var path by remember { mutableStateOf(listOf<String>()) }
    var menu by remember { mutableStateOf(false) }
    var tutorial by remember { mutableStateOf(false) }
    // Holds the name and channel of a corner badge awaiting confirmation. While it is non-null,
    // LinkConfirm shows, and closing LinkConfirm sets it back to null.
    var link by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Starts at the first composition, so the dim countdown starts then too.
    val lastTouch = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // lastTouch and dimmed are kept as state objects rather than delegated vars, so they can be
    // handed to trackLastTouch and tapGesture.
    val dimmed = remember { mutableStateOf(false) }
    // If the layout lacks the picked id, the first profile is shown but pick is not cleared. A
    // later layout that brings the id back shows that profile again. With no profiles at all,
    // nothing is drawn.
    val prof = layout.profiles.firstOrNull { it.id == pick } ?: layout.profiles.firstOrNull() ?: return
    // Ids missing from this profile's folders are dropped. For example, the path [a, b] becomes
    // just folder a after b leaves the layout.
    val folders = path.mapNotNull { prof.folders[it] }
    // This is the last opened folder, or the first entry of prof.folders at the top level. A
    // profile without folders draws nothing.
    val fold = folders.lastOrNull() ?: prof.folders.values.firstOrNull() ?: return
    // Unknown or null ids change nothing. A valid id, even the one already shown, resets path, so
    // the profile opens at its first folder.
    fun show(id: String?) {  if (layout.profiles.any { it.id == id }) { pick = id; path = emptyList() } }

    // The PC reports the active profile (e.g. by the program in front): the deck follows it.
    LaunchedEffect(Conn.activeProfileId) { Conn.activeProfileId?.let { show(it) } }
    LaunchedEffect(Settings.keepAwake) {
        if (Settings.keepAwake) act.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else act.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    // Also keyed on prof.portrait, so under the profile choice, switching between a landscape and
    // a portrait profile turns the screen. Any value other than the three named ones, "profile"
    // included, follows the profile.
    LaunchedEffect(Settings.rotation, prof.portrait) {
        act.requestedOrientation = when (Settings.rotation) {
            "auto" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else -> if (prof.portrait) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }
    // Dims after dimSecs without a touch; the scrim's tapGesture wakes it.
    LaunchedEffect(Settings.dimSecs) {
        // The loop ends when dimSecs is 0, and a new dimSecs restarts the effect, so choosing Aus
        // stops the countdown.
        while (Settings.dimSecs > 0) {
            // Example: with dimSecs 30 and a touch 12 s ago, left is 18000, so the loop sleeps the
            // 1000 ms cap. Once the deadline has passed, left is 0 or less, dimmed is set, and the
            // next check comes after 200 ms. The cap means a new lastTouch is counted within a
            // second.
            val left = lastTouch.longValue + Settings.dimSecs * 1000L - System.currentTimeMillis()
            if (left <= 0) dimmed.value = true
            delay(left.coerceIn(200, 1000))
        }
    }
    // Runs each time dimmed flips and hands the new value to act.setBrightness.
    LaunchedEffect(dimmed.value) { act.setBrightness(dimmed.value) }
    // BrightnessReset(act) is the effect's DisposableEffectResult, so its dispose runs when the
    // deck leaves the composition.
    DisposableEffect(Unit) { BrightnessReset(act) }
    // Mirroring: one PixelCopy of the window about ten times a second, one frame in flight at a time.
    LaunchedEffect(Conn.mirrorOn) {
        // PixelCopy reports through this handler, which means on the main thread.
        val handler = Handler(Looper.getMainLooper())
        while (Conn.mirrorOn) {
            val start = System.currentTimeMillis()
            val v = act.window.decorView
            // Captures only when Conn.mirrorBusy() is false and the window is laid out, since
            // createBitmap throws for a zero width or height.
            if (!Conn.mirrorBusy() && v.width > 0 && v.height > 0) {
                // A new bitmap the size of the whole decor view, so every overlay drawn in the
                // window is in the frame.
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                // Suspends until PixelCopyListener resumes c with a Boolean; the copy fills bmp.
                val ok = suspendCancellableCoroutine<Boolean> { c -> PixelCopy.request(act.window, bmp, PixelCopyListener(c), handler) }
                // A failed copy sends nothing. sendMirrorFrame runs on Dispatchers.Default, off
                // the main thread that PixelCopy and the UI use.
                if (ok) withContext(Dispatchers.Default) { sendMirrorFrame(bmp) }
            }
            // Paces the loop to one round per 100 ms. A round that took 35 ms waits 65 ms, and one
            // that took 140 ms waits 0.
            delay((100 - (System.currentTimeMillis() - start)).coerceAtLeast(0))
        }
    }

    // Every pointer event over the whole screen goes to trackLastTouch with lastTouch, the value
    // the dim loop counts from.
    Box(
        Modifier.fillMaxSize().background(Theme.bg)
            .pointerInput(Unit) { awaitPointerEventScope { trackLastTouch(lastTouch) } },
    ) {
        // No PC theme, or no backdrop in it, counts as solid.
        if (Settings.theme == "lupus" || (activePcTheme?.backdrop ?: "solid") != "solid") PaintedBackdrop()
        // The corner lies below the grid, so it takes only touches that no tile takes.
        if (Settings.theme == "eddie") EddieCorner(Modifier.align(Alignment.BottomEnd).padding(6.dp).clickable { link = "Eddie" to Channels.EDDIE })
        // Like the corner above, it is drawn under the grid; its action only sets link, which
        // brings up LinkConfirm.
        if (Settings.theme == "lupus") WolfBadge(Modifier.align(Alignment.BottomEnd).padding(6.dp)) { link = "Lupus" to Channels.LUPUS }
        Column(Modifier.fillMaxSize().padding(12.dp)) {
            // At the top level the bar gets null, so no folder name appears.
            TopBar(prof, if (folders.isEmpty()) null else fold) { menu = true }
            Column(Modifier.fillMaxSize()) {
                // Rows and cells all have weight 1, so the grid splits the space below the top bar
                // into rows × cols equal cells.
                for (r in 0 until prof.rows) Row(Modifier.weight(1f).fillMaxWidth()) {
                    for (c in 0 until prof.cols) Box(Modifier.weight(1f).fillMaxHeight().padding(4.dp)) {
                        // Looks buttons up row by row. With 5 cols, the cell in row 1, column 2
                        // reads index 1 * 5 + 2 = 7. A null entry leaves the padded cell empty.
                        fold.buttons[r * prof.cols + c]?.let { b ->
                            Tile(b) {
                                // Tile calls this only for actions whose isLocal is true. A folder
                                // opens only if it exists in this profile, back at the top level
                                // leaves the path empty, profile goes through show(), and other
                                // types do nothing.
                                when (it.action.type) {
                                    "folder" -> it.action.folder?.takeIf { f -> f in prof.folders }?.let { f -> path = path + f }
                                    "back" -> path = path.dropLast(1)
                                    "profile" -> show(it.action.profile)
                                }
                            }
                        }
                    }
                }
            }
        }
        // The overlays follow the grid in this order, so each later one draws above the earlier
        // ones.
        PcToast()
        AlertOverlay()
        // Picking a profile goes through show() and resets the folder path. Repeating the tutorial
        // closes the menu first.
        if (menu) DeckMenu(layout, prof, { show(it) }, { menu = false; tutorial = true }) { menu = false }
        // Shows until tutorialDone is stored, or again when the menu asks for it. Finishing clears
        // the request and stores tutorialDone.
        if (!Settings.tutorialDone || tutorial) GuideOverlay("Tutorial", TUTORIAL_PAGES) {
            tutorial = false; Settings.updateTutorialDone(true)
        }
        link?.let { (name, url) -> LinkConfirm(name, url) { link = null } }
        // Drawn last, the scrim lies over every tile, so the tap that wakes the deck goes to
        // tapGesture and not to a tile.
        if (dimmed.value) Box(
            Modifier.fillMaxSize().background(Color(0xE6000000)).pointerInput(Unit) { tapGesture(lastTouch, dimmed) },
        )
    }
}

/**
 * The spacer's weight pushes the round-trip time, transport and menu button to the right edge.
 */
@Composable
private fun TopBar(prof: Prof, folder: Fold?, onMenu: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(34.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        T(Conn.agentName, 15, bold = true)
        T(prof.name, 14, Theme.muted)
        if (folder != null) T("› ${folder.name}", 14, Theme.muted)
        Spacer(Modifier.weight(1f))
        Dot(rttColor(Conn.rttMs))
        // Formatted with the default locale, so 12.34 reads as 12.3 ms, or as 12,3 ms under a
        // German locale.
        T("%.1f ms".format(Conn.rttMs), 13, Theme.muted)
        T(Conn.transport, 13, Theme.muted, bold = true)
        Box(Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onMenu).padding(horizontal = 12.dp, vertical = 4.dp)) { T("⋮", 20, bold = true) }
    }
}

/**
 * Draws one button and turns touches into presses, releases or slider values. Its look comes from
 * the PC theme where one applies, otherwise from the settings and the button's own or alternate
 * look.
 */
@Composable
private fun Tile(b: Btn, onLocal: (Btn) -> Unit) {
    val th = activePcTheme
    // Active only with a stateKey that Conn.activeKeys holds; a button without a stateKey never
    // shows its alternate look.
    val active = b.stateKey != null && b.stateKey in Conn.activeKeys
    val alt = if (active) b.alt else null
    // Precedence is the PC theme's tileColor unless it is "own" or hexColor gives null, then the
    // alternate colour, then the button's own colour.
    val color = th?.tileColor?.takeIf { it != "own" }?.let { hexColor(it) } ?: alt?.color ?: b.color
    val shape = RoundedCornerShape((th?.radius ?: 17).dp)
    // The PC theme's iconScale is a percentage. For example, 80 gives 0.8, so the image is 24 dp
    // and the emoji size is 20 (26 × 0.8 = 20.8, truncated).
    val scale = (th?.iconScale ?: 100) / 100f
    // The PC theme's style wins over the user's, and any style other than flat and glass draws the
    // gradient.
    val style = th?.tileStyle ?: Settings.tileStyle
    val view = LocalView.current
    val pressed = remember { mutableStateOf(false) }
    // While the tile is active and pulse is on, the accent border's alpha swings between 0.35 and
    // 1, 700 ms each way; otherwise it stays at 1.
    val glow = if (active && Settings.pulse) rememberInfiniteTransition("glow")
        .animateFloat(0.35f, 1f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "glow").value else 1f
    // The gesture restarts only when b changes, so rememberUpdatedState lets it call the newest
    // lambdas with the current settings and onLocal. Only non-local actions send a press.
    val down = rememberUpdatedState<(Btn) -> Unit> {
        if (Settings.sound) view.playSoundEffect(SoundEffectConstants.CLICK)
        if (Conn.haptics) view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        if (!it.action.isLocal) Conn.press(it.id)
    }
    // Local actions run here and send nothing; remote ones send the release that matches the
    // press.
    val up = rememberUpdatedState<(Btn) -> Unit> { if (it.action.isLocal) onLocal(it) else Conn.release(it.id) }
    // The slider's value: the finger's while touching (and shortly after), else the PC's.
    val scope = rememberCoroutineScope()
    // This state is shared with sliderGesture: a Job held in release, whether a finger is down,
    // and the finger's value.
    val release = remember { mutableStateOf<Job?>(null) }
    val touching = remember { mutableStateOf(false) }
    val local = remember { mutableStateOf<Float?>(null) }
    // The finger's value wins, then the PC's value for this id, then 0. It is read as a 0 to 1
    // fraction by the fill and the percent label.
    val value = local.value ?: Conn.sliderValues[b.id] ?: 0f
    Box(
        Modifier.fillMaxSize().scale(if (pressed.value) 0.94f else 1f).clip(shape)
            .background(
                when (style) {
                    "flat" -> SolidColor(color)
                    "glass" -> SolidColor(color.copy(alpha = 0.35f))
                    else -> Brush.verticalGradient(listOf(lerp(color, Color.White, 0.18f), lerp(color, Color.Black, 0.25f)))
                },
            )
            .then(if (style == "glass") Modifier.border(1.dp, Color.White.copy(alpha = 0.35f), shape) else Modifier)
            .then(if (active) Modifier.border(2.5.dp, Theme.accent.copy(alpha = glow), shape) else Modifier)
            .then(if (pressed.value) Modifier.background(Color.White.copy(alpha = 0.15f)) else Modifier)
            .pointerInput(b) {
                // Keyed on b, so a changed button restarts its gesture.
                if (b.isSlider) sliderGesture(b, scope, release, touching, local) else pressGesture(down, b, up, pressed)
            }
            .drawBehind {
                if (!b.isSlider) return@drawBehind
                val fill = Color.White.copy(alpha = 0.28f)
                // A square tile counts as tall. Tall tiles fill from the bottom, wide ones from
                // the left: a tile 100 px high at 0.3 gets a 30 px rect starting at y = 70.
                if (size.height >= size.width) drawRect(fill, Offset(0f, size.height * (1 - value)), Size(size.width, size.height * value))
                else drawRect(fill, size = Size(size.width * value, size.height))
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // An alternate image wins over the own image, and any image wins over an emoji.
            val image = alt?.image ?: b.image
            if (image != null) Image(image, null, Modifier.size((30 * scale).dp))
            else T(alt?.emoji?.takeIf { it.isNotEmpty() } ?: b.emoji, (26 * scale).toInt())
            // Labels show unless a PC theme sets showLabels to false; with no theme, they show.
            if (th?.showLabels != false) {
                Spacer(Modifier.height(4.dp))
                // Text the PC sent for this id wins over both the alternate and the own label.
                T(Conn.texts[b.id] ?: alt?.label ?: b.label, 13, Color.White, bold = true)
            }
            // Truncated, not rounded, so 0.756 shows as 75 %.
            if (b.isSlider) T("${(value * 100).toInt()} %", 12, Color.White)
        }
        if (b.action.type == "folder") T("›", 16, Color.White, bold = true, modifier = Modifier.align(Alignment.TopEnd).padding(end = 8.dp, top = 2.dp))
        if (b.toggle) Box(Modifier.align(Alignment.TopStart).padding(8.dp)) { Dot(if (active) Theme.ok else Theme.line) }
    }
}

/**
 * Shows the PC's latest toast at the bottom for 2 s.
 */
@Composable
private fun PcToast() {
    // A toast already there when the deck opens is not shown again.
    val seen = remember { Conn.toast?.first }
    var shown by remember { mutableStateOf<Triple<Int, String, String>?>(null) }
    // Keyed on the toast's id: a new id cancels the running 2 s wait and shows the new toast.
    // Sending the same id again shows nothing.
    LaunchedEffect(Conn.toast?.first) {
        val t = Conn.toast?.takeIf { it.first != seen } ?: return@LaunchedEffect
        shown = t; delay(2000); shown = null
    }
    val t = shown ?: return
    // ok and warn have their own colours, and any other kind uses the bad colour.
    val c = when (t.third) { "ok" -> Theme.ok; "warn" -> Theme.warn; else -> Theme.bad }
    Box(Modifier.fillMaxSize().padding(bottom = 28.dp), contentAlignment = Alignment.BottomCenter) {
        Box(Modifier.clip(RoundedCornerShape(14.dp)).background(c).padding(horizontal = 18.dp, vertical = 10.dp)) {
            T(t.second, 15, Color(0xFF0B0E13), bold = true)
        }
    }
}

/** The deck's menu: a scrim and a scrolling panel in the style of GuideOverlay's card. */
@Composable
private fun DeckMenu(layout: Layout, prof: Prof, onProfile: (String) -> Unit, onTutorial: () -> Unit, onClose: () -> Unit) {
    // Tapping the scrim outside the panel closes the menu.
    Box(
        Modifier.fillMaxSize().background(Color(0xCC000000)).pointerInput(Unit) { detectTapGestures { onClose() } },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.padding(16.dp).widthIn(max = 520.dp).fillMaxWidth().fillMaxHeight()
                .clip(RoundedCornerShape(22.dp)).background(Theme.panel)
                .border(1.dp, Theme.line, RoundedCornerShape(22.dp))
                .pointerInput(Unit) { detectTapGestures { } } // Klicks nicht durchlassen
                .padding(22.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                T("Menü", 22, bold = true, modifier = Modifier.weight(1f))
                GhostButton("Schließen", onClick = onClose)
            }
            // Lists every profile by name, with the shown one selected.
            Choice("Profil", layout.profiles.map { it.id to it.name }, prof.id, onProfile)
            Choice("Design", THEME_NAMES, Settings.theme, Settings::updateTheme)
            Choice("Tastenstil", STYLE_NAMES, Settings.tileStyle, Settings::updateTileStyle)
            Toggle(Settings.usePcTheme, "PC-Design verwenden", Settings::updatePcTheme)
            Toggle(Settings.sound, "Ton", Settings::updateSound)
            // Vibration is stored by Conn, which is also where Tile reads it.
            Toggle(Conn.haptics, "Vibration", Conn::saveHaptics)
            Toggle(Settings.pulse, "Aktive Tasten pulsieren", Settings::updatePulse)
            Toggle(Settings.keepAwake, "Bildschirm anlassen", Settings::updateKeepAwake)
            // The choices carry seconds as strings and go back as an Int; 0 stops the dim loop.
            Choice("Dimmen", listOf("0" to "Aus", "30" to "30 s", "60" to "1 min", "300" to "5 min"), Settings.dimSecs.toString()) {
                Settings.updateDimSecs(it.toInt())
            }
            Choice("Drehung", listOf("profile" to "Wie Profil", "auto" to "Automatisch", "landscape" to "Quer", "portrait" to "Hoch"),
                Settings.rotation, Settings::updateRotation)
            Spacer(Modifier.height(8.dp))
            T("PCs", 13, Theme.muted)
            for (pc in Conn.pcs) {
                // The connected PC is the one whose name equals Conn.agentName, and tapping a row
                // calls Conn.switchPc for it.
                val on = pc.name == Conn.agentName
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp))
                        .background(Theme.panel2).clickable { Conn.switchPc(pc) }.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    T(pc.name, 15, bold = on, modifier = Modifier.weight(1f))
                    // A PC with an empty host is labelled USB.
                    T(if (on) "✓ verbunden" else pc.host.ifEmpty { "USB" }, 13, if (on) Theme.ok else Theme.muted)
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GhostButton("Weiteren PC koppeln", Modifier.weight(1f)) { Conn.pairAnother() }
                GhostButton("PC vergessen", Modifier.weight(1f)) { Conn.forget() }
            }
            Spacer(Modifier.height(10.dp))
            GhostButton("Tutorial wiederholen", Modifier.fillMaxWidth(), onTutorial)
            Spacer(Modifier.height(10.dp))
            T("Version " + Conn.getVersionName(), 12, Theme.muted)
        }
    }
}
