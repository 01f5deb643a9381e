/*
 * Draws a living entity in a panel with a trail at its feet, and lets the player drag to turn it
 * and scroll to zoom. The entity and trail are read from their suppliers on every frame, and a
 * null entity leaves just the empty panel. Yaw, pitch and zoom are static, so every preview shares
 * them.
 */
package com.ralvovo.client.ui;

import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shows a pet with its trail; drag to turn it, scroll to zoom.
 */
public final class PetPreview extends AbstractWidget {
    /** Shared by all previews, so the view is kept between openings. */
    private static float yaw = 30f;
    /**
     * Dragging keeps pitch between -25 and 50 degrees.
     */
    private static float pitch = 10f;
    /**
     * Scrolling keeps zoom between 0.6 and 1.8.
     */
    private static float zoom = 1f;

    private final Font font;
    private final Supplier<LivingEntity> entity;
    private final Supplier<String> trail;
    private final TrailPreview trailPreview = new TrailPreview();
    /**
     * Once this widget has been dragged, the "Drag to turn" hint stays hidden for as long as it
     * exists.
     */
    private boolean dragged;

    public PetPreview(Font font, int x, int y, int w, int h, Supplier<LivingEntity> entity,
                      Supplier<String> trail) {
        super(x, y, w, h, Component.literal("Pet preview"));
        this.font = font;
        this.entity = entity;
        this.trail = trail;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Ui.panel(g, getX(), getY(), width, height, 0x60000000);
        LivingEntity e = entity.get();
        if (e == null) return;

        // Scale to the preview, not to the model: tall and low entities both fit.
        float size = Math.max(e.getBbHeight(), e.getBbWidth() * 1.2f);
        // For a 100 by 80 widget and an entity 2 high and 0.6 wide, size is max(2, 0.72) = 2, so s
        // = 80 * 0.55 / 2 = 22 at zoom 1.
        float s = Math.min(width, height) * 0.55f / size * zoom;
        float cx = getX() + width / 2f;
        float cy = getY() + height / 2f + 2f;

        // Clip to the card.
        g.enableScissor(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1);
        // The view centres on half the entity's height, with no forward offset.
        EntityView.render(g, cx, cy, s, yaw, pitch, e, e.getBbHeight() / 2f, 0f);
        // The trail, from the pet's feet.
        trailPreview.set(trail.get());
        // The feet sit half the scaled height below the centre point.
        int groundY = Math.round(cy + e.getBbHeight() / 2f * s);
        trailPreview.render(g, Math.round(cx), groundY, Math.round(e.getBbWidth() * s),
                Math.round(e.getBbHeight() * s), s);
        g.disableScissor();

        if (isHovered() && !dragged) {
            g.pose().pushPose();
            g.pose().translate(0, 0, 300);
            g.drawString(font, "Drag to turn", getX() + 4, getY() + height - 11, 0xFF676C76, false);
            g.pose().popPose();
        }
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        dragged = true;
        // Dragging 10 px to the right turns the yaw by -25 degrees, wrapped back into -180 to 180.
        yaw = Mth.wrapDegrees(yaw - (float) dragX * 2.5f);
        pitch = Mth.clamp(pitch + (float) dragY * 1.5f, -25f, 50f);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only zoom when the mouse is over the preview.
        if (!isMouseOver(mouseX, mouseY)) return false;
        // Each whole scroll step changes zoom by 0.1.
        zoom = Mth.clamp(zoom + (float) scrollY * 0.1f, 0.6f, 1.8f);
        return true;
    }

    /**
     * Left empty, so pressing on the preview plays no click sound.
     */
    @Override
    public void playDownSound(SoundManager sounds) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
