// Stand-in for Minecraft's net.minecraft.world.level.ItemLike: only what the mod calls.
package net.minecraft.world.level;

public interface ItemLike {
    net.minecraft.world.item.Item asItem();
}
