package com.ralvovo.client;

import com.ralvovo.account.Account;
import com.ralvovo.client.menu.FunPage;
import com.ralvovo.client.menu.GemsPage;
import com.ralvovo.client.menu.HomePage;
import com.ralvovo.client.menu.LeaderboardPage;
import com.ralvovo.client.menu.MenuPage;
import com.ralvovo.client.menu.ModToolsPage;
import com.ralvovo.client.menu.PetsPage;
import com.ralvovo.client.menu.StorePage;
import com.ralvovo.client.menu.StreamerToolsPage;
import com.ralvovo.client.menu.VoicePage;
import com.ralvovo.client.menu.WatchPage;
import com.ralvovo.client.ui.Ui;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The viewer's RalvoVo menu: a hub of pages with the viewer's gems and daily streak in the sidebar footer.
 */
public final class SimpMenuScreen extends HubScreen {

    private static final HomePage HOME = new HomePage();
    private static final GemsPage GEMS = new GemsPage();
    private static final PetsPage PETS = new PetsPage();
    private static final StorePage STORE = new StorePage();
    private static final LeaderboardPage LEADERBOARD = new LeaderboardPage();
    private static final WatchPage WATCH = new WatchPage();
    private static final VoicePage VOICE = new VoicePage();
    private static final FunPage FUN = new FunPage();
    private static final StreamerToolsPage STREAMER = new StreamerToolsPage();
    private static final ModToolsPage MOD = new ModToolsPage();

    /**
     * This list sets the order of pages in the sidebar.
     */
    private static final List<MenuPage> PAGES =
            List.of(HOME, GEMS, PETS, STORE, LEADERBOARD, WATCH, VOICE, FUN, STREAMER, MOD);

    /** The last page the viewer had open, so reopening the menu does not reset it. */
    private static MenuPage current = HOME;

    /** Opens the menu, but only on a viewer server. */
    public static void open() {
        // On other servers this does nothing at all, so callers need no check of their own.
        if (ClientAccount.isViewerServer()) {
            Minecraft.getInstance().setScreen(new SimpMenuScreen());
        }
    }

    /** Opens the store page, focused on one item if an id is given. */
    public void openStore(@Nullable String itemId) {
        // A null or empty id opens the store without changing its focus, so an earlier focus is
        // kept.
        if (itemId != null && !itemId.isEmpty()) STORE.focus(itemId);
        goTo(STORE);
    }

    /** Opens the pets page. */
    public void openPets() { goTo(PETS); }

    /** Opens the gems page. */
    public void openGems() { goTo(GEMS); }

    /** Redraws the current page when the viewer's account changes. */
    public void onAccountChanged() { refreshPage(); }

    /** Redraws the current page when the live state changes. */
    public void onLiveChanged() { refreshPage(); }

    @Override protected List<MenuPage> pages() { return PAGES; }
    @Override protected MenuPage current() { return current; }
    /**
     * The current page is static, so it outlives each screen instance and is shared by every menu
     * opened later.
     */
    @Override protected void setCurrent(MenuPage page) { current = page; }

    @Override
    protected void renderSidebarFooter(GuiGraphics g, int x, int bottom) {
        Account account = ClientAccount.account();
        if (account != null) {
            g.drawString(font, account.gems + " gems", x, bottom - 26, Ui.GEMS, false);
            // The streak line is drawn only for a streak above zero, and the gems line is shown
            // only once the account is loaded.
            if (account.dailyStreak > 0)
                g.drawString(font, account.dailyStreak + " day streak", x, bottom - 14, Ui.GOLD, false);
        }
    }

    @Override
    @Nullable
    protected String waitingFor(MenuPage page) {
        // Every page waits on the account, whatever the page is, until it has loaded.
        return ClientAccount.account() == null ? "Loading your account…" : null;
    }
}
