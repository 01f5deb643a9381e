// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: only what the mod calls.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One state of a block: the block plus its property values. Get them from Block, not by new. */
public class BlockState {
    private final Block block;
    private final Map<String, String> values;

    public BlockState(Block block, Map<String, String> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(values);
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return block instanceof AirBlock;
    }

    public boolean hasBlockEntity() {
        return block instanceof EntityBlock;
    }

    public boolean blocksMotion() {
        return block.hasCollision();
    }

    /**
     * Only a full cube or nothing, from the collision flag; Minecraft's states return each block's
     * own shape, such as half a cube for a slab.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.hasCollision() ? Shapes.block() : Shapes.empty();
    }

    public FluidState getFluidState() {
        return block.getFluidState(this);
    }

    /** Property values by name, sorted by name. */
    public Map<String, String> getValues() {
        return values;
    }

    @Override
    public String toString() {
        String id = "Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}";
        if (values.isEmpty()) return id;
        return id + values.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(",", "[", "]"));
    }
}
