/*
 * Lists the viewer pets from the shared panel state's nearby list, shows details of the selected
 * one, and offers two actions on it. refresh rebuilds the rows from PlayerMenuScreen.state() and
 * selects the first row if none is selected. Both refresh and the list's selection callback call
 * refreshButtons, which enables the buttons only while selected() finds a pet. selected() looks
 * the row id up again in the current state on every call, so a pet that has left the state counts
 * as no selection. "Send home" sends its action at once, while "Block owner" sends only after a
 * confirm dialog.
 */
package com.ralvovo.client.menu.player;

import com.ralvovo.account.Species;
import com.ralvovo.client.PlayerMenuScreen;
import com.ralvovo.client.menu.MenuPage;
import com.ralvovo.client.ui.ConfirmDialog;
import com.ralvovo.client.ui.Faces;
import com.ralvovo.client.ui.IconButton;
import com.ralvovo.client.ui.Previews;
import com.ralvovo.client.ui.SearchList;
import com.ralvovo.client.ui.Ui;
import com.ralvovo.network.PlayerPanelState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Viewer pets near you, with actions to send one home or block its owner.
 */
public final class NearbyPetsPage extends MenuPage {

    /**
     * Width of the pet list; init and render both place the detail column 8 px to its right, as dx
     * and dw.
     */
    private static final int LIST_W = 190;

    private SearchList<String> pets;
    private IconButton sendHome, block;
    /**
     * Held on the page rather than in the list so init can reapply it with setQuery to the newly
     * built list.
     */
    private String query = "";

    @Override public String title() { return "Pets near me"; }
    @Override public String subtitle() { return "Viewer pets within 32 blocks of you"; }
    @Override public ItemStack icon() { return new ItemStack(Items.BONE); }

    @Override
    protected void init() {
        // The callback ignores the id it is given, because selected() reads pets.selected()
        // itself; it only saves the search text and updates the buttons.
        pets = add(new SearchList<String>(font, x, y, LIST_W, h, "Search pets", id -> {
            query = pets.query();
            refreshButtons();
        }).empty("No viewer pets near you."));
        add(pets.searchBox());
        pets.setQuery(query);

        int dx = x + LIST_W + 8, dw = w - LIST_W - 8;
        // The two buttons stack in the detail column at y+64 and y+88, below the owner face and
        // distance text drawn by render.
        sendHome = add(IconButton.of(dx, y + 64, dw, "Send home", IconButton.Style.PLAIN, () -> {
            PlayerPanelState.Pet p = selected();
            // The selection is resolved again at click time, so a pet that has gone from the state
            // makes the click do nothing.
            if (p != null) PlayerMenuScreen.act("pet.home", "entity", p.entity);
        }).tip("The pet goes back to its owner. They can bring it out again."));
        block = add(IconButton.of(dx, y + 88, dw, "Block owner", IconButton.Style.DANGER, () -> {
            PlayerPanelState.Pet p = selected();
            if (p == null) return;
            // The dialog's action captures p, so confirming blocks the owner of the pet selected
            // when the button was pressed, even if the list changes first; p.owner must be a UUID
            // string for the face icon.
            screen.confirm(new ConfirmDialog.Ask("Block " + p.ownerName + "?",
                    p.ownerName + " won't be able to play sounds at you, put hats on you, "
                            + "bring pets near you or talk to you.",
                    Faces.icon(UUID.fromString(p.owner)), 0L,
                    "Block", true,
                    () -> PlayerMenuScreen.act("viewer.block", "viewer", p.owner)));
        }));
    }

    @Override
    public void refresh() {
        PlayerPanelState s = PlayerMenuScreen.state();
        List<SearchList.Row<String>> rows = new ArrayList<>();
        // With no state the row list stays empty and the list shows its empty text.
        if (s != null) for (PlayerPanelState.Pet p : s.nearby) {
            Species sp = Species.byId(p.species);
            // The row id is the pet's entity string. For a species whose display name is "Fox" at
            // 11.6 blocks, the detail reads "<owner>'s fox · 12 m"; an unknown species id is shown
            // as it is.
            rows.add(new SearchList.Row<>(p.entity,
                    Previews.headIcon(sp, ""), p.petName,
                    p.ownerName + "'s " + (sp == null ? p.species : sp.displayName.toLowerCase())
                            + " · " + Math.round(p.distance) + " m",
                    p.asleep ? "Asleep" : "", 0xFF9AA0AA, false));
        }
        pets.setRows(rows);
        // Picking a default row means the detail pane shows a pet whenever there is one.
        pets.selectFirstIfNone();
        refreshButtons();
    }

    private void refreshButtons() {
        boolean any = selected() != null;
        sendHome.active = any;
        block.active = any;
    }

    @Nullable
    private PlayerPanelState.Pet selected() {
        PlayerPanelState s = PlayerMenuScreen.state();
        String id = pets.selected();
        if (s == null || id == null) return null;
        // Linear search by entity id; returns null when the pet is no longer nearby.
        for (PlayerPanelState.Pet p : s.nearby) if (p.entity.equals(id)) return p;
        return null;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int dx = x + LIST_W + 8, dw = w - LIST_W - 8;
        PlayerPanelState.Pet p = selected();
        // With nothing selected only a hint is drawn, and the method returns before the footer
        // text.
        if (p == null) {
            Ui.fit(g, font, "Pick a pet on the left.", dx, y + 4, dw, 0xFF9AA0AA);
            return;
        }
        // The 24 px owner face sits at the left, so the name and owner lines start 30 px in.
        Faces.draw(g, UUID.fromString(p.owner), dx, y + 2, 24);
        Ui.fit(g, font, p.petName, dx + 30, y + 3, dw - 30, 0xFFEDEDED);
        Ui.fit(g, font, "Owner: " + p.ownerName, dx + 30, y + 15, dw - 30, 0xFF9AA0AA);
        Ui.fit(g, font, Math.round(p.distance) + " m away" + (p.asleep ? " · asleep" : ""),
                dx, y + 40, dw, 0xFF676C76);
        List<FormattedCharSequence> lines = font.split(
                Component.literal(
                        "Turn off \"Viewer pets can come near me\" in Settings to keep all pets away."), dw);
        // The footer hint is wrapped to the column width and drawn 10 px per line, starting at
        // y+118.
        int ly = y + 118;
        for (var line : lines) { g.drawString(font, line, dx, ly, 0xFF676C76, false); ly += 10; }
    }
}
