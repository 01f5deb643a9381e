/*
 * Shows voice groups in a searchable list on the left and, on the right, either a form for
 * creating a group or the selected group's detail, depending on creating. Switching layouts calls
 * screen.goTo(this), after which init builds only the current layout's widgets. For that reason
 * the search text, selections and drafts live in fields, and each switch saves the query first.
 * refresh rebuilds the group rows from PlayerMenuScreen.state(), settles which group is selected,
 * and calls refreshDetail. refreshDetail sets the enabled state, visibility and labels of the
 * detail widgets and rebuilds the listener rows. The actions send voice.* and viewer.block
 * requests through PlayerMenuScreen.act and change no panel state locally.
 */
package com.ralvovo.client.menu.player;

import com.google.gson.JsonObject;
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Voice groups, and who is listening on the viewer server.
 *
 * The page has two layouts: a form for creating a group, and the detail of the
 * selected group with its listening viewers.
 */
public final class PlayerVoicePage extends MenuPage {

    /**
     * LIST_W is the width of the left column; FACE is the size in pixels of each player face in
     * the detail row.
     */
    private static final int LIST_W = 140, FACE = 14;

    // Kept across page rebuilds so the search text survives them.
    private String query = "";
    /**
     * Chooses which layout init builds, and which branch refreshDetail and render take.
     */
    private boolean creating;
    @Nullable private String groupId;       // selected group
    private boolean awaitingJoin;           // a group was created; select it once the server reports it joined
    @Nullable private String listenerId;    // selected viewer
    /**
     * One of "normal", "open" or "isolated", sent as the group type on create; it is kept across
     * rebuilds like the drafts.
     */
    private String newType = "normal";
    // The page is rebuilt when switching modes, so what the player has typed
    // lives here instead of in the widgets.
    private String draftName = "", draftPassword = "";

    /**
     * Rebuilt by every init, so anything read from it has to be saved before screen.goTo(this).
     */
    private SearchList<String> groups;
    @Nullable private IconButton joinLeave;
    @Nullable private EditBox joinPassword;
    @Nullable private SearchList<String> listeners;
    @Nullable private IconButton talk, block, mute;
    @Nullable private EditBox nameBox, passwordBox;
    @Nullable private IconButton create;

    /**
     * Detail column geometry, set in init and read by render, so render depends on init having
     * run.
     */
    private int dx, dw;

    @Override public String title() { return "Voice"; }
    @Override public String subtitle() { return "Voice groups, and who's listening on the viewer server"; }
    @Override public ItemStack icon() { return new ItemStack(Items.NOTE_BLOCK); }

    @Override
    protected void init() {
        // Shown in the PRIMARY style while the create form is open. The click saves the query
        // before the rebuild replaces the list.
        add(IconButton.of(x, y, LIST_W, "+ New group",
                creating ? IconButton.Style.PRIMARY : IconButton.Style.PLAIN,
                () -> { query = groups.query(); creating = true; screen.goTo(this); }));
        // Picking a group while creating leaves the form and rebuilds into the detail layout;
        // otherwise only the detail widgets are updated.
        groups = add(new SearchList<String>(font, x, y + 24, LIST_W, h - 24, "Search groups",
                id -> { query = groups.query(); groupId = id; if (creating) { creating = false; screen.goTo(this); } else refreshDetail(); })
                .empty("No voice groups yet."));
        add(groups.searchBox());
        groups.setQuery(query);

        dx = x + LIST_W + 8;
        dw = w - LIST_W - 8;

        // Only the current layout's widgets exist; the others stay null.
        joinLeave = null; joinPassword = null; listeners = null;
        talk = null; block = null; mute = null; nameBox = null; passwordBox = null; create = null;

        // Widgets of the other layout were nulled just above, so every later use checks for null.
        if (creating) initCreate(); else initGroup();
    }

    // ------------------------------------------------------------- create mode

    private void initCreate() {
        // The name box sits at y+15, below the "New voice group" title that render draws at y+3.
        nameBox = add(new EditBox(font, dx + 1, y + 15, dw - 2, 18, Component.literal("Group name")));
        nameBox.setMaxLength(24);
        nameBox.setHint(Component.literal("Group name").withStyle(s -> s.withColor(0xFF676C76)));
        // Default the name to the player's own.
        if (draftName.isEmpty() && Minecraft.getInstance().player != null) {
            // This fills only an empty draft, so a name cleared by the player is refilled with the
            // default on the next rebuild.
            draftName = Minecraft.getInstance()
                    .player.getGameProfile().getName() + "'s group";
        }
        nameBox.setValue(draftName);
        // refreshDetail runs on each keystroke so the Create button follows whether the name is
        // blank.
        nameBox.setResponder(v -> { draftName = v; refreshDetail(); });

        String[] types = { "normal", "open", "isolated" };
        // Three chips with two 3 px gaps fill the column; for dw = 150, chipW is 48 and the chips
        // start at dx, dx+51 and dx+102.
        int chipW = (dw - 6) / 3;
        for (int i = 0; i < types.length; i++) {
            String t = types[i];
            // Each chip captures its own t, so its highlight predicate and click both refer to
            // that one type.
            add(new IconButton(dx + i * (chipW + 3), y + 39, chipW, 16, ItemStack.EMPTY,
                    typeLabel(t), IconButton.Style.CHIP, () -> newType.equals(t), () -> newType = t));
        }

        // The password box sits at y+85, below the type help text that render wraps from y+59.
        passwordBox = add(new EditBox(font, dx + 1, y + 85, dw - 2, 18, Component.literal("Password")));
        passwordBox.setMaxLength(32);
        passwordBox.setHint(Component.literal("Password (optional)").withStyle(s -> s.withColor(0xFF676C76)));
        passwordBox.setValue(draftPassword);
        passwordBox.setResponder(v -> draftPassword = v);

        create = add(IconButton.of(dx, y + 109, dw, "Create and join", IconButton.Style.PRIMARY, () -> {
            JsonObject p = new JsonObject();
            // The drafts match the boxes because the boxes' responders copy every edit into them.
            p.addProperty("name", draftName);
            p.addProperty("type", newType);
            p.addProperty("password", draftPassword);
            PlayerMenuScreen.act("voice.create", p);
            // The password draft is cleared and the selection reset so the refresh after the
            // server reports the join picks up that group; the name draft stays.
            creating = false;
            draftPassword = "";
            groupId = null;
            // Consumed by refresh, which then adopts myGroup as the selection once the state
            // reports one.
            awaitingJoin = true;
            query = groups.query();
            screen.goTo(this);
        }));
    }

    /**
     * Any value other than "open" or "isolated" is labelled Normal; typeHelp uses the same
     * fallback.
     */
    private static String typeLabel(String type) {
        return switch (type) {
            case "open" -> "Open";
            case "isolated" -> "Isolated";
            default -> "Normal";
        };
    }

    private static String typeHelp(String type) {
        return switch (type) {
            case "open" -> "Members hear each other anywhere, and people nearby hear them too.";
            case "isolated" -> "Members only hear each other — nobody nearby.";
            default -> "Members hear each other from anywhere.";
        };
    }

    // ----------------------------------------------------------- group detail

    private void initGroup() {
        // Right-aligned and 58 px wide. Its label and visibility are set by refreshDetail, and it
        // calls joinOrLeave.
        joinLeave = add(IconButton.of(dx + dw - 58, y, 58, "Join", IconButton.Style.PRIMARY, this::joinOrLeave));
        joinPassword = add(new EditBox(font, dx + 1, y + 27, dw - 2, 16, Component.literal("Password")));
        joinPassword.setMaxLength(32);
        joinPassword.setHint(Component.literal("Password").withStyle(s -> s.withColor(0xFF676C76)));
        // Hidden at first; refreshDetail shows it only for a password that can be checked.
        joinPassword.visible = false;

        // Viewers listening.
        listeners = add(new SearchList<String>(font, dx, y + 94, dw, h - 94 - 24, null,
                id -> { listenerId = id; refreshDetail(); }));

        // Actions on the selected listener, below the list they act on.
        int third = (dw - 6) / 3;
        // The three buttons share the bottom 20 px like the chips, and Mute takes the remaining
        // width; for dw = 151, third is 48 and Mute is 49 wide.
        talk = add(IconButton.of(dx, y + h - 20, third, "Let talk", IconButton.Style.PLAIN, this::toggleTalk)
                .tip("They can talk into your group with push-to-talk"));
        block = add(IconButton.of(dx + third + 3, y + h - 20, third, "Block", IconButton.Style.DANGER, this::blockListener));
        mute = add(IconButton.of(dx + 2 * (third + 3), y + h - 20, dw - 2 * (third + 3), "Mute all",
                IconButton.Style.PLAIN, () -> PlayerMenuScreen.act("voice.mute", new JsonObject()))
                .tip("Silence every viewer you've let talk, for everyone in your group"));
    }

    // ----------------------------------------------------------------- refresh

    @Override
    public void refresh() {
        PlayerPanelState s = PlayerMenuScreen.state();
        List<SearchList.Row<String>> rows = new ArrayList<>();
        // A joined group shows a jukebox, a green "You" tag and a detail line such as "1 player ·
        // 2 listening"; the listening part is left out when no viewers are listening.
        if (s != null) for (PlayerPanelState.Group g : s.groups) {
            rows.add(new SearchList.Row<>(g.id, new ItemStack(g.joined ? Items.JUKEBOX : Items.NOTE_BLOCK),
                    g.name,
                    g.players.size() + (g.players.size() == 1 ? " player" : " players")
                            + (g.viewers.isEmpty() ? "" : " · " + g.viewers.size() + " listening"),
                    g.joined ? "You" : (g.password ? "Password" : ""), g.joined ? 0xFF6BD66B : 0xFFFFC857, false));
        }
        groups.setRows(rows);

        // Track the group you are actually in, so the page opens on it, and the one just created
        // once the server reports it joined.
        if ((groupId == null || awaitingJoin) && s != null && !s.myGroup.isEmpty()) { groupId = s.myGroup; awaitingJoin = false; }
        // The id may match no row, for instance after the group disappears from the state.
        groups.select(groupId);
        // In the detail layout a missing selection falls back to the first row and groupId follows
        // it; while creating, groupId is left as it is.
        if (!creating) { groups.selectFirstIfNone(); groupId = groups.selected(); }
        refreshDetail();
    }

    /** Updates the detail widgets for the current selection and state. */
    private void refreshDetail() {
        PlayerPanelState s = PlayerMenuScreen.state();
        // Join and Create need the voice chat to be running on the server and connected on the
        // client.
        boolean voiceOk = s != null && s.voiceOnServer && s.voiceConnected;

        if (creating) {
            // Create is disabled while the name is blank or voice chat is unavailable.
            if (create != null) create.active = voiceOk && !draftName.isBlank();
            return;
        }
        PlayerPanelState.Group g = group();

        if (joinLeave != null) {
            joinLeave.visible = g != null;
            // Leave is always allowed. Join is allowed for an open group, or for a
            // password-protected group whose password can be checked.
            joinLeave.active = voiceOk && (g == null || g.joined || !g.password || g.passwordCheckable);
            joinLeave.setMessage(Component.literal(g != null && g.joined ? "Leave" : "Join"));
        }
        if (joinPassword != null) {
            // Only ask for a password that can actually be checked.
            joinPassword.visible = voiceOk && g != null && !g.joined && g.password && g.passwordCheckable;
        }
        if (listeners != null) {
            List<SearchList.Row<String>> rows = new ArrayList<>();
            // Listener names come from the group's viewers, and their flags come from s.viewers by
            // id; a viewer missing there shows as "Listening".
            if (g != null && s != null) for (PlayerPanelState.Person p : g.viewers) {
                PlayerPanelState.Viewer v = viewer(s, p.id);
                boolean canTalk = v != null && v.invited;
                boolean talking = v != null && v.talking;
                boolean blocked = v != null && v.blocked;
                // The status shown puts Blocked before Can talk and Can talk before Listening;
                // blocked is also passed as the row's last flag.
                rows.add(new SearchList.Row<>(p.id, Faces.icon(UUID.fromString(p.id)), p.name,
                        blocked ? "Blocked" : canTalk ? "Can talk" : "Listening",
                        talking ? "Talking" : "", 0xFF6BD66B, blocked));
            }
            listeners.setRows(rows);
            // The empty text is blank when no group is selected, so the list stays silent.
            listeners.empty(g == null ? "" : "No viewers listening.");
            listeners.select(listenerId);
            listeners.selectFirstIfNone();
            // The previous listener stays selected while still listed; otherwise the first row is
            // taken, or null when the list is empty.
            listenerId = listeners.selected();
        }

        PlayerPanelState.Viewer v = s == null || listenerId == null ? null : viewer(s, listenerId);
        boolean mine = g != null && g.joined;
        if (talk != null) {
            // Let talk works only in the player's own group and never for a blocked viewer; Block
            // only needs a viewer who is not blocked yet.
            talk.active = mine && v != null && !v.blocked;
            talk.setMessage(Component.literal(v != null && v.invited ? "Stop talk" : "Let talk"));
        }
        if (block != null) block.active = v != null && !v.blocked;
        if (mute != null) {
            mute.active = mine;
            // Only the label follows s.viewersMuted; both labels send the same "voice.mute"
            // action.
            mute.setMessage(Component.literal(s != null && s.viewersMuted ? "Unmute all" : "Mute all"));
        }
    }

    /**
     * The password comes from the box even while it is hidden; in that case it is whatever the box
     * holds, empty unless something was typed.
     */
    private void joinOrLeave() {
        PlayerPanelState.Group g = group();
        if (g == null) return;
        if (g.joined) { PlayerMenuScreen.act("voice.leave", new JsonObject()); return; }
        JsonObject p = new JsonObject();
        p.addProperty("group", g.id);
        p.addProperty("password", joinPassword == null ? "" : joinPassword.getValue());
        PlayerMenuScreen.act("voice.join", p);
    }

    private void toggleTalk() {
        PlayerPanelState s = PlayerMenuScreen.state();
        PlayerPanelState.Viewer v = s == null || listenerId == null ? null : viewer(s, listenerId);
        // Sends "voice.kick" if the viewer is already invited and "voice.invite" if not, so one
        // button both grants and takes back talking.
        if (v != null) PlayerMenuScreen.act(v.invited ? "voice.kick" : "voice.invite", "viewer", v.id);
    }

    private void blockListener() {
        PlayerPanelState s = PlayerMenuScreen.state();
        PlayerPanelState.Viewer v = s == null || listenerId == null ? null : viewer(s, listenerId);
        if (v == null) return;
        // The action captures v, so confirming blocks the viewer selected when the button was
        // pressed.
        screen.confirm(new ConfirmDialog.Ask("Block " + v.name + "?",
                v.name + " won't be able to play sounds at you, put hats on you, "
                        + "bring pets near you or talk to you.",
                Faces.icon(UUID.fromString(v.id)), 0L,
                "Block", true,
                () -> PlayerMenuScreen.act("viewer.block", "viewer", v.id)));
    }

    @Nullable
    private PlayerPanelState.Group group() {
        PlayerPanelState s = PlayerMenuScreen.state();
        if (s == null || groupId == null) return null;
        // Linear search by id; null when the group is no longer in the state.
        for (PlayerPanelState.Group g : s.groups) if (g.id.equals(groupId)) return g;
        return null;
    }

    @Nullable
    private static PlayerPanelState.Viewer viewer(PlayerPanelState s, String id) {
        // Linear search of the state's viewer list by UUID string.
        for (PlayerPanelState.Viewer v : s.viewers) if (v.id.equals(id)) return v;
        return null;
    }

    // ------------------------------------------------------------------ render

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // With no state nothing is drawn, not even the left-hand hints.
        PlayerPanelState s = PlayerMenuScreen.state();
        if (s == null) return;

        // A missing voice server is reported before a missing client connection, so only one
        // message shows.
        String problem = !s.voiceOnServer
                ? "Voice chat isn't running on this server (it needs Simple Voice Chat)."
                : !s.voiceConnected ? "Your voice chat isn't connected — press V to set it up." : null;
        // In the detail layout the message uses y+27, where the join password box would be; that
        // box is hidden whenever voice is unavailable.
        if (problem != null) wrap(g, problem, dx, creating ? y + h - 30 : y + 27, dw, 0xFFFF6B6B);

        if (creating) {
            g.drawString(font, "New voice group", dx, y + 3, 0xFFEDEDED, false);
            // The help text follows newType, so clicking a chip changes it on the next frame.
            wrap(g, typeHelp(newType), dx, y + 59, dw, 0xFF9AA0AA);
            // Voice defaults on, so it has to say plainly that speaking is public.
            wrap(g, s.settings.voice
                            ? "Viewers can listen to every group. Turn off \"Viewers can hear me\" in Settings to keep your voice here."
                            : "Viewers can't hear you — \"Viewers can hear me\" is off in Settings.",
                    dx, y + 134, dw, 0xFF676C76);
            // The create layout ends here, so the group detail below is never drawn while
            // creating.
            return;
        }

        PlayerPanelState.Group grp = group();
        if (grp == null) {
            wrap(g, "Make a group with + New group, or pick one on the left.", dx, y + 4, dw, 0xFF9AA0AA);
            return;
        }
        // The width dw-64 keeps the name and type lines clear of the 58 px Join/Leave button.
        Ui.fit(g, font, grp.name, dx, y + 1, dw - 64, 0xFFEDEDED);
        Ui.fit(g, font, typeLabel(grp.type) + (grp.password ? " · password" : ""), dx, y + 12, dw - 64, 0xFF9AA0AA);
        // A password set in voice chat can't be checked here, which is why Join is off.
        if (problem == null && !grp.joined && grp.password && !grp.passwordCheckable) {
            // This shares y+27 with the password box, which is hidden in this case because the
            // password is not checkable.
            wrap(g, "Its password was set in voice chat — join it from voice chat's own group screen.",
                    dx, y + 27, dw, 0xFF676C76);
        }

        Ui.heading(g, font, "Players (" + grp.players.size() + ")", dx, y + 48, dw);
        // One row of faces, cut off at the panel edge; hovering a face shows its name.
        int fx = dx;
        String hovered = null;
        for (PlayerPanelState.Person p : grp.players) {
            // Faces step 17 px and stop at the first one that would overflow; for dw = 150, nine
            // fit, since the ninth ends exactly at the edge.
            if (fx + FACE > dx + dw) break;
            Faces.draw(g, UUID.fromString(p.id), fx, y + 62, FACE);
            // Only the face under the mouse records its name for the tooltip.
            if (Ui.inside(mouseX, mouseY, fx, y + 62, FACE, FACE)) hovered = p.name;
            fx += FACE + 3;
        }
        if (grp.players.isEmpty()) g.drawString(font, "Nobody yet", dx, y + 65, 0xFF676C76, false);
        Ui.heading(g, font, "Viewers listening (" + grp.viewers.size() + ")", dx, y + 80, dw);

        // The tooltip is drawn last so it sits over the text drawn before it.
        if (hovered != null) g.renderTooltip(font, Component.literal(hovered), mouseX, mouseY);
    }

    private void wrap(GuiGraphics g, String text, int tx, int ty, int tw, int color) {
        for (FormattedCharSequence line
                : font.split(Component.literal(text), tw)) {
            g.drawString(font, line, tx, ty, color, false);
            ty += 10;
        }
    }
}
