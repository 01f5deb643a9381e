/*
 * Holds the latest list of viewer shards, replaced as a whole and read through a volatile field
 * with no locks. On a player join, onJoin counts the real players, and if the count is over the
 * configured cap it sends a transfer packet to the shard that pick chooses. A shard counts as this
 * server when its host matches ignoring case and its port matches, and it is never chosen.
 */
package com.ralvovo.viewer;

import com.ralvovo.RalvoVo;
import com.ralvovo.config.BridgeConfig;
import com.ralvovo.mixin.ServerCommonPacketListenerAccessor;
import com.ralvovo.protocol.ShardInfo;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundTransferPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.util.FakePlayer;

/** On a full viewer server, transfers joining players to the other shard with the most room. */
public final class ShardOverflow {

    private static volatile List<ShardInfo> shards = List.of();

    private ShardOverflow() {}

    public static void replace(List<ShardInfo> latest) {
        // copyOf takes an immutable snapshot, so later changes to the caller's list do not show up
        // here.
        shards = List.copyOf(latest);
    }

    public static List<ShardInfo> all() {
        return shards;
    }

    public static void clear() {
        shards = List.of();
    }

    /** Transfer a player away if this server is over its cap. Returns true if they were
     *  transferred (the caller should stop processing them). */
    public static boolean onJoin(ServerPlayer player) {
        int max = BridgeConfig.MAX_VIEWERS.get();
        MinecraftServer server = player.getServer();
        // A cap of zero or less turns overflow off.
        if (max <= 0 || server == null || player instanceof FakePlayer
                || player.hasPermissions(2)
                || ((ServerCommonPacketListenerAccessor) player.connection).ralvovo$transferred()) {
            return false; // operators, copies and already-transferred players stay
        }
        int online = 0;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!(p instanceof FakePlayer)) online++; // viewers only, not mirrored copies
        }
        // The test is strictly greater: with a max of 10, ten counted players stay, and the
        // transfer starts once eleven are counted.
        if (online <= max) return false;
        ShardInfo target = pick();
        // With no shard able to take them, the player stays even though the server is over its
        // cap.
        if (target == null) return false;
        player.sendSystemMessage(
                Component.literal("This viewer server is full \u2014 moving you to " + target.name() + "...")
                        .withStyle(ChatFormatting.YELLOW));
        player.connection.send(new ClientboundTransferPacket(target.host(), target.port()));
        RalvoVo.LOGGER.info("Viewer server full ({} online, max {}): moving {} to '{}' at {}:{}",
                online, max, player.getGameProfile().getName(), target.name(), target.host(), target.port());
        return true;
    }

    @Nullable
    private static ShardInfo pick() {
        String selfHost = BridgeConfig.VIEWER_PUBLIC_HOST.get().trim();
        int selfPort = BridgeConfig.VIEWER_PUBLIC_PORT.get();
        ShardInfo best = null;
        for (ShardInfo s : shards) {
            if (!s.hasRoom()) continue;
            if (s.host().equalsIgnoreCase(selfHost) && s.port() == selfPort) continue; // ourselves
            // The most room wins, ties go to the shard with fewer players online, and on a full
            // tie the earlier shard in the list is kept.
            if (best == null || s.room() > best.room()
                    || (s.room() == best.room() && s.online() < best.online())) best = s;
        }
        return best;
    }
}
