// Stand-in for Minecraft's net.minecraft.world.level.block.Block: only what the mod calls.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * A block type. Its states are plain property maps (name -> value), interned per block: the same
 * properties always give the same BlockState instance, and every state gets an id in
 * BLOCK_STATE_REGISTRY when first made.
 */
public class Block {
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

    private final boolean hasCollision;
    private final Map<Map<String, String>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;

    public Block() {
        this(true);
    }

    public Block(boolean hasCollision) {
        this.hasCollision = hasCollision;
        this.defaultState = withProperties(Map.of());
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    /** The state of this block with exactly these properties (interned). */
    public BlockState withProperties(Map<String, String> properties) {
        Map<String, String> key = new TreeMap<>(properties);
        synchronized (BLOCK_STATE_REGISTRY) {
            BlockState state = states.get(key);
            if (state == null) {
                state = new BlockState(this, key);
                states.put(key, state);
                // A state gets its id the first time it is asked for. Minecraft numbers every
                // state of every block at startup.
                BLOCK_STATE_REGISTRY.add(state);
            }
            return state;
        }
    }

    public boolean hasCollision() {
        return hasCollision;
    }

    public FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    public static BlockState stateById(int id) {
        BlockState air = Blocks.AIR.defaultBlockState();
        synchronized (BLOCK_STATE_REGISTRY) {
            BlockState state = BLOCK_STATE_REGISTRY.byId(id);
            return state == null ? air : state;
        }
    }

    public static int getId(@Nullable BlockState state) {
        if (state == null) return 0;
        synchronized (BLOCK_STATE_REGISTRY) {
            int id = BLOCK_STATE_REGISTRY.getId(state);
            return id < 0 ? 0 : id;
        }
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
