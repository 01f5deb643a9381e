package com.ralvovo.client.ui;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * A flat button with an optional item icon and a label, drawn in one of a few styles.
 *
 * <p>It draws resting, hovered, selected and disabled states.
 */
public final class IconButton extends AbstractButton {
    /** How the button draws itself. */
    public enum Style {
        /** A nav entry: no background unless selected or hovered, a mark when selected. */
        NAV,
        /** A filter toggle. */
        CHIP,
        /** The main action. */
        PRIMARY,
        /** An ordinary action. */
        PLAIN,
        /** A destructive action. */
        DANGER
    }

    private final ItemStack icon;
    private final Runnable onPress;
    private final Style style;
    private final Supplier<Boolean> selected;

    public IconButton(int x, int y, int w, int h, ItemStack icon, String label, Style style,
                      Supplier<Boolean> selected, Runnable onPress) {
        super(x, y, w, h, Component.literal(label));
        this.icon = icon;
        this.style = style;
        this.selected = selected;
        this.onPress = onPress;
    }

    /** A 20-high button without an icon. */
    public static IconButton of(int x, int y, int w, String label, Style style, Runnable onPress) {
        return new IconButton(x, y, w, 20, ItemStack.EMPTY, label, style, () -> false, onPress);
    }

    /** The same, at a given height. */
    public static IconButton of(int x, int y, int w, int h, String label, Style style, Runnable onPress) {
        return new IconButton(x, y, w, h, ItemStack.EMPTY, label, style, () -> false, onPress);
    }

    public IconButton tip(String text) {
        setTooltip(Tooltip.create(Component.literal(text)));
        return this;
    }

    public IconButton enabled(boolean on) {
        active = on;
        return this;
    }

    @Override
    public void onPress() {
        onPress.run();
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        // Read every frame, so a chip follows its filter without being rebuilt.
        boolean on = selected.get();
        // A disabled button never shows the hover look.
        boolean hot = isHoveredOrFocused() && active;

        int bg = 0x00000000;
        switch (style) {
            case NAV -> bg = on ? 0xFF2F4A73 : (hot ? 0xFF292C35 : 0x00000000);
            case CHIP -> bg = on ? 0xFF2F4A73 : (hot ? 0xFF292C35 : 0xFF1F2128);
            case PRIMARY -> bg = !active ? 0xFF2A2D35 : (hot ? 0xFF3F7A3F : 0xFF336633);
            case PLAIN -> bg = !active ? 0xFF2A2D35 : (hot ? 0xFF292C35 : 0xFF1F2128);
            case DANGER -> bg = !active ? 0xFF2A2D35 : (hot ? 0xFF8A3A3A : 0xFF6E2E2E);
        }
        // A zero (fully clear) background is skipped, so NAV draws nothing at rest.
        if (bg != 0) {
            g.fill(getX(), getY(), getX() + width, getY() + height, bg);
        }
        // NAV grows a mark on its left edge.
        if (style == Style.NAV && on) {
            g.fill(getX(), getY(), getX() + 2, getY() + height, 0xFFB98CFF);
        } else if (style != Style.NAV) {
            int rim = hot ? 0xFF555B6A : 0xFF343844;
            g.renderOutline(getX(), getY(), width, height, rim);
        }

        String label = getMessage().getString();
        int contentX = getX() + 6;
        if (!icon.isEmpty()) {
            if (label.isEmpty()) {
                // Icon only: centre it.
                g.renderItem(icon, getX() + (width - 16) / 2, getY() + (height - 16) / 2);
                // An icon with no label returns early, so the label and colour code below don't
                // run.
                return;
            }
            g.renderItem(icon, getX() + 4, getY() + (height - 16) / 2);
            contentX = getX() + 24;
        }
        int color = !active ? 0xFF676C76
                : (on || style == Style.PRIMARY || style == Style.DANGER) ? 0xFFEDEDED : 0xFF9AA0AA;
        if (icon.isEmpty() && style != Style.NAV) {
            // Text only: centred, cut with an ellipsis when too wide.
            if (font.width(label) > width - 8) {
                // Leaves room for the ellipsis; the max keeps the width at zero or more on very
                // narrow buttons.
                label = font.plainSubstrByWidth(label, Math.max(0, width - 8 - font.width("…"))) + "…";
            }
            g.drawCenteredString(font, label, getX() + width / 2, getY() + (height - 8) / 2, color);
        } else {
            Ui.fit(g, font, label, contentX, getY() + (height - 8) / 2,
                    getX() + width - 4 - contentX, color);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
