// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor: only what the mod calls.
package net.minecraft.world.level;

public interface LevelAccessor extends BlockGetter {
    boolean isClientSide();
}
