/*
 * Runs a dedicated player-role server with one joined player and checks the control panel's
 * replies, which are read back from the packets sent to that player. Settings, blocks and invites
 * all go through PlayerPanel.handle, and each reply carries the full panel state, which the tests
 * parse. A prefs file is written before startup to test how odd entries are read. Replies are
 * limited per clock second, so each test sleeps into a fresh second before acting, and the tests
 * do not depend on their run order.
 */
package com.ralvovo.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.ralvovo.network.PlayerPanelState;
import com.ralvovo.network.SimpPayloads.PlayerPanelData;
import com.ralvovo.testing.Servers;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.Host;

/** Z1-Z3 on the player server: the panel's replies, and the rules and error paths of settings and blocks. */
class PanelTest {
    @TempDir
    static Path dir;
    static Host host;
    static ServerPlayer ann;
    /**
     * Offline-mode style UUIDs for accounts that never join.
     */
    static final UUID BOB = id("Bob"), DAN = id("Dan");
    static Path prefsFile;

    @BeforeAll
    static void start() throws Exception {
        prefsFile = dir.resolve("world/ralvovo/player_prefs.json");
        Files.createDirectories(prefsFile.getParent());
        // Dan's entry lacks "blocked"; the other key is no UUID: both are read without failing the file.
        Files.writeString(prefsFile, "{\"" + DAN + "\": {\"sounds\": false}, \"nope\": {}}");
        host = Servers.start(dir, Dist.DEDICATED_SERVER, "role=player", "bindPort=" + Servers.freePort());
        ann = host.join("Ann", false, false);
        AccountStore.get().getOrCreate(BOB, "Bob");
        AccountStore.get().getOrCreate(ann.getUUID(), "Ann");
    }

    @AfterAll
    static void stop() {
        host.stopServer();
    }

    @Test
    void refreshAnswersWithThePanelAndTheRateLimitDropsTheEleventh() throws Exception {
        while (System.currentTimeMillis() % 1000 > 300) Thread.sleep(20);
        PlayerPanel.forget(ann.getUUID()); // other tests' actions may share this second
        int before = replies().size();
        for (int i = 0; i < 12; i++) PlayerPanel.handle(ann, "refresh", "{}");
        // Of the twelve calls in one second, ten get a reply and two are dropped.
        assertEquals(10, replies().size() - before);
        PlayerPanelState s = last();
        // Joining every listed name gives exactly Bob only when he is the sole viewer listed.
        assertEquals("Bob", s.viewers.stream().map(v -> v.name).reduce("", String::concat), "own account left out");
        assertTrue(s.settings.sounds && s.notice.isEmpty() && !s.linked);
    }

    @Test
    void settingsAreSavedOnlyForKnownKeys() throws Exception {
        // Sleeping past a second keeps the earlier refresh burst from counting against this test's
        // calls.
        Thread.sleep(1100);
        String saved = Files.readString(prefsFile);
        // fly is not a known key, so the file must stay byte for byte the same.
        act("setting", "{\"key\":\"fly\",\"on\":false}");
        assertEquals(saved, Files.readString(prefsFile), "unknown key saves nothing");
        act("setting", "{\"key\":\"watch\",\"on\":false}");
        // The string yes is not read as true, so hud ends up off, just like watch set to false.
        act("setting", "{\"key\":\"hud\",\"on\":\"yes\"}");
        assertFalse(last().settings.watch || last().settings.hud);
        // Flags form a bitmask that starts at 63; with watch and hud off it is 63 - 2 - 4 = 57,
        // the two keys holding bits 2 and 4 in some order.
        assertEquals(63 - 2 - 4, PlayerPrefs.get().flags(ann.getUUID()));
        act("setting", "{\"key\":\"watch\",\"on\":true}");
        act("setting", "{\"key\":\"hud\",\"on\":true}");
        // The match relies on the file's spacing of a colon followed by a space.
        assertTrue(Files.readString(prefsFile).contains("\"watch\": true"));
        // The file read at start: Dan keeps sounds off and blocks nobody.
        assertEquals(63 - 8, PlayerPrefs.get().flags(DAN));
        assertTrue(PlayerPrefs.get().blockedBy(DAN).isEmpty() && !PlayerPrefs.get().blocks(DAN, BOB));
    }

    @Test
    void blockRefusesSelfAndInvitesAndUnblockSaysItOnce() throws Exception {
        Thread.sleep(1100);
        // Blocking oneself and blocking a malformed id are both ignored quietly: no block is saved
        // and no notice is given.
        act("viewer.block", "{\"viewer\":\"" + ann.getUUID() + "\"}");
        act("viewer.block", "{\"viewer\":\"not-a-uuid\"}");
        assertTrue(PlayerPrefs.get().blockedBy(ann.getUUID()).isEmpty() && last().notice.isEmpty());
        act("viewer.block", "{\"viewer\":\"" + BOB + "\"}");
        assertEquals("Blocked Bob.", last().notice);
        assertTrue(Files.readString(prefsFile).contains(BOB.toString()));
        // Bob is the only viewer listed, so he is at index 0.
        assertTrue(last().viewers.get(0).blocked);
        act("voice.invite", "{\"viewer\":\"" + BOB + "\"}");
        // A blocked viewer cannot be invited; the notice is flagged as an error.
        assertTrue(last().noticeError && last().notice.equals("Unblock Bob first."));
        act("viewer.unblock", "{\"viewer\":\"" + BOB + "\"}");
        assertEquals("Unblocked Bob.", last().notice);
        act("viewer.unblock", "{\"viewer\":\"" + BOB + "\"}");
        // Unblocking someone who is not blocked gives an empty notice, so the success message
        // shows only once.
        assertEquals("", last().notice);
        assertFalse(PlayerPrefs.get().blocks(ann.getUUID(), BOB));
    }

    private static void act(String action, String args) {
        PlayerPanel.handle(ann, action, args);
    }

    private static List<PlayerPanelData> replies() {
        // Keeps only panel packets from everything sent to the player; the list builds up across
        // tests, which is why callers count what came before.
        return PacketDistributor.sentTo(ann.getUUID()).stream()
                .filter(PlayerPanelData.class::isInstance).map(PlayerPanelData.class::cast).toList();
    }

    private static PlayerPanelState last() {
        List<PlayerPanelData> all = replies();
        // Parses the newest reply, which reflects the last call made.
        return PlayerPanelState.fromJson(all.get(all.size() - 1).json());
    }

    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
