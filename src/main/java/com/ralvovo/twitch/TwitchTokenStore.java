/*
 * Stores each authorized streamer's Twitch token set in memory, keyed by broadcaster id, and
 * mirrors it to a JSON file under the world folder. load must run first: it fixes the file path
 * and fills the map from disk. put and remove rewrite the whole file after each change, while
 * clear empties the map and drops the path, so nothing is persisted again until the next load.
 */
package com.ralvovo.twitch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.ralvovo.RalvoVo;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Per-streamer Helix tokens, persisted across restarts so streamer-auth (Bits rewards
 * recipient-side) doesn't have to be redone every server restart.
 *
 * <p>File: {@code ralvovo/twitch_tokens.json}. Holds a {@code streamers} map keyed by
 * broadcaster user id (string), each value is the streamer's login + access token + refresh
 * token + expiry-epoch-millis. Saved via temp-file-then-move.
 */
public final class TwitchTokenStore {

    private static final TwitchTokenStore INSTANCE = new TwitchTokenStore();
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();

    private final Map<String, Token> byBroadcasterId = new HashMap<>();
    /**
     * Null before load and after clear; save returns early while it is null, so put and remove
     * then change memory only.
     */
    private Path file;

    private TwitchTokenStore() {}

    public static TwitchTokenStore get() {
        return INSTANCE;
    }

    public void load(MinecraftServer server) {
        this.file = server.getWorldPath(LevelResource.ROOT).resolve("ralvovo").resolve("twitch_tokens.json");
        byBroadcasterId.clear();
        // A missing file leaves the map empty, and so does a parse or read error, because putAll
        // runs only after a successful read.
        if (!Files.isRegularFile(file)) return;
        try (Reader reader = Files.newBufferedReader(file)) {
            Data data = PRETTY.fromJson(reader, Data.class);
            // An empty file or a literal JSON null gives a null Data, which is treated the same as
            // having no streamers.
            if (data != null && data.streamers != null) {
                byBroadcasterId.putAll(data.streamers);
            }
        } catch (IOException | JsonParseException e) {
            RalvoVo.LOGGER.error("Failed to load twitch_tokens.json: {}", e.toString());
        }
    }

    public void clear() {
        byBroadcasterId.clear();
        file = null;
    }

    public synchronized void put(String broadcasterId, String login, String accessToken,
            String refreshToken, long expiresAtMillis) {
        Token t = new Token();
        // Null arguments are stored as empty strings, so a Token created here never holds null
        // text fields.
        t.login = login == null ? "" : login;
        t.accessToken = accessToken == null ? "" : accessToken;
        t.refreshToken = refreshToken == null ? "" : refreshToken;
        t.expiresAt = expiresAtMillis;
        byBroadcasterId.put(broadcasterId, t);
        save();
    }

    @Nullable
    public synchronized Token get(String broadcasterId) {
        return byBroadcasterId.get(broadcasterId);
    }

    public synchronized java.util.Map<String, Token> all() {
        // Returns an unmodifiable snapshot, so callers can iterate it while put or remove change
        // the live map.
        return java.util.Map.copyOf(byBroadcasterId);
    }

    public synchronized void remove(String broadcasterId) {
        // The file is rewritten only when an entry was actually removed.
        if (byBroadcasterId.remove(broadcasterId) != null) save();
    }

    private void save() {
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            Data data = new Data();
            data.streamers.putAll(byBroadcasterId);
            // Writing the temp file fully before moving it over the target means a failed write
            // leaves the previous file untouched.
            Path tmp = file.resolveSibling("twitch_tokens.json.tmp");
            try (Writer writer = Files.newBufferedWriter(tmp)) {
                PRETTY.toJson(data, writer);
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            RalvoVo.LOGGER.error("Failed to save twitch_tokens.json: {}", e.toString());
        }
    }

    /** One streamer's stored token set. */
    public static final class Token {
        public String login = "";
        public String accessToken = "";
        public String refreshToken = "";
        public long expiresAt;
    }

    private static final class Data {
        /**
         * Mirrors the file layout: a top-level streamers object mapping broadcaster id to Token.
         */
        Map<String, Token> streamers = new HashMap<>();
    }
}
