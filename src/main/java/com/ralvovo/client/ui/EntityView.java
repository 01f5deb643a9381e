package com.ralvovo.client.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws a living entity in a GUI, turned by a given yaw and pitch, restoring its rotations afterwards.
 */
public final class EntityView {
    private EntityView() {
    }

    /**
     * @param entity      the entity to draw; its rotations are restored before returning
     * @param yawDeg      turn in degrees, added to the base facing
     * @param pitchDeg    camera tilt in degrees
     * @param focusHeight height of the point the view is centred on
     * @param focusDist   how far ahead of the entity that point sits
     */
    public static void render(GuiGraphics g, float x, float y, float scale, float yawDeg, float pitchDeg,
                              LivingEntity entity, float focusHeight, float focusDist) {
        // Adds 180 so that a yawDeg of zero has the entity facing the viewer.
        float yaw = 180f + yawDeg;
        // Save the rotations, then point body and head the same way.
        float savedBody = entity.yBodyRot;
        float savedBodyO = entity.yBodyRotO;
        float savedYRot = entity.getYRot();
        float savedXRot = entity.getXRot();
        float savedHead = entity.yHeadRot;
        float savedHeadO = entity.yHeadRotO;
        entity.yBodyRot = yaw;
        entity.yBodyRotO = yaw;
        entity.setYRot(yaw);
        // Pitch comes only from the camera quaternion, so the entity's own head tilt is cleared.
        entity.setXRot(0f);
        // The old (O) values are set too, so interpolating between ticks gives no leftover turn.
        entity.yHeadRot = entity.yHeadRotO = yaw;
        Quaternionf cameraOrientation = new Quaternionf().rotateX(pitchDeg * ((float) Math.PI / 180f));
        // Start upside-down (entities render flipped), then apply the camera tilt.
        Quaternionf worldOrientation = new Quaternionf().rotateZ((float) Math.PI).mul(cameraOrientation);
        // The focus point, ahead of the entity along its facing and at the given height, in view space.
        double rad = Math.toRadians(yaw);
        // At yaw 180 the sine is zero and the cosine is -1, so the point sits focusDist along -z.
        Vector3f focus = new Vector3f((float) (-Math.sin(rad) * focusDist), focusHeight,
                (float) (Math.cos(rad) * focusDist));
        worldOrientation.transform(focus);
        // Negated so that the focus point is moved to the origin of the view.
        focus.negate();
        try {
            InventoryScreen.renderEntityInInventory(g, x, y, scale, focus, worldOrientation, cameraOrientation,
                    entity);
        } finally {
            entity.yBodyRot = savedBody;
            entity.yBodyRotO = savedBodyO;
            entity.setYRot(savedYRot);
            entity.setXRot(savedXRot);
            entity.yHeadRot = savedHead;
            entity.yHeadRotO = savedHeadO;
        }
    }
}
