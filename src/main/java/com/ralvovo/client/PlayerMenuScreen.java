package com.ralvovo.client;

import com.google.gson.JsonObject;
import com.ralvovo.client.menu.MenuPage;
import com.ralvovo.client.menu.player.NearbyPetsPage;
import com.ralvovo.client.menu.player.PlayerSettingsPage;
import com.ralvovo.client.menu.player.PlayerVoicePage;
import com.ralvovo.client.menu.player.ViewersPage;
import com.ralvovo.network.PlayerPanelState;
import com.ralvovo.network.SimpPayloads;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The viewer-facing SIMP panel, in the shared {@link HubScreen} frame. The server drives all state:
 * opening the panel and every interaction sends one {@link SimpPayloads.PlayerPanelAction}, and the server
 * answers with a {@link PlayerPanelState} — {@link #onData} re-renders and surfaces any notice as a toast.
 */
public final class PlayerMenuScreen extends HubScreen {
    private static final SystemToast.SystemToastId TOAST = new SystemToast.SystemToastId(3000L);

    private static final PlayerVoicePage VOICE = new PlayerVoicePage();
    private static final ViewersPage VIEWERS = new ViewersPage();
    private static final NearbyPetsPage PETS = new NearbyPetsPage();
    private static final PlayerSettingsPage SETTINGS = new PlayerSettingsPage();

    private static final List<MenuPage> PAGES = List.of(VOICE, VIEWERS, PETS, SETTINGS);
    /**
     * The current page and the state are static, so the last page and the last snapshot survive
     * closing and reopening the panel.
     */
    private static MenuPage current = VOICE;
    private static @Nullable PlayerPanelState state;

    /** Opens the panel (asking the server for a snapshot) on a viewer server; does nothing otherwise. */
    public static void open() {
        if (!ClientAccount.isPlayerServer()) return;
        Minecraft.getInstance().setScreen(new PlayerMenuScreen());
        // The screen is opened before asking for data, so the loading message shows until onData
        // arrives.
        act("refresh", new JsonObject());
    }

    /** Server → client: a fresh snapshot. Surfaces any notice as a toast, then re-renders the
     * open panel. */
    public static void onData(String json) {
        state = PlayerPanelState.fromJson(json);
        // Every notice uses the same toast id, so a new notice replaces the visible one instead of
        // stacking.
        if (!state.notice.isEmpty()) {
            SystemToast.addOrUpdate(Minecraft.getInstance().getToasts(), TOAST,
                    Component.literal("SIMP").withStyle(state.noticeError ? ChatFormatting.RED : ChatFormatting.GREEN),
                    Component.literal(state.notice));
        }
        // Snapshots still update the cached state while the panel is closed; only an open panel is
        // refreshed.
        if (Minecraft.getInstance().screen instanceof PlayerMenuScreen open) {
            open.refreshPage();
        }
    }

    public static @Nullable PlayerPanelState state() {
        return state;
    }

    /** Sends one action to the server. */
    public static void act(String action, JsonObject args) {
        PacketDistributor.sendToServer(new SimpPayloads.PlayerPanelAction(action, args.toString()));
    }

    /** Convenience for single-argument actions. */
    public static void act(String action, String key, String value) {
        JsonObject args = new JsonObject();
        args.addProperty(key, value);
        act(action, args);
    }

    /** Drops the cached state. */
    public static void reset() {
        state = null;
    }

    private int ticks;

    @Override
    public void tick() {
        // Re-pull once a second while the panel stays open.
        if (++ticks % 20 == 0) {
            act("refresh", new JsonObject());
        }
    }

    @Override
    protected List<MenuPage> pages() {
        return PAGES;
    }

    @Override
    protected MenuPage current() {
        return current;
    }

    @Override
    protected void setCurrent(MenuPage page) {
        PlayerMenuScreen.current = page;
    }

    @Override
    protected void renderSidebarFooter(GuiGraphics g, int x, int bottom) {
        // Nothing is drawn in the footer until the first snapshot arrives.
        if (state == null) return;
        g.drawString(font, state.linked ? "Viewer server: on" : "Viewer server: off", x, bottom - 26,
                state.linked ? 0xFF6BD66B : 0xFF676C76, false);
        g.drawString(font, state.settings.voice ? "Viewers hear you" : "Voice private", x, bottom - 14,
                state.settings.voice ? 0xFFFFC857 : 0xFF9AA0AA, false);
    }

    @Override
    protected @Nullable String waitingFor(MenuPage page) {
        // The wait applies to every page, because they all read the same server snapshot.
        return state == null ? "Loading…" : null;
    }
}
