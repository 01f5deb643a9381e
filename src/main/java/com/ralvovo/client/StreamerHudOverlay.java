/*
 * Draws a copy of the vanilla player HUD for whoever the camera is following, using the snapshot
 * that WatchState holds. After each GUI frame, onRenderGui draws the top label and then stops
 * unless WatchState.hudForCamera returns a mirror for the current camera. If it does, the hotbar,
 * XP bar, hearts, armor, food and air helpers each read the same Hud record and draw sprites. They
 * work from the screen centre and bottom edge with the vanilla offsets. The heart helper returns
 * how many pixels its extra rows used, and the armor row is moved up by that amount.
 */
package com.ralvovo.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Vanilla-style player HUD (hotbar, xp bar, hearts, armor, hunger, air bubbles)
 * drawn while watching a streamer, with a "Watching" label at the top of the
 * screen. Each sprite draws at its authored pixel size.
 */
@EventBusSubscriber(modid = "ralvovo", value = Dist.CLIENT)
public final class StreamerHudOverlay {
    private static final ResourceLocation HOTBAR =
        ResourceLocation.withDefaultNamespace("hud/hotbar");
    private static final ResourceLocation HOTBAR_SELECTION =
        ResourceLocation.withDefaultNamespace("hud/hotbar_selection");
    private static final ResourceLocation OFFHAND_LEFT =
        ResourceLocation.withDefaultNamespace("hud/hotbar_offhand_left");
    private static final ResourceLocation OFFHAND_RIGHT =
        ResourceLocation.withDefaultNamespace("hud/hotbar_offhand_right");
    private static final ResourceLocation XP_BACKGROUND =
        ResourceLocation.withDefaultNamespace("hud/experience_bar_background");
    private static final ResourceLocation XP_PROGRESS =
        ResourceLocation.withDefaultNamespace("hud/experience_bar_progress");
    private static final ResourceLocation HEART_CONTAINER =
        ResourceLocation.withDefaultNamespace("hud/heart/container");
    private static final ResourceLocation HEART_FULL =
        ResourceLocation.withDefaultNamespace("hud/heart/full");
    private static final ResourceLocation HEART_HALF =
        ResourceLocation.withDefaultNamespace("hud/heart/half");
    private static final ResourceLocation ABSORB_FULL =
        ResourceLocation.withDefaultNamespace("hud/heart/absorbing_full");
    private static final ResourceLocation ABSORB_HALF =
        ResourceLocation.withDefaultNamespace("hud/heart/absorbing_half");
    private static final ResourceLocation ARMOR_EMPTY =
        ResourceLocation.withDefaultNamespace("hud/armor_empty");
    private static final ResourceLocation ARMOR_HALF =
        ResourceLocation.withDefaultNamespace("hud/armor_half");
    private static final ResourceLocation ARMOR_FULL =
        ResourceLocation.withDefaultNamespace("hud/armor_full");
    private static final ResourceLocation FOOD_EMPTY =
        ResourceLocation.withDefaultNamespace("hud/food_empty");
    private static final ResourceLocation FOOD_HALF =
        ResourceLocation.withDefaultNamespace("hud/food_half");
    private static final ResourceLocation FOOD_FULL =
        ResourceLocation.withDefaultNamespace("hud/food_full");
    private static final ResourceLocation AIR =
        ResourceLocation.withDefaultNamespace("hud/air");
    private static final ResourceLocation AIR_BURSTING =
        ResourceLocation.withDefaultNamespace("hud/air_bursting");

    private StreamerHudOverlay() {
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        var watched = WatchState.watched();
        // Nothing is drawn while the GUI is hidden, while the camera is on the local player, or
        // when ClientAccount does not report a viewer server.
        if (mc.options.hideGui || watched == null || !ClientAccount.isViewerServer()) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        // The inventory hint only shows when a HUD mirror exists for the camera, which is the same
        // check StreamerInventoryScreen uses to stay open.
        String label = "Watching " + watched.getName().getString()
            + (WatchState.hudForCamera() != null ? "  ·  E: inventory" : "")
            + "  ·  Shift: free cam";
        g.drawCenteredString(mc.font, label, g.guiWidth() / 2, 4, 0xFFAA00);

        // The label is drawn before this check, so a watched player with no mirror still gets the
        // top line but no HUD.
        WatchState.Hud hud = WatchState.hudForCamera();
        if (hud == null) {
            return;
        }
        int center = g.guiWidth() / 2;
        int height = g.guiHeight();
        // Blending is on for all the HUD sprites and turned off again afterwards so later GUI
        // rendering is not affected.
        RenderSystem.enableBlend();
        renderHotbar(g, mc.font, hud, center, height);
        renderXp(g, mc.font, hud, center, height);
        // Hearts and armor grow rightward from 91 px left of centre, while food and air grow
        // leftward from 91 px right of centre.
        int extraHeartRows = renderHearts(g, hud, center - 91, height - 39);
        renderArmor(g, hud, center - 91, height - 49 - extraHeartRows);
        renderFood(g, hud, center + 91, height - 39);
        renderAir(g, hud, center + 91, height - 49);
        RenderSystem.disableBlend();
    }

    private static void renderHotbar(GuiGraphics g, Font font, WatchState.Hud hud,
                                     int center, int height) {
        g.blitSprite(HOTBAR, center - 91, height - 22, 182, 22);
        // The selection frame is 24 px wide against 20 px slots, so it starts 1 px left of the
        // slot; clamping keeps a bad index inside slots 0–8.
        g.blitSprite(HOTBAR_SELECTION,
            center - 91 - 1 + Mth.clamp(hud.selected(), 0, 8) * 20, height - 23, 24, 23);
        boolean offhand = !hud.offhand().isEmpty();
        if (offhand) {
            // The offhand slot sits just outside the hotbar on the right for left-handed players
            // and on the left otherwise.
            if (hud.leftHanded()) {
                g.blitSprite(OFFHAND_RIGHT, center + 91, height - 23, 29, 24);
            } else {
                g.blitSprite(OFFHAND_LEFT, center - 91 - 29, height - 23, 29, 24);
            }
        }
        // get(i) for 0–8 depends on WatchState.items always padding the hotbar list to exactly
        // nine entries.
        for (int i = 0; i < 9; i++) {
            item(g, font, hud.hotbar().get(i), center - 90 + i * 20 + 2, height - 19);
        }
        if (offhand) {
            item(g, font, hud.offhand(),
                hud.leftHanded() ? center + 91 + 10 : center - 91 - 26, height - 19);
        }
    }

    private static void renderXp(GuiGraphics g, Font font, WatchState.Hud hud,
                                 int center, int height) {
        int y = height - 29;
        g.blitSprite(XP_BACKGROUND, center - 91, y, 182, 5);
        // Progress is clamped to 0–1 and scaled to pixels, so 0.5 gives 91 px; the progress sprite
        // is drawn only for that left part of its 182×5 texture.
        int filled = (int) (Mth.clamp(hud.xpProgress(), 0f, 1f) * 183);
        if (filled > 0) {
            g.blitSprite(XP_PROGRESS, 182, 5, 0, 0, center - 91, y, filled, 5);
        }
        if (hud.xpLevel() > 0) {
            String s = String.valueOf(hud.xpLevel());
            int x = center - font.width(s) / 2;
            int ty = height - 35;
            // Four black copies offset by one pixel in each direction make an outline, and the
            // green copy is drawn on top of them.
            g.drawString(font, s, x + 1, ty, 0, false);
            g.drawString(font, s, x - 1, ty, 0, false);
            g.drawString(font, s, x, ty + 1, 0, false);
            g.drawString(font, s, x, ty - 1, 0, false);
            g.drawString(font, s, x, ty, 0x80FF20, false);
        }
    }

    /** @return extra vertical pixels the rows above consumed (for armor placement). */
    private static int renderHearts(GuiGraphics g, WatchState.Hud hud, int left, int baseY) {
        float max = Math.max(hud.maxHealth(), hud.health());
        int absorb = Mth.ceil(hud.absorption());
        // Each row holds ten hearts, and a heart is two points; health and absorption share rows.
        // For example, max 20 with 4 absorption gives ceil(24/2/10) = 2 rows.
        int rows = Mth.ceil((max + absorb) / 2f / 10);
        // Rows close up as they stack: 2 rows keep a 10 px step, 4 rows use 8 px, and from 9 rows
        // on the step stays at 3 px.
        int rowStep = Math.max(10 - (rows - 2), 3);
        int containers = Mth.ceil(max / 2.0);
        int absorbHearts = Mth.ceil(absorb / 2.0);
        int health = Mth.ceil(hud.health());
        // Hearts are drawn from the last index down, so lower rows are painted over the rows above
        // them when the step shrinks. Indices at or past containers are absorption hearts.
        for (int l = containers + absorbHearts - 1; l >= 0; l--) {
            int x = left + l % 10 * 8;
            int y = baseY - l / 10 * rowStep;
            g.blitSprite(HEART_CONTAINER, x, y, 9, 9);
            int half = l * 2;
            if (l >= containers) {
                // This counts absorption points from the first absorption heart. With absorb 3,
                // the second absorption heart has index 2, so 2 + 1 == 3 and it draws as a half
                // heart.
                int absorbIndex = half - containers * 2;
                if (absorbIndex < absorb) {
                    g.blitSprite(absorbIndex + 1 == absorb ? ABSORB_HALF : ABSORB_FULL, x, y, 9, 9);
                }
            }
            // Health 7 fills hearts 0–2, and heart 3 (half = 6) draws as a half heart because 6 +
            // 1 == 7.
            if (half < health) {
                g.blitSprite(half + 1 == health ? HEART_HALF : HEART_FULL, x, y, 9, 9);
            }
        }
        // With 2 rows at a 10 px step this returns 10, so armor is drawn 10 px higher.
        return Math.max(0, rows - 1) * rowStep;
    }

    private static void renderArmor(GuiGraphics g, WatchState.Hud hud, int left, int y) {
        int armor = hud.armor();
        if (armor <= 0) {
            return;
        }
        // Every one of the ten icons is drawn once any armor is present. With armor 7, icons 0–2
        // are full (1, 3, 5 < 7), icon 3 is half, and the rest are empty.
        for (int k = 0; k < 10; k++) {
            int x = left + k * 8;
            var sprite = k * 2 + 1 < armor ? ARMOR_FULL
                : k * 2 + 1 == armor ? ARMOR_HALF : ARMOR_EMPTY;
            g.blitSprite(sprite, x, y, 9, 9);
        }
    }

    private static void renderFood(GuiGraphics g, WatchState.Hud hud, int right, int y) {
        int food = hud.food();
        for (int j = 0; j < 10; j++) {
            // Icon 0 is the rightmost, so food drains from left to right; the empty outline is
            // always drawn under each icon.
            int x = right - j * 8 - 9;
            g.blitSprite(FOOD_EMPTY, x, y, 9, 9);
            if (j * 2 + 1 < food) {
                g.blitSprite(FOOD_FULL, x, y, 9, 9);
            } else if (j * 2 + 1 == food) {
                g.blitSprite(FOOD_HALF, x, y, 9, 9);
            }
        }
    }

    /** Drowning bubbles, filled right to left; bursting bubbles fill the tail. */
    private static void renderAir(GuiGraphics g, WatchState.Hud hud, int right, int y) {
        int max = hud.maxAir();
        int air = Math.min(hud.air(), max);
        // Bubbles show only while air is below maximum; a non-positive maximum hides them as well.
        if (max <= 0 || air >= max) {
            return;
        }
        // With maxAir 300, air 151 gives full = ceil(149/30) = 5 and bursting = ceil(151/30) − 5 =
        // 1, so the sixth bubble shows as bursting. With air 150 there are 5 full bubbles and no
        // bursting one.
        int full = Mth.ceil((air - 2) * 10.0 / max);
        int bursting = Mth.ceil(air * 10.0 / max) - full;
        for (int j = 0; j < full + bursting; j++) {
            g.blitSprite(j < full ? AIR : AIR_BURSTING, right - j * 8 - 9, y, 9, 9);
        }
    }

    private static void item(GuiGraphics g, Font font, ItemStack stack, int x, int y) {
        // Empty stacks are skipped, so blank slots draw nothing over the hotbar background.
        if (!stack.isEmpty()) {
            g.renderItem(stack, x, y);
            g.renderItemDecorations(font, stack, x, y);
        }
    }
}
