/*
 * Checks the connect flow from the phone's side: the first screen, the setup guide, pairing by PIN
 * over USB, token login and the changed-certificate warning, discovery, manual addresses, and the
 * logo and badge extras. Each class holds one test and runs on a fresh app from AppTest. Each test
 * drives the phone by the texts on screen and checks what the agent logged through await.
 */
package de.evmevex.dax

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ConnectTest : AppTest() {
    /**
     * On a fresh start, the connect screen shows its title and the search text.
     */
    @Test fun startShowsConnectScreen() {
        phone.start()
        assertTrue(phone.has("DAX Controller"))
        assertTrue(phone.has("Suche PC per USB und im WLAN…"))
    }
}

class ConnectSetupGuideTest : AppTest() {
    @Test fun guideStepsClosesAndReopens() {
        phone.start()
        see("Einrichtung · Schritt 1 von 5")
        phone.tap("Weiter"); see("Einrichtung · Schritt 2 von 5")
        phone.tap("Zurück"); see("Einrichtung · Schritt 1 von 5")
        // From step 1, four taps on Weiter reach step 5, where the button reads Fertig.
        repeat(4) { phone.tap("Weiter") }
        phone.tap("Fertig"); assertFalse(phone.has("Einrichtung ·"))
        assertTrue(Settings.setupSeen)
        // After a restart, the stored setupSeen keeps the guide closed until its own button
        // reopens it.
        phone.restart(); see("DAX Controller"); assertFalse(phone.has("Einrichtung ·"))
        phone.tap("Einrichtung Schritt für Schritt"); see("Einrichtung · Schritt 1 von 5")
        phone.tap("Überspringen"); assertFalse(phone.has("Einrichtung ·"))
    }
}

class ConnectPairingTest : AppTest() {
    @Test fun usbAsksForPinWrongPinCancelAndPair() {
        Settings.updateSetupSeen(true)
        val a = agent()
        phone.start()
        // The USB agent is found at once, and it logs a failed login before any PIN is typed.
        see("Koppeln mit USB"); assertNotNull(a.await("login failed"))
        // Abbrechen goes back to the search, which finds the USB agent again at once.
        phone.tap("Abbrechen"); assertNotNull(a.await("login failed robolectric: pin_required"))
        see("Koppeln mit USB")
        // A wrong PIN keeps the pairing dialog open with a message, so the field is cleared before
        // the right PIN goes in.
        phone.type("000000"); see("Falsche PIN – bitte erneut versuchen"); assertTrue(phone.has("Koppeln mit USB"))
        phone.clear(); phone.type(Agent.PIN)
        assertTrue(phone.waitFor { phone.has("⋮") })
        assertEquals("USB", Conn.transport)
        assertTrue(Conn.pcs.any { it.name == "Test-PC" })
    }
}

class ConnectKnownPcTest : AppTest() {
    @Test fun tokenLoginThenChangedCertificateAsksForPin() {
        val a = deck()
        // The restart logs in with the stored token and asks for no PIN.
        phone.restart()
        assertTrue(phone.waitFor { phone.has("⋮") })
        assertNotNull(a.await("login robolectric (token)"))
        a.close()
        // A new agent without the first one's keystore presents another certificate, so the app
        // warns and asks for the PIN again.
        val b = agent()
        see("Das Zertifikat des PCs hat sich geändert. Nur neu koppeln, wenn du das erwartest.")
        phone.type(Agent.PIN)
        assertNotNull(b.await("paired robolectric (PIN)"))
        assertTrue(phone.waitFor { phone.has("⋮") })
    }
}

class ConnectDiscoveryTest : AppTest() {
    @Test fun foundPcIsListedAndConnects() {
        // USB (127.0.0.1) finds no agent here; the agent and the discovery setting are on 127.0.0.2.
        System.setProperty("dax.discovery", "127.0.0.2")
        try {
            Settings.updateSetupSeen(true)
            agent("--bind", "127.0.0.2")
            phone.start()
            // The found PC is listed by its address and name, and tapping it opens pairing for
            // that address.
            see("127.0.0.2"); assertTrue(phone.has("Test-PC"))
            phone.tap("Test-PC"); see("Koppeln mit 127.0.0.2")
        } finally { System.setProperty("dax.discovery", "127.0.0.1") }
    }
}

class ConnectManualTest : AppTest() {
    @Test fun manualAddressConnectsOverWlanAndEmptyIsRefused() {
        Settings.updateSetupSeen(true)
        agent("--bind", "127.0.0.2")
        phone.start()
        // An empty address field is refused with the local-only message.
        phone.tap("OK"); see("Nur lokale Adressen erlaubt (z. B. 192.168.x.x)")
        // The field is found by its hint text and then filled with the agent's address.
        phone.tap("192.168.1.42"); phone.type("127.0.0.2"); phone.tap("OK")
        see("Koppeln mit 127.0.0.2")
        phone.type(Agent.PIN)
        assertTrue(phone.waitFor { phone.has("⋮") })
        assertEquals("WLAN", Conn.transport)
    }
}

class ConnectWolfTest : AppTest() {
    @Test fun sevenLogoTapsOpenTheWolfSceneAndATapCloses() {
        Settings.updateSetupSeen(true)
        phone.start()
        val logo = phone.untitled().first()
        // Six taps on the first untitled node do nothing. The seventh opens the thank-you scene,
        // and a tap at the node's centre closes it.
        repeat(6) { phone.tap(logo) }
        assertFalse(phone.has("Danke, Max Beispiel."))
        phone.tap(logo); see("Danke, Max Beispiel.")
        phone.tapAt(logo.boundsInRoot.center); assertFalse(phone.has("Danke, Max Beispiel."))
    }
}

class ConnectBadgesTest : AppTest() {
    @Test fun badgesAskBeforeTheBrowserOpens() {
        Settings.updateSetupSeen(true)
        phone.start()
        // The second and third untitled nodes are the badges. Abbrechen starts no activity, while
        // Öffnen starts an ACTION_VIEW intent for that badge's channel and closes the dialog.
        val (_, wolf, picto) = phone.untitled()
        phone.tap(wolf); see("Das öffnet https://www.twitch.tv/wolfchannel im Browser.")
        phone.tap("Abbrechen"); assertFalse(phone.has("Das öffnet"))
        assertNull(shadowOf(phone.activity).nextStartedActivity)
        phone.tap(picto); phone.tap("Öffnen")
        val i = shadowOf(phone.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https://www.twitch.tv/pictochannel", i.dataString)
        assertFalse(phone.has("Das öffnet"))
    }
}
