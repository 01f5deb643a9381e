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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Cheers from Twitch users who haven't linked a Simp Bridge account yet, kept until they link.
 * No expiry.
 *
 * <p>File: {@code ralvovo/held_cheers.json}, a {@code held} map keyed by Twitch user id, each value
 * the list of that user's held cheers. Saved via temp-file-then-move on every change.
 */
public final class HeldCheers {

    private static final HeldCheers INSTANCE = new HeldCheers();
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();

    private final Map<String, List<Held>> byTwitchUserId = new HashMap<>();
    private Path file;

    private HeldCheers() {}

    public static HeldCheers get() {
        return INSTANCE;
    }

    /**
     * Replaces the in-memory map with the file's contents. A missing file leaves the map empty. A
     * read or parse error is logged, and since the whole file is parsed before anything is added,
     * the map is also left empty.
     */
    public synchronized void load(MinecraftServer server) {
        this.file = server.getWorldPath(LevelResource.ROOT).resolve("ralvovo").resolve("held_cheers.json");
        byTwitchUserId.clear();
        if (!Files.isRegularFile(file)) return;
        try (Reader reader = Files.newBufferedReader(file)) {
            Data data = PRETTY.fromJson(reader, Data.class);
            if (data != null && data.held != null) {
                for (Map.Entry<String, List<Held>> e : data.held.entrySet()) {
                    if (e.getValue() == null) continue;
                    List<Held> list = new ArrayList<>();
                    for (Held h : e.getValue()) {
                        if (h == null) continue;
                        // The user id is transient, so it is restored from the map key rather than
                        // from the entry.
                        h.twitchUserId = e.getKey();
                        // Null fields are blanked so the message-id comparison in hold() and the
                        // file writes always see strings.
                        if (h.messageId == null) h.messageId = "";
                        if (h.channel == null) h.channel = "";
                        list.add(h);
                    }
                    // Users whose lists held only nulls are left out, so no key maps to an empty
                    // list.
                    if (!list.isEmpty()) byTwitchUserId.put(e.getKey(), list);
                }
            }
        } catch (IOException | JsonParseException e) {
            RalvoVo.LOGGER.error("Failed to load held_cheers.json: {}", e.toString());
        }
    }

    public synchronized void clear() {
        byTwitchUserId.clear();
        file = null;
    }

    /** Keep one cheer for {@code twitchUserId}; the same message id is only kept once. */
    public synchronized void hold(String twitchUserId, String messageId, String channel, long bits) {
        List<Held> list = byTwitchUserId.computeIfAbsent(twitchUserId, k -> new ArrayList<>());
        String id = messageId == null ? "" : messageId;
        // Only non-empty ids are deduplicated; every cheer with an empty or null id is kept as a
        // separate entry.
        if (!id.isEmpty() && list.stream().anyMatch(h -> id.equals(h.messageId))) return;
        Held h = new Held();
        h.twitchUserId = twitchUserId;
        h.messageId = id;
        h.channel = channel == null ? "" : channel;
        h.bits = bits;
        h.time = System.currentTimeMillis();
        list.add(h);
        save();
    }

    /** Take out and return every cheer held for {@code twitchUserId} (empty when none). */
    public synchronized List<Held> claim(String twitchUserId) {
        // The stored list itself is handed to the caller and no longer belongs to this map.
        List<Held> list = byTwitchUserId.remove(twitchUserId);
        if (list == null) return List.of();
        save();
        return list;
    }

    private void save() {
        // Before load() or after clear(), changes live only in memory and are lost on restart.
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            Data data = new Data();
            data.held.putAll(byTwitchUserId);
            // Writing to a temp file and then moving it over the old one means a crash mid-write
            // leaves the previous file whole.
            Path tmp = file.resolveSibling("held_cheers.json.tmp");
            try (Writer writer = Files.newBufferedWriter(tmp)) {
                PRETTY.toJson(data, writer);
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            RalvoVo.LOGGER.error("Failed to save held_cheers.json: {}", e.toString());
        }
    }

    /** One held cheer. The user id is the map key in the file, so it is not written per entry. */
    public static final class Held {
        public transient String twitchUserId = "";
        public String messageId = "";
        public String channel = "";
        public long bits;
        public long time;
    }

    private static final class Data {
        Map<String, List<Held>> held = new HashMap<>();
    }
}
