package com.ralvovo.player;

import com.ralvovo.RalvoVo;
import com.ralvovo.config.BridgeConfig;
import com.ralvovo.link.BridgeLink;
import com.ralvovo.link.BridgeSession;
import com.ralvovo.link.ShardTracker;
import com.ralvovo.protocol.PacketIds;
import com.ralvovo.protocol.WorldBlocks;
import com.ralvovo.protocol.WorldChunk;
import com.ralvovo.protocol.WorldCodec;
import com.ralvovo.protocol.WorldState;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerRO;

/**
 * Player-side source of the terrain stream that the viewers' {@code WorldReplica} rebuilds: every
 * loaded chunk, the block changes since the last tick, and the overworld's clock and weather.
 *
 * <p>All three go out as bulk frames. A viewer server that links up gets every loaded chunk once,
 * nearest to the players first, spread over ticks and held back while its bulk backlog is high.
 * Server thread only.
 */
public final class WorldCapture {

    /** Newly loaded chunks wait this long, so the light engine can finish with them. */
    private static final int NEW_CHUNK_DELAY_TICKS = 10;
    /** Clock and weather go out about once a second. */
    private static final int STATE_PERIOD_TICKS = 20;
    /** Nanoseconds per tick spent encoding chunks (new and catch-up together). */
    private static final long CHUNK_BUDGET_NANOS = 10_000_000L;
    /** New chunks broadcast per tick at most. */
    private static final int NEW_CHUNKS_PER_TICK = 16;
    /** New chunks wait while any viewer server has more than this queued. */
    private static final long NEW_CHUNK_BACKLOG = 8L * 1024 * 1024;
    /** Catch-up chunks per viewer server per tick at most. */
    private static final int CATCH_UP_PER_TICK = 8;
    /** Catch-up for a viewer server pauses while its bulk backlog is above this. */
    private static final long CATCH_UP_BACKLOG = 2L * 1024 * 1024;
    /** Block changes per WORLD_BLOCKS packet; a huge edit goes out in several. */
    private static final int CHANGES_PER_PACKET = 2048;

    /** A chunk of one level. */
    private record ChunkKey(ServerLevel level, int x, int z) {}

    /** One viewer server's catch-up: chunks still to send, nearest first. */
    private static final class CatchUp {
        /**
         * Shrinks as chunks go out; total stays fixed so stats can show progress.
         */
        final ArrayDeque<ChunkKey> queue;
        final int total;

        CatchUp(List<ChunkKey> keys) {
            queue = new ArrayDeque<>(keys);
            total = keys.size();
        }
    }

    /** Every loaded chunk, whatever the link state, so a new viewer server can be caught up. */
    private static final Map<ChunkKey, LevelChunk> loaded = new HashMap<>();
    /** Chunks loaded while linked, in load order, with the tick they are due. */
    private static final LinkedHashMap<ChunkKey, Integer> dueNew = new LinkedHashMap<>();
    /** Changed positions per level since the last tick, in change order. */
    private static final Map<ServerLevel, Set<Long>> changed = new IdentityHashMap<>();
    /** Catch-up progress per viewer server; dropped when the session leaves. */
    private static final Map<BridgeSession, CatchUp> catchUps = new IdentityHashMap<>();
    /** Block-state strings by state; FxCapture asks too. */
    private static final Map<BlockState, String> NAMES = new ConcurrentHashMap<>();
    /** Supplies the viewer servers that have just linked. */
    private static final ShardTracker shards = new ShardTracker();

    private static int tickCounter;
    private static long chunksSent, changesSent, failures;

    private WorldCapture() {}

    /** A block changed; queued for this tick's batch. Also fires on viewers, where it is ignored. */
    public static void onBlockChanged(ServerLevel level, BlockPos pos) {
        // The maps here are plain collections, so changes reported off the server thread are
        // dropped.
        if (!BridgeConfig.isPlayerRole() || !level.getServer().isSameThread()
                || !BridgeLink.get().isConnected()) return;
        // The set keeps one entry per position per tick, so a block changed several times is sent
        // once, with its state at send time.
        changed.computeIfAbsent(level, l -> new LinkedHashSet<>()).add(pos.asLong());
    }

    public static void onChunkLoad(ServerLevel level, LevelChunk chunk) {
        ChunkKey key = key(level, chunk);
        // Kept even while unlinked, because catch-up for a viewer server that links later is built
        // from this map.
        loaded.put(key, chunk);
        // Without a link there is nobody to send to; a viewer server that links later gets it in
        // its catch-up. Removing first keeps the map in due order when a chunk loads again.
        if (BridgeLink.get().isConnected()) {
            dueNew.remove(key);
            dueNew.put(key, tickCounter + NEW_CHUNK_DELAY_TICKS);
        }
    }

    public static void onChunkUnload(ServerLevel level, LevelChunk chunk) {
        ChunkKey key = key(level, chunk);
        // Only forget the chunk if it is this one: a reload may already have replaced it.
        if (loaded.get(key) == chunk) loaded.remove(key);
        // An unloaded chunk is not sent. A later reload queues it again.
        dueNew.remove(key);
        // Catch-up queues skip keys that are no longer loaded when they reach them.
    }

    /** Called once per server tick. */
    public static void tick(MinecraftServer server) {
        // Counts even while unlinked, so due ticks stored later are always ahead of the counter.
        tickCounter++;
        BridgeLink link = BridgeLink.get();
        if (!link.isConnected()) {
            // Pending work is useless after a drop. After a relink, new sessions start again from
            // loaded.
            dueNew.clear();
            changed.clear();
            catchUps.clear();
            return;
        }
        List<BridgeSession> live = link.sessions();
        // Forgets catch-up for sessions that are no longer live.
        catchUps.keySet().retainAll(live);
        for (BridgeSession s : shards.fresh()) {
            // The order is fixed now. Chunks loaded later reach this session through the dueNew
            // broadcast instead.
            catchUps.put(s, new CatchUp(nearestFirst(server)));
            // Sent at once, so a new viewer server does not wait up to STATE_PERIOD_TICKS for
            // clock and weather.
            sendState(server, s);
        }
        // Block changes first: small, and a player is waiting to see them.
        sendChanges();
        // Every 20th tick, about once a second at 20 ticks per second.
        if (tickCounter % STATE_PERIOD_TICKS == 0) sendState(server, null);
        // One budget for both passes. New chunks spend it first and catch-up gets what is left.
        long deadline = System.nanoTime() + CHUNK_BUDGET_NANOS;
        sendNewChunks(live, deadline);
        sendCatchUp(deadline);
    }

    /** Drops all state (server stopping). */
    public static void reset() {
        loaded.clear();
        dueNew.clear();
        changed.clear();
        catchUps.clear();
        // Clears the block-state name cache too.
        NAMES.clear();
        tickCounter = 0;
        chunksSent = 0;
        changesSent = 0;
        failures = 0;
    }

    /** One-line summary for /simp status. */
    public static String stats() {
        int waiting = 0;
        for (CatchUp c : catchUps.values()) waiting += c.queue.size();
        return "loaded=" + loaded.size()
                + ", chunks sent=" + chunksSent
                + ", block changes sent=" + changesSent
                + ", queued=" + dueNew.size() + " new + " + waiting + " catch-up"
                + (failures > 0 ? ", FAILED=" + failures + " (see log)" : "");
    }

    /** One viewer server's catch-up progress. */
    public static String stats(BridgeSession session) {
        CatchUp c = catchUps.get(session);
        // No entry yet means shards.fresh() has not handed this session over.
        if (c == null) return "world sync starting";
        if (c.queue.isEmpty()) return "world synced";
        // For example, total 400 with 150 still queued shows "world catch-up 250/400".
        return "world catch-up " + (c.total - c.queue.size()) + "/" + c.total;
    }

    /** The state as a string the viewer parses back, e.g. {@code minecraft:oak_stairs[facing=east,...]}. */
    public static String name(BlockState state) {
        // Each state is serialized once and then served from the cache.
        return NAMES.computeIfAbsent(state, BlockStateParser::serialize);
    }

    // Sending

    private static void sendChanges() {
        for (Map.Entry<ServerLevel, Set<Long>> e : changed.entrySet()) {
            ServerLevel level = e.getKey();
            List<WorldBlocks.Change> batch = new ArrayList<>();
            for (long pos : e.getValue()) {
                WorldBlocks.Change change = change(level, pos);
                if (change != null) batch.add(change);
                // Changes whose chunk has gone do not count toward the limit. For example, 5000
                // changes go out as 2048, 2048 and 904.
                if (batch.size() == CHANGES_PER_PACKET) {
                    sendChanges(level, batch);
                    batch = new ArrayList<>();
                }
            }
            if (!batch.isEmpty()) sendChanges(level, batch);
        }
        // Cleared even when a send failed, so failed changes are not retried; the chunk's next
        // full send carries them.
        changed.clear();
    }

    private static void sendChanges(ServerLevel level, List<WorldBlocks.Change> batch) {
        try {
            BridgeLink.get().send(PacketIds.WORLD_BLOCKS, WorldCodec.encodeBlocks(new WorldBlocks(dim(level), batch)));
            changesSent += batch.size();
        } catch (IOException e) {
            failed("Block changes", e);
        }
    }

    /** The state at pos now, with its block entity's NBT; null when the chunk has gone. */
    @Nullable
    private static WorldBlocks.Change change(ServerLevel level, long packed) {
        BlockPos pos = BlockPos.of(packed);
        // getChunkNow never loads: a chunk unloaded since the change is sent whole when it loads again.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) return null;
        BlockState state = chunk.getBlockState(pos);
        CompoundTag tag = null;
        if (state.hasBlockEntity()) {
            // CHECK looks up an existing block entity without creating one.
            BlockEntity be = chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK);
            if (be != null) tag = save(level, be);
        }
        return new WorldBlocks.Change(packed, name(state), tag);
    }

    private static void sendState(MinecraftServer server, @Nullable BridgeSession target) {
        ServerLevel overworld = server.overworld();
        // Clock, weather and spawn come from the overworld only, whichever level the viewers show.
        WorldState state = new WorldState(overworld.getDayTime(), overworld.isRaining(), overworld.isThundering(),
                overworld.getSharedSpawnPos().asLong(), overworld.getSharedSpawnAngle());
        try {
            // A null target is every viewer server.
            BridgeLink.get().sendTo(target, PacketIds.WORLD_STATE, WorldCodec.encodeState(state));
        } catch (IOException e) {
            failed("World state", e);
        }
    }

    private static void sendNewChunks(List<BridgeSession> live, long deadline) {
        // One slow viewer server holds new chunks back for all, rather than piling up without end.
        for (BridgeSession s : live) {
            // The threshold is 8 MiB.
            if (s.queuedBulkBytes() > NEW_CHUNK_BACKLOG) return;
        }
        int sent = 0;
        Iterator<Map.Entry<ChunkKey, Integer>> it = dueNew.entrySet().iterator();
        // Stops at the first of three limits: the queue is empty, 16 chunks have gone out, or the
        // shared time budget has run out.
        while (it.hasNext() && sent < NEW_CHUNKS_PER_TICK && System.nanoTime() < deadline) {
            Map.Entry<ChunkKey, Integer> e = it.next();
            // Every chunk waits the same delay, so the first one not yet due ends the pass.
            if (e.getValue() > tickCounter) break;
            // Removed before encoding, so a chunk that fails to encode is not retried until it
            // loads again.
            it.remove();
            byte[] payload = encode(e.getKey());
            if (payload != null) {
                // Broadcast to every session, including those still in catch-up.
                BridgeLink.get().send(PacketIds.WORLD_CHUNK, payload);
                chunksSent++;
                sent++;
            }
        }
    }

    private static void sendCatchUp(long deadline) {
        for (Map.Entry<BridgeSession, CatchUp> e : catchUps.entrySet()) {
            BridgeSession session = e.getKey();
            CatchUp c = e.getValue();
            int sent = 0;
            // The backlog is checked before each chunk, so one fast burst cannot push a session
            // far past 2 MiB.
            while (!c.queue.isEmpty() && sent < CATCH_UP_PER_TICK && session.queuedBulkBytes() < CATCH_UP_BACKLOG
                    && System.nanoTime() < deadline) {
                // A chunk unloaded since the queue was built yields null and does not count toward
                // this tick's limit.
                byte[] payload = encode(c.queue.poll());
                if (payload != null) {
                    BridgeLink.get().sendTo(session, PacketIds.WORLD_CHUNK, payload);
                    chunksSent++;
                    sent++;
                }
            }
        }
    }

    /** Every loaded chunk, those nearest to a player in their level first. */
    private static List<ChunkKey> nearestFirst(MinecraftServer server) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        List<ChunkKey> keys = new ArrayList<>(loaded.keySet());
        Map<ChunkKey, Long> distance = new HashMap<>(keys.size() * 2);
        for (ChunkKey k : keys) {
            // A level with no players keeps Long.MAX_VALUE, so its chunks sort last.
            long best = Long.MAX_VALUE;
            for (ServerPlayer p : players) {
                if (p.serverLevel() != k.level()) continue;
                // Flooring before the shift gives the right chunk for negative coordinates. Using
                // long keeps the squares from overflowing.
                long dx = ((int) Math.floor(p.getX()) >> 4) - k.x();
                long dz = ((int) Math.floor(p.getZ()) >> 4) - k.z();
                best = Math.min(best, dx * dx + dz * dz);
            }
            distance.put(k, best);
        }
        keys.sort(Comparator.comparingLong(distance::get));
        return keys;
    }

    // Encoding

    /** The chunk's WORLD_CHUNK payload, or null when it is no longer loaded or fails to encode. */
    @Nullable
    private static byte[] encode(ChunkKey key) {
        LevelChunk chunk = loaded.get(key);
        if (chunk == null) return null;
        try {
            // RuntimeException is caught as well, so one bad chunk is logged and skipped without
            // aborting the tick.
            return WorldCodec.encodeChunk(snapshot(key.level(), chunk));
        } catch (IOException | RuntimeException e) {
            failed("Chunk " + key.x() + "," + key.z(), e);
            return null;
        }
    }

    private static WorldChunk snapshot(ServerLevel level, LevelChunk chunk) {
        Registry<Biome> biomes = level.registryAccess().registryOrThrow(Registries.BIOME);
        LevelChunkSection[] sections = chunk.getSections();
        List<WorldChunk.Section> out = new ArrayList<>(sections.length);
        // Every section goes out, including all-air ones, so the viewer can place them by index
        // from the min section.
        for (LevelChunkSection s : sections) out.add(section(s, biomes));

        // Light covers one section beyond the world at each end.
        ChunkPos pos = chunk.getPos();
        ThreadedLevelLightEngine engine = level.getChunkSource().getLightEngine();
        List<WorldChunk.Light> light = new ArrayList<>();
        for (int y = engine.getMinLightSection(); y < engine.getMaxLightSection(); y++) {
            SectionPos sp = SectionPos.of(pos, y);
            light.add(new WorldChunk.Light(
                    copy(engine.getLayerListener(LightLayer.BLOCK).getDataLayerData(sp)),
                    copy(engine.getLayerListener(LightLayer.SKY).getDataLayerData(sp))));
        }

        List<WorldChunk.BlockEntityData> blockEntities = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockEntity> e : chunk.getBlockEntities().entrySet()) {
            CompoundTag tag = save(level, e.getValue());
            if (tag != null) blockEntities.add(new WorldChunk.BlockEntityData(e.getKey().asLong(), tag));
        }
        // getMinSection locates the first block section and getMinLightSection the first light
        // entry; the two ranges differ.
        return new WorldChunk(dim(level), pos.x, pos.z, level.getMinSection(), out,
                engine.getMinLightSection(), light, blockEntities);
    }

    /** All air: no palette. One state: a palette without indices. Otherwise indices at y*256 + z*16 + x. */
    private static WorldChunk.Section section(LevelChunkSection s, Registry<Biome> registry) {
        // Biomes are stored per 4x4x4 cell, 64 per section, at y*16 + z*4 + x. For example, x=3,
        // z=2, y=1 is index 27.
        String[] biomes = new String[64];
        PalettedContainerRO<Holder<Biome>> container = s.getBiomes();
        for (int y = 0; y < 4; y++) {
            for (int z = 0; z < 4; z++) {
                for (int x = 0; x < 4; x++) {
                    ResourceLocation id = registry.getKey(container.get(x, y, z).value());
                    // A biome missing from the registry is sent as plains rather than failing the
                    // chunk.
                    biomes[(y << 4) | (z << 2) | x] = id == null ? "minecraft:plains" : id.toString();
                }
            }
        }
        // Biomes are still sent for an all-air section.
        if (s.hasOnlyAir()) return new WorldChunk.Section(null, null, biomes);
        // Block states are shared instances, so identity serves as equality here.
        Map<BlockState, Integer> palette = new IdentityHashMap<>();
        List<String> names = new ArrayList<>();
        int[] indices = new int[4096];
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockState state = s.getBlockState(x, y, z);
                    Integer i = palette.get(state);
                    if (i == null) {
                        // Palette indices follow first appearance in y, z, x order.
                        i = names.size();
                        palette.put(state, i);
                        names.add(name(state));
                    }
                    // For example, x=3, z=1, y=2 is index 512 + 16 + 3 = 531.
                    indices[(y << 8) | (z << 4) | x] = i;
                }
            }
        }
        // A single state needs no indices, since every block is palette entry 0.
        return new WorldChunk.Section(names.toArray(new String[0]), names.size() == 1 ? null : indices, biomes);
    }

    @Nullable
    private static byte[] copy(@Nullable DataLayer layer) {
        return layer == null ? null : layer.getData().clone();
    }

    /** The block entity's NBT without its id and position; null when a (modded) one fails to save. */
    @Nullable
    private static CompoundTag save(ServerLevel level, BlockEntity be) {
        try {
            // Strips id and position, which the receiver already knows from the position sent
            // alongside.
            return be.saveWithoutMetadata(level.registryAccess());
        } catch (RuntimeException e) {
            failed("Block entity", e);
            return null;
        }
    }

    private static ChunkKey key(ServerLevel level, LevelChunk chunk) {
        ChunkPos pos = chunk.getPos();
        return new ChunkKey(level, pos.x, pos.z);
    }

    private static String dim(ServerLevel level) {
        return level.dimension().location().toString();
    }

    private static void failed(String what, Exception e) {
        // Detail for the first few only, so a persistent problem cannot flood the log.
        if (failures++ < 20) RalvoVo.LOGGER.warn("World sync: {} encode failed: {}", what, e.toString());
        else RalvoVo.LOGGER.debug("World sync: {} encode failed: {}", what, e.toString());
    }
}
