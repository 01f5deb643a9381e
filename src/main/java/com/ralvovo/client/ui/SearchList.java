/*
 * A scrollable, filterable list widget. setRows stores the full row set, and filter() narrows it
 * to shown using a case-insensitive substring match; painting, clicks, the wheel, bar dragging and
 * arrow keys all work on shown plus a pixel scroll offset. When a hint is given, an 18-pixel
 * search box sits above the list area and refilters on every edit. The widget never draws that box
 * itself; it is only reachable through searchBox(). The selection is held as a value, not an
 * index, so it survives refiltering.
 */
package com.ralvovo.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/** A list with a live search filter, keyboard selection, and a wheel-scrollable viewport. */
public final class SearchList<T> extends AbstractWidget {
    /** One row: an optional icon, title, dim detail line, and optional right-edge badge. */
    public record Row<T>(T value, Icon icon, String title, String subtitle,
                         String badge, int badgeColor, boolean dim) {
        public Row(T value, ItemStack icon, String title, String subtitle,
                   String badge, int badgeColor, boolean dim) {
            this(value, Icon.of(icon), title, subtitle, badge, badgeColor, dim);
        }

        /**
         * Short form: an empty badge, which renderWidget skips, the muted badge colour and no
         * dimming.
         */
        public Row(T value, ItemStack icon, String title, String subtitle) {
            this(value, Icon.of(icon), title, subtitle, "", Ui.MUTED, false);
        }
    }

    /**
     * Scroll offsets, click hit tests and the arrow-key scroll-into-view all multiply or divide by
     * this row height.
     */
    public static final int ROW_H = 24;
    private final Font font;
    private final Consumer<T> onSelect;
    @Nullable
    private final EditBox search;
    /**
     * all holds the full immutable copy from setRows; shown is rebuilt from it by every filter()
     * call.
     */
    private List<Row<T>> all = List.of();
    private List<Row<T>> shown = List.of();
    private String emptyText = "Nothing here yet.";
    @Nullable
    private T selected;
    /**
     * Pixel offset into shown, kept within 0..maxScroll() by every writer.
     */
    private int scroll;
    private boolean draggingBar;

    public SearchList(Font font, int x, int y, int w, int h, @Nullable String searchHint, Consumer<T> onSelect) {
        // With a search hint, the list's own bounds start 22 pixels lower and are 22 shorter,
        // leaving room for the box at y + 1. For example, y = 40 and h = 200 give a list at 62
        // with height 178.
        super(x, searchHint == null ? y : y + 22, w, searchHint == null ? h : h - 22, Component.empty());
        this.font = font;
        this.onSelect = onSelect;
        if (searchHint != null) {
            this.search = new EditBox(font, x + 1, y + 1, w - 2, 18, Component.literal(searchHint));
            this.search.setHint(Component.literal(searchHint).withStyle(s -> s.withColor(Ui.FAINT)));
            // The scroll is reset before refiltering, so every new query starts at the top of the
            // results.
            this.search.setResponder(q -> {
                scroll = 0;
                filter();
            });
        } else {
            this.search = null;
        }
    }

    @Nullable
    public EditBox searchBox() {
        return search;
    }

    public SearchList<T> empty(String text) {
        this.emptyText = text;
        return this;
    }

    public void setQuery(String query) {
        // The equality check matters because setting the box's value fires the responder, which
        // would reset the scroll even when the text is unchanged.
        if (search != null && !query.equals(search.getValue())) search.setValue(query);
    }

    public String query() {
        return search == null ? "" : search.getValue();
    }

    public void setRows(List<Row<T>> rows) {
        // List.copyOf rejects null rows and decouples the list from later changes to the caller's
        // list.
        this.all = List.copyOf(rows);
        filter();
    }

    /**
     * This neither fires onSelect nor scrolls the row into view.
     */
    public void select(@Nullable T value) {
        this.selected = value;
    }

    @Nullable
    public T selected() {
        return selected;
    }

    /** Keep the current pick if it survived the filter, otherwise take the first match. */
    public void selectFirstIfNone() {
        // The loop returns silently when the current value is still shown, so onSelect fires only
        // when the pick actually changes.
        for (Row<T> r : shown) if (Objects.equals(r.value(), selected)) return;
        if (!shown.isEmpty()) {
            selected = shown.get(0).value();
            onSelect.accept(selected);
        }
    }

    private void filter() {
        // The query is trimmed and lowercased with Locale.ROOT, and an empty query keeps every
        // row.
        String q = search == null ? "" : search.getValue().trim().toLowerCase(Locale.ROOT);
        List<Row<T>> out = new ArrayList<>();
        for (Row<T> r : all) {
            // Title, subtitle and badge are joined with spaces, so a query can span fields. For
            // example, "cat 3" matches the title "Cat" with the subtitle "3 owned".
            if (q.isEmpty() || (r.title() + " " + r.subtitle() + " " + r.badge())
                    .toLowerCase(Locale.ROOT).contains(q)) out.add(r);
        }
        this.shown = out;
        // The clamp is needed because a shorter result list can leave the old offset past the new
        // end.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    private int visibleRows() {
        // The result is at least 1, even when the list is shorter than one row.
        return Math.max(1, height / ROW_H);
    }

    private int maxScroll() {
        // Content height minus viewport height. For example, 10 rows make 240 px; with a height of
        // 178, scrolling stops at 62.
        return Math.max(0, shown.size() * ROW_H - height);
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Ui.panel(g, getX(), getY(), width, height, 0x80000000);
        if (shown.isEmpty()) {
            // "No matches." appears only while a non-blank query is typed; otherwise the caller's
            // empty text is shown.
            String text = search != null && !search.getValue().isBlank() ? "No matches." : emptyText;
            g.drawCenteredString(font, text, getX() + width / 2, getY() + 10, Ui.FAINT);
            return;
        }
        boolean bar = maxScroll() > 0;
        // The scrollbar takes the right 6 pixels, so rows, badges and hover tests narrow by that
        // much.
        int rowW = width - (bar ? 6 : 0);
        g.enableScissor(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1);
        int first = scroll / ROW_H;
        // Up to visibleRows() + 1 rows are drawn, because a part-scrolled view straddles one extra
        // row; the scissor clips the overhang. With a scroll of 30, drawing starts at row 1,
        // placed 6 px above the top edge.
        for (int i = first; i < shown.size() && i <= first + visibleRows(); i++) {
            Row<T> r = shown.get(i);
            int y = getY() + i * ROW_H - scroll;
            boolean hover = isHovered() && Ui.inside(mouseX, mouseY, getX(), y, rowW, ROW_H);
            boolean sel = Objects.equals(r.value(), selected);
            if (sel || hover) {
                g.fill(getX() + 1, y + 1, getX() + rowW - 1, y + ROW_H - 1,
                        sel ? Ui.SELECTED : Ui.CARD_HOVER);
            }
            int textX = getX() + 4;
            if (!r.icon().isEmpty()) {
                r.icon().draw(g, getX() + 4, y + 4);
                textX += 20;
            }
            // The badge width plus 12 px of padding is taken from the text column, so titles are
            // ellipsised before they reach the pill.
            int badgeW = r.badge().isEmpty() ? 0 : font.width(r.badge()) + 12;
            int textW = getX() + rowW - 4 - badgeW - textX;
            Ui.fit(g, font, r.title(), textX, y + 3, textW, r.dim() ? Ui.FAINT : Ui.TEXT);
            Ui.fit(g, font, r.subtitle(), textX, y + 13, textW, r.dim() ? 0xFF4E525A : Ui.MUTED);
            if (!r.badge().isEmpty()) Ui.pill(g, font, r.badge(), getX() + rowW - 4, y + 7, r.badgeColor());
        }
        g.disableScissor();
        if (bar) { // scroll track + thumb
            int trackX = getX() + width - 5;
            g.fill(trackX, getY() + 1, trackX + 4, getY() + height - 1, 0x40FFFFFF);
            // The thumb height is proportional to viewport/content, with a 12 px minimum. For 178
            // of 240 px, it is 178 * 178 / 240 = 132.
            int thumbH = Math.max(12, height * height / (shown.size() * ROW_H));
            // Dividing by maxScroll() is safe here because the bar only exists when it is
            // positive. A scroll of 31 of 62 puts the thumb halfway down the free track.
            int thumbY = getY() + 1 + (height - 2 - thumbH) * scroll / maxScroll();
            g.fill(trackX, thumbY, trackX + 4, thumbY + thumbH, 0xC0FFFFFF);
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // A press in the right 6 pixels grabs the bar whenever one exists, even beside a row.
        if (maxScroll() > 0 && mouseX >= getX() + width - 6) { // grabbed the bar
            draggingBar = true;
            scrollToMouse(mouseY);
            return;
        }
        // The row index is computed from content coordinates: mouse offset plus scroll, divided by
        // the row height.
        int i = (int) ((mouseY - getY() + scroll) / ROW_H);
        if (i >= 0 && i < shown.size()) {
            selected = shown.get(i).value();
            onSelect.accept(selected);
        }
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        if (draggingBar) scrollToMouse(mouseY);
    }

    public void onRelease(double mouseX, double mouseY) {
        draggingBar = false;
    }

    private void scrollToMouse(double mouseY) {
        // The mouse position is mapped over the whole list height to a fraction of maxScroll, then
        // clamped, so dragging past either end pins it.
        double f = (mouseY - getY()) / Math.max(1, height);
        scroll = (int) Math.max(0, Math.min(maxScroll(), f * maxScroll()));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        // Each wheel notch moves one row (24 px); a positive scrollY moves toward the top.
        scroll = (int) Math.max(0, Math.min(maxScroll(), scroll - scrollY * ROW_H));
        return true;
    }

    /** Arrow keys step the selection and scroll it into view. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only Up and Down are consumed; every other key returns false so other handlers can take
        // it.
        if (shown.isEmpty() || (keyCode != GLFW.GLFW_KEY_DOWN && keyCode != GLFW.GLFW_KEY_UP)) return false;
        // With no current pick, or one filtered out, stepping starts before row 0, so Down selects
        // row 0.
        int at = -1;
        for (int i = 0; i < shown.size(); i++) {
            // If values repeat, the last matching row counts as the current one.
            if (Objects.equals(shown.get(i).value(), selected)) at = i;
        }
        // Clamping keeps the selection on the list's ends. Up from row 0 stays on row 0 and still
        // fires onSelect, and Up with no pick gives -2, which becomes row 0.
        at = Math.max(0, Math.min(shown.size() - 1, at + (keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1)));
        selected = shown.get(at).value();
        int y = at * ROW_H;
        // The scroll moves just far enough to show the whole row, at the top when stepping up and
        // at the bottom when stepping down.
        if (y < scroll) scroll = y;
        else if (y + ROW_H > scroll + height) scroll = y + ROW_H - height;
        onSelect.accept(selected);
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

}
