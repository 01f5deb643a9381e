/*
 * Draws a list of the people in voice chat at the left edge of the screen, from the latest
 * VoiceHud payload. onHud replaces the stored payload and reset empties it. The render handler
 * sizes a translucent panel from the title and the names it will show, then draws one row per
 * speaker with a face, name, status frame and tag. Rows past eight are counted in a "+N more"
 * line.
 */
package com.ralvovo.client;

import com.ralvovo.client.ui.Faces;
import com.ralvovo.network.SimpPayloads;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * "Who's talking" readout: a face and name per row, at the left edge,
 * vertically centered. Hidden while the F3 debug screen is open.
 */
@EventBusSubscriber(modid = "ralvovo", value = Dist.CLIENT)
public final class VoiceHudOverlay {
    private static final int FACE = 12;

    private static final int ROW = 15;
    private static final int MAX_ROWS = 8;

    /**
     * An empty payload stands in when none has arrived, and the empty row list makes the render
     * handler draw nothing.
     */
    private static SimpPayloads.VoiceHud hud = new SimpPayloads.VoiceHud("", List.of());

    private VoiceHudOverlay() {
    }

    public static void onHud(SimpPayloads.VoiceHud latest) {
        hud = latest;
    }

    public static void reset() {
        hud = new SimpPayloads.VoiceHud("", List.of());
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || hud.rows().isEmpty()
                || mc.getDebugOverlay().showDebugScreen()) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;

        List<SimpPayloads.VoiceHudRow> rows = hud.rows();
        int shown = Math.min(rows.size(), MAX_ROWS);
        // There is a 13 px header, 15 px per row and 10 px for the overflow line. For 10 rows: 8
        // shown, so 13 + 120 + 10 = 143.
        int height = 13 + shown * ROW + (rows.size() > shown ? 10 : 0);
        int width = font.width(hud.title()) + 8;
        for (int i = 0; i < shown; i++) {
            // The 22 px beyond the name leave room for the right-aligned "muted" or "mic" tag.
            width = Math.max(width, 4 + FACE + 4 + font.width(rows.get(i).name()) + 22);
        }

        int x = 4;
        int y = g.guiHeight() / 2 - height / 2;
        g.fill(x, y, x + width, y + height, 0x90000000);
        g.drawString(font, hud.title(), x + 4, y + 3, 0xFFB98CFF, false);

        int ry = y + 13;
        for (int i = 0; i < shown; i++) {
            SimpPayloads.VoiceHudRow r = rows.get(i);
            int fx = x + 4;
            // Flag 1 draws a green square 1 px larger than the face behind it, which shows as a
            // frame.
            if (r.has((byte) 1)) {
                g.fill(fx - 1, ry - 1, fx + FACE + 1, ry + FACE + 1, 0xFF6BD66B);
            }
            Faces.draw(g, r.uuid(), fx, ry, FACE);
            boolean muted = r.has((byte) 4);
            // Flag 4 darkens the face, greys the name, and sets the tag to "muted"; this takes
            // priority over the flag 2 "mic" tag.
            if (muted) {
                g.fill(fx, ry, fx + FACE, ry + FACE, 0x99000000);
            }
            g.drawString(font, r.name(), fx + FACE + 4, ry + 2,
                muted ? 0xFF676C76 : 0xFFEDEDED, false);
            String tag = muted
                ? "muted"
                : r.has((byte) 2) ? "mic" : "";
            if (!tag.isEmpty()) {
                // Tags are right-aligned 4 px inside the panel edge.
                g.drawString(font, tag, x + width - 4 - font.width(tag), ry + 2,
                    muted ? 0xFF676C76 : 0xFFFFC857, false);
            }
            ry += ROW;
        }
        if (rows.size() > shown) {
            g.drawString(font, "+" + (rows.size() - shown) + " more", x + 4, ry, 0xFF9AA0AA, false);
        }
    }
}
