// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.LookControl: only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    /** No look target is ever set here (no AI), so the plain control leaves the head as it is. */
    public void tick() {
    }

    protected float rotateTowards(float from, float to, float maxDelta) {
        float delta = to - from;
        delta = delta % 360.0F;
        if (delta >= 180.0F) delta -= 360.0F;
        if (delta < -180.0F) delta += 360.0F;
        delta = Math.max(-maxDelta, Math.min(maxDelta, delta));
        return from + delta;
    }
}
