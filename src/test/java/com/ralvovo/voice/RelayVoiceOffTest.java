/*
 * Runs a player server here with relayVoice off and a viewer in its own process, then shows that
 * Steve's speech isn't relayed to the viewer, while creating a voice group still works and Steve
 * gets no Heads up message.
 */
package com.ralvovo.voice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import com.ralvovo.testing.Servers;
import com.ralvovo.testing.Servers.Peer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.Host;

/** Error path: relayVoice off on the player server; voice chat itself still works there. */
class RelayVoiceOffTest {
    @TempDir
    Path dir;

    @Test
    void nothingIsRelayedAndNoNoticeIsGiven() throws Exception {
        int port = Servers.freePort();
        Host host = Servers.start(dir.resolve("p"), Dist.DEDICATED_SERVER, "role=player", "bindPort=" + port,
                "relayVoice=false");
        ServerPlayer steve = host.join("Steve", false, false);
        try (Peer viewer = new Peer(dir.resolve("v"), "role=viewer", "peerPort=" + port)) {
            viewer.send("join Vic");
            // One-element array so the lambda can update when the next status request is due;
            // status is asked at most once a second until the viewer reports one copied player.
            long[] next = {0};
            Servers.tickUntil(host, () -> {
                if (System.currentTimeMillis() > next[0]) {
                    next[0] = System.currentTimeMillis() + 1000;
                    viewer.send("simp status");
                }
                return viewer.output.stream().anyMatch(l -> l.contains("copied players=1"));
            }, 40_000);
            // null here means the group was created with no error text, unlike the message
            // returned when voice chat is missing.
            assertNull(VoiceBridge.create(steve, "Kept here", "open", ""));
            long end = System.currentTimeMillis() + 2000;
            Servers.tickUntil(host, () -> {
                // Steve speaks on every tick for 2 s, then 500 ms more let any late relay reach
                // the viewer's output.
                host.line("speak Steve unheard");
                return System.currentTimeMillis() > end;
            }, 5_000);
            Thread.sleep(500);
            assertFalse(viewer.output.stream().anyMatch(l -> l.contains("[voice")), String.join("\n", viewer.output));
        }
        assertFalse(steve.messages.stream().anyMatch(m -> m.getString().startsWith("Heads up")));
        host.stopServer();
    }
}
