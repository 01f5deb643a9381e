package com.ralvovo.client;

import com.google.gson.JsonObject;
import com.ralvovo.account.Account;
import com.ralvovo.client.ui.Ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;

/**
 * The emote wheel: point, let go, done.
 *
 * <p>A non-pausing wheel: point in a direction and release the key to play that
 * emote, or stay within {@link #DEAD_ZONE} of the centre to pick nothing.
 *
 * <p>Number keys 1-8 and clicks work too.
 */
public final class EmoteWheelScreen extends Screen {

    private record Emote(String id, String label, ItemStack icon) {}

    private static final Emote[] EMOTES = {
            new Emote("sit", "Sit", new ItemStack(Items.OAK_STAIRS)),
            new Emote("jump", "Jump", new ItemStack(Items.SLIME_BALL)),
            new Emote("spin", "Spin", new ItemStack(Items.COMPASS)),
            new Emote("hearts", "Love", new ItemStack(Items.POPPY)),
            new Emote("sound", "Speak", new ItemStack(Items.NOTE_BLOCK)),
            new Emote("beg", "Beg", new ItemStack(Items.BONE)),
            new Emote("shake", "Shake", new ItemStack(Items.WATER_BUCKET)),
            new Emote("sleep", "Sleep", new ItemStack(Items.RED_BED)),
    };

    /**
     * Distance in GUI pixels from the centre to each icon's centre.
     */
    private static final int RADIUS = 62;
    /** How far the cursor has to travel before a direction counts as a choice. */
    private static final int DEAD_ZONE = 18;

    /** The emote under the cursor, updated every frame; -1 inside the dead zone. */
    private int hovered = -1;

    private EmoteWheelScreen() {
        super(Component.literal("Emotes"));
    }

    public static void open() {
        var mc = Minecraft.getInstance();
        var a = ClientAccount.account();
        // Checked before the pet, so other servers show no message.
        if (!ClientAccount.isViewerServer()) return;
        if (a == null || a.activePet() == null) {
            if (mc.player != null) {
                mc.player.displayClientMessage(Component.literal("Bring a pet out first (G → Pets)."), true);
            }
            return;
        }
        mc.setScreen(new EmoteWheelScreen());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int cx = width / 2;
        int cy = height / 2;
        hovered = segmentAt(mouseX, mouseY);

        // Centre mark: where a choice is measured from.
        g.fill(cx - 2, cy - 2, cx + 3, cy + 3, 0xFF676C76);

        var a = ClientAccount.account();
        var pet = a == null ? null : a.activePet();
        if (pet != null) {
            g.drawCenteredString(font, pet.name, cx, cy - RADIUS - 44, 0xFFEDEDED);
        }

        for (int i = 0; i < EMOTES.length; i++) {
            // The minus 90 puts the first emote straight up, with the rest following clockwise.
            double angle = Math.toRadians(i * 360.0 / EMOTES.length - 90);
            int ex = cx + (int) Math.round(Math.cos(angle) * RADIUS);
            int ey = cy + (int) Math.round(Math.sin(angle) * RADIUS);
            boolean hover = i == hovered;
            int size = hover ? 15 : 13;
            Ui.panel(g, ex - size, ey - size, size * 2, size * 2,
                    hover ? 0xFF2F4A73 : 0xFF1F2128);
            g.renderItem(EMOTES[i].icon(), ex - 8, ey - 8);
            // Labels underneath each icon.
            g.drawCenteredString(font, EMOTES[i].label(), ex, ey + size + 3,
                    hover ? 0xFFEDEDED : 0xFF9AA0AA);
            // Where the number keys point, for people who prefer to pick.
            g.drawString(font, String.valueOf(i + 1), ex - size + 2, ey - size + 2, 0xFF676C76, false);
        }

        g.drawCenteredString(font, "Point and let go of R, or click", cx, cy + RADIUS + 34, 0xFF676C76);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Light enough to play under: this is a glance, not a menu.
        g.fill(0, 0, width, height, 0x60000000);
    }

    /** Which emote the cursor is pointing at, or -1 while it is inside the dead zone. */
    private int segmentAt(double mouseX, double mouseY) {
        double dx = mouseX - width / 2.0;
        double dy = mouseY - height / 2.0;
        if (dx * dx + dy * dy < (double) DEAD_ZONE * DEAD_ZONE) return -1;
        // Shifting by half a segment centres each slice on its icon: with 8 emotes, straight up
        // spans -22.5 to 22.5 degrees and maps to 0.
        double deg = Math.toDegrees(Math.atan2(dy, dx)) + 90 + 180.0 / EMOTES.length;
        // Folds negative angles into 0 to 360 before dividing.
        deg = ((deg % 360) + 360) % 360;
        return (int) (deg / (360.0 / EMOTES.length));
    }

    private void play(int i) {
        if (i < 0 || i >= EMOTES.length) return;
        var args = new JsonObject();
        args.addProperty("emote", EMOTES[i].id());
        ClientAccount.action("pet.emote", args);
        onClose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int i = segmentAt(mouseX, mouseY);
        // A click inside the dead zone closes the wheel without playing anything.
        if (i >= 0) play(i);
        else onClose();
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 1-8, counted from the top and going round.
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode < GLFW.GLFW_KEY_1 + EMOTES.length) {
            play(keyCode - GLFW.GLFW_KEY_1);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // Releasing inside the dead zone leaves the wheel open.
        if (SimpKeybinds.EMOTE_WHEEL.matches(keyCode, scanCode) && hovered >= 0) {
            play(hovered);
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    /** Never pause: this is opened and closed in the middle of playing. */
    @Override
    public boolean isPauseScreen() { return false; }
}
