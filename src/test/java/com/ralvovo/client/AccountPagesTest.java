/*
 * Drives a viewer-side client through the account pages in a fixed @Order, all sharing one world
 * and one open screen. Setup runs the player server in its own process (Peer) on a free port,
 * starts a viewer server here that dials that port, attaches Ann's client, joins Bob and opens the
 * menu. Each step builds on the one before: the gems given in test 1 rank the leaderboard in test
 * 2, the admin role from test 3 opens the Staff tab in test 4, and test 5 counts the audit entries
 * written by tests 4 and 5. The helpers replay scripted input lines, read the rendered screen
 * lines and poll for toasts.
 */
package com.ralvovo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.ralvovo.client.ui.SearchList;
import com.ralvovo.testing.Servers;
import com.ralvovo.testing.Servers.Peer;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.host.ClientHost;
import standin.host.Host;

/** J4, J10, J17, J19 (roles): Ann's client on a viewer server here, the player server a Peer. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountPagesTest {
    @TempDir
    static Path dir;
    static Host viewer;
    static Peer player;

    @BeforeAll
    static void start() throws Exception {
        // One port serves both sides: the player binds it and the viewer dials it as peerPort.
        int port = Servers.freePort();
        player = new Peer(dir.resolve("p"), "role=player", "bindPort=" + port, "watchUrl=twitch.tv/ann");
        viewer = Servers.start(dir.resolve("v"), Dist.CLIENT, "role=viewer", "peerPort=" + port);
        // Only Ann's connection becomes the client. Bob is a second account, so he shows up in the
        // leaderboard and in the mod search.
        ClientHost.attach(viewer, viewer.join("Ann", false, false));
        viewer.join("Bob", false, false);
        player.await("Server started", 60_000);
        // The client has no account until the viewer has heard from the player server, so this
        // waits for it before any page is read.
        Servers.tickUntil(viewer, () -> ClientAccount.account() != null, 60_000);
        // Test 1 reads the home page without opening anything, so the menu has to be open by the
        // end of setup.
        line("key G");
    }

    @AfterAll
    static void stop() throws Exception {
        // Closes the peer process first, then stops the local viewer server.
        player.close();
        viewer.stopServer();
    }

    static Minecraft mc() {
        return Minecraft.getInstance();
    }

    static String screen() {
        // Lines are joined with newlines, so a check such as "Gems\n50\n" matches a label line
        // followed by its value line.
        return String.join("\n", mc().render().lines());
    }

    static void line(String... lines) {
        for (String l : lines) {
            Servers.act(viewer, l);
            // One tick after each line lets the screen react before the next line is sent.
            viewer.tick();
        }
    }

    static void toast(String text) throws InterruptedException {
        // Matches a toast's whole message text, polling for up to 10 seconds.
        Servers.tickUntil(viewer, () -> mc().getToasts().toasts.stream().map(SystemToast::getMessage)
                .anyMatch(m -> m != null && m.getString().equals(text)), 10_000);
    }

    /** Clicks the n-th (from 0) widget of that type on the open screen. */
    static void clickNth(Class<?> type, int n, int dy) {
        // Widgets are counted in the order the screen lists its children. get(n) throws when fewer
        // than n+1 widgets of that type are open.
        var w = mc().screen.children().stream().filter(type::isInstance)
                .map(c -> (net.minecraft.client.gui.components.AbstractWidget) c).toList().get(n);
        // Clicks 10 px in from the widget's left edge and dy px below its top, so dy picks a point
        // inside it.
        mc().click(w.getX() + 10, w.getY() + dy);
        viewer.tick();
    }

    @Test
    @Order(1)
    void homePageShowsTheDailyBonusAndAGiftFromThePlayerServer() throws Exception {
        assertTrue(screen().contains("Gems\n50\n"));
        // Ann starts with 50 gems, all from the day-1 daily bonus.
        assertTrue(screen().contains("+50  Daily bonus (day 1)"));
        player.send("simp gems give Ann 100");
        toast("You received 100 gems!");
        // 50 + 100 from the gift = 150.
        assertTrue(screen().contains("Gems\n150\n"));
        // The stream address was set without its https://, so Watch Stream opens nothing.
        line("click Watch Stream");
        assertTrue(Util.OPENED_URIS.isEmpty(), Util.OPENED_URIS.toString());
    }

    @Test
    @Order(2)
    void leaderboardPageRanksViewers() throws Exception {
        line("click Leaderboard");
        // Ann holds 150 after test 1, and Bob only his 50 from the daily bonus, so Ann ranks
        // first.
        Servers.tickUntil(viewer, () -> screen().contains("#1  Ann\n150 gems"), 10_000);
        assertTrue(screen().contains("#2  Bob\n50 gems"));
    }

    @Test
    @Order(3)
    void modToolsNeedAStaffRole() throws Exception {
        assertFalse(screen().contains("Mod Tools"));
        ClientAccount.action("mod.search", new JsonObject());
        // Without a role the page is hidden, and calling the action directly is refused with a
        // toast.
        toast("Moderator access required.");
        player.send("simp staff set Ann admin");
        // The role set on the player server reaches the client asynchronously.
        Servers.tickUntil(viewer, () -> ClientAccount.staffRole().equals("admin"), 10_000);
        // Pressing G twice closes and reopens the menu, so it is built again after the role change
        // and now has Mod Tools.
        line("key G", "key G", "click Mod Tools");
        Servers.tickUntil(viewer, () -> screen().contains("Bob\nTwitch not linked\n50 gems"), 10_000);
    }

    @Test
    @Order(4)
    void adminSetsBobsRoleFromTheStaffTab() throws Exception {
        // ROW_H * 3 / 2 is 1.5 rows below the list's top, the middle of the second row.
        clickNth(SearchList.class, 0, SearchList.ROW_H * 3 / 2); // Bob, the second row
        line("click Staff", "click Mod", "click Confirm");
        toast("Bob staff role → mod.");
        player.send("simp staff list");
        // Checks the new role from the player server's side through its own command output.
        player.await("Bob — mod", 10_000);
    }

    @Test
    @Order(5)
    void moderatorGivesBobGemsWithAReasonAndItIsAudited() throws Exception {
        line("click Gems");
        clickNth(EditBox.class, 1, 5); // the reason box
        // The amount box is left as it is: the audit detail "100 — goodwill" and 50 + 100 = 150
        // show that 100 was given.
        line("type goodwill", "click Give", "click Confirm");
        toast("Bob now has 150 gems.");
        List<String> audit = Files.readAllLines(dir.resolve("p/world/ralvovo/staff_audit.jsonl"));
        // Exactly two entries: the staff.set from test 4, then this gems.give. The role Ann got
        // through the player server's console in test 3 left no entry.
        assertEquals(2, audit.size());
        assertTrue(audit.get(0).contains("\"actorName\":\"Ann\",\"action\":\"staff.set\""));
        assertTrue(audit.get(1).contains("\"action\":\"gems.give\",\"target\""));
        assertTrue(audit.get(1).contains("\"targetName\":\"Bob\",\"detail\":\"100 — goodwill\""));
    }
}
