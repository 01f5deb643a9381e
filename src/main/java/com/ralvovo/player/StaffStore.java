package com.ralvovo.player;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.ralvovo.RalvoVo;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * File-backed staff roster for the host server.
 *
 * Roles are single-select concepts — one UUID holds at most one of these.
 * {@link #isAdmin} grants Administrator permissions; {@link #isMod}
 * grants Moderator permissions.
 *
 * Tier order: {@code STREAMER < MOD < ADMIN} — {@link Role#parse} maps the
 * role token ({@code streamer|mod|admin}) to the matching tier
 * and {@link Role#atLeast} compares tiers.
 */
public final class StaffStore {

    public enum Role {
        NONE,
        /** Streamer tier. */
        STREAMER,
        MOD,
        ADMIN;

        /** True when this role includes every capability of {@code needed}
         *  (ADMIN ⊇ MOD ⊇ STREAMER). */
        public boolean atLeast(Role needed) {
            if (needed == NONE) return true;
            // Written as explicit checks rather than ordinal comparison, so reordering the enum
            // constants does not change who passes.
            if (needed == STREAMER) return this == STREAMER || this == MOD || this == ADMIN;
            if (needed == MOD) return this == MOD || this == ADMIN;
            return this == ADMIN;
        }

        /** Parse a role token ({@code streamer|mod|admin}, case-insensitive);
         * anything unknown maps to NONE. */
        public static Role parse(@Nullable String raw) {
            if (raw == null || raw.isBlank()) return NONE;
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "streamer" -> STREAMER;
                case "mod", "moderator" -> MOD;
                case "admin", "administrator" -> ADMIN;
                // Explicit removal tokens map to NONE, the same as unknown text; the caller cannot
                // tell them apart.
                case "none", "off", "remove" -> NONE;
                default -> NONE; // unknown tokens never grant a role
            };
        }

        /** Wire/CLI label; empty for NONE. */
        public String id() {
            return switch (this) {
                case NONE -> "";
                case STREAMER -> "streamer";
                case MOD -> "mod";
                case ADMIN -> "admin";
            };
        }
    }

    private static final StaffStore INSTANCE = new StaffStore();
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();

    private static final class Data {
        Set<String> streamers = new HashSet<>();
        Set<String> moderators = new HashSet<>();
        Set<String> administrators = new HashSet<>();
    }

    private final Set<UUID> streamers = new HashSet<>();
    private final Set<UUID> mods = new HashSet<>();
    private final Set<UUID> admins = new HashSet<>();
    private Path file;

    private StaffStore() {}

    public static StaffStore get() {
        return INSTANCE;
    }

    public void load(MinecraftServer server) {
        file = server.getWorldPath(LevelResource.ROOT)
                .resolve("ralvovo")
                .resolve("staff.json");
        streamers.clear();
        mods.clear();
        admins.clear();
        // A missing file leaves the roster empty and skips the count log line.
        if (!Files.isRegularFile(file)) return;
        try (Reader reader = Files.newBufferedReader(file)) {
            // Gson leaves a set null when its key is absent from the file; loadSet tolerates that.
            Data d = PRETTY.fromJson(reader, Data.class);
            if (d != null) {
                loadSet(d.streamers, streamers);
                loadSet(d.moderators, mods);
                loadSet(d.administrators, admins);
            }
        } catch (IOException | JsonParseException e) {
            // A partial read can leave some sets filled before the error is caught.
            RalvoVo.LOGGER.error("Failed to load staff.json: {}", e.toString());
            // Unbinding the file keeps later saves from overwriting it until the next load.
            file = null;
        }
        RalvoVo.LOGGER.info("Loaded staff: {} streamer(s), {} mod(s), {} admin(s)",
                streamers.size(), mods.size(), admins.size());
    }

    private static void loadSet(@Nullable Set<String> raw, Set<UUID> out) {
        if (raw == null) return;
        for (String s : raw) {
            try {
                out.add(UUID.fromString(s));
            } catch (IllegalArgumentException | NullPointerException ignored) {
                // Drop malformed ids instead of crashing the load.
            }
        }
    }

    public Role role(UUID uuid) {
        // If a hand-edited file lists a UUID in several sets, the highest tier wins.
        if (admins.contains(uuid)) return Role.ADMIN;
        if (mods.contains(uuid)) return Role.MOD;
        if (streamers.contains(uuid)) return Role.STREAMER;
        return Role.NONE;
    }

    public boolean isStaff(UUID uuid) {
        return role(uuid) != Role.NONE;
    }

    public boolean isAdmin(UUID uuid) {
        return role(uuid) == Role.ADMIN;
    }

    public boolean isMod(UUID uuid) {
        return role(uuid).atLeast(Role.MOD);
    }

    /** Streamers and admins. */
    public boolean isStreamer(UUID uuid) {
        // Unlike isMod, this excludes moderators: the tier order does not apply here.
        return streamers.contains(uuid) || isAdmin(uuid);
    }

    /** Who may edit the whitelist: streamers and admins. */
    public boolean canWhitelist(UUID uuid) {
        return isStreamer(uuid);
    }

    /**
     * Clearing all three sets first keeps the rule of at most one role per UUID, and NONE simply
     * removes the UUID.
     */
    public void setRole(UUID uuid, Role role) {
        streamers.remove(uuid);
        mods.remove(uuid);
        admins.remove(uuid);
        if (role == Role.STREAMER) streamers.add(uuid);
        else if (role == Role.MOD) mods.add(uuid);
        else if (role == Role.ADMIN) admins.add(uuid);
        save();
    }

    public void save() {
        // Before load(), after a failed load() or after clear(), changes stay in memory only.
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            Data d = new Data();
            for (UUID u : streamers) d.streamers.add(u.toString());
            for (UUID u : mods) d.moderators.add(u.toString());
            for (UUID u : admins) d.administrators.add(u.toString());
            try (Writer writer = Files.newBufferedWriter(file)) {
                PRETTY.toJson(d, writer);
            }
        } catch (IOException e) {
            RalvoVo.LOGGER.error("Failed to save staff.json: {}", e.toString());
        }
    }

    /**
     * Copies, so callers cannot change the roster without going through setRole.
     */
    public Set<UUID> streamerIds() {
        return Set.copyOf(streamers);
    }

    public Set<UUID> moderators() {
        return Set.copyOf(mods);
    }

    public Set<UUID> administrators() {
        return Set.copyOf(admins);
    }

    public void clear() {
        streamers.clear();
        mods.clear();
        admins.clear();
        file = null;
    }
}
