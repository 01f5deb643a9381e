/*
 * Runs viewer lobby-a in this JVM, capped at one viewer, and starts the player server and viewer
 * lobby-b as peer JVMs. The player server whitelists only Bob and has Ann joined as op, so the
 * tests can check shard overflow, whitelist transfers, presence display and link-state notices
 * from lobby-a's side. After each test every player on lobby-a leaves, so each test starts with
 * the one-viewer slot free.
 */
package com.ralvovo.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.ralvovo.link.BridgeLink;
import com.ralvovo.testing.Servers;
import com.ralvovo.testing.Servers.Peer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.protocol.common.ClientboundTransferPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ScoreHolder;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.Host;

/** R1-R7 and T2: viewer lobby-a here (maxViewers 1), the player server and viewer lobby-b in their own JVMs. */
class RosterTest {
    @TempDir
    static Path dir;
    static Host v;
    static Peer p, b;
    /**
     * Transfer targets the assertions check: lobby-b's advertised port and the player server's
     * public port. freePort closes its socket before returning, so a port is free only when
     * picked.
     */
    static int bPort = Servers.freePort(), pubPort = Servers.freePort();

    @BeforeAll
    static void start() throws Exception {
        int port = Servers.freePort();
        Files.createDirectories(dir.resolve("p"));
        // The player server uses a whitelist holding only Bob's offline UUID. So Bob is
        // transferred on join, while Eve is not.
        Files.writeString(dir.resolve("p/server.properties"), "white-list=true\n");
        Files.writeString(dir.resolve("p/whitelist.json"), "[{\"uuid\":\"" + uuid("Bob") + "\",\"name\":\"Bob\"}]");
        p = new Peer(dir.resolve("p"), "role=player", "bindPort=" + port, "playerPublicPort=" + pubPort);
        b = new Peer(dir.resolve("b"), "role=viewer", "peerPort=" + port, "shardName=lobby-b",
                "viewerPublicHost=localhost", "viewerPublicPort=" + bPort);
        v = Servers.start(dir.resolve("v"), Dist.DEDICATED_SERVER, "role=viewer", "peerPort=" + port,
                "shardName=lobby-a", "maxViewers=1", "viewerPublicHost=localhost", "viewerPublicPort=" + Servers.freePort());
        p.send("join Ann op");
        // Waits up to 60 s for both peer JVMs: lobby-a must know both lobbies and show Ann as
        // playing.
        Servers.tickUntil(v, () -> ShardOverflow.all().size() == 2 && PresenceStore.get().names().equals(List.of("Ann")), 60_000);
    }

    @AfterAll
    static void stop() throws Exception {
        // Null when setup failed before lobby-a started.
        if (v != null) v.stopServer();
        b.close();
        p.close();
    }

    @AfterEach
    void leaveAll() {
        // Iterates over a copy, because leave changes the live player list.
        for (ServerPlayer pl : List.copyOf(v.server.getPlayerList().getPlayers())) v.leave(pl.getGameProfile().getName());
    }

    static String uuid(String name) {
        // The name-based UUID from "OfflinePlayer:" plus the name, as the offline-mode UUID is
        // formed, so it matches what the whitelist expects.
        return java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()).toString();
    }

    static boolean transferredTo(ServerPlayer pl, int port) {
        // True if any packet sent to the player was a transfer to that port.
        return pl.connection.sent.stream().anyMatch(k -> k instanceof ClientboundTransferPacket t && t.port() == port);
    }

    @Test
    void presenceReachesPlayersCommandAndSidebar() throws Exception {
        // A source with no entity and permission level 0, whose success lines are read back.
        CommandSourceStack src = new CommandSourceStack(v.server, null, 0, "test");
        v.server.getCommands().performPrefixedCommand(src, "simp players");
        assertEquals("Playing (1):", src.successes.get(0));
        assertTrue(src.successes.get(1).startsWith("  Ann @ "), src.successes.toString());

        Servers.tickUntil(v, () -> v.server.getScoreboard().getDisplayObjective(DisplaySlot.SIDEBAR) != null, 5_000);
        Objective o = v.server.getScoreboard().getDisplayObjective(DisplaySlot.SIDEBAR);
        assertEquals("Now Playing", o.getDisplayName().getString());
        assertEquals(1, v.server.getScoreboard().getPlayerScoreInfo(ScoreHolder.forNameOnly("Ann"), o).value());
        // The "(none)" row must be absent while someone is playing.
        assertNull(v.server.getScoreboard().getPlayerScoreInfo(ScoreHolder.forNameOnly("(none)"), o));
    }

    @Test
    void rosterCountComesBackInTheShardList() throws Exception {
        v.join("Vic", false, false);
        // The roster goes to the player server, which counts it into the shard list it sends back.
        Servers.tickUntil(v, () -> ShardOverflow.all().stream().anyMatch(s -> s.name().equals("lobby-a") && s.online() == 1), 10_000);
        // Lobby-b's entry carries its advertised port and a max of 0, since its config sets no
        // maxViewers.
        assertTrue(ShardOverflow.all().stream().anyMatch(s -> s.name().equals("lobby-b") && s.port() == bPort && s.max() == 0));
    }

    @Test
    void newcomerOnAFullServerIsMovedButOpsAndTransferredStay() throws Exception {
        v.join("Vic", false, false);
        // Waits until the player server's shard list counts Vic, so that lobby-a knows it is full
        // before Wen arrives.
        Servers.tickUntil(v, () -> ShardOverflow.all().stream().anyMatch(s -> s.name().equals("lobby-a") && s.online() == 1), 10_000);
        ServerPlayer wen = v.join("Wen", false, false);
        assertTrue(transferredTo(wen, bPort));
        assertEquals(1, said(wen, "This viewer server is full — moving you to lobby-b..."));
        // Opal, joined with the second flag set, and Tim, with the third, must get no transfer
        // packet, even though lobby-a is full.
        assertTrue(v.join("Opal", true, false).connection.sent.stream().noneMatch(k -> k instanceof ClientboundTransferPacket));
        assertTrue(v.join("Tim", false, true).connection.sent.stream().noneMatch(k -> k instanceof ClientboundTransferPacket));
    }

    @Test
    void whitelistedViewerIsMovedOnJoin() throws Exception {
        ServerPlayer bob = v.join("Bob", false, false);
        ServerPlayer eve = v.join("Eve", true, false); // an op here, but not on the player server
        // The player server's public port shows up both in the transfer message and in the
        // transfer packet.
        Servers.tickUntil(v, () -> said(bob, "Transferring to 127.0.0.1:" + pubPort) == 1, 10_000);
        assertTrue(transferredTo(bob, pubPort));
        // Gives any transfer for Eve time to arrive; she must see no Transfer message at all.
        Thread.sleep(300);
        v.tick();
        assertEquals(0, said(eve, "Transfer"), "denied auto transfers stay silent");
    }

    @Test
    void linkStateIsAnnouncedAndLinkUpTransfersTheWhitelisted() throws Exception {
        ServerPlayer bob = v.join("Bob", false, false);
        Servers.tickUntil(v, () -> said(bob, "Transferring to") == 1, 10_000);
        // Stopping the link must send Bob the offline message, set the action bar and retitle the
        // sidebar "Offline". A viewer who joins while it is down gets a notice, and simp join is
        // refused.
        BridgeLink.get().stop();
        Servers.tickUntil(v, () -> said(bob, "Player server offline — showing the last copy of the world.") == 1, 5_000);
        assertTrue(bob.actionBar.stream().anyMatch(m -> m.getString().startsWith("Player server offline")));
        assertEquals("Offline", v.server.getScoreboard().getDisplayObjective(DisplaySlot.SIDEBAR).getDisplayName().getString());
        ServerPlayer opal = v.join("Opal", true, false);
        assertEquals(1, said(opal, "Player server offline — you're seeing the last copy of the world."));
        v.server.getCommands().performPrefixedCommand(new CommandSourceStack(v.server, opal, 0, "Opal"), "simp join");
        assertEquals(1, said(opal, "Player server offline — lobby only."));

        BridgeLink.get().start(v.server);
        // Once the link is back, Bob gets the online message and is transferred a second time, so
        // the message count reaches 2.
        Servers.tickUntil(v, () -> said(bob, "Player server online — live again.") == 1, 30_000);
        Servers.tickUntil(v, () -> said(bob, "Transferring to") == 2, 10_000);
    }

    static long said(ServerPlayer pl, String text) {
        // Counts the messages that start with the text, so prefixes like "Transfer" match longer
        // lines.
        return pl.messages.stream().filter(m -> m.getString().startsWith(text)).count();
    }
}
