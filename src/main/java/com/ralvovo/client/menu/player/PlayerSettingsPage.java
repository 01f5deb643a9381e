/*
 * Builds a column of six toggle rows, one per viewer permission, and below them a button that asks
 * the server to take the player's hat off. Each toggle reads its value from the shared panel
 * state's settings. When switched, it writes the local settings at once and then sends a "setting"
 * action carrying the key and the new value. refresh enables the hat button only when the state
 * reports a hat, and render draws the hat status to the left of that button.
 */
package com.ralvovo.client.menu.player;

import com.google.gson.JsonObject;
import com.ralvovo.client.PlayerMenuScreen;
import com.ralvovo.client.menu.MenuPage;
import com.ralvovo.client.ui.IconButton;
import com.ralvovo.client.ui.ToggleRow;
import com.ralvovo.client.ui.Ui;
import com.ralvovo.network.PlayerPanelState;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * What viewers can do, one toggle per channel. Everything starts on.
 */
public final class PlayerSettingsPage extends MenuPage {

    @Override public String title() { return "Settings"; }
    @Override public String subtitle() { return "What viewers can do — everything starts on"; }
    @Override public ItemStack icon() { return new ItemStack(Items.COMPARATOR); }

    /**
     * Placed from the y returned by the last row call; render also reads its y to line up the hat
     * status text.
     */
    private IconButton hatOff;

    @Override
    protected void init() {
        // Rows have a fixed pitch, so the remove-hat button simply continues
        // the column below the last toggle.
        int ry = y;
        // Each call adds one toggle at ry and returns ry + 29. The key string is what the server
        // receives in the "setting" payload.
        ry = row(ry, Items.NOTE_BLOCK, "Viewers can hear me",
                "Your voice chat — nearby and in voice groups",
                "voice", s -> s.voice, (s, v) -> s.voice = v);
        ry = row(ry, Items.ENDER_EYE, "Viewers can watch through my eyes",
                "Following your camera from the viewer server",
                "watch", s -> s.watch, (s, v) -> s.watch = v);
        ry = row(ry, Items.CHEST, "Viewers see my inventory and health",
                "Hotbar, hearts, food and inventory while watching",
                "hud", s -> s.hud, (s, v) -> s.hud = v);
        ry = row(ry, Items.GOAT_HORN, "Viewers can play sounds at me",
                "Paid with gems, one every few seconds at most",
                "sounds", s -> s.sounds, (s, v) -> s.sounds = v);
        ry = row(ry, Items.CARVED_PUMPKIN, "Viewers can put hats on me",
                "For a few minutes; you can take them off",
                "hats", s -> s.hats, (s, v) -> s.hats = v);
        ry = row(ry, Items.BONE, "Viewer pets can come near me",
                "Off sends their pets home when they get close",
                "pets", s -> s.pets, (s, v) -> s.pets = v);

        // Right-aligned and 90 px wide, 4 px below the last row; the action is sent with an empty
        // payload.
        hatOff = add(IconButton.of(x + w - 90, ry + 4, 90, "Take hat off", IconButton.Style.PLAIN,
                () -> PlayerMenuScreen.act("hat.off", new JsonObject())));
    }

    /**
     * Writes one boolean field of the settings; each row pairs it with a getter lambda for the
     * same field.
     */
    private interface Setter { void set(PlayerPanelState.Settings s, boolean on); }

    /** Add one setting and return the y for the next: the row's height plus a gap of three. */
    private int row(int ry, Item icon, String title, String detail, String key,
                    Function<PlayerPanelState.Settings, Boolean> get, Setter set) {
        // Update the local state right away, then tell the server.
        Consumer<Boolean> change = on -> {
            // With no state yet, only the server is told; there is no local copy to update.
            PlayerPanelState s = PlayerMenuScreen.state();
            if (s != null) set.set(s.settings, on);
            JsonObject payload = new JsonObject();
            payload.addProperty("key", key);
            payload.addProperty("on", on);
            PlayerMenuScreen.act("setting", payload);
        };
        add(new ToggleRow(x, ry, w, new ItemStack(icon), title, detail,
                () -> {
                    PlayerPanelState s = PlayerMenuScreen.state();
                    // A missing state reads as on, so toggles show on before the first state
                    // arrives.
                    return s == null || get.apply(s.settings);
                },
                change));
        // Rows are 26 px tall plus a 3 px gap. After six rows ry is y+174, so the hat button sits
        // at y+178.
        return ry + 26 + 3;
    }

    @Override
    public void refresh() {
        PlayerPanelState s = PlayerMenuScreen.state();
        // An empty hat string means no hat, which leaves the button disabled.
        hatOff.active = s != null && !s.hat.isEmpty();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        PlayerPanelState s = PlayerMenuScreen.state();
        if (s == null) return;
        // The text starts 6 px below the button's top. Its width, w-100, keeps it clear of the 90
        // px button with a 10 px gap.
        int ry = hatOff.getY() + 6;
        Ui.fit(g, font, s.hat.isEmpty() ? "No viewer hat on you" : "Wearing " + s.hat,
                x, ry, w - 100, s.hat.isEmpty() ? 0xFF676C76 : 0xFFFFC857);
    }
}
