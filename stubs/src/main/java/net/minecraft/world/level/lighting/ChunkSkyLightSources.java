// Stand-in for Minecraft's net.minecraft.world.level.lighting.ChunkSkyLightSources: only what the mod calls.
package net.minecraft.world.level.lighting;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Per column: the lowest y that still sees the sky (one above the highest non-air block). */
public class ChunkSkyLightSources {
    private final int minY;
    /**
     * Any non-air block ends a column's sky here, even one such as glass that lets light through
     * fully, where Minecraft checks how each block passes light.
     */
    private final int[] lowest = new int[256];

    public ChunkSkyLightSources(LevelHeightAccessor level) {
        this.minY = level.getMinBuildHeight();
        Arrays.fill(lowest, minY);
    }

    public void fillFrom(ChunkAccess chunk) {
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                lowest[x + z * 16] = scanSections(chunk, x, z) + 1;
            }
        }
    }

    private int scanSections(ChunkAccess chunk, int x, int z) {
        for (int i = chunk.getSections().length - 1; i >= 0; i--) {
            LevelChunkSection section = chunk.getSection(i);
            if (section.hasOnlyAir()) continue;
            for (int y = 15; y >= 0; y--) {
                if (!section.getBlockState(x, y, z).isAir()) return ((chunk.getMinSection() + i) << 4) + y;
            }
        }
        return minY - 1;
    }

    private int scanDown(BlockGetter level, int x, int z, int fromY) {
        for (int y = fromY; y >= minY; y--) {
            if (!level.getBlockState(new BlockPos(x, y, z)).isAir()) return y;
        }
        return minY - 1;
    }

    /** Takes a change at local x, z and height y; true when the column's source moved. */
    public boolean update(BlockGetter level, int x, int y, int z) {
        int i = (x & 15) + (z & 15) * 16;
        int old = lowest[i];
        boolean blocking = !level.getBlockState(new BlockPos(x, y, z)).isAir();
        if (y >= old) {
            if (!blocking) return false;
            lowest[i] = y + 1;
            return true;
        }
        if (y == old - 1 && !blocking) {
            lowest[i] = scanDown(level, x, z, y - 1) + 1;
            return true;
        }
        return false;
    }
}
