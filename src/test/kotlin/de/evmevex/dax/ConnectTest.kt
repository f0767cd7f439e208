package de.evmevex.dax

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w891dp-h411dp-land")
class ConnectTest {
    private lateinit var phone: Phone

    @Before fun setUp() { Phone.fresh(); phone = Phone() }
    @After fun tearDown() { phone.stop() }

    @Test fun startShowsConnectScreen() {
        phone.start()
        assertTrue(phone.has("DAX Controller"))
        assertTrue(phone.has("Suche PC per USB und im WLAN…"))
    }
}
