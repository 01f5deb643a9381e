/*
 * A staff-only hub page with Accounts, Gems, Events and Staff tabs for viewing viewer accounts and
 * changing their gems, Twitch link and staff role. init builds the tab chips and the active tab's
 * widgets, then sends a "mod.search" action; refresh rebuilds every list that exists from
 * ClientAccount.extras(), and render draws summary lines over the Gems and Staff tabs. Switching
 * tabs or picking an account changes fields and then calls screen.goTo(this), so tab, selection,
 * search text and form text live in fields that outlast the widgets. Gem changes, unlinking and
 * role changes each open a confirm dialog before their action is sent.
 */
package com.ralvovo.client.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralvovo.client.ClientAccount;
import com.ralvovo.client.ui.ConfirmDialog;
import com.ralvovo.client.ui.Icon;
import com.ralvovo.client.ui.IconButton;
import com.ralvovo.client.ui.SearchList;
import com.ralvovo.client.ui.Ui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ModToolsPage extends MenuPage {
    /**
     * Formats history entry times, given as epoch milliseconds, as day of month, short month name
     * and 24-hour time in the machine's default zone.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("d MMM HH:mm")
            .withZone(ZoneId.systemDefault());

    private enum Tab {ACCOUNTS, GEMS, EVENTS, STAFF}

    /**
     * Kept across rebuilds, so goTo(this) reopens the page on the same tab.
     */
    private Tab tab = Tab.ACCOUNTS;
    /**
     * Last Accounts search text; restored into the list on rebuild and sent as the search query
     * when no account is selected.
     */
    private String query = "";

    // Persist selection across page re-inits.
    private String selectedUuid = "";
    /**
     * Empty means nothing is selected: gems, unlink and setStaff return early, initGems and
     * initStaff build nothing, and render shows a placeholder.
     */
    private String selectedName = "";
    /**
     * The two form texts are mirrored from their edit boxes by responders, so typed values survive
     * a rebuild.
     */
    private String amountText = "100";
    private String reasonText = "";

    /**
     * Widget fields stay null until the tab that builds them has been initialised; refresh fills
     * only the lists that are non-null.
     */
    @Nullable
    private EditBox amount;
    @Nullable
    private EditBox reason;
    @Nullable
    private SearchList<String> accounts;
    @Nullable
    private SearchList<Integer> history;
    @Nullable
    private SearchList<Integer> events;
    /**
     * Raw history objects in the order shown; history row ids are indexes into this list, which
     * onHistoryClick resolves.
     */
    private final List<JsonObject> historyEntries = new ArrayList<>();

    @Override
    public String title() {
        return "Mod Tools";
    }

    @Override
    public String subtitle() {
        return switch (tab) {
            case ACCOUNTS -> "Pick a viewer account";
            case GEMS -> selectedName.isEmpty() ? "Select an account first" : selectedName + " · gems & history";
            case EVENTS -> "Failed / held / rejected Bits events";
            case STAFF -> "Staff roles and Twitch channel auth";
        };
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.COMMAND_BLOCK);
    }

    @Override
    public boolean visible() {
        // The rail shows the page only to staff accounts.
        return ClientAccount.isStaff();
    }

    @Override
    protected void init() {
        List<Tab> tabs = new ArrayList<>(List.of(Tab.ACCOUNTS, Tab.GEMS, Tab.EVENTS));
        // Only the "admin" role gets the Staff tab, and a saved Staff tab falls back to Accounts
        // once the role is no longer admin.
        if ("admin".equals(ClientAccount.staffRole())) tabs.add(Tab.STAFF);
        if (tab == Tab.STAFF && !"admin".equals(ClientAccount.staffRole())) tab = Tab.ACCOUNTS;
        // Splits the width among the chips with 3-pixel gaps; with w=300 and four tabs, (300-9)/4
        // = 72, so chips start at x, x+75, x+150 and x+225.
        int chipW = (w - (tabs.size() - 1) * 3) / tabs.size();
        for (int i = 0; i < tabs.size(); i++) {
            Tab t = tabs.get(i);
            String label = switch (t) {
                case ACCOUNTS -> "Accounts";
                case GEMS -> "Gems";
                case EVENTS -> "Events";
                case STAFF -> "Staff";
            };
            add(new IconButton(x + i * (chipW + 3), y, chipW, 18, ItemStack.EMPTY, label,
                    IconButton.Style.CHIP, () -> tab == t, () -> {
                tab = t;
                screen.goTo(this);
            }));
        }
        // The body starts below the 18-pixel chip row plus a 6-pixel gap.
        int bodyY = y + 24;
        int bodyH = h - 24;
        switch (tab) {
            case ACCOUNTS -> initAccounts(bodyY, bodyH);
            case GEMS -> initGems(bodyY, bodyH);
            case EVENTS -> initEvents(bodyY, bodyH);
            case STAFF -> initStaff(bodyY, bodyH);
        }
        // The search asks for mod and leaderboard data plus problem events, filtered by the
        // selected name when there is one, else by the search text; refresh reads the results from
        // ClientAccount.extras().
        JsonObject args = new JsonObject();
        args.addProperty("include", "mod,leaderboard");
        args.addProperty("events", "problems");
        if (!selectedName.isEmpty()) args.addProperty("query", selectedName);
        else if (!query.isEmpty()) args.addProperty("query", query);
        ClientAccount.action("mod.search", args);
    }

    private void initAccounts(int bodyY, int bodyH) {
        // Picking a row saves the search text, selects the account and opens the Gems tab.
        // selectAccount may then replace the query with the resolved name.
        accounts = add(new SearchList<String>(font, x, bodyY, w, bodyH, "Search MC or Twitch name", id -> {
            query = accounts.query();
            selectAccount(id);
            tab = Tab.GEMS;
            screen.goTo(this);
        }).empty("No viewer accounts yet — they appear after joining the viewer."));
        add(accounts.searchBox());
        // Restores the saved filter into the rebuilt list.
        accounts.setQuery(query);
    }

    private void initGems(int bodyY, int bodyH) {
        if (selectedName.isEmpty()) return;
        // The form sits 14 pixels down to leave room for the summary line that render draws at
        // bodyY.
        int formY = bodyY + 14;
        amount = add(new EditBox(font, x, formY, 60, 18, Component.literal("Amount")));
        amount.setMaxLength(12);
        amount.setValue(amountText);
        amount.setHint(Component.literal("Amount"));
        amount.setResponder(v -> amountText = v);
        reason = add(new EditBox(font, x + 64, formY, w - 64, 18, Component.literal("Reason")));
        reason.setMaxLength(80);
        reason.setValue(reasonText);
        reason.setHint(Component.literal("Reason (required)"));
        reason.setResponder(v -> reasonText = v);
        int btnY = formY + 22;
        // Four buttons with 4-pixel gaps; with w=300, bw=72 and the buttons start at x, x+76,
        // x+152 and x+228.
        int bw = (w - 12) / 4;
        add(IconButton.of(x, btnY, bw, "Give", IconButton.Style.PRIMARY, () -> gems("give")));
        add(IconButton.of(x + bw + 4, btnY, bw, "Take", IconButton.Style.PLAIN, () -> gems("take")));
        add(IconButton.of(x + 2 * (bw + 4), btnY, bw, "Set", IconButton.Style.PLAIN, () -> gems("set")));
        add(IconButton.of(x + 3 * (bw + 4), btnY, bw, "Unlink", IconButton.Style.DANGER, this::unlink));
        // The list starts at bodyY+70, leaving room for the hint render draws at bodyY+58, and
        // fills the rest of the body but is never shorter than 40 pixels.
        int listY = btnY + 34;
        history = add(new SearchList<>(font, x, listY, w, Math.max(40, (bodyY + bodyH) - listY), null, this::onHistoryClick)
                .empty("No transactions yet. Click a row to refund or take it back."));
    }

    private void initEvents(int bodyY, int bodyH) {
        // The click handler does nothing; event rows are display only.
        events = add(new SearchList<Integer>(font, x, bodyY, w, bodyH, "Search events", i -> {
        }).empty("No Twitch reward issues recorded."));
        add(events.searchBox());
    }

    private void initStaff(int bodyY, int bodyH) {
        if (selectedName.isEmpty()) return;
        // Four role chips with 5-pixel gaps, each sending its role through setStaff after
        // confirmation.
        int rw = (w - 15) / 4;
        add(IconButton.of(x, bodyY, rw, "Streamer", IconButton.Style.CHIP, () -> setStaff("streamer"))
                .tip("Whitelist tools only"));
        add(IconButton.of(x + rw + 5, bodyY, rw, "Mod", IconButton.Style.CHIP, () -> setStaff("mod")));
        add(IconButton.of(x + 2 * (rw + 5), bodyY, rw, "Admin", IconButton.Style.CHIP, () -> setStaff("admin")));
        add(IconButton.of(x + 3 * (rw + 5), bodyY, rw, "None", IconButton.Style.PLAIN, () -> setStaff("none")));
        // Starts channel authorisation with empty arguments and no confirm dialog; it does not
        // depend on the selected account.
        add(IconButton.of(x, bodyY + 28, 140, "Auth Twitch", IconButton.Style.PRIMARY,
                () -> ClientAccount.action("twitch.streamer.start", new JsonObject()))
                .tip("Device-code authorize an approved channel for Bits EventSub"));
    }

    /**
     * Resolves the display name for a uuid, first from the "modAccounts" list, then from
     * "modTarget". If neither matches, selectedUuid is kept but selectedName stays empty, so the
     * page acts as if nothing were selected; a null uuid clears both.
     */
    private void selectAccount(String uuid) {
        selectedUuid = uuid == null ? "" : uuid;
        selectedName = "";
        JsonObject extras = ClientAccount.extras();
        if (extras.has("modAccounts") && extras.get("modAccounts").isJsonArray()) {
            for (var el : extras.getAsJsonArray("modAccounts")) {
                JsonObject row = el.getAsJsonObject();
                if (uuid != null && uuid.equals(row.has("uuid") ? row.get("uuid").getAsString() : "")) {
                    selectedName = row.has("name") ? row.get("name").getAsString() : "";
                    query = selectedName;
                    break;
                }
            }
        }
        if (selectedName.isEmpty() && extras.has("modTarget")) {
            JsonObject t = extras.getAsJsonObject("modTarget");
            if (uuid != null && uuid.equals(t.has("uuid") ? t.get("uuid").getAsString() : "")) {
                selectedName = t.has("name") ? t.get("name").getAsString() : "";
                query = selectedName;
            }
        }
    }

    private void onHistoryClick(Integer index) {
        // Ignores indexes outside historyEntries and zero deltas, which have nothing to reverse.
        if (index == null || index < 0 || index >= historyEntries.size()) return;
        JsonObject e = historyEntries.get(index);
        long delta = e.get("delta").getAsLong();
        String original = e.has("reason") ? e.get("reason").getAsString() : "";
        if (delta == 0) return;
        // Negative delta = gems were spent → refund. Positive = viewer earned → take back.
        boolean refund = delta < 0;
        // For a delta of -250 with reason "Shop", this is a refund: mode "give", amount 250,
        // reason "Refund: Shop".
        long amount = Math.abs(delta);
        String mode = refund ? "give" : "take";
        String label = refund ? "Refund" : "Take back";
        String why = (refund ? "Refund: " : "Reverse: ") + original;
        // Cut to 80 characters, the same limit as the reason box.
        if (why.length() > 80) why = why.substring(0, 80);
        final String finalWhy = why;
        screen.confirm(new ConfirmDialog.Ask(
                label + " " + amount + " gems?",
                label + " " + amount + " for " + selectedName + "\n" + finalWhy,
                Icon.of(new ItemStack(refund ? Items.EMERALD : Items.REDSTONE)),
                0L, label, true, () -> {
            // Copies the amount and reason into the form texts so a rebuilt Gems form shows what
            // was sent.
            amountText = String.valueOf(amount);
            reasonText = finalWhy;
            JsonObject args = new JsonObject();
            args.addProperty("mode", mode);
            args.addProperty("amount", amount);
            args.addProperty("reason", finalWhy);
            args.addProperty("name", selectedName);
            // The name is always sent; the uuid goes as "target" only when known.
            if (!selectedUuid.isEmpty()) args.addProperty("target", selectedUuid);
            ClientAccount.action("mod.gems", args);
        }));
    }

    private void setStaff(String role) {
        if (selectedName.isEmpty()) return;
        screen.confirm(new ConfirmDialog.Ask("Set staff role", "Set " + selectedName + " to " + role + "?",
                Icon.of(new ItemStack(Items.COMMAND_BLOCK)), 0L, "Confirm", () -> {
            JsonObject args = new JsonObject();
            args.addProperty("role", role);
            args.addProperty("name", selectedName);
            if (!selectedUuid.isEmpty()) args.addProperty("target", selectedUuid);
            ClientAccount.action("mod.staff", args);
        }));
    }

    private void gems(String mode) {
        // Reads the boxes when they exist; otherwise the saved texts are used. An unparsable
        // amount, a blank reason or no selection ends the call with no dialog.
        if (amount != null) amountText = amount.getValue().trim();
        if (reason != null) reasonText = reason.getValue().trim();
        long amt;
        try {
            amt = Long.parseLong(amountText);
        } catch (NumberFormatException e) {
            return;
        }
        if (reasonText.isEmpty() || selectedName.isEmpty()) return;
        // Capitalises the mode for the title, so "give" becomes "Give gems".
        screen.confirm(new ConfirmDialog.Ask(mode.substring(0, 1).toUpperCase(Locale.ROOT) + mode.substring(1) + " gems",
                mode + " " + amt + " for " + selectedName + "\nReason: " + reasonText,
                Icon.of(new ItemStack(Items.DIAMOND)), 0L, "Confirm", true, () -> {
            JsonObject args = new JsonObject();
            args.addProperty("mode", mode);
            args.addProperty("amount", amt);
            args.addProperty("reason", reasonText);
            args.addProperty("name", selectedName);
            if (!selectedUuid.isEmpty()) args.addProperty("target", selectedUuid);
            ClientAccount.action("mod.gems", args);
        }));
    }

    private void unlink() {
        // Unlinking needs a selected name, and the request is sent only after the dialog confirms.
        if (selectedName.isEmpty()) return;
        screen.confirm(new ConfirmDialog.Ask("Unlink Twitch?", "Unlink Twitch from " + selectedName + "?",
                Icon.of(new ItemStack(Items.BARRIER)), 0L, "Unlink", true, () -> {
            JsonObject args = new JsonObject();
            args.addProperty("name", selectedName);
            if (!selectedUuid.isEmpty()) args.addProperty("target", selectedUuid);
            ClientAccount.action("mod.unlink", args);
        }));
    }

    @Override
    public void refresh() {
        // Rebuilds each non-null list from the latest extras, so it can run after any server
        // update without rebuilding widgets.
        JsonObject extras = ClientAccount.extras();
        if (accounts != null) {
            List<SearchList.Row<String>> rows = new ArrayList<>();
            if (extras.has("modAccounts") && extras.get("modAccounts").isJsonArray()) {
                for (var el : extras.getAsJsonArray("modAccounts")) {
                    JsonObject row = el.getAsJsonObject();
                    // Each account row uses the uuid as its id, the name as its title, the Twitch
                    // login or "not linked" as its subtitle and the gem count as its right-hand
                    // text.
                    String uuid = row.has("uuid") ? row.get("uuid").getAsString() : "";
                    String name = row.has("name") ? row.get("name").getAsString() : "";
                    long gems = row.has("gems") ? row.get("gems").getAsLong() : 0L;
                    String twitch = row.has("twitchLogin") ? row.get("twitchLogin").getAsString() : "";
                    boolean linked = row.has("linked") && row.get("linked").getAsBoolean();
                    String sub = linked ? "Twitch " + twitch : "Twitch not linked";
                    rows.add(new SearchList.Row<>(uuid, new ItemStack(Items.PLAYER_HEAD), name,
                            sub, gems + " gems", 0xFF5CE1E6, false));
                }
            }
            accounts.setRows(rows);
            // Re-selects the saved account in the new rows.
            if (!selectedUuid.isEmpty()) accounts.select(selectedUuid);
        }
        if (history != null) {
            historyEntries.clear();
            List<SearchList.Row<Integer>> histRows = new ArrayList<>();
            if (extras.has("modTarget")) {
                JsonObject t = extras.getAsJsonObject("modTarget");
                // Fills the selection from "modTarget" only where it is still empty, so a chosen
                // account is not overwritten.
                if (selectedUuid.isEmpty() && t.has("uuid")) selectedUuid = t.get("uuid").getAsString();
                if (selectedName.isEmpty() && t.has("name")) selectedName = t.get("name").getAsString();
                if (t.has("history") && t.get("history").isJsonArray()) {
                    int i = 0;
                    for (var el : t.getAsJsonArray("history")) {
                        JsonObject e = el.getAsJsonObject();
                        historyEntries.add(e);
                        long delta = e.get("delta").getAsLong();
                        // A delta of zero or more counts as a gain: 50 shows green as "+50" with
                        // "click to take back", while -20 shows red as "-20" with "click to
                        // refund".
                        boolean gain = delta >= 0;
                        String action = gain ? "Take back" : "Refund";
                        // Row ids count up from 0 in step with historyEntries.add, which keeps the
                        // indexes aligned.
                        histRows.add(new SearchList.Row<>(i++, new ItemStack(gain ? Items.EMERALD : Items.REDSTONE),
                                e.get("reason").getAsString(),
                                WHEN.format(Instant.ofEpochMilli(e.get("time").getAsLong()))
                                        + " · bal " + e.get("balance").getAsLong() + " · click to "
                                        + action.toLowerCase(Locale.ROOT),
                                (gain ? "+" : "") + delta, gain ? 0xFF6BD66B : 0xFFFF6B6B, false));
                    }
                }
            }
            history.setRows(histRows);
        }
        if (events != null) {
            List<SearchList.Row<Integer>> eventRows = new ArrayList<>();
            if (extras.has("twitchEvents")) {
                // Every event shows as a red row: outcome and channel in the title, the detail
                // plus the bits count when positive below it, and the outcome again on the right.
                JsonArray arr = extras.getAsJsonArray("twitchEvents");
                int i = 0;
                for (var el : arr) {
                    JsonObject e = el.getAsJsonObject();
                    String outcome = e.has("outcome") ? e.get("outcome").getAsString() : "";
                    String detail = e.has("detail") ? e.get("detail").getAsString() : "";
                    String channel = e.has("channel") ? e.get("channel").getAsString() : "";
                    long bits = e.has("bits") ? e.get("bits").getAsLong() : 0L;
                    eventRows.add(new SearchList.Row<>(i++, new ItemStack(Items.REDSTONE),
                            outcome + (channel.isEmpty() ? "" : " · " + channel),
                            detail + (bits > 0 ? " · " + bits + " bits" : ""), outcome, 0xFFFF6B6B, false));
                }
            }
            events.setRows(eventRows);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int bodyY = y + 24;
        // The Gems summary comes from "modTarget" when present, else just the selected name, and
        // is fitted to the page width.
        if (tab == Tab.GEMS) {
            if (selectedName.isEmpty()) {
                g.drawString(font, "Pick someone on the Accounts tab first.", x, bodyY, 0xFF676C76, false);
            } else {
                JsonObject extras = ClientAccount.extras();
                String line = selectedName;
                if (extras.has("modTarget")) {
                    JsonObject t = extras.getAsJsonObject("modTarget");
                    line = t.get("name").getAsString() + " · " + t.get("gems").getAsLong() + " gems · Twitch "
                            + (t.get("linked").getAsBoolean() ? t.get("twitchLogin").getAsString() : "not linked");
                }
                Ui.fit(g, font, line, x, bodyY, w, 0xFFEDEDED);
                g.drawString(font, "Click a transaction to refund or take it back", x, bodyY + 58, 0xFF9AA0AA, false);
            }
        } else if (tab == Tab.STAFF) {
            if (selectedName.isEmpty()) {
                g.drawString(font, "Pick someone on the Accounts tab first.", x, bodyY, 0xFF676C76, false);
            } else {
                // The Staff tab shows the target's role from "modTargetStaffRole", or "no staff
                // role" when it is absent, below the Auth Twitch button.
                String staff = ClientAccount.extras().has("modTargetStaffRole")
                        ? ClientAccount.extras().get("modTargetStaffRole").getAsString() : "";
                g.drawString(font, selectedName + (staff.isEmpty() ? " · no staff role" : " · staff " + staff),
                        x, bodyY + 52, 0xFFEDEDED, false);
            }
        }
    }
}
