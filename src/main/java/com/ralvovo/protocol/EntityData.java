package com.ralvovo.protocol;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * NBT about one entity: its looks (ENTITY_DATA, {@code typeId} is the entity type) or a streamer's
 * HUD (STREAMER_HUD, {@code typeId} is "hud").
 */
public record EntityData(UUID uuid, String typeId, CompoundTag tag) {}
