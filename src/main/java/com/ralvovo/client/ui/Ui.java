package com.ralvovo.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Shared styling for the menu: one palette and a few drawing helpers. */
public final class Ui {
    public static final int BACKDROP = 0xF0141519;
    public static final int SIDEBAR = 0xF00E0F12;
    public static final int CARD = 0xFF1F2128;
    public static final int CARD_HOVER = 0xFF292C35;
    public static final int SELECTED = 0xFF2F4A73;
    public static final int BORDER = 0xFF343844;
    public static final int TEXT = 0xFFEDEDED;
    public static final int MUTED = 0xFF9AA0AA;
    public static final int FAINT = 0xFF676C76;
    public static final int GEMS = 0xFF5CE1E6;
    public static final int GOLD = 0xFFFFC857;
    public static final int GOOD = 0xFF6BD66B;
    public static final int BAD = 0xFFFF6B6B;
    public static final int ACCENT = 0xFFB98CFF;
    public static final int GAP = 6;

    private Ui() {}

    /** A filled card with a 1px border. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h, int fill) {
        g.fill(x, y, x + w, y + h, fill);
        g.renderOutline(x, y, w, h, BORDER);
    }

    /** Tiny tonal pill whose right edge sits at rightX; returns its left edge. */
    public static int pill(GuiGraphics g, Font font, String text, int rightX, int y, int color) {
        int w = font.width(text) + 8;
        int x = rightX - w;
        // Two offset fills make a rectangle with its corners clipped, so the pill looks rounded.
        g.fill(x + 1, y, x + w - 1, y + 11, 0x66000000);
        g.fill(x, y + 1, x + w, y + 10, 0x66000000);
        g.drawString(font, text, x + 4, y + 2, color, false);
        return x;
    }

    public static void heading(GuiGraphics g, Font font, String text, int x, int y, int w) {
        g.drawString(font, text, x, y, MUTED, false);
        g.fill(x, y + 11, x + w, y + 12, BORDER);
    }

    /** Draw text clipped to maxW pixels with an ellipsis instead of spilling into other elements. */
    public static void fit(GuiGraphics g, Font font, String text, int x, int y, int maxW, int color) {
        // Text that fits is drawn unchanged; otherwise it is cut to leave room for the ellipsis.
        if (font.width(text) <= maxW) {
            g.drawString(font, text, x, y, color, false);
            return;
        }
        // Clamped at zero so a very narrow width still draws only the ellipsis.
        g.drawString(font, font.plainSubstrByWidth(text, Math.max(0, maxW - font.width("…"))) + "…",
                x, y, color, false);
    }

    public static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open bounds: the right and bottom edges fall outside, so touching rows never both
        // count a pixel.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
