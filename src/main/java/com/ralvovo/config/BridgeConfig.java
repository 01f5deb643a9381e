/*
 * Declares the mod's NeoForge config spec in two sections, bridge and twitch, plus a few helpers
 * that read it. Static initialisation runs top to bottom. The first static block opens the bridge
 * section, and each field initialiser then defines one key inside it. The second static block
 * closes bridge, defines the twitch keys, closes that section and builds SPEC. Any new key has to
 * be defined before that final build, and the helpers read current values through get().
 */
package com.ralvovo.config;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Config shared by both dual-server roles. Role is selected per server via
 * {@code role}: "player" (the authoritative world) or "viewer" (the public
 * lobby).
 *
 * <p>A player server can serve SEVERAL viewer servers — each viewer server has
 * its own config (its own {@link #SHARD_NAME}) and dials the player server's
 * bridge listener. Viewer→viewer handoff: set {@link #MAX_VIEWERS} on one
 * server and {@link #VIEWER_PUBLIC_HOST}/{@link #VIEWER_PUBLIC_PORT} on another
 * to give the full server somewhere to send overflow viewers.
 */
public final class BridgeConfig {

    /**
     * Single builder shared by every definition below; each define call files its key under
     * whichever section is currently pushed, so textual order decides both section and key order.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    static {
        // Opens the bridge section; every key defined by the field initialisers until the pop in
        // the second static block lands under it, so role is stored as bridge.role.
        BUILDER.comment("SIMP Bridge — dual-server player/viewer link").push("bridge");
    }

    /**
     * Matched case-insensitively by isPlayerRole and isViewerRole; any other text, such as
     * "lobby", leaves both false, and the server then starts without the link.
     */
    public static final ModConfigSpec.ConfigValue<String> ROLE =
            BUILDER.comment("Server role: 'player' (authoritative world) or 'viewer' (lobby + mirror relay).")
                    .define("role", "player");

    public static final ModConfigSpec.ConfigValue<String> BIND_HOST =
            BUILDER.comment("Host to bind the bridge TCP listener on (player role). Every viewer server dials this.")
                    .define("bindHost", "127.0.0.1");

    /**
     * defineInRange rejects values outside 1..65535, and the loaded value is corrected back to the
     * default, here 25566, which matches peerPort's default.
     */
    public static final ModConfigSpec.IntValue BIND_PORT =
            BUILDER.comment("Port for the bridge TCP listener (player role).")
                    .defineInRange("bindPort", 25566, 1, 65535);

    public static final ModConfigSpec.ConfigValue<String> PEER_HOST =
            BUILDER.comment("Player bridge host to connect to (viewer role).")
                    .define("peerHost", "127.0.0.1");

    public static final ModConfigSpec.IntValue PEER_PORT =
            BUILDER.comment("Player bridge port to connect to (viewer role).")
                    .defineInRange("peerPort", 25566, 1, 65535);

    /**
     * Both roles ship the same default, so a fresh player and viewer pair links without edits; the
     * value has to be identical on every linked server.
     */
    public static final ModConfigSpec.ConfigValue<String> SHARED_SECRET =
            BUILDER.comment("Shared secret for HMAC auth between player and viewer (change in production). Every viewer",
                            "server linked to the same player server uses the same secret.")
                    .define("sharedSecret", "change-me-dev-only");

    public static final ModConfigSpec.ConfigValue<String> SHARD_NAME =
            BUILDER.comment("Viewer role: this viewer server's name in logs and the player server's /simp status. Give",
                            "each viewer server its own name when several are linked to one player server.")
                    .define("shardName", "viewer");

    /**
     * The range starts at 0 because 0 is the no-limit setting, not a cap of zero viewers.
     */
    public static final ModConfigSpec.IntValue MAX_VIEWERS =
            BUILDER.comment("Viewer role: when more viewers than this are online here, a newcomer is moved to the linked",
                            "viewer server with the most room (needs viewerPublicHost set on that one). Ops stay, and",
                            "nobody is moved twice in a row. 0 = no limit (max-players in server.properties still applies).")
                    .defineInRange("maxViewers", 0, 0, 100000);

    /**
     * The empty default means a newly configured viewer server takes no overflow viewers until
     * this is filled in.
     */
    public static final ModConfigSpec.ConfigValue<String> VIEWER_PUBLIC_HOST =
            BUILDER.comment("Viewer role: hostname/IP viewers' game clients use to reach THIS viewer server, so full viewer",
                            "servers can send viewers here. Empty = never take viewers from other viewer servers.")
                    .define("viewerPublicHost", "");

    public static final ModConfigSpec.IntValue VIEWER_PUBLIC_PORT =
            BUILDER.comment("Viewer role: the Minecraft port viewers connect to at viewerPublicHost.")
                    .defineInRange("viewerPublicPort", 25565, 1, 65535);

    public static final ModConfigSpec.ConfigValue<String> PLAYER_PUBLIC_HOST =
            BUILDER.comment("Player role: hostname/IP that players' game clients connect to when moved from the viewer to",
                            "this server. Must be reachable from the players' PCs — for internet players that's a public",
                            "address or tunnel (e.g. playit.gg), not 127.0.0.1 or a 192.168.x.x LAN address.")
                    .define("playerPublicHost", "127.0.0.1");

    public static final ModConfigSpec.IntValue PLAYER_PUBLIC_PORT =
            BUILDER.comment("Player role: the Minecraft port players connect to at playerPublicHost (the tunnel's port if",
                            "you use one). Not the bridge port.")
                    .defineInRange("playerPublicPort", 25565, 1, 65535);

    /**
     * Measured in chunks and limited to 1..32; the terrain copy ignores it.
     */
    public static final ModConfigSpec.IntValue INTEREST_RADIUS =
            BUILDER.comment("Chunk radius around each player within which mobs, items and sounds are copied live to the",
                            "viewer. Terrain is copied for every loaded chunk regardless.")
                    .defineInRange("interestRadius", 4, 1, 32);

    public static final ModConfigSpec.BooleanValue AUTO_TRANSFER =
            BUILDER.comment("Viewer role: instantly move whitelisted players (and player-server ops) to the player server",
                            "when they join. Only applies while the player server's whitelist is on. Set false to test the",
                            "viewer lobby as a whitelisted account.")
                    .define("autoTransfer", true);

    public static final ModConfigSpec.ConfigValue<String> LOBBY_GAME_MODE =
            BUILDER.comment("Viewer role: game mode every viewer is put in when they join (spectator, adventure, creative,",
                            "survival). Spectator is safest: no damage, hunger, block breaking or item pickup in the lobby.",
                            "Leave empty to not change game modes.")
                    .define("lobbyGameMode", "spectator");

    public static final ModConfigSpec.BooleanValue RELAY_VOICE =
            BUILDER.comment("Both roles (needs Simple Voice Chat on both servers): relay players' voice to viewers — by",
                            "proximity near their copies and through copied voice groups — and let streamers invite",
                            "viewers to talk back into their group (/simp voice invite).")
                    .define("relayVoice", true);

    public static final ModConfigSpec.BooleanValue VOICE_NOTICE =
            BUILDER.comment("Player role: tell each player when they join that viewers can hear their voice chat.")
                    .define("voiceNotice", true);

    public static final ModConfigSpec.BooleanValue VIEWERS_SEE_EACH_OTHER =
            BUILDER.comment("Viewer role: let viewers in free cam see each other (as spectator heads). Off by default:",
                            "with many viewers in one place, every viewer's movement would be sent to every other viewer.")
                    .define("viewersSeeEachOther", false);

    public static final ModConfigSpec.IntValue DAILY_BONUS =
            BUILDER.comment("Player role: gems for a viewer's first visit each (UTC) day. 0 turns it off.")
                    .defineInRange("dailyBonus", 50, 0, 100000);

    public static final ModConfigSpec.IntValue DAILY_STREAK_BONUS =
            BUILDER.comment("Player role: extra gems per consecutive day on top of dailyBonus.")
                    .defineInRange("dailyStreakBonus", 10, 0, 100000);

    /**
     * The lower bound is 1, so the cap can never be set to zero.
     */
    public static final ModConfigSpec.IntValue DAILY_STREAK_MAX =
            BUILDER.comment("Player role: the streak bonus stops growing after this many days.")
                    .defineInRange("dailyStreakMax", 7, 1, 365);

    /**
     * The validator accepts only String elements, the supplier gives an empty string as the
     * starting value for a new entry, and an empty list is valid.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BANNED_NAME_WORDS =
            BUILDER.comment("Player role: words not allowed anywhere in pet names (case and punctuation ignored).")
                    .defineListAllowEmpty("bannedNameWords", List.of(), () -> "", o -> o instanceof String);

    static {
        // Closes bridge before opening twitch; without this pop the Twitch keys would nest as
        // bridge.twitch.clientId and so on.
        BUILDER.pop();
        BUILDER.comment("Twitch Bits → gems (player role only; secrets never leave this server)").push("twitch");
        // These blank finals are declared further down but assigned here. Java allows assigning a
        // static final by simple name before its declaration, and each must be assigned exactly
        // once during class initialisation.
        TWITCH_CLIENT_ID =
                BUILDER.comment("Twitch application client id. Empty disables Twitch linking and Bits rewards.")
                        .define("clientId", "");
        TWITCH_CLIENT_SECRET =
                BUILDER.comment("Twitch application client secret (server config only — never sent to clients or viewer servers).")
                        .define("clientSecret", "");
        // Stored as a double in 0..1000, so fractional rates such as 0.5 gems per Bit are allowed.
        TWITCH_GEMS_PER_BIT =
                BUILDER.comment("Gems credited per Bit cheered on an approved live channel.")
                        .defineInRange("gemsPerBit", 1.0D, 0.0D, 1000.0D);
        // Same list shape as bannedNameWords: String elements only, empty allowed. watchStreamUrl
        // reads only its first entry.
        TWITCH_CHANNELS =
                BUILDER.comment("Approved broadcaster logins (lowercase) that may grant gems. Empty = none.")
                        .defineListAllowEmpty("channels", List.of(), () -> "", o -> o instanceof String);
        TWITCH_WATCH_URL =
                BUILDER.comment("URL opened by the Home page Watch Stream button. Empty builds https://twitch.tv/<first channel>.")
                        .define("watchUrl", "");
        TWITCH_LIVE_ONLY =
                BUILDER.comment("Only credit Bits while the channel is live (stream.online / stream.offline).")
                        .define("liveOnly", true);
        BUILDER.pop();
        // Built last so the spec contains every key from both sections; a define after this would
        // not belong to SPEC.
        SPEC = BUILDER.build();
    }

    public static final ModConfigSpec.ConfigValue<String> TWITCH_CLIENT_ID;
    public static final ModConfigSpec.ConfigValue<String> TWITCH_CLIENT_SECRET;
    public static final ModConfigSpec.DoubleValue TWITCH_GEMS_PER_BIT;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> TWITCH_CHANNELS;
    public static final ModConfigSpec.ConfigValue<String> TWITCH_WATCH_URL;
    public static final ModConfigSpec.BooleanValue TWITCH_LIVE_ONLY;

    /** True once a Twitch client id is configured. */
    public static boolean twitchEnabled() {
        String id = TWITCH_CLIENT_ID.get();
        // Blank counts as unset, so an id made only of spaces still leaves Twitch disabled.
        return id != null && !id.isBlank();
    }

    /** URL for the Home Watch Stream button; empty if nothing useful is configured. */
    public static String watchStreamUrl() {
        String url = TWITCH_WATCH_URL.get();
        // An explicit watchUrl wins and is returned trimmed; the channel list is not consulted.
        if (url != null && !url.isBlank()) return url.trim();
        List<? extends String> channels = TWITCH_CHANNELS.get();
        if (channels == null || channels.isEmpty()) return "";
        // Only the first approved channel is used. For example, with watchUrl empty and channels
        // [" Alpha", "beta"], the result is the Twitch channel address ending in /alpha. A blank
        // first entry gives "" even if later entries are set.
        String login = channels.getFirst();
        if (login == null || login.isBlank()) return "";
        return "https://www.twitch.tv/" + login.trim().toLowerCase();
    }

    /**
     * Assigned in the second static block once both sections are complete.
     */
    public static final ModConfigSpec SPEC;

    private BridgeConfig() {}

    public static boolean isPlayerRole() {
        // equalsIgnoreCase returns false for a null argument, so a missing value counts as neither
        // role.
        return "player".equalsIgnoreCase(ROLE.get());
    }

    public static boolean isViewerRole() {
        return "viewer".equalsIgnoreCase(ROLE.get());
    }
}
