/*
 * Exercises spectating across two servers: the player server runs in its own process with Ann's
 * client and a wolf, while the viewer server runs here with Vic's attached client and holds copies
 * of Ann and the wolf. start() sets Ann's armor, items, health and pose so the HUD and camera
 * checks have fixed values to read back. Tests drive Vic through act(), keys and clicks, and Ann
 * through annDoes(), then poll the camera, action bar and sent payloads. freeCam() runs before
 * each test and returns the camera to Vic, so the tests don't depend on each other's order.
 */
package com.ralvovo.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.ralvovo.client.StreamerInventoryScreen;
import com.ralvovo.client.WatchState;
import com.ralvovo.client.ui.SearchList;
import com.ralvovo.network.SimpPayloads;
import com.ralvovo.testing.Servers;
import com.ralvovo.testing.Servers.Peer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.ClientHost;
import standin.host.Host;

/** W1-W5 and J11-J13: a viewer server with Vic's game client here; the player server with Ann's client in its own JVM. */
class WatchTest {
    /**
     * Ann's offline-mode UUID, used to look up her copy on the viewer.
     */
    static final UUID ANN = UUID.nameUUIDFromBytes("OfflinePlayer:Ann".getBytes(StandardCharsets.UTF_8));
    @TempDir
    static Path dir;
    static Peer player;
    static Host viewer;
    static ServerPlayer vic;
    /**
     * UUID of the wolf summoned in start(), parsed from the peer's reply.
     */
    static UUID wolf;

    @BeforeAll
    static void start() throws Exception {
        int port = Servers.freePort();
        player = new Peer(dir.resolve("p"), List.of("--client", "Ann", "op"), "role=player", "bindPort=" + port);
        player.await("Server started", 30_000);
        // These values are what the HUD test reads back: 20 health minus 3 damage gives 17, base
        // armor 7, three diamonds in the first hotbar slot, and yaw 90 at x 5.
        for (String l : List.of("attribute Ann minecraft:generic.armor base set 7", "give Ann minecraft:diamond 3",
                "damage Ann 3", "tp Ann 5 64 5 90 10", "summon minecraft:wolf 6 64 6")) {
            player.send(l);
        }
        String summoned = player.await("Summoned new", 10_000);
        // The reply line ends with the new entity's UUID, so the text after the last space is
        // parsed.
        wolf = UUID.fromString(summoned.substring(summoned.lastIndexOf(' ') + 1));
        viewer = Servers.start(dir.resolve("v"), Dist.CLIENT, "role=viewer", "peerPort=" + port);
        Servers.tickUntil(viewer, () -> com.ralvovo.link.BridgeLink.get().isConnected(), 30_000); // so Vic gets an account
        vic = viewer.join("Vic", false, false);
        ClientHost.attach(viewer, vic);
        // Setup ends once Ann's copy exists on the viewer, since the follow keys need a streamer
        // to pick.
        Servers.tickUntil(viewer, () -> PuppetManager.playerPuppet(ANN) != null, 30_000);
    }

    @AfterAll
    static void stop() throws Exception {
        viewer.stopServer();
        player.close();
    }

    /** Ticks until Vic's camera is on Ann's copy (or, with false, back on Vic). */
    static void awaitCamera(boolean onAnn) throws InterruptedException {
        // Compares by identity with Ann's current copy, looked up again on every tick because a
        // copy can be replaced by a new entity.
        Servers.tickUntil(viewer, () -> (vic.getCamera() == PuppetManager.playerPuppet(ANN)) == onAnn, 10_000);
    }

    /** Lines of Ann's client, a few of her ticks apart (the viewer ticks meanwhile). */
    static void annDoes(String... lines) throws InterruptedException {
        // Each line gets 20 viewer ticks about 10 ms apart, roughly 200 ms in all, so the link and
        // the viewer keep working while Ann's process acts.
        for (String l : lines) {
            player.send(l);
            for (int i = 0; i < 20; i++) {
                viewer.tick();
                Thread.sleep(10);
            }
        }
    }

    /** A console line of Vic's client, then a tick for the client to act and one for the server to answer. */
    static void act(String line) {
        Servers.act(viewer, line);
        viewer.tick();
        viewer.tick();
    }

    @BeforeEach
    void freeCam() throws InterruptedException {
        // Closes any screen and detaches the camera so each test starts from Vic's own view,
        // whatever the previous test left.
        Minecraft.getInstance().setScreen(null);
        WatchState.freeCam();
        awaitCamera(false);
    }

    static String actionBar() {
        // Latest action-bar message; throws if none has been sent yet.
        return vic.actionBar.get(vic.actionBar.size() - 1).getString();
    }

    @Test
    void keysFollowCycleAndFreeCam() throws Exception {
        act("key ]");
        awaitCamera(true);
        assertTrue(actionBar().startsWith("Watching Ann"));
        // One more tick so the client's camera entity becomes the copy, which carries Ann's UUID.
        viewer.tick();
        assertEquals(ANN, Minecraft.getInstance().getCameraEntity().getUUID());
        act("key F");
        awaitCamera(false);
        assertTrue(actionBar().startsWith("Free cam"));
        // Shift for free cam: sneaking takes the camera back (the player's tick), and it stays back.
        act("key ]");
        awaitCamera(true);
        act("key LEFT_SHIFT down");
        awaitCamera(false);
        act("key LEFT_SHIFT up");
        // Fifteen ticks give the sneak handling time to move the camera again; it must stay on
        // Vic.
        for (int i = 0; i < 15; i++) viewer.tick();
        assertEquals(vic, vic.getCamera());
    }

    @Test
    void watcherFollowsAStreamerWhoLeavesAndComesBack() throws Exception {
        UUID bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8));
        player.send("join Bob");
        Servers.tickUntil(viewer, () -> PuppetManager.playerPuppet(bob) != null, 10_000);
        act("key ]");
        act("key ]"); // Ann, then Bob
        // The copy is kept so that, after Bob rejoins, the wait can tell the new copy from the
        // removed one.
        Entity copy = PuppetManager.playerPuppet(bob);
        Servers.tickUntil(viewer, () -> vic.getCamera() == copy, 10_000);
        player.send("leave Bob"); // away for over a second, as a relog takes
        // Bob stays away at least 1.5 s, and his copy must be removed before he rejoins.
        long back = System.currentTimeMillis() + 1500;
        Servers.tickUntil(viewer, () -> copy.isRemoved() && System.currentTimeMillis() > back, 10_000);
        player.send("join Bob");
        // The camera must move to Bob's new copy by itself, with no key pressed, and not stay on
        // the old entity.
        Servers.tickUntil(viewer, () -> vic.getCamera() != copy && vic.getCamera() == PuppetManager.playerPuppet(bob), 10_000);
        player.send("leave Bob");
        // Bob leaves again and his copy is awaited gone, so later tests see only Ann.
        Servers.tickUntil(viewer, () -> PuppetManager.playerPuppet(bob) == null, 10_000);
    }

    @Test
    void watchPageRowWatchesAndFreeCamButtonLetsGo() throws Exception {
        act("key G");
        act("click Watch");
        // The rows come over the link, so the Ann row is awaited before it is clicked.
        Servers.tickUntil(viewer, () -> Minecraft.getInstance().render().lines().contains("Ann"), 10_000);
        act("click Ann");
        awaitCamera(true);
        // Picking a row also closes the panel.
        assertNull(Minecraft.getInstance().screen);
        act("key G");
        act("click Free cam");
        awaitCamera(false);
        // With nothing picked, Down on the focused list watches the first streamer.
        player.send("join Zed");
        // Zed joins so the list has two rows; the first entry is read from WatchState rather than
        // assumed to be Ann.
        Servers.tickUntil(viewer, () -> WatchState.streamers().size() == 2, 10_000);
        UUID first = WatchState.streamers().get(0).uuid();
        act("key G");
        act("click Watch");
        AbstractWidget list = (AbstractWidget) Minecraft.getInstance().screen.children().stream()
                .filter(SearchList.class::isInstance).findFirst().orElseThrow();
        // Clicks inside the list 10 px from its left edge and 5 px above its bottom to focus it;
        // DOWN then starts watching the first entry.
        act("click " + (list.getX() + 10) + " " + (list.getY() + list.getHeight() - 5));
        act("key DOWN");
        Servers.tickUntil(viewer, () -> vic.getCamera() == PuppetManager.playerPuppet(first), 10_000);
        player.send("leave Zed");
        // Zed leaves and the list is awaited back at one streamer for the tests that follow.
        Servers.tickUntil(viewer, () -> WatchState.streamers().size() == 1, 10_000);
    }

    @Test
    void watcherGetsTheStreamersHudPosesAndView() throws Exception {
        act("key ]");
        awaitCamera(true);
        // The HUD arrives by payload some ticks after the camera moves.
        Servers.tickUntil(viewer, () -> WatchState.hudForCamera() != null, 10_000);
        WatchState.Hud hud = WatchState.hudForCamera();
        assertEquals(17, hud.health());
        assertEquals(20, hud.food());
        assertEquals(7, hud.armor());
        assertTrue(hud.hotbar().get(0).is(Items.DIAMOND) && hud.hotbar().get(0).getCount() == 3);
        Servers.tickUntil(viewer, () -> PacketDistributor.sentTo(vic.getUUID()).stream().anyMatch(p ->
                p instanceof SimpPayloads.CameraPose pose && pose.target().equals(ANN) && pose.yaw() == 90), 10_000);
        // The streamed pose places the camera (CameraMixin), wherever the client's copy of Ann stands.
        Minecraft.getInstance().getCameraEntity().setPos(0, 0, 0);
        assertTrue(Minecraft.getInstance().render().lines()
                .contains("Watching Ann  ·  E: inventory  ·  Shift: free cam"));
        // J12: in first person, the streamer's held item is drawn where Vic's hand would be (StreamerHand).
        assertTrue(Minecraft.getInstance().drawnInWorld().contains("minecraft:diamond on 'Ann' (first_person_right_hand)"));
        // Yaw 90 and x 5 come from the tp in start(); the camera shows them even though the
        // client's entity was moved to the origin.
        assertEquals(90, Minecraft.getInstance().gameRenderer.getMainCamera().getYRot());
        assertEquals(5, Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().x, 0.01);
        // J13: the inventory key shows the streamer's inventory, and closes it again.
        act("key E");
        assertInstanceOf(StreamerInventoryScreen.class, Minecraft.getInstance().screen);
        assertTrue(Minecraft.getInstance().render().lines().contains("Ann"));
        act("key E");
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void eachViewerGetsTheLiveAndVoiceLists() throws Exception {
        // At least one LiveInfo row for Ann must have both of the two lowest flag bits set.
        Servers.tickUntil(viewer, () -> PacketDistributor.sentTo(vic.getUUID()).stream().anyMatch(p ->
                p instanceof SimpPayloads.LiveInfo live && live.streamers().stream()
                        .anyMatch(r -> r.name().equals("Ann") && (r.flags() & 3) == 3)), 10_000);
        assertTrue(PacketDistributor.sentTo(vic.getUUID()).stream().anyMatch(p -> p instanceof SimpPayloads.VoiceInfo));
    }

    @Test
    void streamerWhoStopsWatchingDetachesTheWatcher() throws Exception {
        act("key ]");
        awaitCamera(true);
        // Ann's client opens her panel, turns off the watch-through-eyes setting and closes it;
        // Vic's camera must then come back with no key pressed on his side.
        annDoes("key G", "click Settings", "click Viewers can watch through my eyes", "key G");
        awaitCamera(false);
        assertTrue(actionBar().endsWith("doesn't let viewers watch through their eyes."));
        act("key ]");
        // With Ann's setting off, there is no streamer left to cycle to.
        assertEquals("Nobody is playing right now.", actionBar());
        annDoes("key G", "click Viewers can watch through my eyes", "key G");
        // The setting is turned back on and awaited on the viewer so later tests can watch Ann
        // again.
        Servers.tickUntil(viewer, () -> StreamerSettings.allows(ANN, 2), 10_000);
    }

    @Test
    void driveFollowsOnlyNonPlayerCopiesAndNonSpectatorsAreIgnored() throws Exception {
        // A random UUID matches no copy, so the watch is refused with a message.
        SpectateService.handle(vic, SpectateService.WATCH, UUID.randomUUID());
        assertEquals("They aren't visible right now.", actionBar());
        SpectateService.handle(vic, SpectateService.DRIVE, ANN); // a player's copy is no pet to drive
        // After 15 ticks the camera must still be Vic's own.
        for (int i = 0; i < 15; i++) viewer.tick();
        assertEquals(vic, vic.getCamera());
        SpectateService.handle(vic, SpectateService.DRIVE, wolf);
        // The wolf's copy is not a player copy, so DRIVE puts the camera on it.
        Servers.tickUntil(viewer, () -> vic.getCamera() == PuppetManager.puppet(wolf), 10_000);
        WatchState.freeCam();
        awaitCamera(false);
        // Counts action-bar messages so the key press in creative mode can be shown to add none.
        int said = vic.actionBar.size();
        vic.setGameMode(GameType.CREATIVE);
        act("key ]");
        assertEquals(said, vic.actionBar.size());
        // Restores spectator mode for the tests that follow.
        vic.setGameMode(GameType.SPECTATOR);
    }
}
