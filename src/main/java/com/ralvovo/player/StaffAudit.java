/*
 * Appends one compact JSON record per staff action to staff_audit.jsonl in the world's ralvovo
 * folder. load binds that folder for the current world and clear unbinds it. record writes only
 * while a folder is bound, creates the folder when needed, and logs I/O failures instead of
 * throwing them.
 */
package com.ralvovo.player;

import com.google.gson.JsonObject;
import com.ralvovo.RalvoVo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Append-only audit trail for staff actions.
 *
 * <p>One JSON object per line in {@code <world>/ralvovo/staff_audit.jsonl}.
 */
public final class StaffAudit {

    private StaffAudit() {}

    /**
     * Null before load and after clear; record checks it and silently drops records while it is
     * null.
     */
    private static Path dir;

    public static void load(MinecraftServer server) {
        dir = server.getWorldPath(LevelResource.ROOT)
                .resolve("ralvovo");
    }

    public static void clear() {
        dir = null;
    }

    /**
     * Record one action. {@code detail} is free-form (a world id, a server
     * name, etc.) — it's a log line, not a schema.
     */
    public static void record(UUID actor, String actorName, String action,
                              @Nullable UUID target, @Nullable String targetName,
                              String detail) {
        if (dir == null) return;
        JsonObject line = new JsonObject();
        // Time is wall-clock epoch milliseconds.
        line.addProperty("time", System.currentTimeMillis());
        line.addProperty("actor", actor.toString());
        line.addProperty("actorName", actorName == null ? "" : actorName);
        line.addProperty("action", action);
        if (target != null) line.addProperty("target", target.toString());
        if (targetName != null) line.addProperty("targetName", targetName);
        line.addProperty("detail", detail == null ? "" : detail);
        try {
            Files.createDirectories(dir);
            // JsonObject's string form is compact and escapes line breaks inside values, so each
            // record stays on one line; CREATE with APPEND keeps the earlier lines.
            Files.writeString(dir.resolve("staff_audit.jsonl"),
                    line + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            RalvoVo.LOGGER.error("Failed to append staff audit: {}", e.toString());
        }
    }
}
