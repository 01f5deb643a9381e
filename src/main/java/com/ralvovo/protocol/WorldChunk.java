package com.ralvovo.protocol;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * A whole chunk: one {@link Section} per world section from {@code minSection} up, one
 * {@link Light} per light section from {@code minLightSection} up (one beyond the world at each
 * end), and its block entities.
 */
public record WorldChunk(String dimension, int cx, int cz, int minSection, List<Section> sections,
                         int minLightSection, List<Light> light, List<BlockEntityData> blockEntities) {
    public WorldChunk {
        // All three lists are copied immutable. A null list or null entry throws here, and decode
        // reports that as IOException.
        sections = List.copyOf(sections);
        light = List.copyOf(light);
        blockEntities = List.copyOf(blockEntities);
    }

    /**
     * Block states as strings. No palette: all air. A palette without indices: filled with
     * {@code palette[0]}. Otherwise 4096 palette indices at {@code y*256 + z*16 + x}. Biomes are
     * 64 ids at {@code (y<<4)|(z<<2)|x}.
     */
    public record Section(@Nullable String[] palette, @Nullable int[] indices, String[] biomes) {}

    /** Block and sky light of one section, each 2048 bytes or null when the engine has none. */
    public record Light(@Nullable byte[] block, @Nullable byte[] sky) {}

    /** A block entity at {@code pos} ({@code BlockPos.asLong}) with its full NBT. */
    public record BlockEntityData(long pos, CompoundTag tag) {}
}
