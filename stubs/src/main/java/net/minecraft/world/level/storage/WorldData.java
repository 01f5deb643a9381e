// Stand-in for Minecraft's net.minecraft.world.level.storage.WorldData: only what the mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;

public interface WorldData {
    Difficulty getDifficulty();

    void setDifficulty(Difficulty difficulty);
}
