// Stand-in for Minecraft's net.minecraft.world.level.block.AirBlock: only what the mod calls.
package net.minecraft.world.level.block;

public class AirBlock extends Block {
    public AirBlock() {
        super(false);
    }
}
