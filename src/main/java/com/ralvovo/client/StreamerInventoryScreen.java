/*
 * Read-only copy of the watched streamer's inventory, drawn with the vanilla inventory texture and
 * slot positions. init centres the 176×166 panel, and the panel origin it computes is reused by
 * every render call. Each frame, render reads WatchState.hudForCamera and draws armor, offhand,
 * main inventory and hotbar. It passes the hovered stack from slot to slot so that one tooltip can
 * be drawn last. The screen closes itself when the mirror disappears or when the inventory key is
 * pressed.
 */
package com.ralvovo.client;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Survival-style inventory view of the watched streamer, reusing the vanilla
 * container texture and panel layout but driven entirely by the live HUD
 * mirror. It only draws the items; nothing here can be clicked or moved.
 */
public final class StreamerInventoryScreen extends Screen {
    private static final ResourceLocation BACKGROUND =
        ResourceLocation.withDefaultNamespace("textures/gui/container/inventory.png");
    private static final int W = 176;
    private static final int H = 166;

    private int left;
    private int top;

    public StreamerInventoryScreen(Component name) {
        super(name);
    }

    @Override
    protected void init() {
        // The panel origin must be recomputed here because init runs again whenever the window is
        // resized.
        left = (width - W) / 2;
        top = (height - H) / 2;
    }

    @Override
    public void tick() {
        // Closing as soon as the mirror goes away, for example when the camera switches back or
        // WatchState.reset runs, stops the screen from showing an empty panel.
        if (WatchState.hudForCamera() == null) {
            onClose();
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        WatchState.Hud hud = WatchState.hudForCamera();
        var watched = WatchState.watched();
        // Without a mirror or a watched entity, only the default screen background is drawn.
        if (hud == null || watched == null) {
            return;
        }
        g.blit(BACKGROUND, left, top, 0, 0, W, H);
        g.drawString(font, title, left + 97, top + 6, 0x404040, false);
        if (watched instanceof LivingEntity living) {
            // Only living entities get the mouse-following model preview in the panel's portrait
            // box.
            InventoryScreen.renderEntityInInventoryFollowsMouse(g, left + 26, top + 8,
                left + 75, top + 78, 30, 0.0625f, mouseX, mouseY, living);
        }
        ItemStack hovered = null;
        for (int i = 0; i < 4; i++) {
            // The armor list is read from index 3 down to 0, so index 3 is drawn in the top slot.
            hovered = slot(g, hud.armorItems().get(3 - i), left + 8, top + 8 + i * 18,
                mouseX, mouseY, hovered);
        }
        hovered = slot(g, hud.offhand(), left + 77, top + 62, mouseX, mouseY, hovered);
        // Nine slots per row starting 84 px down; the 27 padded entries fill three rows.
        for (int i = 0; i < hud.inventory().size(); i++) {
            hovered = slot(g, hud.inventory().get(i),
                left + 8 + (i % 9) * 18, top + 84 + (i / 9) * 18, mouseX, mouseY, hovered);
        }
        for (int i = 0; i < 9; i++) {
            int x = left + 8 + i * 18;
            if (i == hud.selected()) {
                // The selected hotbar slot gets a translucent white fill drawn before its item, so
                // the item stays visible on top.
                g.fill(x, top + 142, x + 16, top + 158, 0x60FFFFFF);
            }
            hovered = slot(g, hud.hotbar().get(i), x, top + 142, mouseX, mouseY, hovered);
        }
        // Tooltip last so it draws above every slot.
        if (hovered != null) {
            g.renderTooltip(font, hovered, mouseX, mouseY);
        }
    }

    /** @return the hovered stack, threading the last hovered forward. */
    private @Nullable ItemStack slot(GuiGraphics g, ItemStack stack, int x, int y,
                                     int mouseX, int mouseY, @Nullable ItemStack hovered) {
        if (stack.isEmpty()) {
            return hovered;
        }
        g.renderItem(stack, x, y);
        g.renderItemDecorations(font, stack, x, y);
        boolean over = mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16;
        return over ? stack : hovered;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The inventory key also closes the screen.
        if (minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the world updating behind the screen while it is open.
        return false;
    }
}
