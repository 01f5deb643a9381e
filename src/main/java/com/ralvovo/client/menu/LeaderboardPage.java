/*
 * Lists players ranked by gems in a searchable list. Each time the page is built, init() sends a
 * "menu.refresh" action that asks for the leaderboard. refresh() then rebuilds the rows from the
 * "leaderboard" array in ClientAccount.extras(), and leaves the list empty when that key is
 * missing or is not an array.
 */
package com.ralvovo.client.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralvovo.client.ClientAccount;
import com.ralvovo.client.ui.SearchList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Players ranked by gems, as sent by the server. */
public final class LeaderboardPage extends MenuPage {

    private SearchList<Integer> list;
    private String query = "";

    @Override public String title() { return "Leaderboard"; }
    @Override public String subtitle() { return "Who's earning the most gems"; }
    @Override public ItemStack icon() { return new ItemStack(Items.GOLD_INGOT); }

    @Override
    protected void init() {
        // Selecting a row only saves the query, which survives a rebuild of the page.
        list = add(new SearchList<Integer>(font, x, y + 4, w, h - 4, "Search players",
                i -> query = list.query())
                .empty("No rankings yet — earn gems to appear here."));
        add(list.searchBox());
        list.setQuery(query);
        // Ask the server for the board each time the page opens.
        JsonObject args = new JsonObject();
        args.addProperty("include", "leaderboard");
        ClientAccount.action("menu.refresh", args);
    }

    @Override
    public void refresh() {
        List<SearchList.Row<Integer>> rows = new ArrayList<>();
        JsonObject extras = ClientAccount.extras();
        if (extras.has("leaderboard") && extras.get("leaderboard").isJsonArray()) {
            JsonArray board = extras.getAsJsonArray("leaderboard");
            int i = 0;
            for (JsonElement el : board) {
                JsonObject row = el.getAsJsonObject();
                // A row without a rank takes its 1-based position, so the third row with no rank
                // becomes #3.
                int rank = row.has("rank") ? row.get("rank").getAsInt() : i + 1;
                // Missing fields fall back to "?" and 0 gems.
                String name = row.has("name") ? row.get("name").getAsString() : "?";
                long gems = row.has("gems") ? row.get("gems").getAsLong() : 0;
                // The top three get gold, everyone else iron.
                ItemStack icon = rank <= 3 ? new ItemStack(Items.GOLD_INGOT) : new ItemStack(Items.IRON_INGOT);
                // Row ids are positions in the array, counted whether or not a rank was sent.
                rows.add(new SearchList.Row<>(i++, icon, "#" + rank + "  " + name,
                        gems + " gems", String.valueOf(gems), 0xFF5CE1E6, false));
            }
        }
        list.setRows(rows);
    }

    /**
     * The list draws itself, so the page adds nothing of its own.
     */
    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}
}
