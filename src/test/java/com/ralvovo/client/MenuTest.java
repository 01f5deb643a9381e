/*
 * Tests the streamer and viewer menus with two clients. Ann's client is attached to a player
 * server in this JVM, and Bob's client runs in a Peer viewer server that dials its port with the
 * same shared secret. Ann's input goes through key(), which acts a line and ticks three times. Bob
 * is driven by bobSees(), which sends lines to the peer and then keeps asking for his screen until
 * the expected text shows up, keeping what it saw in last. The tests are not ordered, so each one
 * closes the menus it opened.
 */
package com.ralvovo.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.ralvovo.player.PlayerPrefs;
import com.ralvovo.testing.Servers;
import com.ralvovo.testing.Servers.Peer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.ClientHost;
import standin.host.Host;

/** J1, J22, J24 and the keys: streamer Ann's client on the player server here, viewer Bob's client in a peer. */
class MenuTest {
    @TempDir
    static Path dir;
    static Host host;
    static Peer bob;

    @BeforeAll
    static void start() throws Exception {
        int port = Servers.freePort();
        host = Servers.start(dir.resolve("p"), Dist.CLIENT, "role=player", "bindPort=" + port, "sharedSecret=k");
        ClientHost.attach(host, host.join("Ann", true, false));
        bob = new Peer(dir.resolve("v"), List.of("--client", "Bob"), "role=viewer", "peerPort=" + port,
                "sharedSecret=k");
        // During setup Bob's menu is opened once, and first keeps that screen for the staff test,
        // taken while Bob still has no role.
        bobSees("Your pet, gems", "key G");
        first = last;
        bobSees("[screen none]", "key G");
    }

    @AfterAll
    static void stop() throws Exception {
        bob.close();
        host.stopServer();
    }

    @Test
    void gAndThePauseButtonOpenTheStreamerPanelWithItsPages() {
        Minecraft mc = Minecraft.getInstance();
        key("G");
        assertInstanceOf(PlayerMenuScreen.class, mc.screen);
        // "Viewer server: on" shows the peer viewer is linked.
        assertTrue(screen().contains("Viewer server: on"), screen());
        // Each entry is "button=expected text", split on '=': click the first part, then look for
        // the second.
        for (String page : List.of("Viewers=Block viewers", "Pets near me=Viewer pets within",
                "Settings=What viewers can do", "Voice=Voice groups, and")) {
            key("click " + page.split("=")[0]);
            assertTrue(screen().contains(page.split("=")[1]), screen());
        }
        // G toggles the panel: a second press closes it.
        key("G");
        assertNull(mc.screen);
        key("ESCAPE");
        // ESCAPE opens the pause screen, whose SIMP Menu button leads back to the panel.
        assertInstanceOf(PauseScreen.class, mc.screen);
        key("click SIMP Menu");
        assertInstanceOf(PlayerMenuScreen.class, mc.screen);
        key("ESCAPE");
        assertNull(mc.screen);
    }

    @Test
    void privacyToggleIsSavedAndTheViewerIsRefused() throws Exception {
        key("G");
        key("click Settings");
        key("click Viewers can play sounds at me");
        // The toggle is written at once to the world's ralvovo/player_prefs.json as "sounds":
        // false.
        assertTrue(Files.readString(host.server.getWorldPath(LevelResource.ROOT)
                .resolve("ralvovo/player_prefs.json")).contains("\"sounds\": false"));
        // Bob tries to play a sound at Ann and is told sounds are off.
        bobSees("Sounds turned off", "key G", "click Fun", "click Sounds");
        key("click Viewers can play sounds at me");
        // With the toggle back on, Bob's Fun page offers "Play Ann" again.
        bobSees("Play Ann", "click Watch", "click Fun");
        bobSees("[screen none]", "key G");
        key("G");
    }

    @Test
    void blockingAViewerStopsTheirGiftsUntilUnblocked() throws Exception {
        // Bob opens Watch, which lists one streamer, so Bob is online when Ann opens her Viewers
        // page.
        bobSees("Streamers (1)", "key G", "click Watch");
        key("G");
        key("click Viewers");
        // The viewers list fills in asynchronously, so this waits up to 30 seconds for Bob's
        // "Online" row.
        Servers.tickUntil(host, () -> screen().contains("Bob\nOnline"), 30_000);
        key("click Block");
        assertTrue(screen().contains("Block Bob?"), screen());
        // ENTER confirms the "Block Bob?" dialog.
        key("ENTER");
        assertTrue(screen().contains("Blocked\n"), screen());
        UUID ann = Minecraft.getInstance().player.getUUID();
        // Bob's id is the offline-mode name-based UUID of "OfflinePlayer:Bob", which is how an
        // unauthenticated player's UUID is formed.
        UUID bobId = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes());
        assertTrue(PlayerPrefs.get().blocks(ann, bobId));
        // While Bob is blocked, his hat gift is turned down.
        bobSees("Not taking these", "click Fun", "click Hats");
        key("click Unblock");
        // Unblocking clears both the stored block and the "Blocked" row.
        assertTrue(!PlayerPrefs.get().blocks(ann, bobId) && !screen().contains("Blocked\n"), screen());
        bobSees("Hat Ann", "click Watch", "click Fun");
        bobSees("[screen none]", "key G");
        key("G");
    }

    @Test
    void viewerMenuHasItsPagesAndStaffPagesFollowTheRole() throws Exception {
        // Runs on the host's console. first was captured in setup, before this role change.
        host.line("simp staff set Bob admin");
        assertTrue(first.contains("Fun") && !first.contains("Mod Tools"), first);
        // Bob's menu has to be opened again after the role change to show Mod Tools.
        bobSees("Mod Tools", "key G");
        for (String page : List.of("Twitch & Gems=Link Twitch for", "Pets=Pet customisation", "Gem Shop=Collection",
                "Leaderboard=Who's earning", "Watch=Follow a streamer", "Voice=Listen to the streamers",
                "Fun=Play a sound at", "Streamer Tools=Whitelist players", "Mod Tools=Pick a viewer account")) {
            bobSees(page.split("=")[1], "click " + page.split("=")[0]);
        }
        bobSees("[screen none]", "key G");
        // Bob's pause screen also has a SIMP Menu button; on his side it opens SimpMenuScreen.
        bobSees("[screen PauseScreen]", "key ESCAPE");
        bobSees("[screen SimpMenuScreen]", "click SIMP Menu");
        bobSees("[screen none]", "key ESCAPE");
    }

    /**
     * Every successful bobSees call replaces last; first is set only once, in setup.
     */
    private static String last = "";
    private static String first;

    private static void key(String line) {
        // Click lines pass through unchanged; any other line gets the "key " prefix.
        Servers.act(host, line.startsWith("click ") ? line : "key " + line);
        for (int i = 0; i < 3; i++) host.tick();
    }

    private static String screen() {
        // The trailing newline lets checks such as "Blocked\n" match even on the last line.
        return String.join("\n", Minecraft.getInstance().render().lines()) + "\n";
    }

    /** Sends Bob's client these lines, then asks for his screen until it shows {@code text}. */
    private static void bobSees(String text, String... lines) throws InterruptedException {
        for (String l : lines) {
            bob.send(l);
            // Six ticks 50 ms apart (about 300 ms) per line give the host time to handle what
            // Bob's client sends.
            for (int i = 0; i < 6; i++, Thread.sleep(50)) host.tick();
        }
        long end = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < end) {
            // Only output after this point counts, so an earlier screen dump cannot satisfy the
            // check.
            int from = bob.output.size();
            bob.send("screen");
            // Ten ticks with 50 ms sleeps, about half a second, before the answer is read.
            for (int i = 0; i < 10; i++) {
                host.tick();
                Thread.sleep(50);
            }
            if (String.join("\n", bob.since(from)).contains(text)) {
                // Waits 300 ms and reads again, so lines of the dump that arrive after the match
                // also end up in last.
                Thread.sleep(300);
                last = String.join("\n", bob.since(from)) + "\n";
                return;
            }
        }
        // After 90 seconds, fails with everything Bob's process has printed.
        fail("Bob never saw '" + text + "':\n" + String.join("\n", bob.output));
    }
}
