package com.ralvovo.player;

import com.ralvovo.RalvoVo;
import com.ralvovo.link.BridgeLink;
import com.ralvovo.link.BridgeSession;
import com.ralvovo.link.ShardTracker;
import com.ralvovo.protocol.LiveCodec;
import com.ralvovo.protocol.PacketIds;
import com.ralvovo.protocol.ShardInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

/**
 * Periodic viewer-server list refresh, host side.
 * Once a second, we rebuild the list of shards (public address + viewer
 * count) and send it over the bridge link when it changed or when the
 * shard tracker reports fresh shards.
 */
public final class ShardPublisher {

    /** ~1 s at 20 TPS. */
    private static final int PERIOD_TICKS = 20;

    /**
     * Starts empty so the first non-empty list always differs and gets sent; clear() resets it the
     * same way.
     */
    private static List<ShardInfo> last = List.of();
    private static int tickCounter;

    private static final ShardTracker shards = new ShardTracker();

    private ShardPublisher() {}

    public static void tick(MinecraftServer server) {
        // Pre-increment means the first send happens on the 20th call, not the first; after
        // clear() the count restarts from zero.
        if (++tickCounter % PERIOD_TICKS != 0) return;

        List<BridgeSession> sessions = BridgeLink.get().sessions();
        // Fresh shards force a resend even when the list is unchanged.
        boolean fresh = !shards.fresh().isEmpty();
        List<ShardInfo> now = new ArrayList<>(sessions.size());
        for (BridgeSession s : sessions) {
            now.add(new ShardInfo(
                    s.name(),
                    s.publicHost(),
                    s.publicPort(),
                    ViewerRoster.count(s),
                    s.maxViewers()
            ));
        }
        // Relies on ShardInfo equality, so a viewer count change alone is enough to trigger a
        // resend.
        if (now.equals(last) && !fresh) return;

        // The list is recorded as sent before the send is attempted, so an IOException here is not
        // retried until the list changes or fresh shards appear.
        last = now;
        try {
            BridgeLink.get().send(PacketIds.SHARD_LIST, LiveCodec.encodeShards(now));
        } catch (IOException e) {
            RalvoVo.LOGGER.debug("Viewer server list encode failed: {}", e.toString());
        }
    }

    /** World change: forget the last sent list and restart the tick cadence. */
    public static void clear() {
        last = List.of();
        tickCounter = 0;
    }
}
