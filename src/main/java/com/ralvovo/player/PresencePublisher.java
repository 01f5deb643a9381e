package com.ralvovo.player;

import com.ralvovo.link.BridgeLink;
import com.ralvovo.protocol.PresenceEntry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Streams the player roster over the bridge link. Sends a full snapshot periodically (and on a
 * forced request) so a viewer that connects mid-stream learns about players already online.
 */
public final class PresencePublisher {
    /** Resend period in ticks (1 Hz). */
    private static final int PERIOD_TICKS = 20;

    /**
     * Written from tick and requestSend with no locking, so both are expected on the server
     * thread.
     */
    private static int tickCounter;
    private static boolean forceSend;

    private PresencePublisher() {}

    /** Forces a fresh snapshot on the next tick. */
    public static void requestSend() {
        forceSend = true;
    }

    public static void tick(MinecraftServer server) {
        if (!BridgeLink.get().isConnected()) return;
        // The counter halts while the link is down, so the first snapshot after reconnect can wait
        // up to a full period unless forced.
        tickCounter++;
        if (!forceSend && tickCounter < PERIOD_TICKS) return;
        tickCounter = 0;
        // A force both sends at once and restarts the one-second period.
        forceSend = false;
        BridgeLink.get().sendPresence(collect(server));
    }

    public static List<PresenceEntry> collect(MinecraftServer server) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        List<PresenceEntry> entries = new ArrayList<>(players.size());
        for (ServerPlayer player : players) {
            entries.add(new PresenceEntry(
                    player.getUUID(),
                    player.getGameProfile().getName(),
                    player.level().dimension().location().toString(),
                    player.getX(),
                    player.getY(),
                    player.getZ(),
                    player.getYRot(),
                    player.getXRot()));
        }
        return entries;
    }
}
