package com.ralvovo.twitch;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralvovo.RalvoVo;
import com.ralvovo.account.Account;
import com.ralvovo.config.BridgeConfig;
import com.ralvovo.player.AccountStore;

import java.net.http.HttpResponse;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

/**
 * Twitch service façade. Owns EventSub session lifecycle, the viewer-account-link state, and
 * the streamer-auth (Bits-rewards) flow.
 */
public final class TwitchService {

    private static final TwitchService INSTANCE = new TwitchService();

    /** One {@link TwitchEventSub} per authorized streamer (key = broadcaster user id). */
    private final Map<String, TwitchEventSub> sessions = new ConcurrentHashMap<>();

    @Nullable private MinecraftServer server;

    private TwitchService() {}

    public static TwitchService get() {
        return INSTANCE;
    }

    /** Open the dedup log + held-cheer store, load tokens, and start one EventSub session per streamer. */
    public void start(MinecraftServer server) {
        this.server = server;
        TwitchEventLog.get().load(server);
        HeldCheers.get().load(server);
        TwitchTokenStore.get().load(server);
        // Session state is reset on every start, including when Twitch is disabled, so nothing
        // lingers from a previous server run.
        TwitchDeviceAuth.clear();
        TwitchRewards.clear();
        if (!BridgeConfig.twitchEnabled()) {
            RalvoVo.LOGGER.info("Twitch disabled (no clientId)");
            return;
        }
        for (Map.Entry<String, TwitchTokenStore.Token> e : TwitchTokenStore.get().all().entrySet()) {
            // Each stored token opens a session; an expired access token is used as loaded.
            startSession(e.getKey(), e.getValue().login, e.getValue().accessToken);
            // Probe live state so the LIVE_ONLY gate has something to read on first reward.
            probeLive(e.getKey(), e.getValue().accessToken);
        }
        RalvoVo.LOGGER.info("Twitch service started ({} EventSub session(s))", sessions.size());
    }

    public void stop() {
        // Stores are cleared after sessions stop, so no event arriving during shutdown finds an
        // empty store mid-session.
        for (TwitchEventSub s : sessions.values()) s.stop();
        sessions.clear();
        TwitchDeviceAuth.clear();
        TwitchRewards.clear();
        TwitchEventLog.get().clear();
        HeldCheers.get().clear();
        TwitchTokenStore.get().clear();
        server = null;
    }

    public boolean anyConnected() {
        return sessions.values().stream().anyMatch(TwitchEventSub::isConnected);
    }

    public int sessionCount() {
        return sessions.size();
    }

    // ---- Viewer linking ----

    /** Start the device flow for {@code owner} to link a viewer's Twitch account. */
    public String linkStart(UUID owner) {
        return TwitchDeviceAuth.start(owner, TwitchDeviceAuth.Purpose.VIEWER_LINK);
    }

    /** Start the device flow for a streamer to authorize Bits-rewards. */
    public String streamerAuthStart(UUID owner) {
        return TwitchDeviceAuth.start(owner, TwitchDeviceAuth.Purpose.STREAMER_AUTH);
    }

    /** Poll completion for {@code owner}'s pending auth. Completion (link or streamer-auth) happens here. */
    @Nullable
    public String pollDevice(UUID owner) {
        TwitchDeviceAuth.PollResult result = TwitchDeviceAuth.poll(owner);
        if (result == null) return null;
        if (result.success && result.pending != null) {
            TwitchDeviceAuth.Pending auth = result.pending;
            if (auth.purpose == TwitchDeviceAuth.Purpose.STREAMER_AUTH) {
                // A leading "!" marks an error message for the caller either way.
                return completeStreamerAuth(auth);
            } else {
                return completeLink(owner, auth);
            }
        }
        // Reached on failure, or on success without a pending record, so result.error may print as
        // "null".
        return "!" + result.error;
    }

    /** Link a viewer's Twitch account. Called by the device flow on success too. */
    public String completeLink(UUID owner, TwitchDeviceAuth.Pending auth) {
        // The Twitch account can only ever be linked to one Simp Bridge account.
        UUID existing = AccountStore.get().findByTwitchUserId(auth.twitchUserId);
        // Relinking the same Twitch account to the same owner is allowed and falls through,
        // claiming any held cheers again.
        if (existing != null && !existing.equals(owner)) {
            Account other = AccountStore.get().get(existing);
            return "!That Twitch account is already linked to "
                    + (other != null && !other.name.isEmpty() ? other.name : "another player") + ".";
        }
        Account account = AccountStore.get().getOrCreate(owner, null);
        // An owner already linked to this same Twitch id may relink; only a different id is
        // refused.
        if (account.isTwitchLinked() && !account.twitchUserId.equals(auth.twitchUserId)) {
            return "!Unlink your current Twitch account before linking a different one.";
        }
        account.twitchUserId = auth.twitchUserId;
        account.twitchLogin = auth.twitchLogin;
        account.twitchLinkedAt = System.currentTimeMillis();
        // The link is saved before held cheers are claimed, so a cheer arriving during the claim
        // finds the account and is credited directly.
        AccountStore.get().save();
        // Credit any cheers we held for this twitch user before the link landed.
        TwitchRewards.claimHeld(owner, auth.twitchUserId);
        return "Linked Twitch as " + auth.twitchLogin + ".";
    }

    public String unlink(UUID owner) {
        Account account = AccountStore.get().get(owner);
        if (account == null || !account.isTwitchLinked()) return "!No Twitch account is linked.";
        String was = account.twitchLogin;
        account.clearTwitchLink();
        AccountStore.get().save();
        return "Unlinked Twitch account " + was + ".";
    }

    // ---- Streamer (broadcaster) auth — Bits rewards ----

    public String completeStreamerAuth(TwitchDeviceAuth.Pending auth) {
        // Checked before the token is saved, so an unapproved streamer's token is never persisted.
        if (!TwitchRewards.channelApproved(auth.twitchLogin)) {
            return "!Twitch login " + auth.twitchLogin + " is not in the approved channels list.";
        }
        TwitchTokenStore.get().put(auth.twitchUserId, auth.twitchLogin,
                auth.accessToken, auth.refreshToken, auth.tokenExpiresAt);
        startSession(auth.twitchUserId, auth.twitchLogin, auth.accessToken);
        probeLive(auth.twitchUserId, auth.accessToken);
        return "Authorized streamer " + auth.twitchLogin + " for Bits rewards.";
    }

    private void startSession(String broadcasterId, String login, String accessToken) {
        // Replace any existing session for this streamer (token refreshed, etc.).
        TwitchEventSub old = sessions.remove(broadcasterId);
        if (old != null) old.stop();
        // Before start or after stop there is no server, so the old session is dropped and no new
        // one is opened.
        if (server == null) return;
        MinecraftServer s = server;
        // EventSub callbacks are handed to the server thread, so rewards run on the main thread
        // rather than the socket thread.
        TwitchEventSub sub = new TwitchEventSub(broadcasterId, login, accessToken, task -> s.execute(task));
        sessions.put(broadcasterId, sub);
        sub.start();
    }

    /** Poll Twitch helix /streams for {@code broadcasterId} and set its live flag. */
    private void probeLive(String broadcasterId, String accessToken) {
        try {
            HttpResponse<String> res = TwitchHttp.helixGet("/streams?user_id=" + broadcasterId, accessToken);
            JsonObject body = TwitchHttp.parseObject(res.body());
            boolean live = false;
            if (body != null && body.has("data")) {
                JsonArray data = body.getAsJsonArray("data");
                // Helix returns an empty data array when the user is offline and one stream entry
                // when live.
                live = !data.isEmpty();
            }
            TwitchRewards.setLive(broadcasterId, live);
        } catch (Exception e) {
            RalvoVo.LOGGER.debug("Live probe failed for {}: {}", broadcasterId, e.toString());
        }
    }

    /** Resolve a Twitch login to a user id using the streamer's token; null on failure. */
    @Nullable
    public static String resolveUserId(String login, String accessToken) {
        try {
            HttpResponse<String> res = TwitchHttp.helixGet(
                    "/users?login=" + login.toLowerCase(Locale.ROOT), accessToken);
            JsonObject body = TwitchHttp.parseObject(res.body());
            if (body == null || !body.has("data") || body.getAsJsonArray("data").isEmpty()) return null;
            // Any missing field or parse error throws and ends in the null return.
            return body.getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsString();
        } catch (Exception e) {
            return null;
        }
    }
}
