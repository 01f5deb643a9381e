/*
 * Runs the transfer flow end to end: a viewer server and an attached game client run in this JVM,
 * while a player server with whitelisting on runs as a separate process linked to it by port.
 * start() builds both once and waits until Cat's account is synced and promoted to streamer, so
 * every test shares these servers, the peer's whitelist file and Cat's role. Tests act through
 * run() or the client's console lines, then check packets, chat lines, notices, the whitelist file
 * and the peer's console output.
 */
package com.ralvovo.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.ralvovo.network.SimpPayloads.AccountSync;
import com.ralvovo.player.TransferAuth;
import com.ralvovo.testing.Servers;
import com.ralvovo.testing.Servers.Peer;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.protocol.common.ClientboundStoreCookiePacket;
import net.minecraft.network.protocol.common.ClientboundTransferPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.ClientHost;
import standin.host.Host;

/** T1, T3, T4 and J16: a viewer with Cat's game client here, the player server (whitelist on) in its own JVM. */
class TransferTest {
    @TempDir
    static Path dir;
    static Host v;
    static Peer p;
    static ServerPlayer cat;
    /**
     * Chosen in the static initializer so the peer's playerPublicPort setting and the transfer
     * address asserted later use the same number.
     */
    static int pubPort = Servers.freePort();

    @BeforeAll
    static void start() throws Exception {
        int port = Servers.freePort();
        Files.createDirectories(dir.resolve("p"));
        // The player server starts with whitelisting on and only Bob listed under his offline-mode
        // UUID, so Bob is accepted and Eve is refused.
        Files.writeString(dir.resolve("p/server.properties"), "white-list=true\n");
        Files.writeString(dir.resolve("p/whitelist.json"), "[{\"uuid\":\"" + uuid("Bob") + "\",\"name\":\"Bob\"}]");
        p = new Peer(dir.resolve("p"), "role=player", "bindPort=" + port, "playerPublicPort=" + pubPort);
        // Both servers meet on one port: the peer binds it and the viewer connects to it as
        // peerPort.
        v = Servers.start(dir.resolve("v"), Dist.CLIENT, "role=viewer", "peerPort=" + port, "autoTransfer=false");
        cat = v.join("Cat", false, false);
        ClientHost.attach(v, cat);
        // The first AccountSync notice sent to Cat is the sign that his account exists; the role
        // is set only after that.
        Servers.tickUntil(v, () -> !notices(cat).isEmpty(), 60_000); // Cat's account exists on the player server
        p.send("simp staff set Cat streamer");
        // Waits for the sync that carries the streamer role, since the whitelist page and the
        // whitelist actions below depend on it.
        Servers.tickUntil(v, () -> PacketDistributor.sentTo(cat.getUUID()).stream()
                .anyMatch(s -> s instanceof AccountSync a && a.staffRole().equals("streamer")), 10_000);
    }

    @AfterAll
    static void stop() throws Exception {
        // v is still null if start() failed before the viewer came up.
        if (v != null) v.stopServer();
        p.close();
    }

    static UUID uuid(String name) {
        // Name-based UUID of the UTF-8 bytes of "OfflinePlayer:" plus the name; for "Bob" this is
        // the UUID written into whitelist.json in start().
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static List<String> notices(ServerPlayer pl) {
        // Reads every payload recorded as sent to the player and keeps the notice of each
        // AccountSync, in recorded order; tests poll it for a notice to appear.
        return PacketDistributor.sentTo(pl.getUUID()).stream()
                .filter(s -> s instanceof AccountSync).map(s -> ((AccountSync) s).notice()).toList();
    }

    static String screen() {
        return String.join("\n", Minecraft.getInstance().render().lines());
    }

    static List<String> run(ServerPlayer pl, String command) {
        // Only messages added after this count are returned, so earlier chat doesn't leak in; with
        // 3 messages before and 4 after, the list holds just the fourth.
        int before = pl.messages.size();
        v.server.getCommands().performPrefixedCommand(new CommandSourceStack(v.server, pl, 0, "x"), command);
        return pl.messages.subList(before, pl.messages.size()).stream().map(m -> m.getString()).toList();
    }

    @Test
    void whitelistedJoinGetsCookieTransferAndWelcome() throws Exception {
        ServerPlayer bob = v.join("Bob", false, false);
        // The immediate reply is only the checking line; the outcome arrives later, once the
        // player server answers.
        assertEquals(List.of("Checking whitelist on the player server..."), run(bob, "simp join"));
        Servers.tickUntil(v, () -> bob.messages.stream().anyMatch(m -> m.getString().equals("Transferring to 127.0.0.1:" + pubPort + "...")), 10_000);
        // Picks the first stored-cookie packet sent on Bob's connection; orElseThrow fails the
        // test if none was sent.
        ClientboundStoreCookiePacket cookie = (ClientboundStoreCookiePacket) bob.connection.sent.stream()
                .filter(k -> k instanceof ClientboundStoreCookiePacket).findFirst().orElseThrow();
        assertEquals("ralvovo:transfer_token", cookie.key().toString());
        assertTrue(new String(cookie.payload(), StandardCharsets.UTF_8).matches("[0-9a-f]{32}"));
        assertTrue(bob.connection.sent.contains(new ClientboundTransferPacket("127.0.0.1", pubPort)));
        // Asking again at once is held back by the wait instead of starting a second transfer.
        assertEquals(List.of("Please wait 10s before trying again."), run(bob, "simp transfer"));

        // On the peer, Bob arriving by transfer gets the welcome that confirms the token's grant.
        p.send("join Bob transferred");
        p.await("[to Bob] Welcome — transfer verified.", 10_000);
        // The grant is used up: arriving again gets no second welcome.
        p.send("leave Bob");
        p.send("join Bob transferred");
        // Its reply is awaited so the rejoin has been handled before the Welcome lines are
        // counted.
        p.send("simp players");
        p.await("Use tab list", 10_000);
        assertEquals(1, p.output.stream().filter(l -> l.contains("Welcome")).count());
    }

    @Test
    void playerNotOnTheWhitelistIsRefused() throws Exception {
        ServerPlayer eve = v.join("Eve", false, false);
        run(eve, "simp join");
        Servers.tickUntil(v, () -> eve.messages.stream().anyMatch(m -> m.getString().equals("Transfer denied: Not whitelisted on the player server.")), 10_000);
        // A refusal must not send any transfer packet.
        assertTrue(eve.connection.sent.stream().noneMatch(k -> k instanceof ClientboundTransferPacket));
        p.await("Transfer denied for Eve", 5_000);
    }

    @Test
    void whitelistOffLetsAnyoneAskButOnlyOpsAutoTransfer() {
        // Works on the viewer's own player list; with its whitelist off, Eve passes the whitelist
        // check but only the op passes auto-transfer.
        PlayerList list = v.server.getPlayerList();
        GameProfile op = new GameProfile(uuid("Ozzy"), "Ozzy");
        list.op(op);
        assertTrue(TransferAuth.isWhitelisted(v.server, uuid("Eve"), "Eve"));
        assertFalse(TransferAuth.isAutoTransferEligible(v.server, uuid("Eve"), "Eve"));
        assertTrue(TransferAuth.isAutoTransferEligible(v.server, op.getId(), "Ozzy"));
        // With the whitelist on, the op passes without being listed while the unlisted Eve does
        // not.
        list.setUsingWhiteList(true);
        assertFalse(TransferAuth.isWhitelisted(v.server, uuid("Eve"), "Eve"));
        assertTrue(TransferAuth.isWhitelisted(v.server, op.getId(), "Ozzy"));
        // Whitelist and op state are put back because the viewer server is shared by every test in
        // the class, run in no fixed order.
        list.setUsingWhiteList(false);
        list.deop(op);
    }

    @Test
    void streamerAddsAndRemovesFromTheWhitelistPage() throws Exception {
        v.line("key G");
        v.tick();
        Servers.act(v, "click Streamer Tools");
        Servers.act(v, "click Player");
        v.line("type Dan");
        Servers.act(v, "click Add");
        // The first Add opens a confirm dialog whose button is also labelled Add.
        Servers.act(v, "click Add"); // the confirm dialog
        Servers.tickUntil(v, () -> screen().contains("Dan"), 10_000);
        assertTrue(screen().contains("[toast] SIMP: Whitelisted Dan. They can transfer to the player server."), screen());
        assertTrue(screen().contains("Player whitelist is ON — listed players auto-transfer."));
        // The peer's whitelist.json in the temp dir is read directly to show the add reached the
        // player server's file.
        assertTrue(Files.readString(dir.resolve("p/whitelist.json")).contains("\"Dan\""));
        p.await("Whitelist add Dan", 5_000);

        Servers.act(v, "click Dan");
        Servers.act(v, "click Remove");
        // Waits for no line ending in Dan, since the removal toast still holds the name: "Removed
        // Dan from the whitelist." contains "Dan" but not "Dan\n".
        Servers.tickUntil(v, () -> !screen().contains("Dan\n"), 10_000);
        assertTrue(screen().contains("Removed Dan from the whitelist."), screen());
        assertFalse(Files.readString(dir.resolve("p/whitelist.json")).contains("Dan"));
    }

    @Test
    void whitelistChangesCheckRoleAndName() throws Exception {
        ServerPlayer gus = v.join("Gus", false, false);
        // Gus has no staff role, so his add fails on role; Cat's three calls each fail on a name
        // rule: invalid name, already listed, not listed.
        AccountRelay.action(gus, "whitelist.add", "{\"name\":\"Gus\"}");
        AccountRelay.action(cat, "whitelist.add", "{\"name\":\"no way\"}");
        AccountRelay.action(cat, "whitelist.add", "{\"name\":\"Bob\"}");
        AccountRelay.action(cat, "whitelist.remove", "{\"name\":\"Zed\"}");
        Servers.tickUntil(v, () -> notices(gus).contains("Streamer access required.") && notices(cat).containsAll(List.of(
                "Enter a valid Minecraft username.", "Bob is already whitelisted.", "Zed is not on the whitelist.")), 10_000);
        // The refused add leaves the file without Gus.
        assertFalse(Files.readString(dir.resolve("p/whitelist.json")).contains("Gus"));
    }
}
