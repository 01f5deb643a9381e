package com.ralvovo.viewer;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.ralvovo.RalvoVo;
import com.ralvovo.protocol.WorldBlocks;
import com.ralvovo.protocol.WorldChunk;
import com.ralvovo.protocol.WorldState;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LightEngine;

/**
 * Applies streamed chunk data to the viewer's own server — real {@code ServerLevel} chunks built
 * from the palette sections the head sent, block entities with their NBT, and the streamed light.
 *
 * <p>Updates are queued from any thread and applied on the server thread, with a time budget per
 * tick.
 */
public final class WorldReplica {

    /** Nanoseconds per tick spent applying queued updates. */
    private static final long APPLY_BUDGET_NANOS = 30_000_000L;

    /** Streamed chunks/block updates waiting for the server thread (drained within the budget). */
    private static final ConcurrentLinkedQueue<Object> incoming = new ConcurrentLinkedQueue<>();

    /** Parsed block states by their source string — replica worlds reuse a small palette. */
    private static final Map<String, BlockState> STATES = new ConcurrentHashMap<>();

    /** Biome lookups per id string; emptied by {@link #clear()}. */
    private static final Map<String, Holder<Biome>> BIOMES = new HashMap<>();

    private static @Nullable Long lastSpawn;
    private static int chunksApplied, chunksSkipped, failures;
    private static long blocksApplied;

    private WorldReplica() {}

    /** One-line progress summary. */
    public static String stats() {
        return "chunks=" + chunksApplied
                + (chunksSkipped > 0 ? " (skipped " + chunksSkipped + ": missing dimension/height)" : "")
                + ", blocks=" + blocksApplied
                + ", queued=" + incoming.size()
                + (failures > 0 ? ", FAILED=" + failures + " (see log)" : "");
    }

    /** Queues a decoded {@link WorldChunk} or {@link WorldBlocks} for the server thread. */
    public static void enqueue(Object chunkOrBlocks) {
        incoming.add(chunkOrBlocks);
    }

    /**
     * Forgets queued data and cached biome lookups, and clears the spawn memory so the next
     * streamed spawn is applied.
     */
    public static void clear() {
        incoming.clear();
        // The biome cache uses holders from the current server's registry, so it is emptied
        // together with the queue.
        BIOMES.clear();
        lastSpawn = null;
    }

    /**
     * One-time locks on the viewer world: everything that would make it live its own life (ticking,
     * spawning, weather) is switched off so it only ever changes when the stream says so.
     */
    public static void lockDown(MinecraftServer server) {
        GameRules rules = server.getGameRules();
        rules.getRule(GameRules.RULE_DAYLIGHT).set(false, server);
        rules.getRule(GameRules.RULE_WEATHER_CYCLE).set(false, server);
        rules.getRule(GameRules.RULE_RANDOMTICKING).set(0, server);
        rules.getRule(GameRules.RULE_DOFIRETICK).set(false, server);
        rules.getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);
        rules.getRule(GameRules.RULE_MOBGRIEFING).set(false, server);
        rules.getRule(GameRules.RULE_DO_PATROL_SPAWNING).set(false, server);
        rules.getRule(GameRules.RULE_DO_TRADER_SPAWNING).set(false, server);
        rules.getRule(GameRules.RULE_DO_WARDEN_SPAWNING).set(false, server);
        rules.getRule(GameRules.RULE_DOINSOMNIA).set(false, server);
        // No snow layers building up from the viewer's own weather.
        rules.getRule(GameRules.RULE_SNOW_ACCUMULATION_HEIGHT).set(0, server);
        // A peaceful viewer would not show hostile mobs — raise to easy so they show up.
        if (server.getWorldData().getDifficulty() == Difficulty.PEACEFUL) {
            server.setDifficulty(Difficulty.EASY, true);
            RalvoVo.LOGGER.info("World sync: viewer difficulty raised from peaceful to easy so hostile mobs show");
        }
        RalvoVo.LOGGER.info("World sync: viewer world locked (no ticking, spawning or weather of its own)");
    }

    /** Applies queued updates within the time budget. Called from the server tick. */
    public static void tick(MinecraftServer server) {
        long deadline = System.nanoTime() + APPLY_BUDGET_NANOS;
        Object next;
        // The clock is checked before each poll, so at least one update is applied whenever there
        // is time, and the rest carry over to later ticks.
        while (System.nanoTime() < deadline && (next = incoming.poll()) != null) {
            try {
                if (next instanceof WorldChunk chunk) applyChunk(server, chunk);
                else if (next instanceof WorldBlocks blocks) applyBlocks(server, blocks);
            } catch (RuntimeException e) {
                // One bad payload must not kill the tick loop — count and log (first few with detail).
                if (failures++ < 20) RalvoVo.LOGGER.warn("World sync: failed to apply update", e);
            }
        }
    }

    /** Copies the head's clock and weather onto the viewer's overworld. Server thread only. */
    public static void applyState(MinecraftServer server, WorldState state) {
        ServerLevel overworld = server.overworld();
        overworld.setDayTime(state.dayTime());
        if (overworld.isRaining() != state.raining() || overworld.isThundering() != state.thundering()) {
            // When rain starts, it is given 6000 ticks of rain time. When it stops, it is given
            // 6000 ticks of clear time.
            overworld.setWeatherParameters(
                    state.raining() ? 0 : 6000, state.raining() ? 6000 : 0,
                    state.raining(), state.thundering());
        }
        // The head's spawn point, applied only when it changes.
        if (lastSpawn == null || lastSpawn != state.spawnPos()) {
            lastSpawn = state.spawnPos();
            overworld.setDefaultSpawnPos(BlockPos.of(state.spawnPos()), state.spawnAngle());
        }
    }

    // Chunk application — server thread only (touches live chunks / the light engine)

    private static void applyChunk(MinecraftServer server, WorldChunk data) {
        ServerLevel level = level(server, data.dimension());
        if (level == null || level.getMinSection() != data.minSection()
                || level.getSectionsCount() != data.sections().size()) {
            // Modded dimension absent here, or the viewer was built with a different world height —
            // silently skip rather than corrupt; the console explains once.
            if (chunksSkipped++ == 0) RalvoVo.LOGGER.warn(
                    "World sync: skipping chunks of {} — dimension missing here or a different "
                            + "world height (viewer needs the same dimension mods/datapacks)",
                    data.dimension());
            return;
        }
        // Every section and light layer is validated before anything is touched, so a malformed
        // payload throws without leaving a chunk half rebuilt.
        for (WorldChunk.Section s : data.sections()) checkSection(s);
        for (WorldChunk.Light l : data.light()) {
            if ((l.block() != null && l.block().length != DataLayer.SIZE)
                    || (l.sky() != null && l.sky().length != DataLayer.SIZE)) {
                throw new IllegalArgumentException("light layer of unexpected size");
            }
        }
        chunksApplied++;
        // A negative dimension check above means sections().size() equals sections.length, so
        // indexing data.sections() by i below cannot run past either list.
        LevelChunk chunk = (LevelChunk) level.getChunkSource().getChunk(data.cx(), data.cz(), ChunkStatus.FULL, true);
        if (chunk == null) return;
        ThreadedLevelLightEngine light = level.getChunkSource().getLightEngine();

        // 1. Sections: fresh paletted containers and biomes
        LevelChunkSection[] sections = chunk.getSections();
        for (int i = 0; i < sections.length; i++) {
            WorldChunk.Section s = data.sections().get(i);
            // A section with a palette but no indices is uniform: it is filled with its single
            // palette entry. With no palette at all it is all air.
            BlockState fill = s.palette() == null ? Blocks.AIR.defaultBlockState()
                    : s.indices() == null ? state(s.palette()[0]) : Blocks.AIR.defaultBlockState();
            PalettedContainer<BlockState> states = new PalettedContainer<>(
                    Block.BLOCK_STATE_REGISTRY, fill, PalettedContainer.Strategy.SECTION_STATES);
            if (s.indices() != null) {
                BlockState[] palette = new BlockState[s.palette().length];
                for (int p = 0; p < palette.length; p++) palette[p] = state(s.palette()[p]);
                // Indices are in y-z-x order: idx = y*256 + z*16 + x. For example, idx 291 is x=3,
                // z=2, y=1.
                for (int idx = 0; idx < 4096; idx++) {
                    BlockState st = palette[s.indices()[idx]];
                    // Air is skipped because the container already starts filled with air, so only
                    // non-air cells are written.
                    if (!st.isAir()) states.getAndSetUnchecked(idx & 15, idx >> 8, (idx >> 4) & 15, st);
                }
            }
            // The new section reuses the old section's biome container, then refills it from the stream
            LevelChunkSection fresh = new LevelChunkSection(states, sections[i].getBiomes());
            Holder<Biome>[] biomes = biomes(level, s.biomes());
            // The 64 biome entries form a 4x4x4 grid in y-z-x order. For example, cell (x=1, y=2,
            // z=3) reads index 2*16 + 3*4 + 1 = 45.
            fresh.fillBiomesFromNoise((x, y, z, sampler) -> biomes[(y & 3) << 4 | (z & 3) << 2 | (x & 3)], null,
                    0, 0, 0);
            sections[i] = fresh;
            // The light engine is told whether each replaced section is empty, since emptiness
            // decides whether the section takes part in light propagation.
            light.updateSectionStatus(SectionPos.of(chunk.getPos(), level.getMinSection() + i),
                    fresh.hasOnlyAir());
        }

        // 2. Block entities: drop whatever was there (or arrived earlier) and rebuild from the stream
        for (BlockPos pos : new ArrayList<>(chunk.getBlockEntities().keySet())) {
            chunk.removeBlockEntity(pos);
        }
        for (WorldChunk.BlockEntityData be : data.blockEntities()) {
            placeBlockEntity(level, chunk, BlockPos.of(be.pos()), be.tag());
        }

        // 3. Heightmaps, skylight sources, then the streamed light
        Heightmap.primeHeightmaps(chunk, heightmapTypes(chunk));
        chunk.getSkyLightSources().fillFrom(chunk);
        for (int i = 0; i < data.light().size(); i++) {
            WorldChunk.Light l = data.light().get(i);
            int sectionY = data.minLightSection() + i;
            // Light layers outside the engine's range are ignored. The list may cover one section
            // beyond the world at each end.
            if (sectionY < light.getMinLightSection() || sectionY >= light.getMaxLightSection()) continue;
            SectionPos sp = SectionPos.of(chunk.getPos(), sectionY);
            if (l.block() != null) light.queueSectionData(LightLayer.BLOCK, sp, new DataLayer(l.block()));
            if (l.sky() != null) light.queueSectionData(LightLayer.SKY, sp, new DataLayer(l.sky()));
        }
        light.tryScheduleUpdate();
        chunk.setUnsaved(true);

        // 4. Tell the viewer's own players, then again once the light engine has settled
        ChunkPos pos = chunk.getPos();
        resend(level, pos);
        // The first send shows the blocks at once. The second carries the light after the queued
        // light work for this chunk has finished, and runs back on the server thread.
        light.waitForPendingTasks(pos.x, pos.z).thenRunAsync(() -> resend(level, pos), server);
    }

    // Incremental changes

    private static void applyBlocks(MinecraftServer server, WorldBlocks data) {
        ServerLevel level = level(server, data.dimension());
        if (level == null) return;
        ThreadedLevelLightEngine light = level.getChunkSource().getLightEngine();
        for (WorldBlocks.Change change : data.changes()) {
            BlockPos pos = BlockPos.of(change.pos());
            if (level.isOutsideBuildHeight(pos)) continue;
            LevelChunk chunk;
            // The shift by 4 turns block coordinates into chunk coordinates. For example, x = -1
            // maps to chunk -1, not chunk 0.
            if ((chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4)) == null) {
                // Edited chunk not loaded here — force it in
                if ((chunk = (LevelChunk) level.getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4,
                        ChunkStatus.FULL, true)) == null) continue;
            }
            BlockState state = state(change.state());
            LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(pos.getY()));
            boolean wasEmpty = section.hasOnlyAir();
            BlockState old = section.setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
            // A reference comparison is enough here because block states are shared instances.
            if (old != state) {
                int lx = pos.getX() & 15, lz = pos.getZ() & 15;
                for (Map.Entry<Heightmap.Types, Heightmap> h : chunk.getHeightmaps()) {
                    h.getValue().update(lx, pos.getY(), lz, state);
                }
                // Light only needs to hear about a section when the change crossed between empty
                // and non-empty.
                if (wasEmpty != section.hasOnlyAir()) light.updateSectionStatus(pos, section.hasOnlyAir());
                if (LightEngine.hasDifferentLightProperties(chunk, pos, old, state)) {
                    chunk.getSkyLightSources().update(chunk, lx, pos.getY(), lz);
                    light.checkBlock(pos);
                }
                // The old state's block entity goes unless the new state keeps the same block type
                if (old.hasBlockEntity() && (!state.hasBlockEntity() || !state.is(old.getBlock()))) {
                    chunk.removeBlockEntity(pos);
                }
            }
            // This also runs when the state is unchanged, so that a resent change can refresh the
            // block entity's NBT.
            if (state.hasBlockEntity()) {
                BlockEntity existing = chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK);
                if (existing != null) {
                    existing.setBlockState(state);
                    if (change.blockEntity() != null) {
                        existing.loadWithComponents(change.blockEntity(), level.registryAccess());
                    }
                } else {
                    placeBlockEntity(level, chunk, pos, change.blockEntity());
                }
            }
            chunk.setUnsaved(true);
            level.getChunkSource().blockChanged(pos); // queue the change for watching players
            blocksApplied++;
        }
    }

    /** Rejects a streamed section whose palette, indices or biomes do not describe a whole section. */
    private static void checkSection(WorldChunk.Section s) {
        // A whole section needs at least 64 biome cells and, when indexed, 4096 block indices.
        // Longer arrays are accepted, but only the first entries are read.
        if (s == null || s.biomes() == null || s.biomes().length < 64) {
            throw new IllegalArgumentException("section without a full biome grid");
        }
        if (s.indices() == null) {
            // A palette without indices must have at least one entry, because entry 0 becomes the
            // fill state.
            if (s.palette() != null && s.palette().length == 0) {
                throw new IllegalArgumentException("section with an empty palette");
            }
            return;
        }
        if (s.palette() == null || s.indices().length < 4096) {
            throw new IllegalArgumentException("section without a palette or full indices");
        }
        for (int idx = 0; idx < 4096; idx++) {
            // Every index is checked here, so the palette lookup during the rebuild cannot go out
            // of bounds.
            if (s.indices()[idx] < 0 || s.indices()[idx] >= s.palette().length) {
                throw new IllegalArgumentException("section index outside its palette");
            }
        }
    }

    private static void placeBlockEntity(ServerLevel level, LevelChunk chunk, BlockPos pos,
                                         @Nullable CompoundTag tag) {
        BlockState state = chunk.getBlockState(pos);
        // A block entity is created only for the block now stored at pos. Any NBT for a block that
        // has no block entity is dropped.
        if (!state.hasBlockEntity() || !(state.getBlock() instanceof EntityBlock block)) return;
        BlockEntity be = block.newBlockEntity(pos, state);
        if (be == null) return;
        if (tag != null) {
            try {
                be.loadWithComponents(tag, level.registryAccess());
            } catch (RuntimeException e) {
                // If the NBT fails to load, the block entity is still placed with default contents
                // instead of being dropped.
                RalvoVo.LOGGER.debug("World sync: bad block entity data at {}: {}", pos, e.toString());
            }
        }
        chunk.setBlockEntity(be);
    }

    /** Sends the chunk (full data + light) to every viewer player currently tracking it. */
    private static void resend(ServerLevel level, ChunkPos pos) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x, pos.z);
        if (chunk == null) return;
        // Only players already tracking the chunk receive it. Players who start tracking later get
        // the chunk through the normal path.
        List<ServerPlayer> watching = level.getChunkSource().chunkMap.getPlayers(pos, false);
        if (watching.isEmpty()) return;
        ClientboundLevelChunkWithLightPacket packet =
                new ClientboundLevelChunkWithLightPacket(chunk, level.getLightEngine(), null, null);
        for (ServerPlayer player : watching) player.connection.send(packet);
    }

    private static @Nullable ServerLevel level(MinecraftServer server, String dimension) {
        ResourceLocation id = ResourceLocation.tryParse(dimension);
        return id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    /** Parses (and caches) a block-state string; unparseable → air. */
    static BlockState state(String s) {
        // Results are cached per string, including the air fallback, so an unknown state is warned
        // about only once.
        return STATES.computeIfAbsent(s, key -> {
            try {
                return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), key, false).blockState();
            } catch (CommandSyntaxException e) {
                RalvoVo.LOGGER.warn("World sync: unknown block state '{}' — shown as air", key);
                return Blocks.AIR.defaultBlockState();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Holder<Biome>[] biomes(ServerLevel level, String[] ids) {
        Holder<Biome>[] out = new Holder[ids.length];
        Registry<Biome> registry = level.registryAccess().registryOrThrow(Registries.BIOME);
        for (int i = 0; i < ids.length; i++) {
            // A null result is not stored by computeIfAbsent, so unknown ids are looked up again
            // each time and fall back to plains.
            out[i] = BIOMES.computeIfAbsent(ids[i], id -> {
                ResourceLocation loc = ResourceLocation.tryParse(id);
                return loc == null ? null : registry.getHolder(ResourceKey.create(Registries.BIOME, loc)).orElse(null);
            });
            if (out[i] == null) out[i] = registry.getHolderOrThrow(Biomes.PLAINS);
        }
        return out;
    }

    private static Set<Heightmap.Types> heightmapTypes(LevelChunk chunk) {
        Set<Heightmap.Types> types = EnumSet.noneOf(Heightmap.Types.class);
        for (Map.Entry<Heightmap.Types, Heightmap> e : chunk.getHeightmaps()) types.add(e.getKey());
        return types;
    }
}
