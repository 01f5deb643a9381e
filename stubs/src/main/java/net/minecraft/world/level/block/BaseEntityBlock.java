// Stand-in for Minecraft's net.minecraft.world.level.block.BaseEntityBlock: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A block with a block entity that keeps its data as NBT. */
public class BaseEntityBlock extends Block implements EntityBlock {
    public BaseEntityBlock() {
        super(true);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Minecraft's BaseEntityBlock is abstract, but this stub makes a plain BlockEntity.
        return new BlockEntity(pos, state);
    }
}
