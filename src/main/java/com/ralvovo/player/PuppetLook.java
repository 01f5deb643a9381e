package com.ralvovo.player;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.LookControl;

/**
 * Look control that, while driven, turns the mob's head toward a set yaw and pitch and keeps
 * the body within neck range of it. When not driven, vanilla's look behaviour runs.
 */
final class PuppetLook extends LookControl {
    /** Maximum head yaw change per tick, in degrees. */
    private static final float HEAD_SPEED = 40f;
    /**
     * Maximum pitch change per tick, in degrees.
     */
    private static final float PITCH_SPEED = 30f;
    /** How far the head may swing away from where the body faces. */
    private static final float MAX_NECK = 60f;

    /**
     * Both targets persist after release, and a later drive overwrites them.
     */
    private float yaw;
    private float pitch;
    private boolean driven;

    PuppetLook(Mob mob) {
        super(mob);
    }

    /** Sets the target head rotation and takes over from vanilla's look behaviour. */
    void drive(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.driven = true;
    }

    /** Hands the head back to vanilla's own look behaviour. */
    void release() {
        this.driven = false;
    }

    @Override
    public void tick() {
        if (!driven) {
            super.tick();
            return;
        }
        mob.setYHeadRot(rotateTowards(mob.getYHeadRot(), yaw, HEAD_SPEED));
        mob.setXRot(rotateTowards(mob.getXRot(), pitch, PITCH_SPEED));
        // Wrapped to -180..180 so a head at 350 and body at 10 reads as -20, not 340.
        float neck = Mth.wrapDegrees(mob.getYHeadRot() - mob.yBodyRot);
        if (neck > MAX_NECK) {
            // Drags the body so the head is exactly MAX_NECK off it, e.g. head 100 and body 0
            // leaves the body at 40.
            mob.yBodyRot = mob.getYHeadRot() - MAX_NECK;
        } else if (neck < -MAX_NECK) {
            mob.yBodyRot = mob.getYHeadRot() + MAX_NECK;
        }
    }
}
