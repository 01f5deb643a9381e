// Stand-in for Minecraft's net.minecraft.world.level.block.SkullBlock: only what the mod calls.
package net.minecraft.world.level.block;

public class SkullBlock extends AbstractSkullBlock {
    public SkullBlock(Type type) {
        super(type);
    }

    public interface Type {
    }

    public enum Types implements Type {
        SKELETON,
        WITHER_SKELETON,
        PLAYER,
        ZOMBIE,
        CREEPER,
        PIGLIN,
        DRAGON
    }
}
