// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: only what the mod calls.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;

public class PathNavigation {
    protected final Mob mob;
    // The target a path was asked for; no path finding runs here.
    @Nullable private BlockPos target;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public void stop() {
        target = null;
    }
}
