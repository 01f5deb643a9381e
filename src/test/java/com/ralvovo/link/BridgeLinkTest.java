/*
 * Checks the bridge link between a player server started once in this JVM, on a free port with a
 * shared secret, and viewer servers each launched in their own process through Peer. Each test
 * looks at the link from both ends: a good secret links and survives a restart of the link, a
 * wrong secret is refused, and an unknown role starts no link. The player server and the
 * BridgeLink.get() instance are shared by all tests, so each test closes its Peer with
 * try-with-resources before the next one runs.
 */
package com.ralvovo.link;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.ralvovo.testing.Servers;
import com.ralvovo.testing.Servers.Peer;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.Host;

/** L1-L3 and L5: a player server here, viewer servers in their own JVMs, linked over loopback. */
class BridgeLinkTest {
    @TempDir
    static Path dir;
    static Host player;
    static int port;

    @BeforeAll
    static void startPlayer() throws Exception {
        port = Servers.freePort();
        player = Servers.start(dir.resolve("p"), Dist.DEDICATED_SERVER, "role=player", "bindPort=" + port,
                "sharedSecret=s3cret");
    }

    @AfterAll
    static void stop() {
        player.stopServer();
    }

    @Test
    void viewerWithTheSecretLinksAndStatusShowsIt() throws Exception {
        try (Peer viewer = new Peer(dir.resolve("v1"), "role=viewer", "peerPort=" + port, "sharedSecret=s3cret",
                "shardName=lobby-a")) {
            viewer.await("Bridge link authenticated with player", 20_000);
            // The session's name is the viewer's shardName, which tells this session apart from
            // any other.
            Servers.tickUntil(player, () -> BridgeLink.get().sessions().stream()
                    .anyMatch(s -> s.isAuthenticated() && s.name().equals("lobby-a")), 10_000);
            assertTrue(BridgeLink.get().isConnected());
            viewer.send("simp status");
            assertTrue(viewer.await("SIMP Bridge role=viewer", 10_000).contains("link=UP"));

            // The player server goes away and comes back: the viewer dials again and re-authenticates.
            BridgeLink.get().stop();
            viewer.await("closed", 10_000);
            BridgeLink.get().start(player.server);
            // Counts the authentication lines seen so far, so only a new one, after the restart,
            // meets the wait below.
            long before = viewer.output.stream().filter(l -> l.contains("link authenticated")).count();
            Servers.tickUntil(player, () -> viewer.output.stream()
                    .filter(l -> l.contains("link authenticated")).count() > before, 20_000);
        }
        // Once the Peer is closed, the player drops its session.
        Servers.tickUntil(player, () -> BridgeLink.get().sessions().isEmpty(), 10_000);
    }

    @Test
    void wrongSecretIsRefused() throws Exception {
        try (Peer viewer = new Peer(dir.resolve("v2"), "role=viewer", "peerPort=" + port, "sharedSecret=wrong")) {
            viewer.await("Bridge connected", 20_000);
            // Waits 1.5 s and ticks once so the handshake has had time to be rejected before the
            // checks.
            Thread.sleep(1500);
            player.tick();
            assertFalse(BridgeLink.get().sessions().stream().anyMatch(BridgeSession::isAuthenticated));
            // "authenticated" covers every line that reports authentication.
            assertFalse(viewer.output.stream().anyMatch(l -> l.contains("authenticated")));
        }
    }

    @Test
    void unknownRoleStartsNoLink() throws Exception {
        try (Peer odd = new Peer(dir.resolve("x"), "role=lurker", "peerPort=" + port)) {
            // The unknown role is logged, but the server still starts, and its status reports the
            // link as down.
            odd.await("Unknown bridge.role 'lurker'", 20_000);
            odd.await("Server started", 10_000);
            odd.send("simp status");
            assertTrue(odd.await("link=DOWN", 10_000).contains("role=lurker"));
        }
    }
}
