// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LightEngine;

/** A loaded chunk: its sections, block entities, heightmaps and sky-light sources. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    /** A new chunk of air with plains biomes (there is no world generation). */
    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level, new LevelChunkSection[level.getSectionsCount()]);
        this.level = level;
        Holder<Biome> plains = level.registryAccess().registryOrThrow(Registries.BIOME).getHolderOrThrow(Biomes.PLAINS);
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(
                    new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(),
                            PalettedContainer.Strategy.SECTION_STATES),
                    new PalettedContainer<>(null, plains, PalettedContainer.Strategy.SECTION_BIOMES));
        }
        Heightmap.primeHeightmaps(this, EnumSet.of(Heightmap.Types.WORLD_SURFACE, Heightmap.Types.OCEAN_FLOOR,
                Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES));
        skyLightSources.fillFrom(this);
    }

    @Override
    @Nullable
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
        int y = pos.getY();
        int index = getSectionIndex(y);
        if (index < 0 || index >= sections.length) return null;
        LevelChunkSection section = sections[index];
        boolean wasEmpty = section.hasOnlyAir();
        if (wasEmpty && state.isAir()) return null;
        int x = pos.getX() & 15, z = pos.getZ() & 15;
        BlockState old = section.setBlockState(x, y & 15, z, state);
        // Unlike Minecraft, neither the old state's onRemove nor the new state's onPlace runs
        // here, so the block itself reacts to nothing.
        if (old == state) return null;
        for (Heightmap heightmap : heightmaps.values()) heightmap.update(x, y, z, state);
        boolean empty = section.hasOnlyAir();
        if (wasEmpty != empty) level.getLightEngine().updateSectionStatus(pos, empty);
        if (LightEngine.hasDifferentLightProperties(this, pos, old, state)) skyLightSources.update(this, x, y, z);
        if (old.hasBlockEntity() && (!state.hasBlockEntity() || !state.is(old.getBlock()))) removeBlockEntity(pos);
        if (state.hasBlockEntity()) {
            BlockEntity existing = getBlockEntity(pos, EntityCreationType.CHECK);
            if (existing != null) {
                existing.setBlockState(state);
            } else {
                BlockEntity created = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (created != null) setBlockEntity(created);
            }
        }
        setUnsaved(true);
        return old;
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType creationType) {
        BlockEntity be = blockEntities.get(pos);
        if (be == null && creationType == EntityCreationType.IMMEDIATE) {
            BlockState state = getBlockState(pos);
            if (state.getBlock() instanceof EntityBlock block) {
                be = block.newBlockEntity(pos, state);
                if (be != null) setBlockEntity(be);
            }
        }
        return be;
    }

    /**
     * Stores the block entity whatever block stands at its position; Minecraft's chunk first
     * checks that the state there has a block entity and otherwise keeps nothing.
     */
    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity old = blockEntities.remove(pos);
        if (old != null) old.setRemoved();
    }

    public enum EntityCreationType {
        IMMEDIATE,
        QUEUED,
        CHECK
    }

    @Override
    public String toString() {
        return "LevelChunk" + chunkPos + " in " + level;
    }
}
