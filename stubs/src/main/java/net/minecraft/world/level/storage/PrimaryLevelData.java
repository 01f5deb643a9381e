// Stand-in for Minecraft's net.minecraft.world.level.storage.PrimaryLevelData: only what the mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;

public class PrimaryLevelData implements WorldData {
    private Difficulty difficulty;

    public PrimaryLevelData(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    @Override
    public Difficulty getDifficulty() {
        return difficulty;
    }

    @Override
    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }
}
