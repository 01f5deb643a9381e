// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: draws nothing, records every string drawn.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** One string drawn at a position. */
    public record Text(String text, int x, int y, int color) {}

    /** Every string drawn, in drawing order. */
    public final List<Text> texts = new ArrayList<>();
    /** What entity previews drew, a line a thing. */
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
    private final PoseStack pose = new PoseStack();
    private final int width;
    private final int height;

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The drawn strings, in drawing order. */
    public List<String> lines() {
        return texts.stream().map(Text::text).toList();
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public PoseStack pose() {
        return pose;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        texts.add(new Text(text, x, y, color));
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawCenteredString(font, text.getString(), centerX, y, color);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        drawString(font, text, mouseX + 12, mouseY - 12, 0xFFFFFFFF, true);
    }

    /**
     * Records nothing, unlike Minecraft, which draws the item's tooltip lines, so no text from an
     * item tooltip ever reaches texts.
     */
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {}

    public void fill(int x1, int y1, int x2, int y2, int argb) {}

    public void renderOutline(int x, int y, int w, int h, int argb) {}

    public void renderItem(ItemStack stack, int x, int y) {}

    /**
     * Records nothing, although Minecraft draws the stack count as text here, so stack counts
     * never appear in texts or lines().
     */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {}

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int w, int h) {}

    public void blit(int x, int y, int blitOffset, int w, int h, TextureAtlasSprite sprite,
                     float r, float g, float b, float a) {}

    public void blitSprite(ResourceLocation sprite, int x, int y, int w, int h) {}

    public void blitSprite(ResourceLocation sprite, int texW, int texH, int u, int v, int x, int y, int w, int h) {}

    public void enableScissor(int x1, int y1, int x2, int y2) {}

    public void disableScissor() {}
}
