/*
 * A clickable row with an item icon, a title, a detail line and an on/off switch. It keeps no
 * state of its own: the switch reads the supplier every frame, and a press hands the negated value
 * to onChange. The drawn state therefore changes only if that callback updates what the supplier
 * returns. An inactive row draws faded.
 */
package com.ralvovo.client.ui;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class ToggleRow extends AbstractButton {
    public static final int HEIGHT = 26;
    private final ItemStack icon;
    private final String detail;
    private final Supplier<Boolean> on;
    private final Consumer<Boolean> onChange;

    public ToggleRow(int x, int y, int w, ItemStack icon, String title, String detail,
                     Supplier<Boolean> on, Consumer<Boolean> onChange) {
        super(x, y, w, HEIGHT, Component.literal(title));
        this.icon = icon;
        this.detail = detail;
        this.on = on;
        this.onChange = onChange;
    }

    @Override
    public void onPress() {
        // The press forwards the opposite of the supplier's current value and stores nothing
        // locally.
        onChange.accept(!on.get());
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        // The hover highlight also follows keyboard focus, but only while the row is active.
        boolean hover = isHoveredOrFocused() && active;
        g.fill(getX(), getY(), getX() + width, getY() + height, hover ? Ui.CARD_HOVER : Ui.CARD);
        g.renderItem(icon, getX() + 5, getY() + 5);
        int tx = getX() + 26;
        int sw = 24; // switch track width
        // The text width leaves room for the 26 px icon column, the switch and 12 px of margin.
        int textW = width - 26 - sw - 12;
        Ui.fit(g, font, getMessage().getString(), tx, getY() + 4, textW, active ? Ui.TEXT : Ui.FAINT);
        Ui.fit(g, font, detail, tx, getY() + 15, textW, Ui.FAINT);
        // on/off switch at the right edge
        boolean value = on.get();
        int sx = getX() + width - sw - 6;
        // The 12 px track is centred vertically; with HEIGHT 26, that places it 7 px down.
        int sy = getY() + (height - 12) / 2;
        g.fill(sx, sy, sx + sw, sy + 12, !active ? 0xFF2A2D35 : value ? 0xFF3F9A4A : 0xFF3A3D46);
        // The 10 px knob sits 1 px inside the right end when on and 1 px inside the left end when
        // off.
        int knob = value ? sx + sw - 11 : sx + 1;
        g.fill(knob, sy + 1, knob + 10, sy + 11, active ? Ui.TEXT : 0xFF777777);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
