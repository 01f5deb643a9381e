package com.ralvovo.client.menu;

import com.ralvovo.account.Account;
import com.ralvovo.client.ClientAccount;
import com.ralvovo.client.HubScreen;

import java.net.URI;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.world.item.ItemStack;

/**
 * One rail page's content, composed of widgets placed inside the content area: {@link #init} creates
 * widgets through {@link #add}, {@link #render} draws anything custom, {@link #refresh} re-reads server data.
 */
public abstract class MenuPage {
    protected HubScreen screen;
    protected Font font;
    protected int x, y, w, h;

    /** Places the page in its content area, builds its widgets and loads its data. */
    public final void attach(HubScreen screen, int x, int y, int w, int h) {
        // Fields are set before init() and refresh() run, so both can use the content rectangle,
        // screen and font.
        this.screen = screen;
        this.font = Minecraft.getInstance().font;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        // Widgets must exist before refresh() fills them; reversing these calls would leave
        // refresh with nothing to update.
        init();
        refresh();
    }

    public abstract String title();

    public abstract String subtitle();

    /** The icon shown on this page's rail button. */
    public abstract ItemStack icon();

    /** Whether this page is available to the current user. */
    public boolean visible() {
        return true;
    }

    /** Builds the page's widgets. */
    protected abstract void init();

    /** Server data changed — update widget contents. */
    public void refresh() {}

    /** Custom drawing on top of the backdrop; widgets draw themselves. */
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    /** Registers a child widget via the screen. */
    protected <W extends GuiEventListener & Renderable & NarratableEntry> W add(W widget) {
        // The screen owns the widget list, so widgets only receive input and drawing once
        // registered here.
        return screen.addPageWidget(widget);
    }

    /** Opens {@code url} in the browser if it is a well-formed http(s) link. A malformed or
     *  non-web URI, or a platform that can't open links, is ignored, so the click just does
     *  nothing and the menu doesn't crash. */
    protected static void openWebLink(String url) {
        try {
            URI uri = URI.create(url);
            if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) Util.getPlatform().openUri(uri);
        }
        catch (RuntimeException ignored) {}
    }

    @Nullable
    protected static Account account() {
        return ClientAccount.account();
    }
}
