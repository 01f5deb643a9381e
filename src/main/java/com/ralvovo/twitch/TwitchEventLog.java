package com.ralvovo.twitch;

import com.google.gson.JsonObject;
import com.ralvovo.RalvoVo;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Every Twitch reward event and its outcome: the dedup record for EventSub message ids and the
 * moderators' review list.
 *
 * <p>File: {@code ralvovo/twitch_events.jsonl}, append-only, one
 * {@code {time, messageId, outcome, detail, twitchUserId, channel, bits, gems, account}} per line.
 * Loading replays it to rebuild each message id's settled outcome.
 */
public final class TwitchEventLog {

    private static final TwitchEventLog INSTANCE = new TwitchEventLog();
    /** How many recent events stay in memory for review. */
    private static final int RECENT = 500;

    /** Message id → latest outcome other than "duplicate". */
    private final Map<String, String> outcomes = new HashMap<>();
    /** Newest first. */
    private final Deque<JsonObject> recent = new ArrayDeque<>();
    private Path file;

    private TwitchEventLog() {}

    public static TwitchEventLog get() {
        return INSTANCE;
    }

    public synchronized void load(MinecraftServer server) {
        this.file = server.getWorldPath(LevelResource.ROOT).resolve("ralvovo").resolve("twitch_events.jsonl");
        outcomes.clear();
        // Both maps are rebuilt from the file; the file is the only source across restarts.
        recent.clear();
        if (!Files.isRegularFile(file)) return;
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A torn or hand-edited line is skipped; the rest of the log still counts.
                JsonObject e = TwitchHttp.parseObject(line);
                // Lines are replayed in file order, so a later outcome for the same id replaces an
                // earlier one, and recent ends up holding the last 500 lines, newest first.
                if (e != null) remember(e);
            }
        } catch (IOException e) {
            RalvoVo.LOGGER.error("Failed to load twitch_events.jsonl: {}", e.toString());
        }
    }

    public synchronized void clear() {
        outcomes.clear();
        recent.clear();
        file = null;
    }

    /**
     * Memory is updated first, so alreadyProcessed sees the event even if the append fails.
     * Without a loaded file, or after an append error, the event does not survive a restart.
     */
    public synchronized void record(String messageId, String outcome, String detail, @Nullable String twitchUserId,
            @Nullable String channel, long bits, long gems, @Nullable String accountId) {
        JsonObject e = new JsonObject();
        e.addProperty("time", System.currentTimeMillis());
        // Nulls are written as "" so every key reads as a string on the client.
        e.addProperty("messageId", nz(messageId));
        e.addProperty("outcome", nz(outcome));
        e.addProperty("detail", nz(detail));
        e.addProperty("twitchUserId", nz(twitchUserId));
        e.addProperty("channel", nz(channel));
        e.addProperty("bits", bits);
        e.addProperty("gems", gems);
        e.addProperty("account", nz(accountId));
        remember(e);
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            // JsonObject.toString writes compact JSON with newlines inside strings escaped, so
            // each event stays on one line.
            Files.writeString(file, e + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            RalvoVo.LOGGER.error("Failed to append twitch_events.jsonl: {}", ex.toString());
        }
    }

    /** The settled outcome of {@code messageId} ("held", "credited", ...), or null if never seen. */
    @Nullable
    public synchronized String alreadyProcessed(String messageId) {
        // An empty id never counts as processed, so such events are never treated as duplicates.
        if (messageId == null || messageId.isEmpty()) return null;
        return outcomes.get(messageId);
    }

    /**
     * Newest first, at most {@code limit}. With {@code problemsOnly}, credits and duplicates are
     * left out, and so is a hold that has since been credited.
     */
    public synchronized List<JsonObject> recentForReview(boolean problemsOnly, int limit) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject e : recent) {
            // A limit of 0 or less returns an empty list.
            if (out.size() >= limit) break;
            String outcome = TwitchHttp.str(e, "outcome");
            if (problemsOnly) {
                if (outcome.equals("credited") || outcome.equals("duplicate")) continue;
                // A hold is still a problem only while its id's latest outcome is "held"; once it
                // is credited, it drops out.
                if (outcome.equals("held")
                        && !"held".equals(outcomes.get(TwitchHttp.str(e, "messageId")))) continue;
            }
            // Copies are returned so callers can't change the log's own entries.
            out.add(e.deepCopy());
        }
        return out;
    }

    private void remember(JsonObject e) {
        String id = TwitchHttp.str(e, "messageId");
        String outcome = TwitchHttp.str(e, "outcome");
        // A duplicate never changes what the original settled as; an empty id has nothing to key.
        if (!id.isEmpty() && !outcome.equals("duplicate")) outcomes.put(id, outcome);
        recent.addFirst(e);
        while (recent.size() > RECENT) recent.removeLast();
    }

    private static String nz(@Nullable String s) {
        return s == null ? "" : s;
    }
}
