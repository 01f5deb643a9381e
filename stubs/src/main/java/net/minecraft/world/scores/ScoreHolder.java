// Stand-in for Minecraft's net.minecraft.world.scores.ScoreHolder: something with a scoreboard name.
package net.minecraft.world.scores;

public interface ScoreHolder {
    String getScoreboardName();

    static ScoreHolder forNameOnly(String name) {
        return new ScoreHolder() {
            @Override
            public String getScoreboardName() {
                return name;
            }

            @Override
            public String toString() {
                return "ScoreHolder[" + name + "]";
            }
        };
    }
}
