/*
 * Hooks the server chunk cache so that block changes go to WorldCapture and entity packets go to
 * FxCapture. Each injection runs at HEAD, before the vanilla method does its own work, and cancels
 * nothing, so the original call always carries on unchanged. The block hook needs the cache's
 * level, taken from a shadowed field, while both packet hooks pass only the entity and the packet.
 */
package com.ralvovo.mixin;

import com.ralvovo.player.FxCapture;
import com.ralvovo.player.WorldCapture;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Server-side capture of block changes and entity packets.
 */
@Mixin(ServerChunkCache.class)
public abstract class ServerChunkCacheMixin {
    /**
     * Shadow of the cache's own level, handed to WorldCapture so that each block change is tied to
     * the dimension it happened in.
     */
    @Shadow
    @Final
    public ServerLevel level;

    /**
     * At HEAD the capture sees the position before the cache queues the change for clients.
     */
    @Inject(method = "blockChanged", at = @At("HEAD"))
    private void ralvovo$blockChanged(BlockPos pos, CallbackInfo ci) {
        WorldCapture.onBlockChanged(level, pos);
    }

    /** Packets broadcast to the entity's trackers. */
    @Inject(method = "broadcast", at = @At("HEAD"))
    private void ralvovo$broadcast(Entity entity, Packet<?> packet,
                                      org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Same handler as broadcastAndSend, so the capture cannot tell whether the entity itself
        // also got the packet.
        FxCapture.onEntityPacket(entity, packet);
    }

    /** Packets broadcast to the trackers and sent to the entity itself. */
    @Inject(method = "broadcastAndSend", at = @At("HEAD"))
    private void ralvovo$broadcastAndSend(Entity entity, Packet<?> packet,
                                             org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Uses the same call as broadcast, so this path gets no special handling for the copy sent
        // to the entity itself.
        FxCapture.onEntityPacket(entity, packet);
    }
}
