// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen: its static entity drawing (draws nothing).
package net.minecraft.client.gui.screens.inventory;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class InventoryScreen {
    private InventoryScreen() {}

    public static void renderEntityInInventory(GuiGraphics g, float x, float y, float scale, Vector3f translate,
                                               Quaternionf pose, @Nullable Quaternionf cameraOrientation,
                                               LivingEntity entity) {}

    public static void renderEntityInInventoryFollowsMouse(GuiGraphics g, int x1, int y1, int x2, int y2, int scale,
                                                           float yOffset, float mouseX, float mouseY,
                                                           LivingEntity entity) {}
}
