/*
 * Checks what the deck menu's choices do. Design and tile style survive a new start, keep-awake
 * and vibration reach the window and the view, and dimming lowers and then restores brightness.
 * Rotation follows the profile or the user's choice, and PCs can be added, switched and forgotten.
 * Each test opens the menu with ⋮ and taps the options by their labels.
 */
package de.evmevex.dax

import android.content.pm.ActivityInfo
import android.view.HapticFeedbackConstants
import android.view.ViewGroup
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MenuDesignTest : AppTest() {
    @Test fun designAndTileStyleApplyAndAreReadBackAfterAStart() {
        deck()
        phone.tap("⋮"); see("Version 1.0")
        // The Lupus design and the Glas tile style are chosen, and the palette changes at once.
        phone.tap("Lupus"); phone.tap("Glas")
        assertEquals(PALETTES.getValue("lupus").bg, Theme.bg)
        phone.stop()
        // A new process: Settings reads the stored values again.
        Settings::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        Settings.init(RuntimeEnvironment.getApplication())
        assertEquals("lupus", Settings.theme)
        assertEquals("glass", Settings.tileStyle)
    }
}

class MenuTogglesTest : AppTest() {
    @Test fun keepAwakeAndVibrationTakeEffect() {
        val a = deck()
        val flags = { phone.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        // Keep-awake is on after pairing, so the flag is set; each tap on the toggle flips it.
        assertNotEquals(0, flags())
        phone.tap("⋮"); phone.tap("Bildschirm anlassen"); assertEquals(0, flags())
        phone.tap("Bildschirm anlassen"); assertNotEquals(0, flags())
        phone.tap("Vibration"); assertFalse(Conn.haptics); phone.tap("Schließen")
        // This is the Compose view inside the content frame, the view that Tile takes as LocalView
        // for haptic feedback.
        val compose = phone.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val view = compose.getChildAt(0)
        phone.tap("Szene 1"); assertNotNull(a.await("press 1"))
        // With vibration off, the press still reaches the agent, but no VIRTUAL_KEY feedback is
        // recorded.
        assertNotEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(view).lastHapticFeedbackPerformed())
        phone.tap("⋮"); phone.tap("Vibration"); phone.tap("Schließen")
        phone.tap("Szene 1")
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(view).lastHapticFeedbackPerformed())
    }
}

class MenuDimTest : AppTest() {
    @Test fun deckDimsAndTheWakingTouchSendsNothing() {
        val a = deck()
        phone.tap("⋮"); phone.tap("30 s"); phone.tap("Schließen")
        assertEquals(30, Settings.dimSecs)
        // 31 s of idle time passes the 30 s limit, after which the window brightness reads 0.05.
        phone.idle(31_000)
        assertEquals(0.05f, phone.activity.window.attributes.screenBrightness)
        phone.tap("Szene 1")
        // The waking tap presses nothing and brings back BRIGHTNESS_OVERRIDE_NONE; only the next
        // tap presses.
        assertNull(a.await("press", 1000))
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, phone.activity.window.attributes.screenBrightness)
        phone.tap("Szene 1"); assertNotNull(a.await("press 1"))
    }
}

class MenuRotationTest : AppTest() {
    @Test fun rotationFollowsAPortraitProfileOrTheChoice() {
        deck()
        // The default rotation follows the profile: the first profile is landscape, Chat is
        // portrait, and the Quer choice overrides both.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, phone.activity.requestedOrientation)
        phone.tap("Chat"); see("Hallo")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, phone.activity.requestedOrientation)
        phone.tap("⋮"); phone.tap("Quer")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, phone.activity.requestedOrientation)
    }
}

class MenuPcsTest : AppTest() {
    @Test fun pairAnotherSwitchAndForget() {
        Settings.updateSetupSeen(true); Settings.updateTutorialDone(true)
        // Two agents run on their own addresses, one of them named Büro-PC; the first is paired by
        // manual address.
        val office = agent("--bind", "127.0.0.2", "--name", "Büro-PC")
        agent("--bind", "127.0.0.3")
        phone.start()
        phone.tap("192.168.1.42"); phone.type("127.0.0.2"); phone.tap("OK"); see("Koppeln mit 127.0.0.2")
        phone.type(Agent.PIN); see("Büro-PC"); see("⋮")
        // Weiteren PC koppeln returns to the search screen and keeps the first PC.
        phone.tap("⋮"); phone.tap("Weiteren PC koppeln"); see("Manuell (nur lokale Adressen)")
        phone.tap("192.168.1.42"); phone.type("127.0.0.3"); phone.tap("OK"); see("Koppeln mit 127.0.0.3")
        phone.type(Agent.PIN); assertTrue(phone.waitFor { phone.has("⋮") && Conn.agentName == "Test-PC" })
        // Both PCs are kept in the order they were paired.
        assertEquals(listOf("Büro-PC", "Test-PC"), Conn.pcs.map { it.name })
        phone.tap("⋮"); phone.tap("Büro-PC")
        // Switching to a known PC logs in with its token.
        assertNotNull(office.await("login robolectric (token)"))
        assertTrue(phone.waitFor { phone.has("⋮") && Conn.agentName == "Büro-PC" })
        // Forgetting removes only the connected PC and goes back to the search.
        phone.tap("⋮"); phone.tap("PC vergessen"); see("Manuell (nur lokale Adressen)")
        assertEquals(listOf("Test-PC"), Conn.pcs.map { it.name })
    }
}
