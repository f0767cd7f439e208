/*
 * Stand-in for the PC agent (a Windows host program that can't be had here). It speaks the app's
 * protocol for real: UDP discovery and TLS on port 4750, PIN pairing by HMAC proof, tokens,
 * layout, state, values, texts, toasts, alerts and mirroring. What the real agent would do on the
 * PC (run a hotkey, set a volume) is the line it prints for each frame it gets.
 * Run: java stubs/DaxAgent.java [--pin 123456] [--name Test-PC] [--layout stubs/layout.json]
 *      [--bind 127.0.0.1] [--keystore agent.p12]
 * With --keystore, the tokens of paired phones are kept beside it (agent.p12.tokens), so that a
 * restarted agent takes them back without a PIN.
 * Standard input: toast TEXT [ok|warn|bad], alert TITLE | TEXT, text ID TEXT, active PROFILE-ID,
 * mirror on, mirror off, layout FILE.
 */
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;

public class DaxAgent {
    static final int PORT = 4750;
    static final char[] PASS = "daxagent".toCharArray();
    static String name = "Test-PC", pin, layoutJson;
    static byte[] certFp;
    static Path tokenFile;
    static final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    static final Set<String> activeKeys = new TreeSet<>();
    static final Map<String, Object> values = new TreeMap<>(), texts = new TreeMap<>();
    static final Map<Integer, String> toggleKeys = new HashMap<>();
    static String activeProfile = "";
    static final List<Session> sessions = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        String layoutFile = "stubs/layout.json", bind = null, keystore = null;
        for (int i = 0; i + 1 < args.length; i += 2) switch (args[i]) {
            case "--pin" -> pin = args[i + 1];
            case "--name" -> name = args[i + 1];
            case "--layout" -> layoutFile = args[i + 1];
            case "--bind" -> bind = args[i + 1];
            case "--keystore" -> keystore = args[i + 1];
            default -> throw new IllegalArgumentException("unknown option " + args[i]);
        }
        if (pin == null) pin = String.format("%06d", new SecureRandom().nextInt(1_000_000));
        loadLayout(layoutFile);
        SSLContext ctx = tls(keystore);
        if (keystore != null) {
            tokenFile = Path.of(keystore + ".tokens");
            if (Files.exists(tokenFile)) tokens.addAll(Files.readAllLines(tokenFile));
        }
        InetAddress addr = bind == null ? null : InetAddress.getByName(bind);
        SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(addr, PORT));
        DatagramSocket udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(addr, PORT));
        daemon(() -> discovery(udp));
        System.out.println("agent " + name + " listening on " + (bind == null ? "all addresses" : bind) + ":" + PORT + ", PIN " + pin);
        daemon(DaxAgent::console);
        while (true) {
            Socket s = server.accept();
            daemon(() -> new Session(s).run());
        }
    }

    static void daemon(Runnable r) { Thread t = new Thread(r); t.setDaemon(true); t.start(); }

    /** Key store: the one given (made there if missing), else a new self-signed one each start. */
    static SSLContext tls(String keystore) throws Exception {
        File f = keystore != null ? new File(keystore) : File.createTempFile("dax-agent", ".p12");
        if (keystore == null) f.delete();
        if (!f.exists()) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", f.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASS), "-alias", "dax",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=DAX Agent " + name)
                .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(f)) { ks.load(in, PASS); }
        if (keystore == null) f.delete();
        certFp = MessageDigest.getInstance("SHA-256").digest(ks.getCertificate("dax").getEncoded());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void discovery(DatagramSocket udp) {
        byte[] buf = new byte[512];
        byte[] reply = Json.write(Map.of("dax", 1, "name", name, "port", PORT)).getBytes(StandardCharsets.UTF_8);
        while (true) try {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            udp.receive(p);
            if ("DAX?".equals(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)))
                udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
        } catch (IOException e) { System.out.println("discovery: " + e.getMessage()); }
    }

    /** Reads the layout and notes each toggle button's stateKey; the first profile is active. */
    @SuppressWarnings("unchecked")
    static synchronized void loadLayout(String file) throws IOException {
        String json = Files.readString(Path.of(file));
        Map<String, Object> root = (Map<String, Object>) Json.parse(json);
        toggleKeys.clear();
        List<Object> profiles = (List<Object>) root.get("profiles");
        for (Object p : profiles)
            for (Object f : (List<Object>) ((Map<String, Object>) p).get("folders"))
                for (Object b : (List<Object>) ((Map<String, Object>) f).get("buttons")) {
                    Map<String, Object> btn = (Map<String, Object>) b;
                    if (Boolean.TRUE.equals(btn.get("toggle")) && btn.get("stateKey") != null)
                        toggleKeys.put(((Number) btn.get("id")).intValue(), (String) btn.get("stateKey"));
                }
        layoutJson = json;
        activeProfile = profiles.isEmpty() ? "" : (String) ((Map<String, Object>) profiles.get(0)).get("id");
    }

    static void broadcast(int type, String json) { for (Session s : sessions) s.send(type, json.getBytes(StandardCharsets.UTF_8)); }

    static void console() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                String cmd = line.split(" ", 2)[0], rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
                switch (cmd) {
                    case "toast" -> {
                        String kind = rest.replaceAll(".*\\s", "");
                        if (rest.contains(" ") && kind.matches("ok|warn|bad")) rest = rest.substring(0, rest.lastIndexOf(' '));
                        else kind = "ok";
                        broadcast(0x86, Json.write(Map.of("text", rest, "kind", kind)));
                    }
                    case "alert" -> {
                        String[] tt = rest.split("\\|", 2);
                        broadcast(0x89, Json.write(Map.of("title", tt[0].trim(), "text", tt.length > 1 ? tt[1].trim() : "",
                            "emoji", "🔔", "color", "#2563eb", "kind", "info", "ms", 4500)));
                    }
                    case "text" -> {
                        String[] it = rest.split(" ", 2);
                        synchronized (DaxAgent.class) { texts.put(it[0], it.length > 1 ? it[1] : ""); }
                        broadcast(0x88, Json.write(texts));
                    }
                    case "active" -> { activeProfile = rest; broadcast(0x84, Json.write(Map.of("id", rest))); }
                    case "mirror" -> { for (Session s : sessions) s.send(0x8A, new byte[]{(byte) (rest.equals("on") ? 1 : 0)}); }
                    case "layout" -> { loadLayout(rest); broadcast(0x83, layoutJson); }
                    case "" -> { }
                    default -> { System.out.println("unknown command: " + line); continue; }
                }
                System.out.println("sent " + line);
            }
        } catch (IOException e) { System.out.println("console: " + e.getMessage()); }
    }

    static class Session {
        final Socket sock;
        OutputStream out;
        String device = "?";

        Session(Socket s) { sock = s; }

        synchronized void send(int type, byte[] payload) {
            try {
                out.write(ByteBuffer.allocate(5 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) type).putInt(payload.length).put(payload).array());
                out.flush();
            } catch (IOException e) { close(); }
        }

        void close() { sessions.remove(this); try { sock.close(); } catch (IOException ignored) { } }

        @SuppressWarnings("unchecked")
        void run() {
            try {
                out = sock.getOutputStream();
                DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
                byte[] first = readFrame(in);
                Map<String, Object> hello = (Map<String, Object>) Json.parse(new String(first, 5, first.length - 5, StandardCharsets.UTF_8));
                device = String.valueOf(hello.get("name"));
                String token = (String) hello.get("token"), proof = (String) hello.get("proof");
                if (first[0] != 0x01) throw new IOException("no HELLO");
                if (token != null && tokens.contains(token)) {
                    send(0x81, Json.write(Map.of("agentName", name)).getBytes(StandardCharsets.UTF_8));
                    System.out.println("login " + device + " (token)");
                } else if (proof != null && proofOk(hello)) {
                    String t = UUID.randomUUID().toString();
                    tokens.add(t);
                    if (tokenFile != null) Files.writeString(tokenFile, t + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    send(0x81, Json.write(Map.of("agentName", name, "token", t)).getBytes(StandardCharsets.UTF_8));
                    System.out.println("paired " + device + " (PIN)");
                } else {
                    String reason = proof != null ? "bad_pin" : token != null ? "unknown_token" : "pin_required";
                    send(0x82, Json.write(Map.of("reason", reason)).getBytes(StandardCharsets.UTF_8));
                    System.out.println("login failed " + device + ": " + reason);
                    return;
                }
                synchronized (DaxAgent.class) {
                    sessions.add(this);
                    send(0x83, layoutJson.getBytes(StandardCharsets.UTF_8));
                    send(0x84, Json.write(Map.of("id", activeProfile)).getBytes(StandardCharsets.UTF_8));
                    send(0x85, Json.write(new ArrayList<>(activeKeys)).getBytes(StandardCharsets.UTF_8));
                    send(0x87, Json.write(values).getBytes(StandardCharsets.UTF_8));
                    if (!texts.isEmpty()) send(0x88, Json.write(texts).getBytes(StandardCharsets.UTF_8));
                }
                while (true) {
                    byte[] f = readFrame(in);
                    ByteBuffer p = ByteBuffer.wrap(f, 5, f.length - 5).order(ByteOrder.LITTLE_ENDIAN);
                    switch (f[0]) {
                        case 0x10 -> press(p.getInt());
                        case 0x11 -> System.out.println("release " + p.getInt());
                        case 0x12 -> slider(p.getInt(), p.getShort() / 1000.0);
                        case 0x20 -> send(0x90, Arrays.copyOfRange(f, 5, 13));
                        case 0x30 -> {
                            Files.write(Path.of("mirror.jpg"), Arrays.copyOfRange(f, 5, f.length));
                            System.out.println("mirror frame " + (f.length - 5) + " bytes");
                        }
                        default -> System.out.println("frame 0x" + Integer.toHexString(f[0] & 0xff));
                    }
                }
            } catch (Exception e) {
                if (sessions.contains(this)) System.out.println("disconnected " + device);
            } finally { close(); }
        }

        boolean proofOk(Map<String, Object> hello) throws GeneralSecurityException {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(pin.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
            mac.update(certFp);
            byte[] want = mac.doFinal(Base64.getDecoder().decode((String) hello.get("nonce")));
            return MessageDigest.isEqual(want, Base64.getDecoder().decode((String) hello.get("proof")));
        }
    }

    static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] h = new byte[5];
        in.readFully(h);
        int len = ByteBuffer.wrap(h, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (len < 0 || len > 16_000_000) throw new IOException("frame too large");
        byte[] f = Arrays.copyOf(h, 5 + len);
        in.readFully(f, 5, len);
        return f;
    }

    static void press(int id) {
        System.out.println("press " + id);
        String key = toggleKeys.get(id);
        if (key == null) return;
        synchronized (DaxAgent.class) {
            if (!activeKeys.remove(key)) activeKeys.add(key);
            broadcast(0x85, Json.write(new ArrayList<>(activeKeys)));
        }
    }

    static void slider(int id, double v) {
        System.out.printf(Locale.ROOT, "slider %d %.3f%n", id, v);
        synchronized (DaxAgent.class) {
            values.put(String.valueOf(id), v);
            broadcast(0x87, Json.write(values));
        }
    }

    /** A small JSON reader and writer: objects, arrays, strings, numbers, true, false, null. */
    static class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        static Object parse(String s) { Json j = new Json(s); Object v = j.value(); j.ws(); if (j.i != s.length()) throw j.err(); return v; }

        RuntimeException err() { return new IllegalArgumentException("bad JSON at " + i); }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        Object value() {
            ws();
            if (i >= s.length()) throw err();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws(); String k = string(); ws();
                    if (s.charAt(i++) != ':') throw err();
                    m.put(k, value()); ws();
                    char d = s.charAt(i++);
                    if (d == '}') return m;
                    if (d != ',') throw err();
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value()); ws();
                    char d = s.charAt(i++);
                    if (d == ']') return l;
                    if (d != ',') throw err();
                }
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (st == i) throw err();
            double d = Double.parseDouble(s.substring(st, i));
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : d;
        }

        String string() {
            if (s.charAt(i++) != '"') throw err();
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
        }

        static String write(Object v) {
            if (v == null) return "null";
            if (v instanceof String str) {
                StringBuilder b = new StringBuilder("\"");
                for (char c : str.toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                return b.append('"').toString();
            }
            if (v instanceof Map<?, ?> m) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                m.forEach((k, x) -> j.add(write(String.valueOf(k)) + ":" + write(x)));
                return j.toString();
            }
            if (v instanceof Collection<?> c) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                c.forEach(x -> j.add(write(x)));
                return j.toString();
            }
            return String.valueOf(v);
        }
    }
}
