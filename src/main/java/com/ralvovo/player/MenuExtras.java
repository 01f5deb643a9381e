/*
 * Builds one JSON string with the menu data for a player's streamer app. Twitch configuration,
 * EventSub status and any pending device-code link are always included. The leaderboard,
 * moderation, admin and whitelist sections are added only when the request asks for them and the
 * player's staff role allows it. findTarget resolves a moderation lookup into an account summary,
 * and str reads request fields so that a missing or non-primitive value becomes an empty string.
 */
package com.ralvovo.player;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralvovo.account.Account;
import com.ralvovo.config.BridgeConfig;
import com.ralvovo.link.BridgeLink;
import com.ralvovo.twitch.TwitchDeviceAuth;
import com.ralvovo.twitch.TwitchEventLog;
import com.ralvovo.twitch.TwitchService;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

/**
 * Builds the JSON menu payload for a player's streamer app.
 */
public final class MenuExtras {
    private MenuExtras() {}

    /** One player's menu extras. {@code who} is the viewing player; {@code request}
     *  optionally selects panels ({@code include}) and carries panel arguments,
     *  or is null. */
    public static String build(java.util.UUID who, @Nullable JsonObject request) {
        JsonObject root = new JsonObject();
        root.addProperty("twitchConfigured", BridgeConfig.twitchEnabled());
        root.addProperty("watchUrl", BridgeConfig.watchStreamUrl());
        // Gems-per-bit rate from server config.
        root.addProperty("gemsPerBit", BridgeConfig.TWITCH_GEMS_PER_BIT.get());

        // EventSub status, then any pending Twitch device-code link.
        root.addProperty("eventSubConnected", TwitchService.get().anyConnected());
        root.addProperty("eventSubSessions", TwitchService.get().sessionCount());
        // A null result means no device-code link is in progress, so the twitchLink object is left
        // out entirely.
        TwitchDeviceAuth.Pending pending = TwitchDeviceAuth.getPending(who);
        if (pending != null) {
            JsonObject link = new JsonObject();
            link.addProperty("userCode", pending.userCode);
            link.addProperty("verifyUrl", pending.verifyUrl);
            link.addProperty("purpose", pending.purpose.name());
            link.addProperty("expiresAt", pending.expiresAt);
            root.add("twitchLink", link);
        }

        // Panels are chosen by substring match, so "leaderboard,mod" selects both. An empty
        // include, a null request or a non-primitive include gives the leaderboard only. For
        // example, "mod" alone omits the leaderboard.
        String want = request == null ? "" : str(request, "include");
        if (want.contains("leaderboard") || want.isEmpty()) {
            JsonArray board = new JsonArray();
            // Ranks follow the order that topByGems returns, starting at 1, with at most 25 rows.
            int rank = 1;
            for (Map.Entry<java.util.UUID, Account> e : AccountStore.get().topByGems(25)) {
                JsonObject row = new JsonObject();
                row.addProperty("rank", rank++);
                row.addProperty("name", e.getValue().name);
                row.addProperty("gems", e.getValue().gems);
                row.addProperty("uuid", e.getKey().toString());
                board.add(row);
            }
            root.add("leaderboard", board);
        }

        // Moderation panels: only when asked for and the player holds the mod role;
        // admin config additionally requires an admin, so mods never receive it.
        if (want.contains("mod") && StaffStore.get().isMod(who)) {
            // With an empty query no lookup is made, target stays null and modTarget is omitted.
            String query = request == null ? "" : str(request, "query");
            JsonObject target = query.isEmpty() ? null : findTarget(query);
            if (target != null) root.add("modTarget", target);

            // The moderation directory: up to 500 named accounts sorted by name,
            // cheap fields only.
            JsonArray directory = new JsonArray();
            // Null names are compared as empty strings, so they sort first. Because limit(500)
            // runs before the blank-name check in forEach, unnamed accounts use up slots, and the
            // directory can hold fewer than 500 rows.
            AccountStore.get().snapshot().entrySet().stream()
                    .sorted((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(
                            a.getValue().name == null ? "" : a.getValue().name,
                            b.getValue().name == null ? "" : b.getValue().name))
                    .limit(500)
                    .forEach(e -> {
                        Account a = e.getValue();
                        // This return exits only the lambda, so it skips just this account.
                        if (a.name == null || a.name.isBlank()) return;
                        JsonObject row = new JsonObject();
                        row.addProperty("uuid", e.getKey().toString());
                        row.addProperty("name", a.name);
                        row.addProperty("gems", a.gems);
                        row.addProperty("twitchLogin", a.twitchLogin == null ? "" : a.twitchLogin);
                        row.addProperty("linked", a.isTwitchLinked());
                        directory.add(row);
                    });
            root.add("modAccounts", directory);

            // The first argument is true unless the request's events field is exactly "all". A
            // null request therefore always passes true.
            boolean problems = request == null || !"all".equals(str(request, "events"));
            JsonArray events = new JsonArray();
            for (JsonObject e : TwitchEventLog.get().recentForReview(problems, 40)) events.add(e);
            root.add("twitchEvents", events);

            if (StaffStore.get().isAdmin(who)) {
                JsonObject admin = new JsonObject();
                admin.addProperty("gemsPerBit", BridgeConfig.TWITCH_GEMS_PER_BIT.get());
                admin.addProperty("liveOnly", BridgeConfig.TWITCH_LIVE_ONLY.get());
                JsonArray channels = new JsonArray();
                for (String c : BridgeConfig.TWITCH_CHANNELS.get()) channels.add(c);
                admin.add("channels", channels);
                admin.addProperty("channelsNote", "Edit twitch.channels / gemsPerBit in ralvovo-common.toml");
                root.add("twitchAdmin", admin);
                // Role of the looked-up target (for the role editor).
                if (target != null && target.has("uuid")) {
                    // A uuid value that cannot be parsed is ignored, so the menu is still built,
                    // just without modTargetStaffRole.
                    try {
                        java.util.UUID id = java.util.UUID.fromString(target.get("uuid").getAsString());
                        root.addProperty("modTargetStaffRole", StaffStore.get().role(id).id());
                    } catch (IllegalArgumentException ignored) { }
                }
            }
        }

        // Whitelist panel: staff holding the whitelist function get the live list.
        if (StaffStore.get().canWhitelist(who)) {
            // When the server is null, the panel still carries both fields, reporting false with
            // an empty list, so the client always receives the same shape.
            MinecraftServer server = BridgeLink.get().server();
            JsonObject wl = new JsonObject();
            if (server != null) {
                wl.addProperty("enabled", WhitelistService.isUsingWhitelist(server));
                JsonArray names = new JsonArray();
                for (String n : WhitelistService.listNames(server)) names.add(n);
                wl.add("names", names);
            } else {
                wl.addProperty("enabled", false);
                wl.add("names", new JsonArray());
            }
            root.add("whitelist", wl);
        }

        return root.toString();
    }

    /** Resolves a query (player name, Twitch login, or UUID) to the account
     *  shown in the moderation view. */
    @Nullable
    private static JsonObject findTarget(String query) {
        // Lookups run in order: player name, then Twitch login, then parsing the query as a UUID.
        // The first match wins, so a name match takes precedence over any later interpretation.
        java.util.UUID uuid = AccountStore.get().findByName(query);
        if (uuid == null) uuid = AccountStore.get().findByTwitchLogin(query);
        if (uuid == null) try { uuid = java.util.UUID.fromString(query); } catch (IllegalArgumentException ignored) { }
        if (uuid == null) return null;
        Account a = AccountStore.get().get(uuid);
        // A query that parses as a UUID but has no stored account yields null, just like an
        // unknown name.
        if (a == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("uuid", uuid.toString());
        o.addProperty("name", a.name);
        o.addProperty("gems", a.gems);
        // Gson's addProperty stores a null string as JSON null, so unlinked accounts show null
        // here. The directory rows put an empty string instead.
        o.addProperty("twitchLogin", a.twitchLogin);
        o.addProperty("twitchUserId", a.twitchUserId);
        o.addProperty("linked", a.isTwitchLinked());
        JsonArray history = new JsonArray();
        // Each gem history entry is copied in list order with its time, delta, resulting balance
        // and reason.
        for (Account.GemEntry e : a.history) {
            JsonObject h = new JsonObject();
            h.addProperty("time", e.time);
            h.addProperty("delta", e.delta);
            h.addProperty("balance", e.balance);
            h.addProperty("reason", e.reason);
            history.add(h);
        }
        o.add("history", history);
        return o;
    }

    /**
     * Returns the primitive's string form, so a number such as 5 becomes "5". A missing key, an
     * object, an array or JSON null yields "", which callers treat as not set.
     */
    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }
}
