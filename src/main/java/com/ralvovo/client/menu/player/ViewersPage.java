/*
 * Shows the viewers from the shared player panel state in a searchable list narrowed by filter
 * chips, with the selected viewer's face, status and two action buttons on the right. init builds
 * the chips, list and buttons, and refresh fills the rows from PlayerMenuScreen.state() and
 * updates the buttons to match. The filter, the typed query and the selected uuid live on the page
 * so they carry over when the layout is rebuilt. Actions are sent with PlayerMenuScreen.act and
 * the viewer id. Blocking first goes through a confirmation dialog, while unblocking doesn't.
 */
package com.ralvovo.client.menu.player;

import com.ralvovo.client.PlayerMenuScreen;
import com.ralvovo.client.menu.MenuPage;
import com.ralvovo.client.ui.ConfirmDialog;
import com.ralvovo.client.ui.Faces;
import com.ralvovo.client.ui.IconButton;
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
 * The player's viewers, filterable and searchable. For the selected one: let them talk into your
 * voice group (or stop that), and block or unblock them. Blocking asks for confirmation first.
 */
public final class ViewersPage extends MenuPage {

    private static final int LIST_W = 170;

    private enum Filter {
        ALL("All"), ONLINE("Online"), TALK("Can talk"), BLOCKED("Blocked");

        final String label;

        Filter(String label) { this.label = label; }
    }

    private Filter filter = Filter.ALL;
    private String query = "";
    /** The viewer shown on the right, by uuid. */
    @Nullable
    private String viewerId;

    private SearchList<String> list;
    private IconButton talk;
    private IconButton block;

    @Override
    public String title() {
        return "Viewers";
    }

    @Override
    public String subtitle() {
        return "Block viewers, or let them talk to your voice group";
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.PLAYER_HEAD);
    }

    @Override
    protected void init() {
        Filter[] all = Filter.values();
        // Chips share the list width with 3 px gaps: (170 - 3 * 3) / 4 = 40 each under integer
        // division, so the row spans 169 px.
        int chip = (LIST_W - (all.length - 1) * 3) / all.length;
        for (int i = 0; i < all.length; i++) {
            Filter f = all[i];
            add(new IconButton(x + i * (chip + 3), y, chip, 16, ItemStack.EMPTY, f.label, IconButton.Style.CHIP,
                    () -> filter == f, () -> {
                        filter = f;
                        // The typed search is copied out before goTo(this), so the next init can
                        // put it back into the new list through setQuery.
                        query = list.query();
                        screen.goTo(this);
                    }));
        }

        // Picking a row stores its uuid and relabels the buttons at once, without waiting for the
        // next refresh.
        SearchList<String> viewers = new SearchList<>(font, x, y + 20, LIST_W, h - 20, "Search viewers", id -> {
            viewerId = id;
            query = list.query();
            refreshButtons();
        });
        // The empty-list message follows the active filter, so an empty Blocked view doesn't read
        // as having no viewers at all.
        String empty = switch (filter) {
            case ONLINE -> "No viewers online.";
            case TALK -> "Nobody can talk yet.";
            case BLOCKED -> "You haven't blocked anyone.";
            default -> "No viewers yet.";
        };
        list = add(viewers.empty(empty));
        add(list.searchBox());
        list.setQuery(query);

        // The right column starts 8 px past the list and takes the rest of the page width. render
        // uses the same numbers.
        int bx = x + LIST_W + 8;
        int bw = w - LIST_W - 8;
        // The buttons sit at y + 52 and y + 76, below the face, name and status drawn in render
        // and above its explanation text at y + 104.
        talk = add(IconButton.of(bx, y + 52, bw, "Let talk", IconButton.Style.PLAIN, this::toggleTalk)
                .tip("They can talk into whichever voice group you're in, with push-to-talk."));
        block = add(IconButton.of(bx, y + 76, bw, "Block", IconButton.Style.DANGER, this::toggleBlock));
    }

    @Override
    public void refresh() {
        PlayerPanelState s = PlayerMenuScreen.state();
        List<SearchList.Row<String>> rows = new ArrayList<>();
        if (s != null) {
            for (PlayerPanelState.Viewer v : s.viewers) {
                // A viewer is shown only if it has the flag the filter asks for, and ALL shows
                // everyone.
                boolean show = switch (filter) {
                    case ONLINE -> v.online;
                    case TALK -> v.invited;
                    case BLOCKED -> v.blocked;
                    default -> true;
                };
                if (!show) continue;
                // The right-hand label takes Blocked first, then Talking, then Can talk, and is
                // empty otherwise.
                String right = v.blocked ? "Blocked" : v.talking ? "Talking" : v.invited ? "Can talk" : "";
                int rightColor = v.blocked ? 0xFFFF6B6B : v.talking ? 0xFF6BD66B : 0xFFFFC857;
                // UUID.fromString throws if an id isn't a valid uuid. The last flag is true only
                // for offline viewers who aren't blocked.
                rows.add(new SearchList.Row<>(v.id, Faces.icon(UUID.fromString(v.id)), v.name,
                        status(v), right, rightColor, !v.online && !v.blocked));
            }
        }
        list.setRows(rows);
        // Keeps the same viewer selected across refreshes. If they were filtered out or are gone,
        // the first row is taken instead, and viewerId ends up as whatever the list holds, which
        // can be null when it is empty.
        list.select(viewerId);
        list.selectFirstIfNone();
        viewerId = list.selected();
        refreshButtons();
    }

    /** Where they are: offline, listening to your group, listening to someone else's, or just online. */
    private static String status(PlayerPanelState.Viewer v) {
        // Offline wins over any listening data. An empty listeningTo means online but not
        // listening to anyone.
        if (!v.online) return "Offline";
        if (v.listening) return "Listening to your group";
        return v.listeningTo.isEmpty() ? "Online" : "Listening to " + v.listeningTo;
    }

    private void refreshButtons() {
        PlayerPanelState.Viewer v = selected();
        block.active = v != null;
        // A blocked viewer can't be invited to talk, so the talk button stays off until they are
        // unblocked.
        talk.active = v != null && !v.blocked;
        block.setMessage(Component.literal(v != null && v.blocked ? "Unblock" : "Block"));
        talk.setMessage(Component.literal(v != null && v.invited ? "Stop letting talk" : "Let talk"));
    }

    private void toggleBlock() {
        PlayerPanelState.Viewer v = selected();
        if (v == null) return;
        // Unblocking happens at once, with no dialog.
        if (v.blocked) {
            PlayerMenuScreen.act("viewer.unblock", "viewer", v.id);
            return;
        }
        // Price 0 keeps the cost rows off the dialog, and true gives it the danger-styled confirm
        // button. The block is only sent if the player confirms.
        screen.confirm(new ConfirmDialog.Ask("Block " + v.name + "?",
                v.name + " won't be able to play sounds at you, put hats on you, bring pets near you or "
                        + "talk to you. You can unblock them here any time.", Faces.icon(UUID.fromString(v.id)),
                0, "Block", true,
                () -> PlayerMenuScreen.act("viewer.block", "viewer", v.id)));
    }

    private void toggleTalk() {
        PlayerPanelState.Viewer v = selected();
        // The same button invites or removes, depending on whether the viewer is invited now.
        if (v != null) PlayerMenuScreen.act(v.invited ? "voice.kick" : "voice.invite", "viewer", v.id);
    }

    @Nullable
    private PlayerPanelState.Viewer selected() {
        PlayerPanelState s = PlayerMenuScreen.state();
        if (s == null || viewerId == null) return null;
        for (PlayerPanelState.Viewer v : s.viewers) if (v.id.equals(viewerId)) return v;
        return null;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int bx = x + LIST_W + 8;
        int bw = w - LIST_W - 8;
        PlayerPanelState.Viewer v = selected();
        if (v == null) {
            Ui.fit(g, font, "Pick a viewer on the left.", bx, y + 4, bw, 0xFF9AA0AA);
            return;
        }
        Faces.draw(g, UUID.fromString(v.id), bx, y, 32);
        Ui.fit(g, font, v.name, bx + 38, y + 4, bw - 38, 0xFFEDEDED);
        Ui.fit(g, font, status(v), bx + 38, y + 16, bw - 38, v.online ? 0xFF6BD66B : 0xFF676C76);

        String what = v.blocked
                ? "Blocked: they can't play sounds at you, put hats on you, bring pets near you or talk to you."
                : v.invited
                ? "They can talk into whichever voice group you're in."
                : "Blocking stops them playing sounds at you, putting hats on you, bringing pets near you "
                        + "and talking to you.";
        // The explanation is wrapped to the column width and drawn one line every 10 px.
        int ty = y + 104;
        for (FormattedCharSequence line : font.split(Component.literal(what), bw)) {
            g.drawString(font, line, bx, ty, 0xFF676C76, false);
            ty += 10;
        }
    }
}
