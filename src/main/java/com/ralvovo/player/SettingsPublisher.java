package com.ralvovo.player;

import com.ralvovo.RalvoVo;
import com.ralvovo.link.BridgeLink;
import com.ralvovo.link.BridgeSession;
import com.ralvovo.link.ShardTracker;
import com.ralvovo.protocol.LiveCodec;
import com.ralvovo.protocol.PacketIds;
import com.ralvovo.protocol.PlayerSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Streams every player's viewer-facing settings over the bridge link, and resends them to
 * sessions that have newly appeared.
 */
public final class SettingsPublisher {
    /** Check period in ticks (1 Hz). */
    private static final int PERIOD_TICKS = 20;

    /**
     * Dedup baseline compared by equals, so PlayerSettings must compare by value for the skip to
     * work.
     */
    private static List<PlayerSettings> last = List.of();
    private static int tickCounter;
    private static boolean force;
    /** Reports sessions that are new since the last check, so they get the current settings. */
    private static final ShardTracker shards = new ShardTracker();

    private SettingsPublisher() {}

    /** A setting changed in the panel - resend this tick. */
    public static void requestSend() { force = true; }

    public static void tick(MinecraftServer server) {
        if (!BridgeLink.get().isConnected()) return;
        // Called every tick the link is up, so sessions joining between periods are seen at once.
        List<BridgeSession> fresh = shards.fresh();
        // The counter only advances when no fresh session or force short-circuits it, so the
        // period can slip.
        if (!fresh.isEmpty() || force || ++tickCounter % PERIOD_TICKS == 0) {
            force = false;
            List<PlayerSettings> now = new ArrayList<>();
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                now.add(new PlayerSettings(p.getUUID(), PlayerPrefs.get().flags(p.getUUID()),
                        PlayerPrefs.get().blockedBy(p.getUUID())));
            }
            // Send when the settings changed, or when a fresh session needs them.
            boolean changed = !now.equals(last);
            // Unchanged settings with no fresh session send nothing, so a forced request with no
            // effect stays silent.
            if (changed || !fresh.isEmpty()) {
                // Set before encoding, so an encode failure still counts as sent and is not
                // retried until settings change again.
                last = now;
                try {
                    byte[] payload = LiveCodec.encodeSettings(now);
                    // Everyone gets it when something changed; otherwise only the fresh sessions.
                    if (changed) BridgeLink.get().send(PacketIds.PLAYER_SETTINGS, payload);
                    else BridgeLink.get().sendTo(fresh, PacketIds.PLAYER_SETTINGS, payload);
                } catch (IOException e) {
                    RalvoVo.LOGGER.debug("Settings encode failed: {}", e.toString());
                }
            }
        }
    }

    /** Drops the dedup baseline so the next settings always send. */
    public static void clear() { last = List.of(); tickCounter = 0; }
}
