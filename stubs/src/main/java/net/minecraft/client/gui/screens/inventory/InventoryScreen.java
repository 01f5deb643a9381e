// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen: its static entity drawing,
// through the entity's renderer into the GUI's buffers.
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class InventoryScreen {
    private InventoryScreen() {}

    public static void renderEntityInInventory(GuiGraphics g, float x, float y, float scale, Vector3f translate,
                                               Quaternionf pose, @Nullable Quaternionf cameraOrientation,
                                               LivingEntity entity) {
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        // Ignores position, scale, offset and rotations; Minecraft places, scales and turns the
        // entity in the GUI.
        dispatcher.render(entity, 0, 0, 0, 0, 1.0F, new PoseStack(), g.bufferSource(),
                dispatcher.getPackedLightCoords(entity, 1.0F));
    }

    /** The entity faces the mouse in the game; here it is drawn as it stands. */
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics g, int x1, int y1, int x2, int y2, int scale,
                                                           float yOffset, float mouseX, float mouseY,
                                                           LivingEntity entity) {
        renderEntityInInventory(g, (x1 + x2) / 2.0F, (y1 + y2) / 2.0F, scale, new Vector3f(0, yOffset, 0),
                new Quaternionf(), null, entity);
    }
}
