// Stand-in for Minecraft's net.minecraft.client.gui.components.PlayerFaceRenderer: draws nothing.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerFaceRenderer {
    private PlayerFaceRenderer() {}

    /**
     * Draws nothing here, unlike Minecraft, which draws the face.
     */
    public static void draw(GuiGraphics g, PlayerSkin skin, int x, int y, int size) {}
}
