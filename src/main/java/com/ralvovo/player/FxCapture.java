package com.ralvovo.player;

import com.ralvovo.RalvoVo;
import com.ralvovo.config.BridgeConfig;
import com.ralvovo.link.BridgeLink;
import com.ralvovo.protocol.PacketIds;
import com.ralvovo.protocol.WorldCodec;
import com.ralvovo.protocol.WorldFx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;

/** Captures server-side world effects (level events, block-break progress, entity animations,
 *  entity events, damage) inside the interest area and sends them as one world_fx packet per flush. */
public final class FxCapture {

    /**
     * Caps one flush at 512 effects; later ones before the flush are dropped silently.
     */
    private static final int MAX_PER_TICK = 512;
    /**
     * Not synchronized: active() requires the server thread, so every add happens on that one
     * thread.
     */
    private static final List<WorldFx> pending = new ArrayList<>();

    private FxCapture() {
    }

    /** Fired for every level event; only those inside the interest area are captured. */
    public static void onLevelEvent(ServerLevel level, int type, BlockPos pos, int data) {
        if (!active(level)) return;
        if (!InterestCapture.isInInterest(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)) return;
        // 2001 carries a block state id as data
        String state = type == 2001 ? WorldCapture.name(Block.stateById(data)) : "";
        // Kind 1 is a level event. Block positions are packed with BlockPos.asLong and dimensions
        // sent as their id string.
        add(new WorldFx((byte) 1, dim(level), Util.NIL_UUID, pos.asLong(), type, data, state));
    }

    /** Fired when a block-break progress changes. */
    public static void onBreakProgress(ServerLevel level, int breakerId, BlockPos pos, int progress) {
        if (!active(level)) return;
        if (!InterestCapture.isInInterest(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)) return;
        Entity breaker = level.getEntity(breakerId);
        // When the breaker isn't a loaded entity, its numeric id is packed into a UUID so the same
        // breaker still maps to a stable id.
        UUID id = breaker != null ? breaker.getUUID() : new UUID(0L, breakerId);
        add(new WorldFx((byte) 2, dim(level), id, pos.asLong(), progress, 0, ""));
    }

    /** Fired for packets sent about an entity; only animate, entity-event and damage packets are captured. */
    public static void onEntityPacket(Entity entity, Packet<?> packet) {
        if (!(entity.level() instanceof ServerLevel level) || !active(level)) return;
        byte kind;
        int a = 0;
        if (packet instanceof ClientboundAnimatePacket animate) {
            kind = 3;
            a = animate.getAction();
        } else if (packet instanceof ClientboundEntityEventPacket event) {
            kind = 4;
            a = event.getEventId();
        } else if (packet instanceof ClientboundDamageEventPacket) {
            kind = 5;
        } else {
            return;
        }
        // Packet type is checked first so the cheap return covers most packets before interest
        // tests.
        if (!InterestCapture.isMirrorable(entity)) return;
        if (!InterestCapture.isInInterest(level, entity.getX(), entity.getY(), entity.getZ())) return;
        add(new WorldFx(kind, dim(level), entity.getUUID(), entity.blockPosition().asLong(), a, 0, ""));
    }

    /** Sends everything captured since the last flush, then clears. */
    public static void flush() {
        // No packet is sent when nothing was captured.
        if (pending.isEmpty()) return;
        try {
            BridgeLink.get().send(PacketIds.WORLD_FX, WorldCodec.encodeFx(pending));
        } catch (IOException e) {
            RalvoVo.LOGGER.debug("Effects encode failed: {}", e.toString());
        }
        // Cleared even after an encode failure, so a bad batch is not retried forever.
        pending.clear();
    }

    /** Drops whatever is pending. */
    public static void reset() {
        pending.clear();
    }

    private static boolean active(ServerLevel level) {
        // The effect hooks can fire off the server thread; those calls are ignored, which keeps
        // the unsynchronized list single-threaded.
        return BridgeConfig.isPlayerRole() && level.getServer().isSameThread()
                && BridgeLink.get().isConnected();
    }

    private static void add(WorldFx fx) {
        if (pending.size() < MAX_PER_TICK) pending.add(fx);
    }

    private static String dim(ServerLevel level) {
        return level.dimension().location().toString();
    }
}
