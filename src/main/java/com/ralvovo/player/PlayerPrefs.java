package com.ralvovo.player;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.ralvovo.RalvoVo;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Per-player settings kept by the server: which features a player allows and which viewers
 * they have blocked.
 *
 * <p>Stored per world under {@code <world>/ralvovo/player_prefs.json}. Edits made from the
 * panel also call {@link com.ralvovo.player.SettingsPublisher#requestSend()}.
 */
public final class PlayerPrefs {
    /**
     * One process-wide instance; load rebinds it to each world.
     */
    private static final PlayerPrefs INSTANCE = new PlayerPrefs();

    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();
    private static final Type MAP_TYPE = new TypeToken<Map<String, Prefs>>() {}.getType();

    /** Player UUID to their prefs. An absent entry reads as the permissive defaults. */
    private final Map<UUID, Prefs> prefs = new ConcurrentHashMap<>();
    private Path file;

    private PlayerPrefs() {}

    public static PlayerPrefs get() { return INSTANCE; }

    /** Binds the file to this world and loads what was saved for it. */
    public void load(MinecraftServer server) {
        // The path is bound before the existence check, so a first save creates the file even when
        // nothing was loaded.
        file = server.getWorldPath(LevelResource.ROOT).resolve("ralvovo").resolve("player_prefs.json");
        // Cleared first so a failed or absent load leaves defaults rather than another world's
        // prefs.
        prefs.clear();
        if (!Files.isRegularFile(file)) return;
        try (Reader reader = Files.newBufferedReader(file)) {
            Map<String, Prefs> raw = PRETTY.fromJson(reader, MAP_TYPE);
            if (raw != null) raw.forEach((k, v) -> {
                try {
                    if (v != null) {
                        // A saved entry without a blocked array would leave the set null and break
                        // blocks and blockedBy.
                        if (v.blocked == null) v.blocked = new HashSet<>();
                        // Entries with non-UUID keys or null values are skipped one by one instead
                        // of failing the whole file.
                        prefs.put(UUID.fromString(k), v);
                    }
                } catch (IllegalArgumentException ignored) {}
            });
        } catch (IOException | JsonParseException e) {
            // On a parse error the prefs read so far may already be kept; the rest stay at
            // defaults.
            RalvoVo.LOGGER.error("Failed to load player_prefs.json: {}", e.toString());
        }
    }

    /**
     * Creates and keeps an entry even for a read, so a later save writes it out with defaults.
     */
    public Prefs of(UUID player) { return prefs.computeIfAbsent(player, p -> new Prefs()); }

    public boolean blocks(UUID player, UUID viewer) {
        Prefs p = prefs.get(player);
        return p != null && p.blocked.contains(viewer.toString());
    }

    public boolean allowsSounds(UUID player) { return allows(player, 8); }
    public boolean allowsHats(UUID player) { return allows(player, 16); }

    public boolean allows(UUID player, int flag) {
        return (flags(player) & flag) != 0;
    }

    public int flags(UUID player) {
        Prefs p = prefs.get(player);
        // 63 is all six flags from Prefs.flags set, matching a fresh Prefs.
        return p == null ? 63 : p.flags();
    }

    /** Who this player has asked to be hidden from, as uuids. */
    public List<UUID> blockedBy(UUID player) {
        Prefs p = prefs.get(player);
        List<UUID> out = new ArrayList<>();
        if (p == null) return out;
        // Bad ids in the set are skipped, so the list can be shorter than the set.
        for (String id : p.blocked) {
            try {
                out.add(UUID.fromString(id));
            } catch (IllegalArgumentException ignored) {}
        }
        return out;
    }

    public void save() {
        // Without a bound world, through load, changes stay in memory only.
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            Map<String, Prefs> raw = new HashMap<>();
            prefs.forEach((k, v) -> raw.put(k.toString(), v));
            // Writes the file in place; a crash mid-write can leave it truncated and the next load
            // then reads nothing.
            try (Writer writer = Files.newBufferedWriter(file)) {
                PRETTY.toJson(raw, writer);
            }
        } catch (IOException e) {
            RalvoVo.LOGGER.error("Failed to save player_prefs.json: {}", e.toString());
        }
    }

    public void clear() {
        prefs.clear();
        // Unbinding the file makes later saves no-ops until the next load.
        file = null;
    }

    /** One player's saved choices. Gson fills the public fields directly, so no annotations. */
    public static final class Prefs {
        /**
         * Stored as strings, so ids from JSON compare by exact text; a UUID with different case
         * will not match.
         */
        public Set<String> blocked = new HashSet<>();
        public boolean voice = true;
        public boolean watch = true;
        public boolean hud = true;
        public boolean sounds = true;
        public boolean hats = true;
        public boolean pets = true;

        public int flags() {
            // Bit values must agree with allowsSounds (8), allowsHats (16) and the 63 default in
            // flags.
            return (voice ? 1 : 0)
                    | (watch ? 2 : 0)
                    | (hud ? 4 : 0)
                    | (sounds ? 8 : 0)
                    | (hats ? 16 : 0)
                    | (pets ? 32 : 0);
        }

        /** Accepts only the known keys; anything else a malformed packet might carry is ignored. */
        public boolean set(String key, boolean on) {
            switch (key) {
                case "voice" -> voice = on;
                case "watch" -> watch = on;
                case "hud" -> hud = on;
                case "sounds" -> sounds = on;
                case "hats" -> hats = on;
                case "pets" -> pets = on;
                default -> { return false; }
            }
            return true;
        }
    }
}
