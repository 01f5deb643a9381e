// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: only what the mod calls.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A block entity whose contents are kept as the NBT it was last loaded with. */
public class BlockEntity {
    protected final BlockPos worldPosition;
    private BlockState blockState;
    @Nullable
    protected Level level;
    private CompoundTag data = new CompoundTag();
    private boolean removed;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos;
        this.blockState = state;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void setRemoved() {
        removed = true;
    }

    public void clearRemoved() {
        removed = false;
    }

    /** Takes the tag's contents (without the id and position keys) as this block entity's data. */
    public void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag copy = tag.copy();
        copy.remove("id");
        copy.remove("x");
        copy.remove("y");
        copy.remove("z");
        data = copy;
    }

    public CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        return data.copy();
    }
}
