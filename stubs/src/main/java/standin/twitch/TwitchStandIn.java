// Stand-in for Twitch's servers: the Helix API, the OAuth device flow and the EventSub WebSocket, on loopback.
package standin.twitch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Keeps real state (clients, users, device codes, tokens, live flags, socket sessions and
 * subscriptions). It approves a device code, sends a cheer or changes a live flag only when its
 * operator (console lines in {@link #main}) or a test (the public methods) asks.
 *
 * <p>HTTP: {@code /oauth2/device}, {@code /oauth2/token}, {@code /oauth2/validate},
 * {@code /helix/users}, {@code /helix/streams}, {@code /helix/eventsub/subscriptions}.
 * EventSub: any path on the WebSocket port.
 */
public final class TwitchStandIn {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Set<String> TYPES = Set.of("channel.cheer", "stream.online", "stream.offline");
    private static final long TOKEN_SECONDS = 4 * 3600;

    private record User(String id, String login) {}
    private record Token(String access, String refresh, String clientId, String userId, List<String> scopes, long expiresAt) {}
    private record Sub(String id, String type, String broadcasterId, String sessionId, String createdAt) {}
    private record Reply(int status, String body) {}
    private record Sent(String sessionId, String text) {}

    private static final class Device {
        String clientId, deviceCode, userCode;
        List<String> scopes;
        long expiresAt;
        String userId;   // set by approve
    }

    private static final class Session {
        final String id = UUID.randomUUID().toString();
        final String connectedAt = Instant.now().toString();
        final WebSocket conn;
        volatile long lastSent;

        Session(WebSocket conn) {
            this.conn = conn;
        }
    }

    private final Map<String, String> clients = new HashMap<>();         // client id -> secret ("" = public)
    private final Map<String, User> users = new LinkedHashMap<>();       // id -> user
    private final Map<String, Device> devices = new LinkedHashMap<>();   // device code -> device
    private final Map<String, Token> tokens = new HashMap<>();           // access token -> token
    private final Map<String, Token> refreshTokens = new HashMap<>();    // refresh token -> token
    private final Map<String, String> live = new HashMap<>();            // user id -> started_at
    private final Map<String, Session> sessions = new LinkedHashMap<>(); // session id -> session
    private final List<Sub> subs = new ArrayList<>();
    private List<Sent> lastCheer = List.of();
    private int nextUserId = 100001;
    private final int keepaliveSeconds = 10;
    private volatile int deviceInterval = 5;

    private final HttpServer http;
    private final Socket socket;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "twitch-standin-keepalive");
        t.setDaemon(true);
        return t;
    });

    private TwitchStandIn(int httpPort, int wsPort) throws IOException, InterruptedException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        socket = new Socket(wsPort);
        socket.start();
        socket.started.await(10, TimeUnit.SECONDS);
        if (socket.startError != null) {
            http.stop(0);
            throw new IOException("EventSub socket failed to start", socket.startError);
        }
        timer.scheduleAtFixedRate(this::keepalives, 1, 1, TimeUnit.SECONDS);
    }

    /** HTTP on {@code port}, EventSub on {@code port + 1}; 0 picks two free ports. */
    public static TwitchStandIn start(int port) throws IOException, InterruptedException {
        return new TwitchStandIn(port, port == 0 ? 0 : port + 1);
    }

    public void stop() {
        timer.shutdownNow();
        http.stop(0);
        try {
            socket.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int wsPort() {
        return socket.getPort();
    }

    public String helixUrl() {
        return "http://127.0.0.1:" + httpPort() + "/helix";
    }

    public String oauthUrl() {
        return "http://127.0.0.1:" + httpPort() + "/oauth2";
    }

    public String eventSubUrl() {
        return "ws://127.0.0.1:" + wsPort() + "/ws";
    }

    /** Point the mod's Twitch settings at this stand-in. */
    public void setSystemProperties() {
        System.setProperty("ralvovo.twitch.helix", helixUrl());
        System.setProperty("ralvovo.twitch.oauth", oauthUrl());
        System.setProperty("ralvovo.twitch.eventsub", eventSubUrl());
    }

    public void deviceInterval(int seconds) {
        deviceInterval = seconds;
    }

    // ---- operator / test actions ----

    /** Register an application; {@code secret} "" makes it a public client. */
    public synchronized void addClient(String clientId, String secret) {
        clients.put(clientId, secret == null ? "" : secret);
    }

    /** The user id for {@code login}, creating the user when new. */
    public synchronized String user(String login) {
        String l = login.toLowerCase();
        for (User u : users.values()) if (u.login.equals(l)) return u.id;
        User u = new User(Integer.toString(nextUserId++), l);
        users.put(u.id, u);
        return u.id;
    }

    /** The user {@code login} approves {@code userCode}; false if no such pending code. */
    public synchronized boolean approve(String userCode, String login) {
        for (Device d : devices.values()) {
            if (d.userCode.equalsIgnoreCase(userCode) && d.userId == null && d.expiresAt > System.currentTimeMillis()) {
                d.userId = user(login);
                return true;
            }
        }
        return false;
    }

    /** Make an access token expire now (its refresh token still works). */
    public synchronized void expireToken(String accessToken) {
        Token t = tokens.get(accessToken);
        if (t == null) return;
        Token dead = new Token(t.access, t.refresh, t.clientId, t.userId, t.scopes, 0);
        tokens.put(t.access, dead);
        refreshTokens.put(t.refresh, dead);
    }

    /** Set a channel live or offline; returns how many stream.online/offline notifications went out. */
    public synchronized int live(String login, boolean on) {
        String id = user(login);
        if (on == live.containsKey(id)) return 0;
        JsonObject event = new JsonObject();
        if (on) {
            live.put(id, Instant.now().toString());
            event.addProperty("id", "stream-" + id);
            event.addProperty("type", "live");
            event.addProperty("started_at", live.get(id));
        } else {
            live.remove(id);
        }
        addBroadcaster(event, users.get(id));
        return deliver(on ? "stream.online" : "stream.offline", id, event).size();
    }

    /**
     * {@code fromLogin} cheers {@code bits} on {@code channelLogin} ("anonymous" or null: an
     * anonymous cheer). Each subscribed session gets it with a fresh message id; returns how many.
     */
    public synchronized int cheer(String channelLogin, String fromLogin, long bits) {
        String channelId = user(channelLogin);
        boolean anonymous = fromLogin == null || fromLogin.equalsIgnoreCase("anonymous");
        JsonObject event = new JsonObject();
        event.addProperty("is_anonymous", anonymous);
        User from = anonymous ? null : users.get(user(fromLogin));
        event.addProperty("user_id", from == null ? null : from.id);
        event.addProperty("user_login", from == null ? null : from.login);
        event.addProperty("user_name", from == null ? null : from.login);
        addBroadcaster(event, users.get(channelId));
        event.addProperty("message", "Cheer" + bits);
        event.addProperty("bits", bits);
        lastCheer = deliver("channel.cheer", channelId, event);
        return lastCheer.size();
    }

    /** Send the last cheer again, same message ids, to those of its sessions still open. */
    public synchronized int redeliverLast() {
        int n = 0;
        for (Sent s : lastCheer) {
            Session session = sessions.get(s.sessionId);
            if (session != null && send(session, s.text)) n++;
        }
        return n;
    }

    public synchronized int sessionCount() {
        return sessions.size();
    }

    /** One line per subscription: "type broadcaster_login session_id". */
    public synchronized List<String> subscriptions() {
        List<String> out = new ArrayList<>();
        for (Sub s : subs) out.add(s.type + " " + users.get(s.broadcasterId).login + " " + s.sessionId);
        return out;
    }

    /** Pending device codes: "USER_CODE scopes". */
    public synchronized List<String> pendingCodes() {
        List<String> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Device d : devices.values()) {
            if (d.userId == null && d.expiresAt > now) out.add(d.userCode + " [" + String.join(" ", d.scopes) + "]");
        }
        return out;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        Map<String, List<String>> query = params(ex.getRequestURI().getRawQuery());
        Headers h = ex.getRequestHeaders();
        Reply r;
        synchronized (this) {
            r = switch (route) {
                case "POST /oauth2/device" -> device(params(body));
                case "POST /oauth2/token" -> token(params(body));
                case "GET /oauth2/validate" -> validate(h.getFirst("Authorization"));
                case "GET /helix/users" -> users(h, query);
                case "GET /helix/streams" -> streams(h, query);
                case "POST /helix/eventsub/subscriptions" -> subscribe(h, body);
                case "GET /activate" -> new Reply(200, "Twitch stand-in: approve this code from its console: approve "
                        + first(query, "device-code") + " LOGIN\n");
                default -> error(404, "Not Found", "no such endpoint");
            };
        }
        // Twitch's Helix replies carry Ratelimit headers and can answer 429 when the budget runs
        // out; no rate limiting or such headers exist here.
        byte[] out = r.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r.body.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply device(Map<String, List<String>> form) {
        String clientId = first(form, "client_id");
        if (!clients.containsKey(clientId)) return oauthError(400, "invalid client");
        Device d = new Device();
        d.clientId = clientId;
        d.scopes = split(first(form, "scopes"));
        d.deviceCode = random(40, "abcdefghijklmnopqrstuvwxyz0123456789");
        d.userCode = random(8, "ABCDEFGHJKLMNPQRSTUVWXYZ");
        d.expiresAt = System.currentTimeMillis() + 1800_000L;
        devices.put(d.deviceCode, d);
        JsonObject o = new JsonObject();
        o.addProperty("device_code", d.deviceCode);
        o.addProperty("expires_in", 1800);
        o.addProperty("interval", deviceInterval);
        o.addProperty("user_code", d.userCode);
        // Twitch points at its own activation page, where the signed-in user approves the code;
        // this page only prints the console command, so a code is approved only through approve.
        o.addProperty("verification_uri", "http://127.0.0.1:" + httpPort() + "/activate?device-code=" + d.userCode);
        return new Reply(200, o.toString());
    }

    private Reply token(Map<String, List<String>> form) {
        String clientId = first(form, "client_id");
        String secret = clients.get(clientId);
        if (secret == null) return oauthError(400, "invalid client");
        String given = first(form, "client_secret");
        if (!given.isEmpty() && !given.equals(secret)) return oauthError(400, "invalid client secret");
        switch (first(form, "grant_type")) {
            case "urn:ietf:params:oauth:grant-type:device_code" -> {
                Device d = devices.get(first(form, "device_code"));
                if (d == null || !d.clientId.equals(clientId)) return oauthError(400, "invalid device code");
                if (d.expiresAt <= System.currentTimeMillis()) {
                    devices.remove(d.deviceCode);
                    return oauthError(400, "expired_token");
                }
                if (d.userId == null) return oauthError(400, "authorization_pending");
                devices.remove(d.deviceCode);
                return tokenReply(issue(clientId, d.userId, d.scopes));
            }
            case "refresh_token" -> {
                // A confidential client must prove itself to refresh.
                if (!secret.isEmpty() && given.isEmpty()) return oauthError(400, "invalid client secret");
                Token old = refreshTokens.get(first(form, "refresh_token"));
                if (old == null || !old.clientId.equals(clientId)) return oauthError(400, "Invalid refresh token");
                // Refresh tokens rotate: the old pair stops working.
                refreshTokens.remove(old.refresh);
                tokens.remove(old.access);
                return tokenReply(issue(clientId, old.userId, old.scopes));
            }
            default -> {
                return oauthError(400, "unsupported_grant_type");
            }
        }
    }

    private Reply validate(String authorization) {
        Token t = token(authorization, "OAuth ");
        if (t == null) t = token(authorization, "Bearer ");
        if (t == null) return oauthError(401, "invalid access token");
        JsonObject o = new JsonObject();
        o.addProperty("client_id", t.clientId);
        o.addProperty("login", users.get(t.userId).login);
        o.add("scopes", array(t.scopes));
        o.addProperty("user_id", t.userId);
        o.addProperty("expires_in", (t.expiresAt - System.currentTimeMillis()) / 1000);
        return new Reply(200, o.toString());
    }

    private Reply users(Headers h, Map<String, List<String>> query) {
        Token t = token(h.getFirst("Authorization"), "Bearer ");
        Reply denied = denied(h, t);
        if (denied != null) return denied;
        List<User> found = new ArrayList<>();
        List<String> logins = query.getOrDefault("login", List.of()).stream().map(String::toLowerCase).toList();
        List<String> ids = query.getOrDefault("id", List.of());
        if (logins.isEmpty() && ids.isEmpty()) found.add(users.get(t.userId));
        for (User u : users.values()) {
            if (logins.contains(u.login) || ids.contains(u.id)) found.add(u);
        }
        JsonArray data = new JsonArray();
        for (User u : found) {
            JsonObject o = new JsonObject();
            o.addProperty("id", u.id);
            o.addProperty("login", u.login);
            // Twitch keeps a display name that can differ from the login and returns more user
            // fields; here only id, login and a display_name equal to the login come back.
            o.addProperty("display_name", u.login);
            data.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("data", data);
        return new Reply(200, o.toString());
    }

    private Reply streams(Headers h, Map<String, List<String>> query) {
        Reply denied = denied(h, token(h.getFirst("Authorization"), "Bearer "));
        if (denied != null) return denied;
        JsonArray data = new JsonArray();
        // Only user_id filters are read, whereas Twitch also filters by user_login and with no
        // filter lists live streams in general; here a request without user_id gets an empty data
        // array.
        for (String id : query.getOrDefault("user_id", List.of())) {
            User u = users.get(id);
            if (u == null || !live.containsKey(id)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", "stream-" + id);
            o.addProperty("user_id", id);
            o.addProperty("user_login", u.login);
            o.addProperty("user_name", u.login);
            o.addProperty("type", "live");
            o.addProperty("started_at", live.get(id));
            data.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("data", data);
        return new Reply(200, o.toString());
    }

    private Reply subscribe(Headers h, String body) {
        Token t = token(h.getFirst("Authorization"), "Bearer ");
        Reply denied = denied(h, t);
        if (denied != null) return denied;
        JsonObject req = object(body);
        if (req == null) return error(400, "Bad Request", "body is not a JSON object");
        String type = str(req, "type");
        String broadcasterId = str(object(req, "condition"), "broadcaster_user_id");
        JsonObject transport = object(req, "transport");
        String sessionId = str(transport, "session_id");
        // Twitch offers many more subscription types, some at other versions; here anything but
        // the three types in TYPES at version 1 gets a 400.
        if (!TYPES.contains(type) || !"1".equals(str(req, "version"))) {
            return error(400, "Bad Request", "unsupported subscription type or version");
        }
        if (!"websocket".equals(str(transport, "method"))) return error(400, "Bad Request", "unsupported transport method");
        if (!sessions.containsKey(sessionId)) {
            return error(400, "Bad Request", "websocket transport session does not exist or has already disconnected");
        }
        if (!users.containsKey(broadcasterId)) return error(400, "Bad Request", "invalid broadcaster_user_id");
        if (type.equals("channel.cheer") && (!t.userId.equals(broadcasterId) || !t.scopes.contains("bits:read"))) {
            return error(403, "Forbidden", "subscription missing proper authorization");
        }
        for (Sub s : subs) {
            if (s.type.equals(type) && s.broadcasterId.equals(broadcasterId) && s.sessionId.equals(sessionId)) {
                return error(409, "Conflict", "subscription already exists");
            }
        }
        Sub s = new Sub(UUID.randomUUID().toString(), type, broadcasterId, sessionId, Instant.now().toString());
        // Twitch caps the subscriptions a WebSocket session may hold and the connections a user
        // may open; no such limit is checked here, so subscriptions only end when their session
        // closes.
        subs.add(s);
        JsonObject o = new JsonObject();
        JsonArray data = new JsonArray();
        data.add(subJson(s));
        o.add("data", data);
        o.addProperty("total", subs.size());
        o.addProperty("total_cost", 0);
        o.addProperty("max_total_cost", 10);
        return new Reply(202, o.toString());
    }

    /** Null when the Helix request carries a live token of the Client-Id it names. */
    private Reply denied(Headers h, Token t) {
        if (t == null) return error(401, "Unauthorized", "Invalid OAuth token");
        if (!t.clientId.equals(h.getFirst("Client-Id"))) {
            return error(401, "Unauthorized", "Client ID and OAuth token do not match");
        }
        return null;
    }

    private Token token(String authorization, String prefix) {
        if (authorization == null || !authorization.regionMatches(true, 0, prefix, 0, prefix.length())) return null;
        Token t = tokens.get(authorization.substring(prefix.length()).trim());
        return t == null || t.expiresAt <= System.currentTimeMillis() ? null : t;
    }

    private Token issue(String clientId, String userId, List<String> scopes) {
        Token t = new Token(random(30, "abcdefghijklmnopqrstuvwxyz0123456789"),
                random(50, "abcdefghijklmnopqrstuvwxyz0123456789"), clientId, userId, List.copyOf(scopes),
                System.currentTimeMillis() + TOKEN_SECONDS * 1000L);
        tokens.put(t.access, t);
        refreshTokens.put(t.refresh, t);
        return t;
    }

    private static Reply tokenReply(Token t) {
        JsonObject o = new JsonObject();
        o.addProperty("access_token", t.access);
        o.addProperty("expires_in", TOKEN_SECONDS);
        o.addProperty("refresh_token", t.refresh);
        o.add("scope", array(t.scopes));
        o.addProperty("token_type", "bearer");
        return new Reply(200, o.toString());
    }

    private static Reply oauthError(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return new Reply(status, o.toString());
    }

    private static Reply error(int status, String error, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("status", status);
        o.addProperty("message", message);
        return new Reply(status, o.toString());
    }

    // ---- EventSub socket ----

    private final class Socket extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception startError;

        Socket(int port) {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            opened(conn);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            closed(conn);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            // EventSub takes no messages from clients: like Twitch, close on inbound traffic.
            conn.close(4001, "client sent inbound traffic");
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                startError = ex;
                started.countDown();
            }
        }
    }

    /**
     * Twitch closes a connection that creates no subscription within about ten seconds of its
     * welcome; here an idle session stays open and keeps getting keepalives.
     */
    private synchronized void opened(WebSocket conn) {
        Session s = new Session(conn);
        conn.setAttachment(s);
        sessions.put(s.id, s);
        JsonObject session = new JsonObject();
        session.addProperty("id", s.id);
        session.addProperty("status", "connected");
        session.addProperty("connected_at", s.connectedAt);
        session.addProperty("keepalive_timeout_seconds", keepaliveSeconds);
        session.add("reconnect_url", null);
        JsonObject payload = new JsonObject();
        payload.add("session", session);
        send(s, message("session_welcome", null, payload));
    }

    private synchronized void closed(WebSocket conn) {
        Session s = conn.getAttachment();
        if (s == null) return;
        // Twitch drops a WebSocket session's subscriptions with it.
        sessions.remove(s.id);
        subs.removeIf(sub -> sub.sessionId.equals(s.id));
    }

    /**
     * Keepalives are the only unprompted messages here; unlike Twitch, sessions never get
     * session_reconnect or revocation messages, and are never closed by the server.
     */
    private synchronized void keepalives() {
        long now = System.currentTimeMillis();
        for (Session s : sessions.values()) {
            if (now - s.lastSent >= keepaliveSeconds * 1000L) send(s, message("session_keepalive", null, new JsonObject()));
        }
    }

    /** One notification per subscription of {@code type} on {@code broadcasterId}; what was sent. */
    private List<Sent> deliver(String type, String broadcasterId, JsonObject event) {
        List<Sent> sent = new ArrayList<>();
        for (Sub sub : subs) {
            Session s = sessions.get(sub.sessionId);
            if (!sub.type.equals(type) || !sub.broadcasterId.equals(broadcasterId) || s == null) continue;
            JsonObject payload = new JsonObject();
            payload.add("subscription", subJson(sub));
            payload.add("event", event);
            String text = message("notification", sub.type, payload);
            if (send(s, text)) sent.add(new Sent(s.id, text));
        }
        return List.copyOf(sent);
    }

    private static String message(String messageType, String subscriptionType, JsonObject payload) {
        JsonObject meta = new JsonObject();
        meta.addProperty("message_id", UUID.randomUUID().toString());
        meta.addProperty("message_type", messageType);
        meta.addProperty("message_timestamp", Instant.now().toString());
        if (subscriptionType != null) {
            meta.addProperty("subscription_type", subscriptionType);
            meta.addProperty("subscription_version", "1");
        }
        JsonObject o = new JsonObject();
        o.add("metadata", meta);
        o.add("payload", payload);
        return o.toString();
    }

    private static boolean send(Session s, String text) {
        try {
            s.conn.send(text);
            s.lastSent = System.currentTimeMillis();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private JsonObject subJson(Sub s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("status", "enabled");
        o.addProperty("type", s.type);
        o.addProperty("version", "1");
        JsonObject condition = new JsonObject();
        condition.addProperty("broadcaster_user_id", s.broadcasterId);
        o.add("condition", condition);
        JsonObject transport = new JsonObject();
        transport.addProperty("method", "websocket");
        transport.addProperty("session_id", s.sessionId);
        Session session = sessions.get(s.sessionId);
        if (session != null) transport.addProperty("connected_at", session.connectedAt);
        o.add("transport", transport);
        o.addProperty("created_at", s.createdAt);
        o.addProperty("cost", 0);
        return o;
    }

    private static void addBroadcaster(JsonObject event, User u) {
        event.addProperty("broadcaster_user_id", u.id);
        event.addProperty("broadcaster_user_login", u.login);
        event.addProperty("broadcaster_user_name", u.login);
    }

    // ---- small helpers ----

    private static Map<String, List<String>> params(String raw) {
        Map<String, List<String>> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return out;
    }

    private static String first(Map<String, List<String>> m, String key) {
        List<String> v = m.get(key);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    private static List<String> split(String scopes) {
        return scopes == null ? List.of() : Arrays.stream(scopes.trim().split("\\s+")).filter(s -> !s.isEmpty()).toList();
    }

    private static JsonArray array(List<String> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    private static JsonObject object(String body) {
        try {
            JsonElement el = JsonParser.parseString(body);
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject object(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    private static String random(int length, String alphabet) {
        StringBuilder b = new StringBuilder(length);
        for (int i = 0; i < length; i++) b.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return b.toString();
    }

    // ---- console ----

    /**
     * {@code java standin.twitch.TwitchStandIn [PORT [CLIENT_ID[:SECRET]...]]}: HTTP on PORT
     * (default 8780), EventSub on PORT+1. Then one command a line (see "help").
     */
    public static void main(String[] args) throws Exception {
        TwitchStandIn t = start(args.length > 0 ? Integer.parseInt(args[0]) : 8780);
        for (int i = 1; i < args.length; i++) {
            String[] c = args[i].split(":", 2);
            t.addClient(c[0], c.length > 1 ? c[1] : "");
        }
        System.out.println("Twitch stand-in up. Start the mod's server with:");
        System.out.println("  -Dralvovo.twitch.helix=" + t.helixUrl() + " -Dralvovo.twitch.oauth=" + t.oauthUrl()
                + " -Dralvovo.twitch.eventsub=" + t.eventSubUrl());
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("quit") || w[0].equals("stop")) break;
            try {
                System.out.println(t.command(w));
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage() + "\n" + HELP);
            }
        }
        t.stop();
    }

    private static final String HELP = """
            commands: client ID [SECRET] | user LOGIN | approve USER_CODE LOGIN | live LOGIN on|off
                      cheer CHANNEL_LOGIN FROM_LOGIN|anonymous BITS | redeliver | status | quit""";

    private String command(String[] w) {
        return switch (w[0]) {
            case "" -> "";
            case "client" -> {
                addClient(w[1], w.length > 2 ? w[2] : "");
                yield "client " + w[1] + " registered";
            }
            case "user" -> "user " + w[1].toLowerCase() + " has id " + user(w[1]);
            case "approve" -> approve(w[1], w[2]) ? "approved " + w[1] + " as " + w[2].toLowerCase()
                    : "no pending code " + w[1];
            case "live" -> {
                boolean on = w[2].equals("on");
                if (!on && !w[2].equals("off")) throw new IllegalArgumentException("live takes on or off");
                yield w[1].toLowerCase() + (on ? " is live" : " is offline") + ", notified " + live(w[1], on);
            }
            case "cheer" -> "cheer delivered to " + cheer(w[1], w[2], Long.parseLong(w[3])) + " session(s)";
            case "redeliver" -> "redelivered to " + redeliverLast() + " session(s)";
            case "status" -> {
                synchronized (this) {
                    List<String> out = new ArrayList<>();
                    out.add("clients: " + clients.keySet());
                    users.values().forEach(u -> out.add("user " + u.login + " id " + u.id + (live.containsKey(u.id) ? " LIVE" : "")));
                    pendingCodes().forEach(c -> out.add("pending code " + c));
                    out.add("sessions: " + sessions.size());
                    subscriptions().forEach(s -> out.add("sub " + s));
                    yield String.join("\n", out);
                }
            }
            case "help" -> HELP;
            default -> throw new IllegalArgumentException("unknown command " + w[0]);
        };
    }
}
