// Stand-in for Minecraft's net.minecraft.client.Camera: position and rotation, no collision.
package net.minecraft.client;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Camera {
    @Nullable
    private Entity entity;
    private double x;
    private double y;
    private double z;
    private float xRot;
    private float yRot;
    private boolean detached;

    /** Puts the camera at the entity's eyes, looking where it looks; the angles event may turn it. */
    public void setup(@Nullable BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        // mirrored is ignored and a detached camera stays at the eyes; Minecraft turns a mirrored
        // one round and backs a detached one away.
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        setPosition(entity.xo + (entity.getX() - entity.xo) * partialTick,
                entity.yo + (entity.getY() - entity.yo) * partialTick + entity.getEyeHeight(),
                entity.zo + (entity.getZ() - entity.zo) * partialTick);
        ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(
                new ViewportEvent.ComputeCameraAngles(this, partialTick, yRot, xRot, 0.0F));
        setRotation(angles.getYaw(), angles.getPitch());
    }

    @Nullable
    public Entity getEntity() {
        return entity;
    }

    public boolean isDetached() {
        return detached;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Vec3 getPosition() {
        return new Vec3(x, y, z);
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    protected void setPosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Moves along the view: forwards, up and to the left, in blocks. */
    protected void move(float forwards, float up, float left) {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        double sy = Math.sin(yaw), cy = Math.cos(yaw), sp = Math.sin(pitch), cp = Math.cos(pitch);
        x += -sy * cp * forwards + -sy * sp * up + cy * left;
        y += -sp * forwards + cp * up;
        z += cy * cp * forwards + cy * sp * up + sy * left;
    }

    /** How far the camera may back away; nothing blocks it here (no world collision). */
    private float getMaxZoom(float maxDistance) {
        return maxDistance;
    }
}
