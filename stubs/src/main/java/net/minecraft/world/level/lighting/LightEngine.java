// Stand-in for Minecraft's net.minecraft.world.level.lighting.LightEngine: only what the mod calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public abstract class LightEngine {
    /**
     * Whether swapping one state for the other can change light. Here light is blocked by any
     * non-air block and no block gives light, so only a change between air and non-air counts.
     */
    public static boolean hasDifferentLightProperties(BlockGetter level, BlockPos pos, BlockState a, BlockState b) {
        return a != b && a.isAir() != b.isAir();
    }
}
