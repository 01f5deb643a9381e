/*
 * Called every server tick, it sends the list of real players, each with whom they listen to in
 * voice, over the bridge. Sending happens only while the link is up, on every twentieth counted
 * tick, and only when the list differs from the last one sent. A fresh link-up resets that memory
 * so the next check sends regardless.
 */
package com.ralvovo.viewer;

import com.ralvovo.RalvoVo;
import com.ralvovo.link.BridgeLink;
import com.ralvovo.protocol.LiveCodec;
import com.ralvovo.protocol.PacketIds;
import com.ralvovo.protocol.RosterEntry;
import com.ralvovo.voice.VoiceBridge;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Publishes the viewer server's player list over the bridge link once every 20 ticks, only on change. */
public final class RosterPublisher {

    private static final int PERIOD_TICKS = 20;

    private static List<RosterEntry> last = List.of();
    private static int tickCounter;
    private static boolean linked;

    private RosterPublisher() {}

    public static void tick(MinecraftServer server) {
        boolean up = BridgeLink.get().isConnected();
        // A null last never equals a list, so the next due check always sends.
        if (up && !linked) last = null; // force the first push after a link-up, even if unchanged
        linked = up;
        // The counter advances only while the link is up and is not reset on link-up, so the first
        // send after a link-up may come in fewer than 20 ticks.
        if (!up || ++tickCounter % PERIOD_TICKS != 0) return;
        List<RosterEntry> now = new ArrayList<>();
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            if (viewer instanceof FakePlayer) continue; // mirrored copies aren't viewers
            now.add(new RosterEntry(viewer.getUUID(), viewer.getGameProfile().getName(),
                    VoiceBridge.listeningTo(viewer)));
        }
        if (now.equals(last)) return;
        // Recorded before sending, so a failed encode is not retried until the list changes.
        last = now;
        try {
            BridgeLink.get().send(PacketIds.VIEWER_ROSTER, LiveCodec.encodeRoster(now));
        } catch (IOException e) {
            RalvoVo.LOGGER.debug("Roster encode failed: {}", e.toString());
        }
    }

    public static void clear() {
        last = List.of();
        tickCounter = 0;
        linked = false;
    }
}
