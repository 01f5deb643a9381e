package com.ralvovo.twitch;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralvovo.RalvoVo;
import com.ralvovo.config.BridgeConfig;

import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Twitch OAuth device-code flow: one pending code per Minecraft player. {@link #start} asks Twitch
 * for a code to show, {@link #poll} asks whether it was approved and, once it was, fills in the
 * token and the Twitch identity. Nothing here is persisted; the caller decides what to keep.
 *
 * <p>Runs on the server thread. The HTTP calls block, with short timeouts.
 */
public final class TwitchDeviceAuth {

    private TwitchDeviceAuth() {}

    private static final String DEVICE_GRANT = "urn:ietf:params:oauth:grant-type:device_code";

    /** Pending flows by owner; a new start replaces the owner's old one. */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    /**
     * The scopes are sent both when asking for the code and when polling for the token.
     */
    public enum Purpose {
        /** A viewer links their Twitch account to their gems account: identity only. */
        VIEWER_LINK(""),
        /** A streamer authorizes Bits rewards: channel.cheer needs bits:read. */
        STREAMER_AUTH("bits:read");

        final String scopes;

        Purpose(String scopes) {
            this.scopes = scopes;
        }
    }

    /** One flow in progress. The first block is shown to the player, the second is filled on success. */
    public static final class Pending {
        public Purpose purpose;
        public String userCode = "";
        public String verifyUrl = "";
        public long expiresAt;

        public String twitchUserId = "";
        public String twitchLogin = "";
        public String accessToken = "";
        public String refreshToken = "";
        public long tokenExpiresAt;

        UUID owner;
        String deviceCode = "";
        long intervalMillis;
        long nextPollAt;
    }

    public static final class PollResult {
        public boolean success;
        @Nullable public Pending pending;
        @Nullable public String error;

        static PollResult ok(Pending p) {
            PollResult r = new PollResult();
            r.success = true;
            r.pending = p;
            return r;
        }

        static PollResult fail(String error) {
            PollResult r = new PollResult();
            r.error = error;
            return r;
        }
    }

    /** Ask Twitch for a device code; returns the text to show, or "!reason" on failure. */
    public static String start(UUID owner, Purpose purpose) {
        if (!BridgeConfig.twitchEnabled()) return "!Twitch isn't configured on this server.";
        JsonObject body;
        try {
            HttpResponse<String> res = TwitchHttp.oauthPost("/device", Map.of("scopes", purpose.scopes));
            body = TwitchHttp.parseObject(res.body());
            if (res.statusCode() != 200 || body == null || TwitchHttp.str(body, "device_code").isEmpty()) {
                return "!Twitch refused the link request: " + reason(res.statusCode(), body);
            }
        } catch (Exception e) {
            RalvoVo.LOGGER.warn("Twitch device code request failed: {}", e.toString());
            return "!Couldn't reach Twitch, try again later.";
        }
        long now = System.currentTimeMillis();
        Pending p = new Pending();
        p.owner = owner;
        p.purpose = purpose;
        p.deviceCode = TwitchHttp.str(body, "device_code");
        p.userCode = TwitchHttp.str(body, "user_code");
        p.verifyUrl = TwitchHttp.str(body, "verification_uri");
        // Defaults to 1800 s if Twitch omits it; for example 1800 gives now + 1,800,000 ms.
        p.expiresAt = now + TwitchHttp.num(body, "expires_in", 1800) * 1000L;
        // A negative interval is clamped to 0, which lets every call poll. The default of 5 gives
        // 5000 ms.
        p.intervalMillis = Math.max(0L, TwitchHttp.num(body, "interval", 5)) * 1000L;
        // The first poll waits one full interval after the code is issued.
        p.nextPollAt = now + p.intervalMillis;
        // Replaces any earlier flow this owner had, so the old code can no longer be polled.
        PENDING.put(owner, p);
        return "Go to " + p.verifyUrl + " and enter code " + p.userCode;
    }

    /**
     * Ask Twitch whether {@code owner}'s code was approved. Null while still waiting (or polled too
     * early); a success carries the filled-in entry, which is then no longer pending.
     */
    @Nullable
    public static PollResult poll(UUID owner) {
        Pending p = PENDING.get(owner);
        if (p == null) return PollResult.fail("No Twitch link in progress — start again.");
        long now = System.currentTimeMillis();
        if (now >= p.expiresAt) {
            // Removing with the value only drops this exact entry, so a newer start() for the same
            // owner survives.
            PENDING.remove(owner, p);
            return PollResult.fail("The Twitch code expired — start again.");
        }
        if (now < p.nextPollAt) return null;
        // The next poll time is moved forward before the request, so a failed request also waits a
        // full interval before the next try.
        p.nextPollAt = now + p.intervalMillis;

        HttpResponse<String> res;
        JsonObject body;
        try {
            Map<String, String> form = new LinkedHashMap<>();
            form.put("scopes", p.purpose.scopes);
            form.put("device_code", p.deviceCode);
            form.put("grant_type", DEVICE_GRANT);
            res = TwitchHttp.oauthPost("/token", form);
            body = TwitchHttp.parseObject(res.body());
        } catch (Exception e) {
            // The code stays pending, so the player can simply try again.
            RalvoVo.LOGGER.warn("Twitch token poll failed: {}", e.toString());
            return PollResult.fail("Couldn't reach Twitch, try again in a moment.");
        }
        if (res.statusCode() != 200) {
            String why = reason(res.statusCode(), body);
            // The user hasn't approved yet, so the flow stays pending without any message.
            if (why.contains("authorization_pending")) return null;
            if (why.contains("slow_down")) {
                // Each slow_down adds 5 s to the interval, for example 5 s, then 10 s, then 15 s.
                p.intervalMillis += 5000L;
                p.nextPollAt = now + p.intervalMillis;
                return null;
            }
            // A server error keeps the flow pending so the same code can be polled again.
            if (res.statusCode() >= 500) return PollResult.fail("Twitch is unavailable (" + why + "), try again.");
            // Denied, expired or unknown code: this flow is over.
            PENDING.remove(owner, p);
            return PollResult.fail("Twitch didn't authorize the link (" + why + ") — start again.");
        }
        String token = TwitchHttp.str(body, "access_token");
        if (token.isEmpty()) {
            PENDING.remove(owner, p);
            return PollResult.fail("Twitch sent no token — start again.");
        }
        // A streamer token without bits:read can't receive channel.cheer, so the flow is ended.
        if (p.purpose == Purpose.STREAMER_AUTH && !hasScope(body, "bits:read")) {
            PENDING.remove(owner, p);
            return PollResult.fail("Twitch didn't grant bits:read — start again.");
        }
        p.accessToken = token;
        p.refreshToken = TwitchHttp.str(body, "refresh_token");
        // If expires_in is missing, the expiry is now, so the token already counts as expired.
        p.tokenExpiresAt = now + TwitchHttp.num(body, "expires_in", 0) * 1000L;

        // The token's own user is the identity being linked.
        try {
            JsonObject users = TwitchHttp.parseObject(TwitchHttp.helixGet("/users", token).body());
            // Each JSON shape is checked; a missing or odd user record leaves the id and login
            // empty.
            JsonArray data = users != null && users.has("data") && users.get("data").isJsonArray()
                    ? users.getAsJsonArray("data") : null;
            JsonObject me = data != null && !data.isEmpty() && data.get(0).isJsonObject()
                    ? data.get(0).getAsJsonObject() : null;
            p.twitchUserId = TwitchHttp.str(me, "id");
            p.twitchLogin = TwitchHttp.str(me, "login");
        } catch (Exception e) {
            RalvoVo.LOGGER.warn("Twitch user lookup failed: {}", e.toString());
        }
        // The flow ends whether or not the lookup worked; on failure the token is not returned to
        // the caller.
        PENDING.remove(owner, p);
        if (p.twitchUserId.isEmpty() || p.twitchLogin.isEmpty()) {
            return PollResult.fail("Couldn't read your Twitch identity — start again.");
        }
        return PollResult.ok(p);
    }

    /** The owner's flow in progress, or null (an expired one is dropped here). */
    @Nullable
    public static Pending getPending(UUID owner) {
        // Reading the entry also drops it once it has expired, so callers never see a stale code.
        Pending p = PENDING.get(owner);
        if (p != null && System.currentTimeMillis() >= p.expiresAt) {
            PENDING.remove(owner, p);
            return null;
        }
        return p;
    }

    public static void clear() {
        PENDING.clear();
    }

    private static boolean hasScope(JsonObject body, String scope) {
        // Twitch lists granted scopes as an array; an absent list is trusted as granted.
        if (!body.has("scope") || !body.get("scope").isJsonArray()) return true;
        for (var el : body.getAsJsonArray("scope")) {
            if (el.isJsonPrimitive() && scope.equals(el.getAsString())) return true;
        }
        return false;
    }

    /** Twitch's error text: "message" (Helix style) or "error" (OAuth style), else the status. */
    private static String reason(int status, @Nullable JsonObject body) {
        String m = TwitchHttp.str(body, "message");
        if (m.isEmpty()) m = TwitchHttp.str(body, "error");
        return m.isEmpty() ? "HTTP " + status : m;
    }
}
