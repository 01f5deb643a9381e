/*
 * Keeps a Twitch EventSub session alive for one broadcaster by pairing each WebSocket connection
 * with its own Socket listener and tracking which one is current. Text frames are assembled in the
 * listener, parsed in onMessage and dispatched by message type. A welcome makes that socket
 * current and, for a fresh connection, runs the subscriptions on the shared timer thread. Every
 * close, error, failed connect and watchdog timeout goes through dropped, which decides under the
 * instance lock whether to schedule a backoff reconnect. Results for the game go through post,
 * which stops passing them on once stop has set the stopped flag.
 */
package com.ralvovo.twitch;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralvovo.RalvoVo;

import java.net.URI;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * One EventSub WebSocket for one authorized streamer. On welcome it subscribes to
 * {@code channel.cheer}, {@code stream.online} and {@code stream.offline} for the broadcaster,
 * and hands cheers and live changes to {@link TwitchRewards} on the server thread.
 *
 * <p>Reconnects with backoff when the socket drops or goes quiet past the keepalive timeout,
 * follows {@code session_reconnect}, and refreshes the token once on a 401.
 */
public final class TwitchEventSub {

    /** Socket work that may block (subscriptions, token refresh) and the watchdog run here. */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        // A single static thread shared by every instance, so subscriptions, token refreshes,
        // reconnect delays and all watchdog ticks run one after another; as a daemon it never
        // keeps the JVM alive.
        Thread t = new Thread(r, "ralvovo-twitch-eventsub");
        t.setDaemon(true);
        return t;
    });

    /**
     * Subscribed in this order by subscribe; only the first one decides whether the session counts
     * as connected.
     */
    private static final String[] TYPES = {"channel.cheer", "stream.online", "stream.offline"};

    private final String broadcasterId;
    private final String broadcasterLogin;
    private final Executor serverThread;
    /**
     * Replaced by refreshToken on the timer thread and read by later subscription and probe calls.
     */
    private volatile String accessToken;

    /**
     * Never reset once true, so a stopped instance cannot be started again.
     */
    private volatile boolean stopped;
    /**
     * True only after a session's cheer subscription was accepted; cleared on drop, revocation and
     * stop.
     */
    private volatile boolean connected;
    /** The socket whose session holds the subscriptions. */
    @Nullable private volatile Socket current;
    /**
     * Delay before the next reconnect attempt; doubles per attempt up to 60 s and returns to 1 s
     * on each welcome.
     */
    private volatile long backoffMillis = 1000L;
    @Nullable private ScheduledFuture<?> watchdog;

    public TwitchEventSub(String broadcasterId, String broadcasterLogin, String accessToken, Executor serverThread) {
        this.broadcasterId = broadcasterId;
        this.broadcasterLogin = broadcasterLogin;
        this.accessToken = accessToken;
        this.serverThread = serverThread;
    }

    /** Connect in the background; returns at once. */
    public synchronized void start() {
        // The watchdog doubles as the started flag, so a second start does nothing.
        if (stopped || watchdog != null) return;
        // Ticks every second, but checkQuiet only acts once a welcome has set a keepalive timeout.
        watchdog = TIMER.scheduleAtFixedRate(this::checkQuiet, 1, 1, TimeUnit.SECONDS);
        connect(TwitchHttp.eventSubUri(), false);
    }

    /** Close the socket and stop timers; no callback is posted afterwards. Safe to call twice. */
    public synchronized void stop() {
        stopped = true;
        connected = false;
        if (watchdog != null) watchdog.cancel(false);
        // Current is cleared before closing; the close callback still reaches dropped, but
        // scheduleReconnect returns there because stopped is already set.
        Socket s = current;
        current = null;
        if (s != null) s.close();
    }

    public boolean isConnected() {
        return connected && !stopped;
    }

    // ---- socket ----

    private void connect(URI uri, boolean reconnect) {
        if (stopped) return;
        // Each attempt gets its own listener, so callbacks from a superseded connection can be
        // told apart from the current one.
        Socket socket = new Socket(reconnect);
        TwitchHttp.client().newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .buildAsync(uri, socket)
                .whenComplete((ws, err) -> {
                    // A failed handshake is handled like a drop: a fresh attempt with no current
                    // socket schedules the next try, while a failed session_reconnect target is
                    // just discarded and the old socket stays current.
                    if (err != null) {
                        RalvoVo.LOGGER.warn("EventSub connect failed for {}: {}", broadcasterLogin, err.toString());
                        dropped(socket);
                    } else if (stopped) {
                        socket.close();
                    }
                });
    }

    private void scheduleReconnect() {
        if (stopped) return;
        // Example: successive attempts wait 1, 2, 4, 8, 16 and 32 s, then 60 s each, since 64 s is
        // capped to 60.
        long delay = backoffMillis;
        backoffMillis = Math.min(60_000L, backoffMillis * 2);
        // Always the default endpoint, never a reconnect_url, so the new connection subscribes
        // again after its welcome.
        TIMER.schedule(() -> connect(TwitchHttp.eventSubUri(), false), delay, TimeUnit.MILLISECONDS);
    }

    /** Watchdog: no message for longer than the keepalive timeout plus a margin means a dead link. */
    private void checkQuiet() {
        Socket s = current;
        // Before the first welcome keepaliveMillis is 0 and the check is skipped.
        if (stopped || s == null || s.keepaliveMillis <= 0) return;
        // With a 10 s keepalive, 15 s without any frame counts as dead; every frame, keepalives
        // included, resets lastMessageAt in onMessage.
        if (System.currentTimeMillis() - s.lastMessageAt > s.keepaliveMillis + 5000L) {
            RalvoVo.LOGGER.warn("EventSub for {} went quiet; reconnecting", broadcasterLogin);
            dropped(s);
        }
    }

    /**
     * {@code s} closed, failed or went quiet. Reconnect if it was the live socket, or a fresh
     * connection that died before its welcome; a spare (old or reconnect) socket just goes.
     */
    private void dropped(Socket s) {
        synchronized (this) {
            // Makes this run once per socket, since close, error, connect failure and the watchdog
            // can all report the same socket.
            if (s.done) return;
            s.done = true;
            // The live socket died: clear it and fall through to a reconnect.
            if (current == s) {
                current = null;
                connected = false;
            } else if (s.reconnect || current != null) {
                s.close();
                return;
            }
        }
        // Reached for the live socket or for a fresh connection that failed while none was
        // current.
        s.close();
        scheduleReconnect();
    }

    private void onMessage(Socket s, String text) {
        if (stopped) return;
        // Any frame counts as a sign of life for the watchdog.
        s.lastMessageAt = System.currentTimeMillis();
        JsonObject msg = TwitchHttp.parseObject(text);
        JsonObject meta = TwitchHttp.obj(msg, "metadata");
        JsonObject payload = TwitchHttp.obj(msg, "payload");
        switch (TwitchHttp.str(meta, "message_type")) {
            case "session_welcome" -> onWelcome(s, TwitchHttp.obj(payload, "session"));
            case "session_keepalive" -> { }
            case "notification" -> onNotification(meta, payload);
            case "session_reconnect" -> {
                String url = TwitchHttp.str(TwitchHttp.obj(payload, "session"), "reconnect_url");
                // Opens a second socket flagged as a reconnect; the old one stays current until
                // the new one's welcome arrives.
                if (!url.isEmpty()) connect(URI.create(url), true);
            }
            case "revocation" -> onRevocation(TwitchHttp.obj(payload, "subscription"));
            default -> RalvoVo.LOGGER.debug("EventSub message ignored: {}", text);
        }
    }

    private void onWelcome(Socket s, @Nullable JsonObject session) {
        s.sessionId = TwitchHttp.str(session, "id");
        // Example: keepalive_timeout_seconds 10 gives 10000 ms; a missing field falls back to the
        // same 10.
        s.keepaliveMillis = TwitchHttp.num(session, "keepalive_timeout_seconds", 10) * 1000L;
        // A welcome shows the link works, so the next drop starts backing off from 1 s again.
        backoffMillis = 1000L;
        Socket old;
        synchronized (this) {
            if (stopped) { s.close(); return; }
            old = current;
            // The welcomed socket becomes current before the old one is closed, so the old
            // socket's close finds it is no longer current and does not trigger a reconnect.
            current = s;
        }
        if (s.reconnect) {
            // Twitch moves the subscriptions to the new session; the old socket can go.
            if (old != null && old != s) old.close();
            RalvoVo.LOGGER.info("EventSub for {} moved to a new session", broadcasterLogin);
            return;
        }
        if (old != null && old != s) old.close();
        // Subscriptions block on HTTP: off the socket thread, well within Twitch's 10 s window.
        TIMER.execute(() -> subscribe(s));
    }

    private void subscribe(Socket s) {
        // A newer socket may have taken over while this task waited in the timer queue.
        if (stopped || current != s) return;
        boolean cheerOk = false;
        // At most one refresh per subscribe run, so a token that keeps being refused cannot loop.
        boolean refreshed = false;
        for (String type : TYPES) {
            JsonObject body = new JsonObject();
            body.addProperty("type", type);
            body.addProperty("version", "1");
            JsonObject condition = new JsonObject();
            condition.addProperty("broadcaster_user_id", broadcasterId);
            body.add("condition", condition);
            JsonObject transport = new JsonObject();
            transport.addProperty("method", "websocket");
            transport.addProperty("session_id", s.sessionId);
            body.add("transport", transport);
            try {
                HttpResponse<String> res = TwitchHttp.helixPostJson("/eventsub/subscriptions", accessToken, body);
                // A 401 triggers one refresh and a single retry of that same type; later types
                // then use the new accessToken.
                if (res.statusCode() == 401 && !refreshed) {
                    refreshed = true;
                    if (refreshToken()) res = TwitchHttp.helixPostJson("/eventsub/subscriptions", accessToken, body);
                }
                // 409: this session already has it.
                boolean ok = res.statusCode() == 202 || res.statusCode() == 200 || res.statusCode() == 409;
                if (!ok) {
                    RalvoVo.LOGGER.warn("EventSub {} for {} refused: HTTP {} {}", type, broadcasterLogin,
                            res.statusCode(), res.body());
                }
                if (ok && type.equals("channel.cheer")) cheerOk = true;
            } catch (Exception e) {
                RalvoVo.LOGGER.warn("EventSub {} for {} failed: {}", type, broadcasterLogin, e.toString());
            }
        }
        // Checked again because the HTTP calls can take seconds, during which stop or a newer
        // welcome may happen.
        if (stopped || current != s) return;
        // Online and offline subscriptions don't count; without the cheer subscription the session
        // is reported as not connected even though the socket stays open.
        connected = cheerOk;
        if (cheerOk) RalvoVo.LOGGER.info("EventSub connected for {}", broadcasterLogin);
        probeLive();
    }

    /** Online/offline events missed while disconnected: read the live state once. */
    private void probeLive() {
        try {
            JsonObject body = TwitchHttp.parseObject(
                    TwitchHttp.helixGet("/streams?user_id=" + broadcasterId, accessToken).body());
            if (body == null || !body.has("data") || !body.get("data").isJsonArray()) return;
            // An empty data array means the stream is not live.
            boolean live = !body.getAsJsonArray("data").isEmpty();
            post(() -> TwitchRewards.setLive(broadcasterId, live));
        } catch (Exception e) {
            RalvoVo.LOGGER.debug("Live probe failed for {}: {}", broadcasterLogin, e.toString());
        }
    }

    /** Exchange the stored refresh token for a new pair and save it; true on success. */
    private boolean refreshToken() {
        TwitchTokenStore.Token stored = TwitchTokenStore.get().get(broadcasterId);
        // Reads the store rather than this instance, since only the store keeps the refresh token.
        if (stored == null || stored.refreshToken.isEmpty()) return false;
        try {
            Map<String, String> form = new LinkedHashMap<>();
            form.put("grant_type", "refresh_token");
            form.put("refresh_token", stored.refreshToken);
            HttpResponse<String> res = TwitchHttp.oauthPost("/token", form);
            JsonObject body = TwitchHttp.parseObject(res.body());
            String token = TwitchHttp.str(body, "access_token");
            if (res.statusCode() != 200 || token.isEmpty()) {
                RalvoVo.LOGGER.warn("Twitch token refresh for {} refused: HTTP {}", broadcasterLogin, res.statusCode());
                return false;
            }
            String refresh = TwitchHttp.str(body, "refresh_token");
            long expires = System.currentTimeMillis() + TwitchHttp.num(body, "expires_in", 0) * 1000L;
            // The instance keeps the new token even after stop; only the store write is skipped
            // then.
            accessToken = token;
            if (!stopped) {
                // Twitch may omit a new refresh token, in which case the stored one is kept.
                TwitchTokenStore.get().put(broadcasterId, broadcasterLogin, token,
                        refresh.isEmpty() ? stored.refreshToken : refresh, expires);
            }
            return true;
        } catch (Exception e) {
            RalvoVo.LOGGER.warn("Twitch token refresh for {} failed: {}", broadcasterLogin, e.toString());
            return false;
        }
    }

    private void onNotification(@Nullable JsonObject meta, @Nullable JsonObject payload) {
        JsonObject event = TwitchHttp.obj(payload, "event");
        if (event == null) return;
        String type = TwitchHttp.str(meta, "subscription_type");
        // Falls back to the payload's subscription type when the metadata lacks it.
        if (type.isEmpty()) type = TwitchHttp.str(TwitchHttp.obj(payload, "subscription"), "type");
        String broadcaster = TwitchHttp.str(event, "broadcaster_user_id");
        switch (type) {
            case "channel.cheer" -> {
                // The metadata message id, not an event field, is what identifies this cheer to
                // onCheer.
                String messageId = TwitchHttp.str(meta, "message_id");
                String userId = TwitchHttp.str(event, "user_id");
                String userLogin = TwitchHttp.str(event, "user_login");
                // Treated as false unless is_anonymous is present as a primitive.
                boolean anonymous = event.has("is_anonymous") && event.get("is_anonymous").isJsonPrimitive()
                        && event.get("is_anonymous").getAsBoolean();
                String login = TwitchHttp.str(event, "broadcaster_user_login");
                long bits = TwitchHttp.num(event, "bits", 0);
                // Empty user id and login are passed as null; the values are captured here because
                // the task runs later on the server thread.
                post(() -> TwitchRewards.onCheer(messageId, userId.isEmpty() ? null : userId,
                        userLogin.isEmpty() ? null : userLogin, anonymous, broadcaster, login, bits));
            }
            case "stream.online" -> post(() -> TwitchRewards.setLive(broadcaster, true));
            case "stream.offline" -> post(() -> TwitchRewards.setLive(broadcaster, false));
            default -> RalvoVo.LOGGER.debug("EventSub notification {} ignored", type);
        }
    }

    private void onRevocation(@Nullable JsonObject sub) {
        String status = TwitchHttp.str(sub, "status");
        RalvoVo.LOGGER.warn("EventSub {} for {} revoked: {}", TwitchHttp.str(sub, "type"), broadcasterLogin, status);
        // Any revocation marks the link down, but only these two statuses end the instance; other
        // statuses leave the socket running.
        connected = false;
        if (status.equals("authorization_revoked") || status.equals("user_removed")) {
            // The token is dead: forget it and stop, so nothing retries with it.
            post(() -> TwitchTokenStore.get().remove(broadcasterId));
            // Stop is handed to the timer thread instead of running inside the socket callback.
            TIMER.execute(this::stop);
        }
    }

    /** Run on the server thread unless stopped by then. */
    private void post(Runnable task) {
        if (stopped) return;
        serverThread.execute(() -> {
            // Checked again at run time, because stop may land between queueing and running.
            if (!stopped) task.run();
        });
    }

    /** One WebSocket connection and its session. */
    private final class Socket implements WebSocket.Listener {
        final boolean reconnect;
        /**
         * Collects fragments of a text message until the last one arrives.
         */
        final StringBuilder text = new StringBuilder();
        @Nullable volatile WebSocket ws;
        volatile boolean closed;
        /**
         * Only read and written under the TwitchEventSub lock in dropped.
         */
        boolean done;
        volatile String sessionId = "";
        volatile long keepaliveMillis;
        /**
         * Starts at creation time so a new socket is not judged quiet straight away.
         */
        volatile long lastMessageAt = System.currentTimeMillis();

        Socket(boolean reconnect) {
            this.reconnect = reconnect;
        }

        @Override
        public void onOpen(WebSocket webSocket) {
            // Kept so close can send a close frame; if close already ran before the open, the
            // connection is aborted here.
            ws = webSocket;
            if (closed) webSocket.abort();
            // Requests one message at a time; onText asks for the next after handling each one.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            text.append(data);
            // Only a complete message is parsed; a closed socket's message is dropped, but the
            // buffer is still reset.
            if (last) {
                String msg = text.toString();
                text.setLength(0);
                if (!closed) onMessage(this, msg);
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            if (!closed) RalvoVo.LOGGER.info("EventSub for {} closed: {} {}", broadcasterLogin, statusCode, reason);
            // Both close and error report to dropped, whose done flag stops a second report from
            // acting.
            dropped(this);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            if (!closed) RalvoVo.LOGGER.warn("EventSub for {} failed: {}", broadcasterLogin, error.toString());
            dropped(this);
        }

        void close() {
            if (closed) return;
            closed = true;
            WebSocket w = ws;
            // Once the close frame is sent or fails, abort tears the connection down without
            // waiting for the peer's reply.
            if (w != null) w.sendClose(WebSocket.NORMAL_CLOSURE, "").whenComplete((x, e) -> w.abort());
        }
    }
}
