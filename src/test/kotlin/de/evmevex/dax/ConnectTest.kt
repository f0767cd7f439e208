package de.evmevex.dax

import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectTest : AppTest() {
    @Test fun startShowsConnectScreen() {
        phone.start()
        assertTrue(phone.has("DAX Controller"))
        assertTrue(phone.has("Suche PC per USB und im WLAN…"))
    }
}
