/*
 * Starts a player server with voice chat seen as absent and checks that Steve still joins with no
 * Heads up message, that the panel shows its notice after he tries to create a group, and that
 * VoiceBridge.create returns an error text.
 */
package com.ralvovo.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.ralvovo.testing.Servers;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.ClientHost;
import standin.host.Host;

/** Error path: Simple Voice Chat is not installed; the mod keeps running and says so. */
class VoiceAbsentTest {
    @TempDir
    Path dir;

    @Test
    void withoutVoiceChatTheServerRunsAndThePanelSaysSo() throws Exception {
        // Set before the server starts, so voice chat counts as absent from start-up.
        System.setProperty("standin.noVoice", "true");
        Host host = Servers.start(dir, Dist.CLIENT, "role=player", "bindPort=" + Servers.freePort());
        ServerPlayer steve = host.join("Steve", true, false);
        ClientHost.attach(host, steve);
        assertFalse(steve.messages.stream().anyMatch(m -> m.getString().startsWith("Heads up")));
        for (String line : new String[] {"key G", "click + New group", "click Create and join"}) {
            Servers.act(host, line);
            // Three ticks after each console line let the client act and the server answer.
            for (int i = 0; i < 3; i++) host.tick();
        }
        assertTrue(Minecraft.getInstance().render().lines().contains("Voice chat isn't running"));
        assertEquals("Simple Voice Chat isn't installed on this server.", VoiceBridge.create(steve, "G", "open", ""));
        for (int i = 0; i < 40; i++) host.tick();
        host.stopServer();
    }
}
