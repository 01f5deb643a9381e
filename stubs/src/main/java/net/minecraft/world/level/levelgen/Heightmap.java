// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: only what the mod calls.
package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Per column of a chunk: the first y above the highest block that matches the type. */
public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private final int[] data = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        Arrays.fill(data, chunk.getMinBuildHeight());
    }

    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        for (Types type : types) {
            Heightmap map = chunk.getOrCreateHeightmapUnprimed(type);
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    map.data[x + z * 16] = scanDown(chunk, type.isOpaque, x, z, chunk.getMaxBuildHeight() - 1) + 1;
                }
            }
        }
    }

    /** The highest y at or below fromY whose state matches, or minBuildHeight - 1. */
    private static int scanDown(ChunkAccess chunk, Predicate<BlockState> match, int x, int z, int fromY) {
        int min = chunk.getMinBuildHeight();
        for (int y = fromY; y >= min; y--) {
            LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
            if (section.hasOnlyAir() && !match.test(net.minecraft.world.level.block.Blocks.AIR.defaultBlockState())) {
                y = (y & ~15);
                continue;
            }
            if (match.test(section.getBlockState(x, y & 15, z))) return y;
        }
        return min - 1;
    }

    /** Takes a change at local x, z and height y; true when the column's height moved. */
    public boolean update(int x, int y, int z, BlockState state) {
        int first = getFirstAvailable(x, z);
        if (y <= first - 2) return false;
        if (type.isOpaque.test(state)) {
            if (y >= first) {
                data[x + z * 16] = y + 1;
                return true;
            }
        } else if (first - 1 == y) {
            data[x + z * 16] = scanDown(chunk, type.isOpaque, x, z, y - 1) + 1;
            return true;
        }
        return false;
    }

    public int getFirstAvailable(int x, int z) {
        return data[x + z * 16];
    }

    public enum Types {
        WORLD_SURFACE_WG(s -> !s.isAir()),
        WORLD_SURFACE(s -> !s.isAir()),
        OCEAN_FLOOR_WG(BlockState::blocksMotion),
        OCEAN_FLOOR(BlockState::blocksMotion),
        MOTION_BLOCKING(s -> s.blocksMotion() || !s.getFluidState().isEmpty()),
        /**
         * Unlike Minecraft, where this type also leaves out leaf blocks, this stub keeps leaves,
         * so it matches exactly the states MOTION_BLOCKING does.
         */
        MOTION_BLOCKING_NO_LEAVES(s -> s.blocksMotion() || !s.getFluidState().isEmpty());

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }
    }
}
