/*
 * Hosts the whole UI in one activity. It sets up Conn, keeps the screen on, and draws edge to edge
 * with the system bars hidden. It then shows App, which picks the connect screen or the deck
 * screen from Conn's state and layout. Conn is started in onStart and stopped in onStop, so the
 * connection work is tied to the activity being visible.
 */
package de.evmevex.dax

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Conn is initialised here, before setContent installs the UI that reads Conn.state and
        // Conn.layout.
        Conn.init(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Randloses Vollbild: der Inhalt reicht unter die Systemleisten.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Den Kamerabereich (Displayausschnitt) ebenfalls nutzen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        // Systemleisten ausblenden; per Wischgeste erscheinen sie nur vorübergehend.
        val c = WindowInsetsControllerCompat(window, window.decorView)
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        c.hide(WindowInsetsCompat.Type.systemBars())
        setContent { App() }
    }

    override fun onStart() { super.onStart(); Conn.start() }
    /**
     * Conn.stop runs before super.onStop, the reverse of onStart's order.
     */
    override fun onStop() { Conn.stop(); super.onStop() }
}

@Composable
fun App() {
    Box(
        Modifier.fillMaxSize().background(Theme.bg),
        contentAlignment = Alignment.TopStart,
    ) {
        // ConnectScreen stays up while a PIN is pending or no layout has arrived. DeckScreen
        // appears only when both conditions are cleared.
        if (Conn.state == Conn.State.NeedPin || Conn.layout == null) ConnectScreen() else DeckScreen()
    }
}
