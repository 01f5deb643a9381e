package com.ralvovo.protocol;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/** Block changes in one dimension since the last batch. */
public record WorldBlocks(String dimension, List<Change> changes) {
    public WorldBlocks {
        // Immutable copy; a null list or null change throws. A change's blockEntity may still be
        // null.
        changes = List.copyOf(changes);
    }

    /** The state now at {@code pos} ({@code BlockPos.asLong}), and its block entity's NBT if it has one. */
    public record Change(long pos, String state, @Nullable CompoundTag blockEntity) {}
}
