// Stand-in for Minecraft's net.minecraft.world.Difficulty: only what the mod calls.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
