/*
 * Shows a full-screen, step-by-step guide dialog built from fixed lists of German guide pages. The
 * two lists supply the content for first-time setup and for the usage tutorial, and either one is
 * passed to GuideOverlay along with a heading. GuideOverlay keeps only the current page index as
 * state, redraws the card from that page, and hands control back through onDone when the user
 * skips on the first page or finishes on the last.
 */
package de.evmevex.dax

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Setup steps in display order; the step numbers are written into the titles, so reordering or
 * inserting a page means renumbering the later titles by hand. Pages given a third argument get a
 * tip box.
 */
val SETUP_PAGES = listOf(
    GuidePage("Willkommen bei DAX Controller",
        "Dein Handy wird zum Tastenfeld für den PC – ohne Cloud, ohne Konto, ohne Internet. Die Einrichtung dauert zwei Minuten."),
    GuidePage("1. PC-Programm installieren",
        "Installiere auf dem Windows-PC das Programm „DAX Controller“ (Setup-Datei). Es läuft danach unauffällig im Infobereich neben der Uhr.",
        "Es gibt Setups für Streamer, Smarthome und Business – die App ist bei allen gleich."),
    GuidePage("2. Verbindung wählen",
        "USB: Kabel anstecken und USB-Debugging am Handy aktivieren – das ist am schnellsten. WLAN: Handy und PC im selben Netz, die App findet den PC selbst.",
        "USB-Debugging: Einstellungen → Entwickleroptionen."),
    GuidePage("3. Mit PIN koppeln",
        "Öffne auf dem PC das Tray-Symbol → Editor → „Gerät koppeln“. Dort steht eine 6-stellige PIN. Gib sie hier ein – fertig. Die Verbindung ist verschlüsselt und nur für dein Gerät."),
    GuidePage("4. Tasten belegen",
        "Gestaltet und belegt werden die Tasten am PC im Editor – nicht in der App. Änderungen erscheinen sofort auf dem Handy.")
)

/**
 * Tutorial pages with the same shape as SETUP_PAGES, where an optional third argument becomes the
 * tip.
 */
val TUTORIAL_PAGES = listOf(
    GuidePage("Dein Deck",
        "Tippe eine Taste, und die Aktion läuft sofort auf dem PC. Halten und Loslassen funktionieren je nach Taste anders (z. B. Push-to-Talk).",
        "Tasten mit kleinem Pfeil öffnen einen Ordner."),
    GuidePage("Ordner und Profile",
        "Ordner öffnest du per Tipp, zurück geht es mit der Zurück-Taste. Über das Menü (drei Punkte oben rechts) wechselst du das Profil – es kann sich auch automatisch nach dem aktiven Programm richten."),
    GuidePage("Alerts und Zustände",
        "Tasten leuchten, wenn etwas aktiv ist (z. B. Mikrofon stumm, Stream live). Wichtige Hinweise erscheinen als Alert über dem Tastenfeld."),
    GuidePage("Design und Optionen",
        "Im Menü wählst du Design (z. B. Lupus, Eddie), Tastenstil, Ton, Dimmen und Drehung. Dort kannst du auch einen weiteren PC koppeln."),
    GuidePage("Bearbeiten am PC",
        "Neue Tasten, Flows, Soundboard und der Connection Store für OBS, Twitch, Smarthome & Co. findest du im Editor am PC. Dort startet beim ersten Mal auch eine Einrichtungshilfe.",
        "Dieses Tutorial kannst du im Menü jederzeit wiederholen."),
)

/**
 * pages must not be empty, because the first composition reads pages[0]. The composable never
 * hides itself; it only calls onDone, so closing the overlay is up to the caller.
 */
@Composable
fun GuideOverlay(title: String, pages: List<GuidePage>, onDone: () -> Unit) {
    // Zero-based index of the shown page; it survives recomposition but not leaving the
    // composition, so showing the overlay again starts at page 0.
    var i by remember { mutableStateOf(0) }
    val p = pages[i]
    // Dark translucent backdrop over the whole screen, with the card centered inside the safe
    // drawing area so it stays clear of system bars and cutouts.
    Box(
        Modifier.fillMaxSize().background(Color(0xCC000000))
            .clickable(enabled = false) {}
            .safeDrawingPadding(),
        contentAlignment = Alignment.Center,
    ) {
        // The card is capped at 520 dp on wide screens and fills narrower ones, and verticalScroll
        // keeps long texts reachable on small screens. Clipping comes before the background so the
        // panel color follows the rounded corners.
        Column(
            Modifier.padding(16.dp).widthIn(max = 520.dp).fillMaxWidth()
                .clip(RoundedCornerShape(22.dp)).background(Theme.panel)
                .border(1.dp, Theme.line, RoundedCornerShape(22.dp))
                .padding(22.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // Display is 1-based: with the five setup pages and i = 0 it reads "Schritt 1 von 5".
            T("$title · Schritt ${i + 1} von ${pages.size}", 12, Theme.muted, true)
            Spacer(Modifier.height(8.dp))
            T(p.title, 22, bold = true)
            Spacer(Modifier.height(10.dp))
            T(p.text, 15, Theme.text)
            if (p.tip != null) {
                Spacer(Modifier.height(10.dp))
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(Theme.panel2).padding(12.dp),
                ) { T("Tipp: ${p.tip}", 13, Theme.muted) }
            }
            Spacer(Modifier.height(16.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One dot per page; the current one is larger (10 dp vs 7 dp) and uses the accent
                // color.
                pages.indices.forEach { k ->
                    val d: Dp = if (k == i) 10.dp else 7.dp
                    Box(Modifier.size(d).clip(CircleShape)
                        .background(if (k == i) Theme.accent else Theme.line))
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // On the first page this button reads "Überspringen" and ends the guide; on later
                // pages it steps back one page, so i never drops below 0.
                Box(
                    Modifier.clip(RoundedCornerShape(14.dp)).background(Theme.panel2)
                        .clickable { if (i > 0) i-- else onDone() }
                        .padding(horizontal = 18.dp, vertical = 14.dp),
                ) { T(if (i > 0) "Zurück" else "Überspringen", 15) }
                // Takes the remaining row width. For five pages, a tap at i = 3 moves to 4, where
                // the label becomes "Fertig" and the next tap calls onDone; with a single page,
                // both buttons end the guide.
                PrimaryButton(
                    if (i < pages.lastIndex) "Weiter" else "Fertig",
                    modifier = Modifier.weight(1f),
                ) { if (i < pages.lastIndex) i++ else onDone() }
            }
        }
    }
}
