package de.evmevex.dax

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A new app with fresh preferences, and the stand-in agent where the test starts one. Robolectric
 * gives text input to the first activity of a JVM only: each class holds one test, and surefire
 * forks a JVM for each class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w891dp-h411dp-land")
abstract class AppTest {
    lateinit var phone: Phone
    private val agents = mutableListOf<Agent>()

    @Before fun freshApp() {
        Conn.init(RuntimeEnvironment.getApplication())
        phone = Phone()
    }

    @After fun stopAll() { runCatching { phone.stop() }; agents.forEach { it.close() } }

    /** Waits for text on the screen, else fails with what the screen shows. */
    fun see(text: String, ms: Long = 10_000) = assertTrue("\"$text\" not in ${phone.texts()}", phone.waitText(text, ms))

    fun agent(vararg args: String) = Agent(*args).also { agents += it }

    /** Guide and tutorial seen, the app started and paired by PIN (or its token) with the agent; the deck shows. */
    fun deck(a: Agent = agent(), tutorialDone: Boolean = true): Agent {
        Settings.updateSetupSeen(true); Settings.updateTutorialDone(tutorialDone)
        phone.start()
        assertTrue("${phone.texts()} ${a.lines}", phone.waitText("Koppeln mit"))
        assertTrue("no text field", phone.type(Agent.PIN))
        assertTrue("${Conn.state} ${phone.texts()} ${a.lines}", phone.waitFor { Conn.state == Conn.State.Connected && Conn.layout != null && phone.has("⋮") })
        return a
    }
}
