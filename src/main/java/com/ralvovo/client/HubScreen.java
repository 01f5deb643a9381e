package com.ralvovo.client;

import com.ralvovo.client.menu.MenuPage;
import com.ralvovo.client.ui.ConfirmDialog;
import com.ralvovo.client.ui.IconButton;
import com.ralvovo.client.ui.Ui;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The SIMP hub frame: a branded sidebar and content area that hosts a list of
 * {@link MenuPage pages}. Subclasses supply the pages and what the sidebar footer shows.
 */
public abstract class HubScreen extends Screen {
    private static final int SIDEBAR_W = 104;

    protected int left;
    protected int top;
    protected int panelW;
    protected int panelH;

    protected HubScreen() {
        super(Component.literal("SIMP"));
    }

    // ---- per-screen content (implemented by subclasses) ----

    /** The pages shown in this hub, in sidebar order. */
    protected abstract List<MenuPage> pages();

    /** The current page stored in the subclass's own static field. */
    protected abstract MenuPage current();

    protected abstract void setCurrent(MenuPage page);

    /** Draws sidebar content below the nav buttons. */
    protected void renderSidebarFooter(GuiGraphics g, int x, int bottom) {
    }

    /** A message to show when the current page depends on data that has not arrived yet; {@code null}
     * to render normally. */
    @Nullable
    protected String waitingFor(MenuPage page) {
        return null;
    }

    // ---- services for pages ----

    public void goTo(MenuPage page) {
        setCurrent(page);
        // The widgets are rebuilt so the new page can attach its own widgets and the old page's
        // widgets are removed.
        rebuildWidgets();
    }

    public void refreshPage() {
        current().refresh();
    }

    public void confirm(ConfirmDialog.Ask ask) {
        Minecraft.getInstance().setScreen(new ConfirmDialog(this, ask));
    }

    public <W extends GuiEventListener & Renderable & NarratableEntry> W addPageWidget(W widget) {
        return addRenderableWidget(widget);
    }

    @Override
    protected void init() {
        // The panel is at most 460 by 280 and keeps a 6-pixel margin on each side on small
        // windows.
        panelW = Math.min(460, width - 12);
        panelH = Math.min(280, height - 12);
        left = (width - panelW) / 2;
        top = (height - panelH) / 2;

        // A page may become hidden while it is stored as current. The first visible page is then
        // chosen. If none is visible, the current page stays.
        if (!current().visible()) {
            pages().stream().filter(MenuPage::visible).findFirst().ifPresent(this::setCurrent);
        }

        // Sidebar navigation — only pages that are currently visible.
        int y = top + 30;
        // More than 8 visible pages use 18-pixel buttons instead of 22, so the list fits more rows
        // in the panel height.
        int h = pages().stream().filter(MenuPage::visible).count() > 8 ? 18 : 22;
        for (MenuPage page : pages()) {
            if (!page.visible()) continue;
            addRenderableWidget(new IconButton(left + 4, y, 96, h,
                    page.icon(), page.title(), IconButton.Style.NAV,
                    () -> current() == page, () -> goTo(page)));
            y += h + 2;
        }

        // The content area is placed to the right of the 104-pixel sidebar, below the 34-pixel
        // header.
        current().attach(this, left + SIDEBAR_W + 8, top + 34,
                panelW - SIDEBAR_W - 16, panelH - 42);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
        super.renderBackground(g, mx, my, partial);
        Ui.panel(g, left, top, panelW, panelH, 0xF0141519);
        g.fill(left + 1, top + 1, left + SIDEBAR_W, top + panelH - 1, 0xF00E0F12);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // The background must be drawn first because the panel fill covers everything behind it.
        renderBackground(g, mx, my, partial);

        // Sidebar content
        g.drawString(font, "SIMP", left + 10, top + 10, 0xFFB98CFF, true);
        renderSidebarFooter(g, left + 10, top + panelH - 8);

        // Content header
        int cx = left + SIDEBAR_W + 8;
        MenuPage page = current();
        g.drawString(font, page.title(), cx, top + 8, 0xFFEDEDED, true);
        g.drawString(font, page.subtitle(), cx, top + 19, 0xFF9AA0AA, false);

        String waiting = waitingFor(page);
        // While data is pending, the page body is not rendered, but its widgets are still drawn
        // below.
        if (waiting != null) {
            g.drawCenteredString(font, waiting, cx + (panelW - SIDEBAR_W - 16) / 2, top + panelH / 2, 0xFF9AA0AA);
        } else {
            page.render(g, mx, my, partial);
        }

        // Widgets draw after the sidebar text and page content.
        for (Renderable renderable : renderables) {
            renderable.render(g, mx, my, partial);
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // The menu keybind closes the hub, except while typing in a text field.
        if (SimpKeybinds.OPEN_MENU.matches(key, scan) && !(getFocused() instanceof EditBox)) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean isPauseScreen() {
        // The game is not paused, so the world keeps ticking behind the hub.
        return false;
    }
}
