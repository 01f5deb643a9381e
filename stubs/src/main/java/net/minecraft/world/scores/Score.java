// Stand-in for Minecraft's net.minecraft.world.scores.Score: one stored score value.
package net.minecraft.world.scores;

import javax.annotation.Nullable;
import net.minecraft.network.chat.numbers.NumberFormat;

public class Score implements ReadOnlyScoreInfo {
    private int value;
    private boolean locked = true;
    @Nullable
    private NumberFormat numberFormat;

    public Score() {
    }

    @Override
    public int value() {
        return value;
    }

    public void value(int value) {
        this.value = value;
    }
}
