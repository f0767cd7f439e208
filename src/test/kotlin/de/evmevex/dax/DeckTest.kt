/*
 * Checks the deck after pairing through deck(). It covers presses and releases reaching the agent,
 * local folder, back and profile buttons, the PC's active profile, sliders, toggle states, PC
 * texts, toasts, alerts, the tutorial and a PC theme. Lines sent with a.send act as messages from
 * the PC, and a.await reads what the agent logged.
 */
package de.evmevex.dax

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import androidx.compose.ui.graphics.Color
import org.junit.Test


class DeckPressTest : AppTest() {
    @Test fun pressReachesAgentAsPressThenRelease() {
        val a = deck()
        // Held for 300 ms, the tap gives a press and then a release of button 1.
        assertTrue(phone.tap("Szene 1", holdMs = 300))
        assertNotNull(a.await("press 1"))
        assertNotNull(a.await("release 1"))
    }
}

class DeckFolderTest : AppTest() {
    @Test fun folderAndBackChangeTheGridAndSendNothing() {
        val a = deck()
        phone.tap("Sounds"); see("Applaus"); assertFalse(phone.has("Szene 1"))
        phone.tap("Zurück"); see("Szene 1")
        // Folder and back stay local, so no press line reaches the agent within 500 ms.
        assertNull(a.await("press", 500))
    }
}

class DeckProfileButtonTest : AppTest() {
    @Test fun profileButtonShowsItsProfile() {
        deck()
        phone.tap("Chat"); see("Hallo"); assertFalse(phone.has("Szene 1"))
        phone.tap("Streaming"); see("Szene 1")
    }
}

class DeckActiveProfileTest : AppTest() {
    @Test fun pcActiveProfileSwitchesTheDeck() {
        val a = deck()
        a.send("active chat"); see("Hallo")
        a.send("active main"); see("Szene 1")
    }
}

class DeckSliderTest : AppTest() {
    @Test fun slideSendsValuesAndTheLastOne() {
        val a = deck()
        assertTrue(phone.slide("Lautstärke", 0.75f))
        // The first value only has to match the prefix 0.7, since values go out while the finger
        // is still moving.
        assertNotNull(a.await("slider 3 0.7"))
        // Reads slider lines until none comes within 300 ms; the last one must be exactly 0.750.
        val last = generateSequence { a.await("slider 3", 300) }.last()
        assertEquals("slider 3 0.750", last)
        see("75 %")
    }
}

class DeckStateTest : AppTest() {
    @Test fun stateShowsTheToggleAltLook() {
        val a = deck()
        phone.tap("Mikro"); assertNotNull(a.await("press 2"))
        // Once the state is active, the tile shows its alternate label and emoji instead of its
        // own.
        see("Stumm"); see("🔇"); assertFalse(phone.has("Mikro"))
        phone.tap("Stumm"); see("Mikro")
    }
}

class DeckTextToastAlertTest : AppTest() {
    @Test fun pcTextToastAndAlertShow() {
        val a = deck()
        a.send("text 7 42 Zuschauer"); see("42 Zuschauer")
        a.send("toast Szene gewechselt warn"); see("Szene gewechselt")
        // 2.5 s is past the toast's 2 s on screen.
        phone.idle(2500); assertFalse(phone.has("Szene gewechselt"))
        a.send("alert Neuer Follower | Danke!"); see("Neuer Follower"); see("Danke!")
    }
}

class DeckTutorialTest : AppTest() {
    @Test fun tutorialShowsOnFirstDeckOnlyUntilDone() {
        deck(tutorialDone = false)
        see("Tutorial · Schritt 1 von 5")
        repeat(4) { phone.tap("Weiter") }
        phone.tap("Fertig")
        assertFalse(phone.texts().toString(), phone.has("Tutorial"))
        assertTrue(Settings.tutorialDone)
        phone.restart(); see("Szene 1"); assertFalse(phone.has("Tutorial"))
    }
}

class DeckPcThemeTest : AppTest() {
    @Test fun pcThemeAppliesAndPcDesignOffGivesTheUsersBack() {
        val a = deck()
        val themed = java.io.File("target/layout-themed.json")
        // The copy of the stub layout has the theme enabled and labels hidden, so the missing
        // Szene 1 label shows that the theme took effect.
        themed.writeText(java.io.File("stubs/layout.json").readText()
            .replace("\"enabled\": false", "\"enabled\": true").replace("\"showLabels\": true", "\"showLabels\": false"))
        a.send("layout " + themed.absolutePath)
        assertTrue(phone.waitFor { !phone.has("Szene 1") })
        assertEquals(Color(0xFF101418), Theme.bg)
        assertEquals(Color(0xFF22C55E), Theme.accent)
        // Turning PC design off in the menu brings back the labels and the user's dark palette.
        phone.tap("⋮"); phone.tap("PC-Design verwenden"); phone.tap("Schließen")
        see("Szene 1")
        assertEquals(PALETTES.getValue("dark").bg, Theme.bg)
        assertFalse(Settings.usePcTheme)
    }
}
