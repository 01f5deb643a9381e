/*
 * Checks that the viewer server holds a copy of the player server's world: blocks, time, entities,
 * held items, sounds and level events arrive over the link, and local changes are held off.
 * start() brings up the player server with Ann in its own process, then a dedicated viewer here,
 * and waits for the initial chunk catch-up. onPlayer() sends a console line and ticks the viewer
 * while waiting for the reply, so each change can replicate before the viewer world is polled. The
 * last test feeds WorldReplica directly with bad input.
 */
package com.ralvovo.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.ralvovo.protocol.WorldBlocks;
import com.ralvovo.protocol.WorldChunk;
import com.ralvovo.testing.Servers;
import com.ralvovo.testing.Servers.Peer;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.Host;

/** M1-M6: a viewer server here, the player server (with Ann playing) in its own JVM, linked over loopback. */
class WorldCopyTest {
    static final UUID ANN = UUID.nameUUIDFromBytes("OfflinePlayer:Ann".getBytes(StandardCharsets.UTF_8));
    @TempDir
    static Path dir;
    static Peer player;
    static Host viewer;
    static ServerLevel world;

    @BeforeAll
    static void start() throws Exception {
        int port = Servers.freePort();
        player = new Peer(dir.resolve("p"), "role=player", "bindPort=" + port);
        player.await("Server started", 30_000);
        player.send("join Ann op");
        viewer = Servers.start(dir.resolve("v"), Dist.DEDICATED_SERVER, "role=viewer", "peerPort=" + port);
        world = viewer.server.overworld();
        // Ann's copy shows the link is up before chunk counting starts.
        Servers.tickUntil(viewer, () -> PuppetManager.playerPuppet(ANN) != null, 30_000);
        // The player server's loaded chunks (21 x 21 around Ann) arrive as catch-up.
        // (a few more when some were loaded before she was placed)
        Servers.tickUntil(viewer, () -> Integer.parseInt(WorldReplica.stats().split("[=,]")[1]) >= 441, 120_000);
    }

    @AfterAll
    static void stop() throws Exception {
        viewer.stopServer();
        player.close();
    }

    static String block(int x, int y, int z) {
        // State as command text, e.g. minecraft:oak_stairs[facing=east,...], so tests compare
        // strings.
        return BlockStateParser.serialize(world.getBlockState(new BlockPos(x, y, z)));
    }

    /** Runs a console line on the player server and returns its reply. */
    static String onPlayer(String line, String reply) throws InterruptedException {
        // Only lines after this index are searched, so an earlier identical reply can't end the
        // wait.
        int before = player.output.size();
        player.send(line);
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            for (String l : player.since(before)) if (l.contains(reply)) return l;
            // The viewer keeps ticking so changes replicate during the wait; 10 s without the
            // reply fails with an AssertionError naming the line and the reply.
            viewer.tick();
            Thread.sleep(10);
        }
        throw new AssertionError("no '" + reply + "' after " + line);
    }

    @Test
    void m1BlocksClockAndCatchUpReachTheViewerWorld() throws Exception {
        onPlayer("setblock 3 70 4 minecraft:oak_stairs[facing=east]", "Changed the block");
        // A prefix check, since the serialized state also lists the stairs' other properties after
        // facing.
        Servers.tickUntil(viewer, () -> block(3, 70, 4).startsWith("minecraft:oak_stairs[facing=east"), 60_000);
        Servers.tickUntil(viewer, () -> world.getDayTime() > 0, 10_000); // the clock comes about once a second
        long end = System.currentTimeMillis() + 30_000; // until the catch-up's last chunks are through
        while (!onPlayer("simp status", "world ").contains("world synced")) assertTrue(System.currentTimeMillis() < end);
    }

    @Test
    void m2ViewerWorldOnlyChangesByTheStream() {
        GameRules rules = viewer.server.getGameRules();
        // The viewer's own daylight cycle, mob spawning and random ticks are off, so its world is
        // changed only by what the stream brings.
        assertFalse(rules.getBoolean(GameRules.RULE_DAYLIGHT));
        assertFalse(rules.getBoolean(GameRules.RULE_DOMOBSPAWNING));
        assertEquals(0, rules.getInt(GameRules.RULE_RANDOMTICKING));
        Entity wolf = EntityType.WOLF.create(world);
        wolf.moveTo(1, 0, 1, 0, 0);
        // Adding an entity straight to the viewer world returns false instead of spawning it.
        assertFalse(world.addFreshEntity(wolf));
    }

    @Test
    void m3EntityNearTheStreamerIsCopiedAndFollows() throws Exception {
        String summoned = onPlayer("summon minecraft:wolf 3 0 3", "Summoned new");
        UUID wolf = UUID.fromString(summoned.substring(summoned.lastIndexOf(' ') + 1));
        Servers.tickUntil(viewer, () -> PuppetManager.puppet(wolf) != null, 10_000);
        onPlayer("tp " + wolf + " 6 0 7", "Teleported");
        // Waits for the copy to reach z 7, the teleport target.
        Servers.tickUntil(viewer, () -> PuppetManager.puppet(wolf).getZ() == 7, 10_000);
        assertTrue(PuppetManager.puppet(wolf).isNoGravity());
        // Out of every player's interest: the copy goes.
        onPlayer("tp " + wolf + " 500 0 500", "Teleported");
        Servers.tickUntil(viewer, () -> PuppetManager.puppet(wolf) == null, 10_000);
    }

    @Test
    void m4PlayerLooksReachTheCopy() throws Exception {
        onPlayer("give Ann minecraft:diamond", "Gave");
        // Ann's empty hand takes the given diamond, and the copy's main hand must show it.
        Servers.tickUntil(viewer, () -> PuppetManager.playerPuppet(ANN).getMainHandItem().is(Items.DIAMOND), 10_000);
    }

    @Test
    void m5AndM6SoundsAndEffectsAreReplayed() throws Exception {
        // The damage must play the player hurt sound in the viewer world.
        onPlayer("damage Ann 1", "Applied");
        Servers.tickUntil(viewer, () -> world.sounds.stream()
                .anyMatch(s -> s.sound().getLocation().getPath().equals("entity.player.hurt")), 10_000);
        onPlayer("setblock 2 1 2 minecraft:stone", "Changed");
        // Placing stone and then breaking it with destroy must reach the viewer as a level event
        // whose data is stone's state id, at the same position.
        onPlayer("setblock 2 1 2 minecraft:air destroy", "Changed");
        int stone = Block.getId(Blocks.STONE.defaultBlockState());
        Servers.tickUntil(viewer, () -> world.levelEvents.stream()
                .anyMatch(e -> e.type() == 2001 && e.data() == stone && e.pos().equals(new BlockPos(2, 1, 2))), 10_000);
    }

    @Test
    void replicaSkipsForeignChunksRejectsBrokenOnesAndShowsUnknownStatesAsAir() throws Exception {
        String[] biomes = new String[64];
        // Each section carries 64 biome names; the air section has no block palette or data.
        java.util.Arrays.fill(biomes, "minecraft:plains");
        WorldChunk.Section air = new WorldChunk.Section(null, null, biomes);
        List<WorldChunk.Section> sections = java.util.Collections.nCopies(world.getSectionsCount(), air);
        // A chunk for a dimension the viewer doesn't have is skipped.
        WorldReplica.enqueue(new WorldChunk("other:nether", 0, 0, world.getMinSection(), sections, 0, List.of(), List.of()));
        // One block name, 4096 block entries and only 3 biome names instead of 64, so this chunk
        // at 40, 40 counts as FAILED and is never loaded.
        WorldChunk.Section broken = new WorldChunk.Section(new String[] {"minecraft:stone"}, new int[4096], new String[3]);
        WorldReplica.enqueue(new WorldChunk("minecraft:overworld", 40, 40, world.getMinSection(),
                java.util.Collections.nCopies(world.getSectionsCount(), broken), 0, List.of(), List.of()));
        // A change naming a block that doesn't exist.
        WorldReplica.enqueue(new WorldBlocks("minecraft:overworld",
                List.of(new WorldBlocks.Change(new BlockPos(1, 5, 1).asLong(), "minecraft:no_such_block", null))));
        // Stone is set first so the outcome shows the change was applied: the unknown state is
        // written as air over it.
        world.setBlock(new BlockPos(1, 5, 1), Blocks.STONE.defaultBlockState(), 3);
        // queued=0 means every enqueued item has been processed.
        Servers.tickUntil(viewer, () -> WorldReplica.stats().contains("queued=0"), 10_000);
        String stats = WorldReplica.stats();
        assertTrue(stats.contains("skipped 1") && stats.contains("FAILED=1"), stats);
        assertNull(world.getChunkSource().getChunkNow(40, 40));
        assertEquals("minecraft:air", block(1, 5, 1));
    }
}
