// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection: only what the mod calls.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;

/** 16x16x16 block states and 4x4x4 biomes. */
public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private PalettedContainerRO<Holder<Biome>> biomes;
    /**
     * Only non-air blocks are counted; Minecraft's section also counts ticking blocks and fluids.
     */
    private int nonEmptyBlockCount;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        states.getAll(s -> {
            if (!s.isAir()) nonEmptyBlockCount++;
        });
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = states.getAndSet(x, y, z, state);
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        return old;
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    public PalettedContainerRO<Holder<Biome>> getBiomes() {
        return biomes;
    }

    /** Refills the 4x4x4 biome cells; x, y, z are the section's origin in quarter-block units. */
    public void fillBiomesFromNoise(BiomeResolver resolver, @Nullable Climate.Sampler sampler, int x, int y, int z) {
        PalettedContainer<Holder<Biome>> fresh = biomes.recreate();
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 4; k++) {
                    fresh.getAndSetUnchecked(i, j, k, resolver.getNoiseBiome(x + i, y + j, z + k, sampler));
                }
            }
        }
        biomes = fresh;
    }
}
