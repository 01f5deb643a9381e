// Stand-in for Minecraft's net.minecraft.world.scores.ReadOnlyScoreInfo: a score's value, read only.
package net.minecraft.world.scores;

import javax.annotation.Nullable;
import net.minecraft.network.chat.numbers.NumberFormat;

public interface ReadOnlyScoreInfo {
    int value();

    boolean isLocked();

    @Nullable
    NumberFormat numberFormat();
}
