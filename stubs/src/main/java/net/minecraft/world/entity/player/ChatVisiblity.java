// Stand-in for Minecraft's net.minecraft.world.entity.player.ChatVisiblity: only what the mod calls.
package net.minecraft.world.entity.player;

public enum ChatVisiblity {
    FULL, SYSTEM, HIDDEN
}
