package com.ralvovo.viewer;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.ralvovo.link.BridgeLink;
import com.ralvovo.testing.Servers;
import com.ralvovo.testing.Servers.Peer;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.Host;

/** Z4: streamer Ann's panel on a player server (peer) reaches the settings this viewer server holds. */
class SettingsTest {
    @TempDir
    static Path dir;
    /**
     * Offline-mode UUIDs, matching the players the servers create.
     */
    static final UUID ANN = id("Ann"), BOB = id("Bob");

    @Test
    void panelChangesArePublishedAndAFreshSessionGetsThem() throws Exception {
        int port = Servers.freePort();
        try (Peer ann = new Peer(dir.resolve("p"), List.of("--client", "Ann"), "role=player", "bindPort=" + port)) {
            Host host = Servers.start(dir.resolve("v"), Dist.DEDICATED_SERVER, "role=viewer", "peerPort=" + port);
            host.join("Bob", false, false);
            ann.await("Server started", 60_000);
            send(ann, host, "key G", "click Settings", "click Viewers can watch through my eyes");
            Servers.tickUntil(host, () -> !StreamerSettings.allows(ANN, 2), 60_000);
            send(ann, host, "click Viewers");
            long end = System.currentTimeMillis() + 60_000;
            // The block screen may not be open yet, so the clicks are repeated until the block
            // arrives.
            while (!StreamerSettings.blocks(ANN, BOB)) {
                if (System.currentTimeMillis() > end) fail(String.join("\n", ann.output));
                send(ann, host, "click Block", "key ENTER");
            }
            // This viewer server restarts its link with nothing held: the fresh session gets both again.
            BridgeLink.get().stop();
            // Clearing first means only settings sent again over the new session can satisfy the
            // wait.
            StreamerSettings.clear();
            BridgeLink.get().start(host.server);
            Servers.tickUntil(host, () -> StreamerSettings.blocks(ANN, BOB) && !StreamerSettings.allows(ANN, 2), 60_000);
            // Only online players' settings are held.
            ann.send("leave Ann");
            // Once Ann leaves, her settings are dropped and the default comes back.
            Servers.tickUntil(host, () -> StreamerSettings.allows(ANN, 2), 60_000);
            host.stopServer();
        }
    }

    /** One line a few ticks apart, as a player's keys and clicks come. */
    private static void send(Peer peer, Host host, String... lines) throws InterruptedException {
        for (String line : lines) {
            peer.send(line);
            // 8 ticks 50 ms apart, about 400 ms per line.
            for (int i = 0; i < 8; i++, Thread.sleep(50)) host.tick();
        }
    }

    private static UUID id(String name) {
        // The offline-mode scheme: a name-based UUID of "OfflinePlayer:" plus the name.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
