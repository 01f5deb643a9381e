// Stand-in for Minecraft's net.minecraft.world.scores.ScoreAccess: read and change one score.
package net.minecraft.world.scores;

public interface ScoreAccess {
    void set(int value);
}
