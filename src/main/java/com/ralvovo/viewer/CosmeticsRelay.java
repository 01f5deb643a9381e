package com.ralvovo.viewer;

import com.ralvovo.network.SimpNetwork;
import com.ralvovo.network.SimpPayloads;
import com.ralvovo.protocol.CosmeticRow;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Maps the latest cosmetic rows onto local puppets and broadcasts the result to
 * all viewers, only when it differs from what was last sent.
 */
public final class CosmeticsRelay {
    private CosmeticsRelay() {}

    /** 2 Hz at 20 ticks per second. */
    private static final int PERIOD_TICKS = 10;

    private static List<CosmeticRow> rows = List.of();
    private static List<SimpPayloads.CosmeticEntry> sent = List.of();
    private static int tickCounter;

    public static void onRows(List<CosmeticRow> latest) {
        // Stored as an immutable copy, so later changes to the caller's list do not affect what
        // tick reads.
        rows = List.copyOf(latest);
    }

    public static void tick(MinecraftServer server) {
        // Runs on every tenth call: 10, 20, 30 and so on.
        if (++tickCounter % PERIOD_TICKS != 0) return;
        List<SimpPayloads.CosmeticEntry> entries = entries();
        // Skips the broadcast when the mapped entries equal the last ones sent, which relies on
        // CosmeticEntry equality.
        if (entries.equals(sent)) return;
        sent = entries;
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            SimpNetwork.sendCosmetics(viewer, entries);
        }
    }

    /** Sends the last broadcast entries to a single viewer. */
    public static void sendTo(ServerPlayer viewer) {
        // Useful for a viewer who joins between changes, since tick only broadcasts differences.
        SimpNetwork.sendCosmetics(viewer, sent);
    }

    public static void clear() {
        rows = List.of();
        sent = List.of();
        tickCounter = 0;
    }

    private static List<SimpPayloads.CosmeticEntry> entries() {
        List<SimpPayloads.CosmeticEntry> out = new ArrayList<>();
        for (CosmeticRow r : rows) {
            Entity copy = PuppetManager.puppet(r.entity());
            // Rows whose entity has no local puppet are skipped; they can show up on a later tick
            // once a puppet exists, and the diff then differs.
            if (copy == null) continue;
            out.add(new SimpPayloads.CosmeticEntry(copy.getId(), r.hat(), r.asHead(), r.trail()));
        }
        return out;
    }
}
