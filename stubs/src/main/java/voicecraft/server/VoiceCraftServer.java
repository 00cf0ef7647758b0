// Stand-in for the VoiceCraft server: serves the plugin's VoiceCraft link over HTTP on this machine,
// hands out entity ids, routes every audio and audio-end packet back to the Minecraft side it came
// from, and lets its caller act as VoiceCraft app users.
//
// Each exchange is an HTTP POST (any path) with {"token": "...", "packets": [...]}; the answer is
// {"packets": [...]}: the direct answers to the request's packets, then everything queued for the
// session. The HTTP server listens on the loopback address only.
package voicecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VoiceCraftServer implements AutoCloseable {

    /** A logged-in Minecraft side: its outgoing queue and the entities it created (id -> name). */
    private static final class Session {
        final String token;
        final ArrayDeque<JsonObject> outgoing = new ArrayDeque<>();
        final Map<Integer, String> entities = new LinkedHashMap<>();
        Session(String token) { this.token = token; }
    }

    /** A VoiceCraft app user played by the caller of this class. */
    private static final class AppUser {
        final int entityId;
        long nextSequence = 1;
        boolean muted;
        boolean deafened;
        AppUser(int entityId) { this.entityId = entityId; }
    }

    private final int requestedPort;
    private final String loginToken;
    private final SecureRandom random = new SecureRandom();
    // All state below is guarded by "this".
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, AppUser> appUsers = new HashMap<>();
    private int nextEntityId = 1;
    private int receivedAudio;
    private HttpServer http;
    private ExecutorService executor;

    public VoiceCraftServer(int port, String loginToken) {
        this.requestedPort = port;
        this.loginToken = loginToken == null ? "" : loginToken;
    }

    public synchronized void start() throws IOException {
        if (http != null) throw new IllegalStateException("already started");
        // Small answers go out at once instead of waiting on the peer's delayed acknowledgement.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "voicecraft-stand-in-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public synchronized int port() {
        return http == null ? requestedPort : http.getAddress().getPort();
    }

    public void close() {
        HttpServer server;
        ExecutorService pool;
        synchronized (this) {
            server = http;
            pool = executor;
            sessions.clear();
        }
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public synchronized int sessionCount() {
        return sessions.size();
    }

    public synchronized Set<Integer> entityIds() {
        Set<Integer> ids = new TreeSet<>();
        for (Session s : sessions.values()) ids.addAll(s.entities.keySet());
        return ids;
    }

    public synchronized int receivedAudioPackets() {
        return receivedAudio;
    }

    // ---- app users ----

    private AppUser appUser(String playerName) {
        return appUsers.computeIfAbsent(playerName, n -> new AppUser(nextEntityId++));
    }

    private void broadcast(JsonObject packet) {
        for (Session s : sessions.values()) s.outgoing.add(packet.deepCopy());
    }

    public synchronized int bindAppUser(String playerName) {
        AppUser user = appUser(playerName);
        broadcast(packet("bind", "playerName", playerName, "entityId", user.entityId, "bound", true));
        return user.entityId;
    }

    public synchronized void unbindAppUser(String playerName) {
        broadcast(packet("bind", "playerName", playerName, "entityId", appUser(playerName).entityId, "bound", false));
    }

    public synchronized void speak(String playerName, byte[]... frames) {
        AppUser user = appUser(playerName);
        for (byte[] frame : frames) {
            long sequence = user.nextSequence++;
            broadcast(packet("audio", "entityId", user.entityId, "sequence", sequence, "timestamp", sequence,
                    "loudness", 1.0f, "data", Base64.getEncoder().encodeToString(frame)));
        }
    }

    public synchronized void endSpeech(String playerName) {
        AppUser user = appUser(playerName);
        broadcast(packet("audio-end", "entityId", user.entityId, "sequence", user.nextSequence++));
    }

    public synchronized void setMuted(String playerName, boolean muted) {
        AppUser user = appUser(playerName);
        user.muted = muted;
        broadcast(state(playerName, user));
    }

    public synchronized void setDeafened(String playerName, boolean deafened) {
        AppUser user = appUser(playerName);
        user.deafened = deafened;
        broadcast(state(playerName, user));
    }

    private static JsonObject state(String playerName, AppUser user) {
        return packet("state", "playerName", playerName, "voiceDisabled", user.deafened, "microphoneMuted", user.muted);
    }

    /** A packet of the given type with the given name/value pairs (numbers, booleans or strings). */
    private static JsonObject packet(String type, Object... fields) {
        JsonObject p = new JsonObject();
        p.addProperty("type", type);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            Object value = fields[i + 1];
            if (value instanceof Number n) p.addProperty((String) fields[i], n);
            else if (value instanceof Boolean b) p.addProperty((String) fields[i], b);
            else p.addProperty((String) fields[i], String.valueOf(value));
        }
        return p;
    }

    // ---- the VoiceCraft link ----

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                reply(exchange, 405, new JsonArray());
                return;
            }
            JsonArray answer;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                JsonArray packets = request.has("packets") && request.get("packets").isJsonArray()
                        ? request.getAsJsonArray("packets") : new JsonArray();
                answer = process(string(request, "token"), packets);
            } catch (RuntimeException e) { // not JSON, or e.g. a non-numeric entityId
                reply(exchange, 400, new JsonArray());
                return;
            }
            if (answer == null) reply(exchange, 401, new JsonArray());
            else reply(exchange, 200, answer);
        }
    }

    private static void reply(HttpExchange exchange, int status, JsonArray packets) throws IOException {
        JsonObject body = new JsonObject();
        body.add("packets", packets);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Handles one batch; returns the answer packets, or null when the request is unauthorized. */
    private synchronized JsonArray process(String token, JsonArray packets) {
        Session session = sessions.get(token);
        if (session == null && !containsLogin(packets)) return null;
        JsonArray answer = new JsonArray();
        for (JsonElement element : packets) {
            if (!element.isJsonObject()) continue;
            JsonObject p = element.getAsJsonObject();
            String type = string(p, "type");
            if (type.equals("login")) {
                if (string(p, "loginToken").equals(loginToken)) {
                    if (session != null) endSession(session, answer); // a re-login replaces the old session
                    session = new Session(newToken());
                    sessions.put(session.token, session);
                    answer.add(packet("accept", "token", session.token));
                    log("login accepted (" + sessions.size() + " session(s))");
                } else {
                    answer.add(packet("deny", "reason", "invalid login token"));
                    log("login denied: invalid login token");
                }
                continue;
            }
            if (session == null) continue; // nothing to act for before a successful login
            switch (type) {
                case "logout" -> {
                    endSession(session, answer);
                    session = null;
                    log("logout (" + sessions.size() + " session(s))");
                }
                case "create-entity" -> answer.add(createEntity(session, p));
                case "destroy-entity" -> {
                    int id = p.has("entityId") ? p.get("entityId").getAsInt() : -1;
                    String name = session.entities.remove(id);
                    if (name != null) log("entity " + id + " destroyed (" + name + ")");
                }
                case "audio", "audio-end" -> {
                    if (type.equals("audio")) receivedAudio++;
                    session.outgoing.add(p.deepCopy());
                }
                default -> log("ignored packet of type '" + type + "'");
            }
        }
        if (session != null) drain(session, answer);
        return answer;
    }

    private JsonObject createEntity(Session session, JsonObject p) {
        JsonObject response = packet("create-entity-response");
        if (p.has("requestId")) response.add("requestId", p.get("requestId").deepCopy());
        String name = string(p, "name");
        if (name.isBlank()) {
            response.addProperty("error", "entity name must not be blank");
            return response;
        }
        int id = nextEntityId++;
        session.entities.put(id, name);
        response.addProperty("entityId", id);
        log("entity " + id + " created (" + name + " in world " + string(p, "worldId") + ")");
        return response;
    }

    /** Removes a session and its entities; whatever it still had queued goes into this answer. */
    private void endSession(Session session, JsonArray answer) {
        sessions.remove(session.token);
        for (Map.Entry<Integer, String> e : session.entities.entrySet()) {
            log("entity " + e.getKey() + " destroyed (" + e.getValue() + ", session ended)");
        }
        session.entities.clear();
        drain(session, answer);
    }

    private static void drain(Session session, JsonArray answer) {
        while (!session.outgoing.isEmpty()) answer.add(session.outgoing.poll());
    }

    private static boolean containsLogin(JsonArray packets) {
        for (JsonElement e : packets) {
            if (e.isJsonObject() && string(e.getAsJsonObject(), "type").equals("login")) return true;
        }
        return false;
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static void log(String line) {
        System.out.println("[VoiceCraft] " + line);
    }

    // ---- console ----

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9050;
        String token = args.length > 1 ? args[1] : "";
        VoiceCraftServer server = new VoiceCraftServer(port, token);
        server.start();
        System.out.println("VoiceCraft stand-in listening on port " + server.port());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            try {
                if (!command(server, w)) {
                    server.close();
                    System.out.println("stopped");
                    return;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                command(server, new String[] {"help"});
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
        }
        new CountDownLatch(1).await(); // end of input: keep serving until killed
    }

    /** Runs one console command; returns false for "stop". */
    private static boolean command(VoiceCraftServer server, String[] w) throws InterruptedException {
        String usage = "commands: bind <player>, unbind <player>, speak <player> [frames], "
                + "mute <player> on|off, deafen <player> on|off, sessions, stop";
        switch (w[0]) {
            case "" -> { }
            case "stop" -> { return false; }
            case "sessions" -> System.out.println(server.sessionCount() + " session(s), entities " + server.entityIds()
                    + ", " + server.receivedAudioPackets() + " audio packet(s) received");
            case "bind" -> System.out.println(w[1] + " bound as entity " + server.bindAppUser(w[1]));
            case "unbind" -> {
                server.unbindAppUser(w[1]);
                System.out.println(w[1] + " unbound");
            }
            case "speak" -> {
                int count = w.length > 2 ? Integer.parseInt(w[2]) : 25;
                for (int i = 0; i < count; i++) {
                    byte[] frame = new byte[40];
                    server.random.nextBytes(frame);
                    server.speak(w[1], frame);
                    Thread.sleep(20);
                }
                server.endSpeech(w[1]);
                System.out.println(w[1] + " spoke " + count + " frame(s)");
            }
            case "mute", "deafen" -> {
                boolean on = switch (w[2]) {
                    case "on" -> true;
                    case "off" -> false;
                    default -> throw new IllegalArgumentException("expected on or off, got " + w[2]);
                };
                if (w[0].equals("mute")) server.setMuted(w[1], on);
                else server.setDeafened(w[1], on);
                System.out.println(w[1] + (w[0].equals("mute") ? " muted: " : " deafened: ") + on);
            }
            default -> System.out.println(usage);
        }
        return true;
    }
}
