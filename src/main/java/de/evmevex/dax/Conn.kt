/*
 * Keeps one app-wide link to a PC agent and publishes its results as Compose state. A discovery
 * thread broadcasts UDP probes and collects replies from local addresses into found. A connection
 * thread tries candidate targets in order, opens TLS over TCP and pins the server certificate's
 * SHA-256 fingerprint on first pairing. It then authenticates with a stored token or a PIN-based
 * HMAC proof, and reads typed frames (one type byte, a little-endian length, then the payload).
 * Outgoing taps, slider moves and pings go through single-thread executors that lock the shared
 * output stream, and init must run before start.
 */
package de.evmevex.dax

import android.content.Context
import android.content.SharedPreferences
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Conn: TLS-Verbindung (Zertifikat-Pinning per TOFU) + Gerätefund im lokalen Netz.
 * Pairing läuft per PIN (HMAC), das Gerätetoken speichert das Handy.
 */
object Conn {
    /**
     * The same port serves the TCP connection and the UDP discovery probes.
     */
    private const val PORT = 4750
    // App → Agent
    private const val T_PRESS = 0x10; private const val T_SLIDER = 0x12; private const val T_RELEASE = 0x11
    // vom Agent → App
    private const val T_LAYOUT = 0x83; private const val T_PONG = 0x90; private const val T_AUTH_OK = 0x81
    private const val T_AUTH_FAIL = 0x82; private const val T_ACTIVE = 0x84; private const val T_STATE = 0x85
    private const val T_TOAST = 0x86; private const val T_VALUES = 0x87; private const val T_TEXT = 0x88
    private const val T_ALERT = 0x89
    /**
     * A payload whose first byte is 1 turns mirroring on; any other payload, including an empty
     * one, turns it off.
     */
    private const val T_MIRROR_REQ = 0x8A
    // App → Agent (Screen-Mirror)
    private const val T_MIRROR_FRAME = 0x30
    // Ping-Intervall: Keepalive + RTT-Messung
    private const val PING_MS = 50L
    /**
     * HELLO carries the JSON handshake; PING carries a nanoTime timestamp that the agent echoes
     * back in PONG.
     */
    private const val T_HELLO = 0x01; private const val T_PING = 0x20

    /**
     * Searching means no target worked, Connecting covers attempts and dropped sessions, NeedPin
     * waits for user input, and Connected follows AUTH_OK.
     */
    enum class State { Searching, Connecting, NeedPin, Connected }

    /**
     * Written mostly from the connection thread; mutableStateOf lets the UI recompose on every
     * change.
     */
    var state by mutableStateOf(State.Searching); private set
    var layout by mutableStateOf<Layout?>(null); private set
    var activeProfileId by mutableStateOf<String?>(null); private set   // aktives Profil (vom PC gemeldet)
    /**
     * Computed from the recent ring buffer on every PONG and reset to 0 when a session ends.
     */
    var rttMs by mutableStateOf(0.0); private set       // Median der letzten Messungen – stabilisiert die Anzeige
    var transport by mutableStateOf(""); private set    // "USB" | "WLAN"
    var message by mutableStateOf(""); private set      // Status-/Fehlertext (z. B. falsche PIN)
    var targetLabel by mutableStateOf(""); private set  // wo wir uns gerade verbinden (PC-Name/IP/USB)
    var haptics by mutableStateOf(true)                 // Tipp-Vibration (persistiert)
    /**
     * Returns an empty string when the package lookup fails or has no versionName.
     */
    fun getVersionName(): String = runCatching { appCtx.packageManager.getPackageInfo(appCtx.packageName, 0).versionName }.getOrNull() ?: ""
    var activeKeys by mutableStateOf<Set<String>>(emptySet()); private set  // Dauer-an/An-Aus-Keys (vom PC gemeldet)
    /**
     * The sequence number grows with every toast, so two toasts with identical text still produce
     * distinct values.
     */
    var toast by mutableStateOf<Triple<Int, String, String>?>(null); private set  // (seq, text, kind)
    /**
     * Replaced as a whole on every VALUES frame; the keys are widget ids parsed from the JSON
     * keys.
     */
    var sliderValues by mutableStateOf<Map<Int, Float>>(emptyMap()); private set  // PC-Istwerte 0..1
    var texts by mutableStateOf<Map<Int, String>>(emptyMap()); private set        // PC-Anzeigetext pro textField-id
    /** Eingehende PC-Meldungen, max. 6 gleichzeitig. */
    val alerts = mutableStateListOf<AlertMsg>()
    /**
     * Gives each alert a unique seq that dismissAlert uses to remove it.
     */
    private var alertSeq = 0

    /**
     * Holds one discovery reply; the port comes from the reply and defaults to PORT.
     */
    class Found(val ip: String, val name: String, val port: Int)
    /**
     * Cleared and refilled only when a discovery round finds a different set, so observers are not
     * redrawn every round.
     */
    val found = mutableStateListOf<Found>()

    /** Ein gekoppelter PC (Name, Host, Token, Fingerprint). */
    class Pc(val name: String, val host: String, val token: String, val fp: String)
    /**
     * Mirrors the "pcs" preference, a JSON array; rememberPc keeps the entries unique by name.
     */
    var pcs by mutableStateOf<List<Pc>>(emptyList()); private set

    /**
     * Updates the state first and then stores the list asynchronously through apply.
     */
    private fun savePcs(list: List<Pc>) {
        pcs = list
        val arr = JSONArray(); list.forEach { arr.put(JSONObject().put("name", it.name).put("host", it.host).put("token", it.token).put("fp", it.fp)) }
        prefs.edit().putString("pcs", arr.toString()).apply()
    }
    /** Aktuell verbundenen PC in die gekoppelte‑Liste übernehmen (idempotent per Name). */
    private fun rememberPc() {
        // Returns early when no agent name is stored or the name is empty, so unnamed pairings are
        // never listed.
        val name = prefs.getString("agent", null).orEmpty().ifEmpty { return }
        val token = prefs.getString("token", null) ?: return
        val fp = prefs.getString("fp", null) ?: return
        // Falls back to the host already listed for this name, then to an empty string; a USB-only
        // pairing never stores a host.
        val host = prefs.getString("host", null) ?: pcs.firstOrNull { it.name == name }?.host ?: ""
        // Filtering and then appending replaces an existing entry and moves it to the end of the
        // list.
        savePcs(pcs.filter { it.name != name } + Pc(name, host, token, fp))
    }
    /** PC live wechseln (kein Re‑Pairing): aktiven Satz umstellen, Verbindung neu aufbauen. */
    fun switchPc(pc: Pc) {
        // Choosing the PC that is already active does nothing, so no reconnect happens.
        if (pc.name == agentName) return
        prefs.edit().putString("agent", pc.name).putString("token", pc.token).putString("fp", pc.fp)
            .apply { if (pc.host.isNotEmpty()) putString("host", pc.host) else remove("host") }.apply()
        // preferWifi puts localhost last in targets(), so the chosen PC's stored and discovered
        // addresses are tried first.
        preferWifi = true; pendingPin = null; manualHost = null; pinMismatch = false
        layout = null; message = ""; targetLabel = pc.name; state = State.Connecting
        // Closing the socket makes the running session's blocking read throw; wakeLoop then skips
        // the loop's wait.
        closeQuiet(); wakeLoop()
    }
    /** Ein weiteres PC koppeln: aktuellen Satz sichern, dann wie beim ersten Mal PIN‑Pairing starten. */
    fun pairAnother() {
        // rememberPc runs first so the current PC stays in pcs. With token and fingerprint
        // removed, the next handshake accepts any certificate and sends no token until a PIN
        // pairing succeeds.
        rememberPc(); prefs.edit().remove("token").remove("host").remove("agent").remove("fp").apply()
        pinMismatch = false; pendingPin = null; manualHost = null
        layout = null; message = ""; preferWifi = true
        closeQuiet(); state = State.Searching; wakeLoop()
    }

    /**
     * Set by the TLS trust callback when a stored fingerprint differs; submitPin then drops the
     * stored fingerprint and token before retrying.
     */
    @Volatile private var pinMismatch = false
    /**
     * Reset before each handshake, then used for the PIN proof and saved after a successful
     * pairing.
     */
    @Volatile private var seenFp: ByteArray? = null   // Zertifikat-Fingerprint der letzten Session

    private lateinit var appCtx: Context
    private lateinit var prefs: SharedPreferences
    @Volatile private var running = false
    /**
     * Set by wakeLoop so the loop skips its next wait and leaves the NeedPin pause.
     */
    @Volatile private var kick = false
    /**
     * Monitor for wait/notify between UI calls, stop() and the connection loop.
     */
    private val wake = Object()
    @Volatile private var sock: Socket? = null
    @Volatile private var out: OutputStream? = null
    /**
     * A single worker keeps outgoing frames in call order; as a daemon thread it does not keep the
     * process alive.
     */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "dax-io").apply { priority = Thread.MAX_PRIORITY; isDaemon = true } }
    /**
     * Latest round-trip time in microseconds, also echoed to the agent in each ping.
     */
    @Volatile private var lastRttUs = 0L
    @Volatile private var pendingPin: String? = null
    @Volatile private var manualHost: String? = null
    @Volatile private var preferWifi = false   // zuerst WLAN probieren, USB erst zuletzt
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Ring of the last 20 RTT samples; zero slots are unfilled and are skipped by the median.
     */
    private val recent = LongArray(20); private var ringIndex = 0
    /**
     * The stored name wins; the layout's name is used only when none is stored.
     */
    val agentName get() = prefs.getString("agent", null) ?: layout?.agentName ?: ""
    /**
     * Only checks that a token exists, not whether it is still accepted.
     */
    val isPaired get() = prefs.getString("token", null) != null

    fun init(ctx: Context) {
        // Only the first call initializes; later calls, even with another context, return at once.
        if (this::prefs.isInitialized) return
        appCtx = ctx.applicationContext
        prefs = appCtx.getSharedPreferences("dax", Context.MODE_PRIVATE)
        haptics = prefs.getBoolean("haptics", true)
        Settings.init(ctx)
        // Missing or corrupt JSON gives an empty list. host is optional, but one entry lacking
        // name, token or fp throws and empties the whole list.
        pcs = runCatching { val a = JSONArray(prefs.getString("pcs", "[]")); (0 until a.length()).map { i -> val o = a.getJSONObject(i); Pc(o.getString("name"), o.optString("host"), o.getString("token"), o.getString("fp")) } }.getOrElse { emptyList() }
    }
    /**
     * Updates the state and stores the flag at once, so the next init reads it back.
     */
    fun saveHaptics(on: Boolean) { haptics = on; prefs.edit().putBoolean("haptics", on).apply() }


    fun start() {
        // The running flag stops a second call from starting duplicate threads.
        if (running) return
        running = true
        // WLAN-Lock für niedrige Latenz
        val wm = appCtx.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // API 29 and later get the low-latency Wi-Fi mode; older versions use the high-performance
        // mode.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) WifiManager.WIFI_MODE_FULL_LOW_LATENCY else WifiManager.WIFI_MODE_FULL_HIGH_PERF
        // A lock that is not reference-counted is dropped by a single release, however often
        // acquire ran.
        wifiLock = wm.createWifiLock(mode, "dax").apply { setReferenceCounted(false); acquire() }
        Thread({ loop() }, "dax-conn").apply { isDaemon = true }.start()
        Thread({ discoveryLoop() }, "dax-discovery").apply { isDaemon = true }.start()
    }
    fun stop() {
        // Closing the socket ends the session's blocking read, and notifyAll wakes the loop so it
        // sees running is false and exits.
        running = false; closeQuiet()
        wifiLock?.let { if (it.isHeld) it.release() }
        synchronized(wake) { wake.notifyAll() }
    }

    /** Manuelle Ziel-IP nehmen (für statische IP ohne Auto-Fund). */
    fun selectHost(ip: String): Boolean {
        // Accepts only a dotted IPv4 literal in a loopback, site-local or link-local range;
        // hostnames are rejected.
        val addr = parseLocal(ip.trim())
        if (addr == null) { message = "Nur lokale Adressen erlaubt (z. B. 192.168.x.x)"; return false }
        // manualHost lasts until a successful login, cancelPairing, forget or a PC switch clears
        // it.
        manualHost = addr.hostAddress; message = ""
        targetLabel = addr.hostAddress ?: ""; state = State.Connecting
        wakeLoop(); return true
    }
    /**
     * After a certificate mismatch, the old fingerprint and token are dropped so the next
     * handshake pins the new certificate and authenticates by PIN alone.
     */
    fun submitPin(pin: String) { if (pinMismatch) { prefs.edit().remove("fp").remove("token").apply(); pinMismatch = false }; pendingPin = pin; message = ""; wakeLoop() }
    fun cancelPairing() { pendingPin = null; manualHost = null; message = ""; state = State.Searching; closeQuiet(); wakeLoop() }
    fun forget() {
        val n = prefs.getString("agent", null)
        if (n != null) savePcs(pcs.filter { it.name != n })   // aktuellen aus Liste nehmen
        // preferWifi false puts localhost first again in targets().
        preferWifi = false
        prefs.edit().remove("token").remove("host").remove("agent").remove("fp").apply(); pinMismatch = false; pendingPin = null; manualHost = null; layout = null; message = ""
        closeQuiet(); state = State.Searching; wakeLoop()
    }
    /**
     * kick is set before notify, so a loop that is not waiting yet still sees the request on its
     * next check.
     */
    private fun wakeLoop() { kick = true; synchronized(wake) { wake.notifyAll() } }

    // ── Senden ──
    fun press(id: Int) = send(T_PRESS, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(id).array())
    /**
     * The value is clamped to 0..1, scaled to 0..1000 and sent as a 16-bit integer after the id;
     * for example 0.5 becomes 500 in a 6-byte payload.
     */
    fun slider(id: Int, v: Float) = send(T_SLIDER, ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putInt(id).putShort((v.coerceIn(0f, 1f) * 1000).toInt().toShort()).array())
    fun release(id: Int) = send(T_RELEASE, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(id).array())
    /**
     * Removes the alert locally only; nothing is sent to the PC.
     */
    fun dismissAlert(seq: Int) { alerts.removeAll { it.seq == seq } }

    // ── Hauptschleife: Ziele der Reihe nach versuchen ──
    private fun loop() {
        while (running) {
            // Im Pairing wartet ein Dialog auf deine PIN-Eingabe → NICHT reconnecten.
            if (state == State.NeedPin && !kick) { synchronized(wake) { wake.wait(500) }; continue }
            kick = false
            // Stays Unreachable when targets() returns no entries.
            var res = Result.Unreachable
            for (t in targets()) {
                if (!running) return
                // NeedPin is kept while retrying so the dialog does not close during a PIN
                // attempt.
                if (state != State.NeedPin) state = State.Connecting
                res = session(t)
                // The first target that gets past TCP and TLS ends the search, whatever its
                // result.
                if (res != Result.Unreachable) break
            }
            // A NeedPin result loops at once, and the next pass then pauses at the top until
            // kicked.
            if (res == Result.NeedPin) continue
            if (state != State.NeedPin) state = State.Searching
            if (res == Result.Ended) layout = layout   // Layout behalten → schneller Reconnect
            // After a dropped session it waits 300 ms, after no reachable target 1 s, and a kick
            // skips the wait.
            synchronized(wake) { if (!kick) wake.wait(if (res == Result.Ended) 300 else 1000) }
        }
    }
    private fun targets(): List<Target> {
        val list = ArrayList<Target>()
        // Without preferWifi, localhost (a USB forward) is tried first.
        if (!preferWifi) list += Target("127.0.0.1", PORT, true)   // 1. USB/adb-Weiterleitung (localhost)
        manualHost?.let { list += Target(it, PORT, false) }         // 2. manuelle IP
        // Set only by a successful WLAN login in session().
        prefs.getString("host", null)?.let { list += Target(it, PORT, false) }
        // 3. gefundene Geräte nur mit dem Namen des gekoppelten PCs, sonst falscher PC/PIN
        val myAgent = prefs.getString("agent", null)
        // Discovered devices are used only after pairing, and only when their name matches the
        // paired agent.
        if (myAgent != null) for (f in found) { if (f.name == myAgent) list += Target(f.ip, f.port, false) }
        if (preferWifi) list += Target("127.0.0.1", PORT, true)    // Wunsch-WLAN: USB erst zuletzt
        // distinctBy keeps the first entry per host, so earlier positions win and a discovered
        // entry with the same host but another port is dropped.
        return list.distinctBy { it.host }
    }

    /**
     * Unreachable tries the next target, NeedPin stops and waits for a PIN, and Ended means an
     * authenticated session closed.
     */
    private enum class Result { Unreachable, NeedPin, Ended }
    /**
     * USB targets are labelled "USB" because their host is always localhost.
     */
    private class Target(val host: String, val port: Int, val usb: Boolean) { val label get() = if (usb) "USB" else host }

    /**
     * Runs one connection attempt from TCP connect through TLS, HELLO and authentication to the
     * frame loop. It returns only after the connection ends, and its finally block resets the
     * per-session state.
     */
    private fun session(t: Target): Result {
        val raw = Socket()
        // Connect times out after 700 ms for localhost and 2500 ms otherwise; the 4000 ms read
        // timeout ends a session whose agent goes silent.
        try { raw.tcpNoDelay = true; raw.trafficClass = 0x10; raw.connect(InetSocketAddress(t.host, t.port), if (t.usb) 700 else 2500); raw.soTimeout = 4000 } catch (e: Exception) { runCatching { raw.close() }; return Result.Unreachable }
        // Decodes the lowercase hex stored by bytesToHex after pairing.
        val knownFp = prefs.getString("fp", null)?.let { hexToBytes(it) }
        // Cleared so a failed handshake cannot leave the previous session's fingerprint behind.
        seenFp = null
        // TOFU: ohne gespeicherten Fingerprint wird das Zertifikat angenommen und gemerkt,
        // sonst muss es zum gespeicherten Fingerprint passen.
        val socket: Socket = try {
            val ctx = SSLContext.getInstance("TLS")
            ctx.init(null, arrayOf<TrustManager>(object : X509TrustManager {
                override fun checkClientTrusted(c: Array<out X509Certificate>?, a: String?) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
                override fun checkServerTrusted(chain: Array<out X509Certificate>?, a: String?) {
                    // The fingerprint is SHA-256 over the DER encoding of the leaf certificate
                    // only.
                    val fp = MessageDigest.getInstance("SHA-256").digest(chain!![0].encoded)
                    seenFp = fp
                    // MessageDigest.isEqual compares in constant time; on a mismatch the handshake
                    // fails and pinMismatch is set.
                    if (knownFp != null && !MessageDigest.isEqual(fp, knownFp)) { pinMismatch = true; throw CertificateException("Zertifikat geändert") }
                }
            }), SecureRandom())
            (ctx.socketFactory.createSocket(raw, t.host, t.port, true) as SSLSocket).apply { startHandshake() }
        } catch (e: Exception) {
            runCatching { raw.close() }
            // A mismatch becomes NeedPin with a warning; any other failure lets the loop try the
            // next target.
            if (pinMismatch) { targetLabel = t.label; message = "Das Zertifikat des PCs hat sich geändert. Nur neu koppeln, wenn du das erwartest."; state = State.NeedPin; return Result.NeedPin }
            return Result.Unreachable
        }
        // Publishing out lets send and sendMirror write to this session; the buffered reader
        // serves the whole session.
        sock = socket; out = socket.outputStream; val inp = DataInputStream(socket.inputStream.buffered())
        try {
            val dm = appCtx.resources.displayMetrics   // App-Größe in dp, Querformat: längere Seite = Breite
            val aw = (dm.widthPixels / dm.density).toInt()
            val ah = (dm.heightPixels / dm.density).toInt()
            // Example: a 411 x 891 dp display gives w = 891 - 24 = 867 and h = 411 - 34 - 24 =
            // 353.
            val w = maxOf(aw, ah) - 24           // Breite minus Rand (24)
            val h = minOf(aw, ah) - 34 - 24      // Höhe minus 34 minus Rand (24)
            val hello = JSONObject().put("name", Build.MODEL ?: "Android").put("w", w).put("h", h)
            // Token nur mitschicken, wenn ein Fingerprint gespeichert ist
            if (knownFp != null) prefs.getString("token", null)?.let { hello.put("token", it) }
            // beim Pairing: Nonce + HMAC(pin, sha256(cert) || nonce)
            pendingPin?.let { pin ->
                val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
                // The key is the PIN's ASCII bytes, and the message is the 32-byte certificate
                // fingerprint followed by the 16-byte nonce, which ties the proof to this
                // certificate.
                val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(pin.toByteArray(Charsets.US_ASCII), "HmacSHA256")) }
                hello.put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
                hello.put("proof", Base64.encodeToString(mac.doFinal((seenFp ?: ByteArray(32)) + nonce), Base64.NO_WRAP))
            }
            // Written synchronously on this thread, so HELLO goes out before any frame queued by
            // other callers.
            writeNow(T_HELLO, hello.toString().toByteArray(Charsets.UTF_8))

            while (true) {
                // Every branch breaks or returns, so only the first reply frame is examined.
                val (type, payload) = readFrame(inp)
                val j = JSONObject(String(payload, Charsets.UTF_8))
                if (type == T_AUTH_OK) {
                    val ed = prefs.edit().putString("agent", j.optString("agentName"))
                    if (j.has("token") && !j.isNull("token")) ed.putString("token", j.getString("token"))
                    if (!t.usb) ed.putString("host", t.host)
                    // The fingerprint is stored only after a PIN pairing; a token login has
                    // already matched the stored one.
                    if (pendingPin != null) seenFp?.let { ed.putString("fp", bytesToHex(it)) }   // ← fp erst nach erfolgreichem Pairing speichern
                    // apply updates the in-memory preferences at once, so rememberPc already reads
                    // the new agent, token and fingerprint.
                    ed.apply(); rememberPc(); pendingPin = null; manualHost = null; transport = if (t.usb) "USB" else "WLAN"; message = ""; state = State.Connected
                    break
                } else if (type == T_AUTH_FAIL) {
                    val reason = j.optString("reason")
                    targetLabel = t.label
                    // Only bad_pin clears the pending PIN and shows a message; other reasons keep
                    // the PIN, so the next kick retries with it.
                    if (reason == "bad_pin") { pendingPin = null; message = "Falsche PIN – bitte erneut versuchen" } else message = ""
                    state = State.NeedPin; return Result.NeedPin
                } else return Result.Unreachable
            }
            socket.soTimeout = 4000
            // The pinger starts only after authentication and stops itself once sock no longer
            // refers to this socket.
            val pinger = Thread({ pingLoop(socket) }, "dax-ping").apply { isDaemon = true; start() }
            while (running) {
                val (t, p) = readFrame(inp)
                when (t) {
                    T_LAYOUT -> layout = parseLayout(String(p, Charsets.UTF_8))
                    T_ACTIVE -> activeProfileId = JSONObject(String(p, Charsets.UTF_8)).optString("id").takeIf { it.isNotEmpty() }
                    T_STATE -> { val a = JSONArray(String(p, Charsets.UTF_8)); activeKeys = (0 until a.length()).map { a.getString(it) }.toSet() }
                    T_TOAST -> { val j2 = JSONObject(String(p, Charsets.UTF_8)); toast = Triple(++toastSeq, j2.optString("text"), j2.optString("kind","ok")) }
                    T_VALUES -> { val j2 = JSONObject(String(p, Charsets.UTF_8)); sliderValues = j2.keys().asSequence().associate { it.toInt() to j2.getDouble(it).toFloat() } }
                    T_TEXT -> { val j2 = JSONObject(String(p, Charsets.UTF_8)); texts = j2.keys().asSequence().associate { it.toInt() to j2.getString(it) } }
                    T_ALERT -> {
                        val j2 = JSONObject(String(p, Charsets.UTF_8))
                        // A missing or unparsable color falls back to the default blue.
                        val col = runCatching { Color(android.graphics.Color.parseColor(j2.optString("color","#2563eb"))) }.getOrDefault(Color(0xFF2563eb))
                        val msg = AlertMsg(++alertSeq, j2.optString("title"), j2.optString("text"), j2.optString("emoji","🔔"), col, j2.optString("kind","info"), j2.optInt("ms", 4500))
                        // The oldest alert is dropped first, keeping at most six.
                        if (alerts.size >= 6) alerts.removeAt(0)   // max. 6 gleichzeitig
                        alerts.add(msg)
                    }
                    T_MIRROR_REQ -> { mirrorOn = p.isNotEmpty() && p[0].toInt() == 1 }
                    // PONG echoes our nanoTime; for example, sent at 1,000,000,000 ns and received
                    // at 1,003,500,000 ns gives 3500 µs.
                    T_PONG -> if (p.size >= 8) lastRttUs = (System.nanoTime() - ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getLong()) / 1000
                }
                // Every PONG adds lastRttUs to the ring, even when a payload shorter than 8 bytes
                // left it unchanged.
                if (t == T_PONG) {
                    recent[ringIndex++ % recent.size] = lastRttUs
                    // Zero slots are filtered out and the upper middle element is taken; samples
                    // of 2, 3, 5 and 9 ms give index 2, so 5 ms.
                    val sorted = recent.filter { it > 0 }.sorted()
                    rttMs = if (sorted.isEmpty()) 0.0 else sorted[sorted.size / 2] / 1000.0   // Median → stabil
                }
            }
            // Reached only when running turned false; other exits stop the pinger through the sock
            // identity check.
            pinger.interrupt()
            return Result.Ended
        } catch (e: Exception) { return if (state == State.Connected) Result.Ended else Result.Unreachable }
        finally {
            closeQuiet()
            // Mirroring ends with a session that drops or is left while the app runs, so the next
            // session, maybe another PC, gets no frames before it asks; the app's own stop keeps it.
            if (running) mirrorOn = false
            // Clears the values reported during the session; layout and activeProfileId are kept
            // for the next connect.
            if (state == State.Connected) { state = State.Connecting; rttMs = 0.0; activeKeys = emptySet(); sliderValues = emptyMap(); texts = emptyMap() }
        }
    }

    private var toastSeq = 0

    private fun pingLoop(s: Socket) {
        try {
            // The loop ends when closeQuiet or a new session replaces sock, because the identity
            // check then fails.
            while (!Thread.currentThread().isInterrupted && sock === s) {
                // The 12-byte payload holds the send timestamp and the last RTT in microseconds,
                // clamped to be non-negative.
                send(T_PING, ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(System.nanoTime()).putInt(lastRttUs.toInt().coerceAtLeast(0)).array())
                Thread.sleep(PING_MS)
            }
        } catch (_: InterruptedException) {}
    }

    // ── Framing ──
    private fun readFrame(inp: DataInputStream): Pair<Int, ByteArray> {
        // The header is one type byte followed by a four-byte little-endian payload length.
        val h = ByteArray(5); inp.readFully(h)
        val len = ByteBuffer.wrap(h, 1, 4).order(ByteOrder.LITTLE_ENDIAN).int
        // A negative length or one above 16,000,000 bytes ends the session by throwing.
        if (len < 0 || len > 16_000_000) throw IOException("Frame zu groß")
        // The type byte is masked to 0..255, so 0x83 reads as 131 and not as a negative value.
        val p = ByteArray(len); if (len > 0) inp.readFully(p); return (h[0].toInt() and 0xff) to p
    }
    private fun frame(type: Int, payload: ByteArray): ByteArray {
        val b = ByteBuffer.allocate(5 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
        // Example: press(7) yields 10 04 00 00 00 07 00 00 00 in hex.
        b.put(type.toByte()).putInt(payload.size).put(payload); return b.array()
    }
    /**
     * Writes and flushes on the caller's thread; does nothing when no stream is set.
     */
    private fun writeNow(t: Int, p: ByteArray) { out?.let { it.write(frame(t, p)); it.flush() } }
    private fun send(t: Int, p: ByteArray) {
        val o = out ?: return; val f = frame(t, p)
        // A failed write closes the connection, which makes the session's read fail and the loop
        // reconnect; locking the stream keeps these writes apart from mirror frames.
        io.execute { try { synchronized(o) { o.write(f); o.flush() } } catch (_: Exception) { closeQuiet() } }
    }
    /** Live-Mirror: vom PC an-/ausgeschaltet; hier nur Zustand + Frames. */
    var mirrorOn by mutableStateOf(false)
    /** Eigener Thread für große Mirror-Frames, damit die io-Queue für Tasten/Slider/Ping frei bleibt. */
    private val mirrorIo = Executors.newSingleThreadExecutor { r -> Thread(r, "dax-mirror").apply { isDaemon = true } }
    /**
     * Counts mirror frames that are queued or being written.
     */
    private val mirrorPending = AtomicInteger(0)
    /** true = ein Mirror-Frame wird noch gesendet. */
    fun mirrorBusy(): Boolean = mirrorPending.get() > 0
    /** Ein kodiertes Mirror-Frame (JPEG) an den PC — fire-and-forget über eigenen Thread. */
    fun sendMirror(jpeg: ByteArray) {
        val o = out ?: return
        val f = frame(T_MIRROR_FRAME, jpeg)
        mirrorPending.incrementAndGet()
        // Write errors are ignored here, and finally always decrements the counter, so mirrorBusy
        // cannot stay true after a failure.
        mirrorIo.execute { try { synchronized(o) { o.write(f); o.flush() } } catch (_: Exception) {} finally { mirrorPending.decrementAndGet() } }
    }
    /**
     * Clearing out makes send a no-op, and clearing sock stops the pinger's identity check.
     */
    private fun closeQuiet() { try { sock?.close() } catch (_: Throwable) {}; sock = null; out = null }

    // ── Helfer & Discovery: sendet Broadcast auf ALLEN lokalen Netzen + akzeptiert nur LOKALE Absender ──
    private fun hexToBytes(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    /**
     * Each byte becomes two lowercase hex digits, so a 32-byte fingerprint gives 64 characters.
     */
    private fun bytesToHex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun parseLocal(s: String): InetAddress? {
        if (!s.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$"))) return null
        val a = runCatching { InetAddress.getByName(s) }.getOrNull() ?: return null
        return if (isLocal(a)) a else null
    }
    /**
     * Loopback, site-local (10/8, 172.16/12, 192.168/16) and link-local addresses count as local.
     */
    private fun isLocal(a: InetAddress) = a.isLoopbackAddress || a.isSiteLocalAddress || a.isLinkLocalAddress

    private fun discoveryLoop() {
        // Probes run every 1.5 s while not connected; once connected, the thread only checks every
        // 3 s.
        while (running) { if (state != State.Connected) runCatching { discoverOnce() }; Thread.sleep(if (state == State.Connected) 3000 else 1500) }
    }
    private fun discoverOnce() {
        val results = LinkedHashMap<String, Found>()
        DatagramSocket().use { ds ->
            ds.broadcast = true; ds.soTimeout = 250
            val msg = "DAX?".toByteArray(Charsets.UTF_8)
            // The system property dax.discovery, where set, is the only target of the probes.
            val dests = System.getProperty("dax.discovery")?.let { setOf(InetAddress.getByName(it)) } ?: LinkedHashSet<InetAddress>().apply {
                // The limited broadcast plus each active interface's directed broadcast; the set
                // removes duplicates.
                add(InetAddress.getByName("255.255.255.255"))
                NetworkInterface.getNetworkInterfaces().asSequence()
                    .filter { it.isUp && !it.isLoopback }
                    .forEach { it.interfaceAddresses.forEach { ia -> ia.broadcast?.let(::add) } }
            }
            dests.forEach { runCatching { ds.send(DatagramPacket(msg, msg.size, it, PORT)) } }
            // Replies are collected for 800 ms, and each receive waits at most 250 ms, so the
            // deadline is checked often.
            val end = System.currentTimeMillis() + 800; val buf = ByteArray(512)
            while (System.currentTimeMillis() < end) { try {
                val p = DatagramPacket(buf, buf.size); ds.receive(p)
                // Replies from non-local senders are dropped.
                if (!isLocal(p.address)) continue
                val j = JSONObject(String(p.data, 0, p.length, Charsets.UTF_8))
                // Keyed by sender address, so several replies from one PC to different broadcasts
                // count once and the last one wins.
                if (j.optInt("dax") == 1) results[p.address.hostAddress] = Found(p.address.hostAddress, j.optString("name", "PC"), j.optInt("port", PORT))
            } catch (_: SocketTimeoutException) {} }
        }
        // Compares by address and name only; a changed port alone does not update found.
        val same = results.size == found.size && found.all { results[it.ip]?.name == it.name }
        if (!same) { found.clear(); found.addAll(results.values) }
    }
}
