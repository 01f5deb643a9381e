/*
 * Shows the gem balance, daily streak and Twitch link state in two cards side by side, with a
 * searchable list of gem changes underneath. The link state comes from the account plus two keys
 * in ClientAccount.extras(): "twitchConfigured" and "twitchLink", the pending code. refresh() uses
 * them to decide which of the four buttons in the shared spot under the Twitch card are visible,
 * and rebuilds the history rows. render() draws the cards from the same values. Every Twitch
 * button only sends an action through ClientAccount.action.
 */
package com.ralvovo.client.menu;

import com.google.gson.JsonObject;
import com.ralvovo.account.Account;
import com.ralvovo.client.ClientAccount;
import com.ralvovo.client.ui.ConfirmDialog;
import com.ralvovo.client.ui.Icon;
import com.ralvovo.client.ui.IconButton;
import com.ralvovo.client.ui.SearchList;
import com.ralvovo.client.ui.Ui;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Twitch linking plus the gem balance, daily streak and gem history.
 *
 * Linking shows a code that the viewer enters on Twitch's activation page, then confirms
 * with Check.
 */
public final class GemsPage extends MenuPage {

    /**
     * Times are shown in the player's own zone. A history entry is formatted like "3 Mar 14:05",
     * day without padding and a 24-hour clock.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter
            .ofPattern("d MMM HH:mm").withZone(ZoneId.systemDefault());

    /* geometry — both cards are the same height */
    private static final int CARD_H = 52;
    /**
     * 6 pixels below the 52-high cards.
     */
    private static final int BTN_Y = 58;   // just below the cards
    /**
     * The history heading is drawn at y + 84 and its list starts at y + 98.
     */
    private static final int TOP_H = 82;   // cards + heading clearance for the history

    /**
     * Row ids are positions in account.history, not ids from the server.
     */
    private SearchList<Integer> history;
    /**
     * Kept outside init() so that a rebuild of the page puts the same search text back.
     */
    private String query = "";
    private IconButton linkBtn, openBtn, pollBtn, unlinkBtn;

    @Override public String title() { return "Twitch & Gems"; }
    @Override public String subtitle() { return "Link Twitch for Bits rewards and track your gems"; }
    @Override public ItemStack icon() { return new ItemStack(Items.DIAMOND); }

    @Override
    protected void init() {
        // The left card gets half of the width after an 8-pixel gap, rounded down, and the right
        // card gets the rest. For w = 301 that is 146 and 147.
        int half = (w - 8) / 2;
        /* The Twitch buttons all share one spot under the Twitch card; refresh() shows the
         * ones that fit the current link state. */
        int bx = x + half + 8, bw = w - half - 8, by = y + BTN_Y;
        linkBtn = add(IconButton.of(bx, by, bw, "Link Twitch", IconButton.Style.PRIMARY,
                () -> ClientAccount.action("twitch.link.start", new JsonObject())));
        /* While a code is pending the same spot offers two buttons instead: open the page and
         * Check. */
        int openW = (bw - 8) / 2;
        // Open page and Check split the spot with an 8-pixel gap. For bw = 147, Open page gets 69
        // and Check gets 70.
        openBtn = add(IconButton.of(bx, by, openW, "Open page", IconButton.Style.PLAIN,
                this::openVerifyUrl).tip("Open twitch.tv/activate in your browser"));
        pollBtn = add(IconButton.of(bx + openW + 8, by, bw - openW - 8, "Check", IconButton.Style.PRIMARY,
                () -> ClientAccount.action("twitch.link.poll", new JsonObject()))
                .tip("After entering the code on Twitch, click Check"));
        // Unlinking always asks first. The confirm carries a price of 0 and runs the twitch.unlink
        // action only when confirmed.
        unlinkBtn = add(IconButton.of(bx, by, bw, "Unlink", IconButton.Style.DANGER, () ->
                screen.confirm(new ConfirmDialog.Ask("Unlink Twitch?",
                        "You will stop earning gems from Bits until you link again. Held cheers stay until you relink.",
                        Icon.of(new ItemStack(Items.BARRIER)), 0, "Unlink", true,
                        () -> ClientAccount.action("twitch.unlink", new JsonObject())))));

        // The selection callback only saves the query, so clicking a row does nothing else.
        history = add(new SearchList<Integer>(font, x, y + TOP_H + 16, w, h - TOP_H - 16,
                "Search history", i -> query = history.query())
                .empty("No gem changes yet."));
        add(history.searchBox());
        history.setQuery(query);
    }

    /** Open the verification page in their browser. Falls back to the public page if the
     *  server didn't send its own. */
    private void openVerifyUrl() {
        String url = "https://www.twitch.tv/activate";
        JsonObject extras = ClientAccount.extras();
        // The server's verifyUrl is used only when it is present and not blank; otherwise the
        // default page is opened.
        if (extras.has("twitchLink")
                && extras.getAsJsonObject("twitchLink").has("verifyUrl")) {
            String v = extras.getAsJsonObject("twitchLink").get("verifyUrl").getAsString();
            if (v != null && !v.isBlank()) url = v;
        }
        openWebLink(url);
    }

    @Override
    public void refresh() {
        Account account = account();
        boolean linked = account != null && account.isTwitchLinked();
        // A code counts as pending whenever the twitchLink key exists, whatever its contents.
        boolean pending = ClientAccount.extras().has("twitchLink");
        boolean configured = ClientAccount.extras().has("twitchConfigured")
                && ClientAccount.extras().get("twitchConfigured").getAsBoolean();

        // When the server is not configured, Link, Open page and Check all stay hidden. Unlink
        // depends only on the account being linked.
        linkBtn.visible = configured && !linked && !pending;
        openBtn.visible = configured && pending;
        pollBtn.visible = configured && pending;
        unlinkBtn.visible = linked;

        List<SearchList.Row<Integer>> rows = new ArrayList<>();
        if (account != null) {
            // Rows keep the order of account.history.
            for (int i = 0; i < account.history.size(); i++) {
                Account.GemEntry e = account.history.get(i);
                // A delta of zero counts as a gain, so it is drawn like a gain and labelled "+0".
                boolean gain = e.delta >= 0;
                rows.add(new SearchList.Row<>(i,
                        new ItemStack(gain ? Items.EMERALD : Items.REDSTONE),
                        e.reason,
                        WHEN.format(Instant.ofEpochMilli(e.time)) + " · balance " + e.balance,
                        (gain ? "+" : "") + e.delta, gain ? 0xFF6BD66B : 0xFFFF6B6B, false));
            }
        }
        history.setRows(rows);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Account account = account();
        // Without an account nothing is drawn, not even the History heading.
        if (account == null) return;

        int half = (w - 8) / 2;

        // ---- balance card -----------------------------------------------------------------
        Ui.panel(g, x, y, half, CARD_H, 0xFF1F2128);
        g.drawString(font, "Balance", x + 8, y + 8, 0xFF9AA0AA, false);
        // Translating before scaling puts the doubled balance at x + 8, y + 22. Popping the pose
        // keeps the scale off the text drawn after it.
        g.pose().pushPose();
        g.pose().translate(x + 8, y + 22, 0);
        g.pose().scale(2f, 2f, 1f);
        g.drawString(font, String.valueOf(account.gems), 0, 0, 0xFF5CE1E6, true);
        g.pose().popPose();

        // Days are counted in UTC. The streak still counts if the bonus was claimed today or
        // yesterday. If lastDailyDay is today - 2, the card shows "0 day streak".
        long today = LocalDate.now(ZoneOffset.UTC).toEpochDay();
        boolean claimed = account.lastDailyDay == today;
        boolean alive = claimed || account.lastDailyDay == today - 1;
        int streak = alive ? account.dailyStreak : 0;
        g.drawString(font, streak + " day streak" + (claimed ? " · claimed" : ""),
                x + 8, y + 40, 0xFFFFC857, false);

        // ---- twitch card ------------------------------------------------------------------
        int cx = x + half + 8, cw = w - half - 8;
        Ui.panel(g, cx, y, cw, CARD_H, 0xFF1F2128);
        g.drawString(font, "Twitch", cx + 8, y + 6, 0xFF9AA0AA, false);

        boolean configured = ClientAccount.extras().has("twitchConfigured")
                && ClientAccount.extras().get("twitchConfigured").getAsBoolean();

        if (!configured) {
            /* Not configured means server-side config, not the client. Say so instead of
             * offering a Link button that can never do anything. */
            g.drawString(font, "Not configured on this server.", cx + 8, y + 22, 0xFF676C76, false);
        } else if (account.isTwitchLinked()) {
            g.drawString(font, account.twitchLogin, cx + 8, y + 20, 0xFF6BD66B, false);
            g.drawString(font, "Linked · Bits earn gems", cx + 8, y + 34, 0xFF9AA0AA, false);
        } else if (ClientAccount.extras().has("twitchLink")) {
            JsonObject link = ClientAccount.extras().getAsJsonObject("twitchLink");
            // A missing userCode leaves the line as just "Code: ".
            String code = link.has("userCode") ? link.get("userCode").getAsString() : "";
            g.drawString(font, "Code: " + code, cx + 8, y + 20, 0xFFFFC857, true);
            g.drawString(font, "Open page → enter code → Check", cx + 8, y + 34, 0xFF9AA0AA, false);
        } else {
            g.drawString(font, "Not linked", cx + 8, y + 20, 0xFF676C76, false);
            /* Fit: keeps a long line inside the card. */
            Ui.fit(g, font, "Link to earn gems from Bits", cx + 8, y + 34, cw - 16, 0xFF9AA0AA);
        }

        Ui.heading(g, font, "History", x, y + TOP_H + 2, w);
    }
}
