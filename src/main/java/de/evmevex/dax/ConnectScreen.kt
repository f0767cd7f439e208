/*
 * Builds the pairing entry screen: a full-screen gradient Box holds a scrollable, width-capped
 * column with the logo, title, one of two cards chosen by Conn.state, a setup button and two
 * badges, and stacks overlays above it. Screen-level flags (tap counter, wolf scene, setup guide,
 * pending link) live in remembered state, and each overlay clears its own flag through its dismiss
 * callback. The cards read Conn.state, Conn.found, Conn.targetLabel and Conn.message. They pass
 * user actions back through selectHost, submitPin and cancelPairing. The setup guide opens on its
 * own until its dismissal saves setupSeen.
 */
package de.evmevex.dax

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Overlays are declared after the Column inside the same Box, so they draw over the screen
 * content. GuideOverlay comes last and sits on top of LinkConfirm and WolfScene if several are
 * open together.
 */
@Composable
fun ConnectScreen() {
    // taps and lastTap together form the logo tap counter. lastTap holds the wall-clock
    // millisecond time of the previous tap.
    var taps by remember { mutableStateOf(0) }
    var lastTap by remember { mutableStateOf(0L) }
    var egg by remember { mutableStateOf(false) }
    // Read once when the composable first enters composition, because remember keeps the initial
    // value. A later change to Settings.setupSeen does not reopen or close the guide by itself.
    var setup by remember { mutableStateOf(!Settings.setupSeen) }
    // Holds a channel label and target while a confirmation is pending. null means no LinkConfirm
    // is shown.
    var link by remember {
        mutableStateOf<Pair<String, String>?>(null)
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(listOf(Theme.panel, Theme.bg))
            )
            .safeDrawingPadding(),
        contentAlignment = Alignment.TopCenter
    ) {
        // The backdrop is drawn only for that one theme value and is placed before the Column, so
        // it stays behind all content.
        if (Settings.theme == "lupus") PaintedBackdrop()
        Column(
            Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Spacer(Modifier.height(24.dp))
            // Passed with indication = null so logo taps show no ripple.
            val source = remember { MutableInteractionSource() }
            // seven quick taps on the logo open the wolf scene
            Logo(
                Modifier.clickable(
                    interactionSource = source,
                    indication = null
                ) {
                    val now = System.currentTimeMillis()
                    // A gap over 1500 ms restarts the count at 1; a gap of exactly 1500 ms still
                    // continues it. Example: taps at 0, 1000, 2000, 3000, 4000, 5000 and 6000 ms
                    // reach 7. A pause from 6000 to 8000 ms would reset the count to 1 instead.
                    taps = if (now - lastTap > 1500) 1 else taps + 1
                    lastTap = now
                    // The counter is zeroed before the scene opens, so another seven quick taps
                    // are needed to reopen it after dismissal.
                    if (taps >= 7) {
                        taps = 0
                        egg = true
                    }
                }
            )
            Spacer(Modifier.height(14.dp))
            T(
                "DAX Controller", size = 32, bold = true
            )
            Spacer(Modifier.height(4.dp))
            T(
                "Dein Deck. Null Wartezeit.",
                size = 14,
                color = Theme.muted
            )
            Spacer(Modifier.height(28.dp))
            // Only the NeedPin state shows PinCard; every other state, Connecting included, shows
            // FindCard. Each card keeps its own remembered text, so switching cards drops the
            // typed host or PIN.
            if (Conn.state == Conn.State.NeedPin) PinCard()
            else FindCard()
            Spacer(Modifier.height(14.dp))
            // Reopens the setup guide at any time. This does not touch Settings, which changes
            // only when the guide is dismissed.
            Box(
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Theme.panel2)
                    .clickable { setup = true }
                    .padding(horizontal = 16.dp, vertical = 10.dp)
            ) {
                T(
                    "Einrichtung Schritt für Schritt",
                    size = 14,
                    color = Theme.muted
                )
            }
            Spacer(Modifier.height(28.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom
            ) {
                WolfBadge {
                    link = "wolfchannel" to
                        "https://www.twitch.tv/wolfchannel"
                }
                PictoBadge {
                    link = "Picto Channel" to
                        "https://www.twitch.tv/pictochannel"
                }
            }
        }
        // The pair is destructured into label and target for the dialog. Its dismiss callback sets
        // link back to null, which removes the dialog.
        link?.let { (chan, url) ->
            LinkConfirm(chan, url) { link = null }
        }
        if (egg) WolfScene { egg = false }
        // Dismissing clears the local flag and saves setupSeen as true. Without that save, the
        // guide would open again the next time this screen first composes.
        if (setup) GuideOverlay(
            "Einrichtung", SETUP_PAGES
        ) {
            setup = false
            Settings.updateSetupSeen(true)
        }
    }
}

@Composable
private fun Logo(modifier: Modifier = Modifier) {
    // The four colours are indexed 0..3 in row-major order by the 2×2 loop below.
    val cols = listOf(
        Color.Black, Color(0xFFDC2626),
        Color(0xFF7C3AED), Color.White
    )
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        for (r in 0 until 2) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                for (c in 0 until 2) {
                    // Example: r = 1, c = 0 gives i = 2, the bottom-left tile.
                    val i = r * 2 + c
                    Box(
                        Modifier
                            .size(34.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(cols[i])
                            .border(
                                1.5.dp,
                                Color.White.copy(
                                    alpha = if (i == 0) .9f else 0f
                                ),
                                RoundedCornerShape(10.dp)
                            )
                    )
                }
            }
        }
    }
}

@Composable
private fun Card(content: @Composable () -> Unit) {
    // The caller's content is run inside this Column, so everything a card emits stacks vertically
    // within the rounded, bordered, padded panel.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Theme.panel)
            .border(1.dp, Theme.line, RoundedCornerShape(20.dp))
            .padding(20.dp),
        content = { content() }
    )
}

@Composable
private fun FindCard() {
    // The manual host text is local to this card and starts empty each time FindCard enters
    // composition.
    var manual by remember { mutableStateOf("") }
    Card {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The dot and status text share one condition: a warning colour with the target label
            // while Connecting, otherwise the accent colour with the searching text.
            Dot(
                if (Conn.state == Conn.State.Connecting)
                    Theme.warn else Theme.accent
            )
            T(
                if (Conn.state == Conn.State.Connecting)
                    "Verbinde mit ${Conn.targetLabel}…"
                else "Suche PC per USB und im WLAN…",
                size = 15
            )
        }
        Spacer(Modifier.height(16.dp))
        T(
            "Gefundene PCs", size = 12,
            color = Theme.muted, bold = true
        )
        Spacer(Modifier.height(8.dp))
        // The hint shows only while the list is empty; the loop below then draws no rows.
        if (Conn.found.isEmpty()) {
            T(
                "Noch kein PC gefunden. Läuft der DAX Agent " +
                    "auf deinem Rechner? Handy und PC müssen im " +
                    "selben Netzwerk sein – oder per USB-Kabel " +
                    "verbunden (USB-Debugging an).",
                size = 13, color = Theme.muted
            )
        }
        for (f in Conn.found) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Theme.panel2)
                    .clickable { Conn.selectHost(f.ip) }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    Modifier.weight(1f)
                ) {
                    T(f.name, size = 17, bold = true)
                    T(
                        f.ip, size = 13, color = Theme.muted
                    )
                }
                T(
                    "Verbinden ›", size = 14,
                    color = Theme.accent
                )
            }
        }
        Spacer(Modifier.height(20.dp))
        T(
            "Manuell (nur lokale Adressen)",
            size = 12, color = Theme.muted, bold = true
        )
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BasicTextField(
                value = manual,
                onValueChange = { manual = it },
                singleLine = true,
                textStyle = TextStyle(
                    color = Theme.text, fontSize = 16.sp
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal
                ),
                cursorBrush = SolidColor(Theme.accent),
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Theme.bg)
                    .border(
                        1.dp, Theme.line,
                        RoundedCornerShape(12.dp)
                    )
                    .padding(14.dp),
                decorationBox = { inner ->
                    if (manual.isEmpty()) T(
                        "192.168.1.42",
                        size = 16,
                        color = Theme.muted
                    )
                    inner()
                }
            )
            // Sends the field's current text, whatever it holds, including an empty string.
            PrimaryButton("OK") { Conn.selectHost(manual) }
        }
        // Any non-empty Conn.message is shown in the error colour below the inputs. It stays until
        // Conn clears it.
        if (Conn.message.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            T(
                Conn.message, size = 13, color = Theme.bad
            )
        }
    }
}

@Composable
private fun PinCard() {
    var pin by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so it runs once per entry of PinCard into composition and moves focus, and
    // with it the number keyboard, to the hidden field. runCatching swallows any failure of
    // requestFocus so the card still renders.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Card {
        T(
            "Koppeln mit ${Conn.targetLabel}",
            size = 18, bold = true
        )
        Spacer(Modifier.height(6.dp))
        T(
            "Öffne auf dem PC das DAX-Tray-Symbol → " +
                "Editor → \u201eGerät koppeln\u201c und gib " +
                "die 6-stellige PIN ein.",
            size = 13, color = Theme.muted
        )
        Spacer(Modifier.height(20.dp))
        // digit boxes (invisible field drives them)
        BasicTextField(
            value = pin,
            onValueChange = {
                val d = it.filter { c -> c.isDigit() }.take(6)
                pin = d
                if (d.length == 6) Conn.submitPin(d)
            },
            textStyle = TextStyle(color = Color.Transparent),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword
            ),
            cursorBrush = SolidColor(Color.Transparent),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focus),
            decorationBox = {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Box i shows the digit at position i, or nothing when the PIN is shorter.
                    for (i in 0 until 6) {
                        val ch = pin.getOrNull(i)?.toString() ?: ""
                        Box(
                            Modifier
                                .weight(1f).height(56.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Theme.bg)
                                .border(
                                    1.dp,
                                    if (i == pin.length)
                                        Theme.accent else Theme.line,
                                    RoundedCornerShape(12.dp)
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            T(
                                ch, size = 24, bold = true
                            )
                        }
                    }
                }
            }
        )
        // Shown between the boxes and the buttons so a rejected PIN's message appears next to the
        // input.
        if (Conn.message.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            T(
                Conn.message, size = 13, color = Theme.bad
            )
        }
        Spacer(Modifier.height(20.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            GhostButton(
                "Abbrechen",
                Modifier.weight(1f)
            ) { Conn.cancelPairing() }
            PrimaryButton(
                "Koppeln",
                Modifier.weight(1f)
            ) { if (pin.length == 6) Conn.submitPin(pin) }
        }
    }
}
