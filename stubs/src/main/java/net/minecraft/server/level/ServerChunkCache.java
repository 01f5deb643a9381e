// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: only what the mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * The level's loaded chunks. Chunks within the view distance of a player are loaded (on move and
 * every tick), others on request; chunks no player watches are unloaded on the tick and kept, as
 * if saved, until loaded again. Loading and unloading fire NeoForge's ChunkEvent. A chunk never
 * seen before is all air (no world generation).
 */
public class ServerChunkCache {
    public final ServerLevel level;
    public final ChunkMap chunkMap;
    /** Block positions changed since the last tick: what the game would send to watching players. */
    public final List<BlockPos> changedBlocks = Collections.synchronizedList(new ArrayList<>());
    private final ThreadedLevelLightEngine lightEngine;
    private final Map<Long, LevelChunk> loaded = new ConcurrentHashMap<>();
    private final Map<Long, LevelChunk> saved = new ConcurrentHashMap<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
        this.lightEngine = new ThreadedLevelLightEngine(level);
    }

    /**
     * The status is ignored here, unlike Minecraft's cache, which returns the chunk only once it
     * has reached that status.
     */
    @Nullable
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        LevelChunk chunk = loaded.get(ChunkPos.asLong(x, z));
        if (chunk != null || !load) return chunk;
        return load(x, z);
    }

    @Nullable
    public LevelChunk getChunkNow(int x, int z) {
        return loaded.get(ChunkPos.asLong(x, z));
    }

    public boolean hasChunk(int x, int z) {
        return loaded.containsKey(ChunkPos.asLong(x, z));
    }

    private LevelChunk load(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = saved.remove(key);
        if (chunk == null) chunk = new LevelChunk(level, new ChunkPos(x, z));
        loaded.put(key, chunk);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk));
        return chunk;
    }

    private void unload(long key) {
        LevelChunk chunk = loaded.remove(key);
        if (chunk == null) return;
        saved.put(key, chunk);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(level, chunk));
    }

    public ThreadedLevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public void blockChanged(BlockPos pos) {
        if (hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) changedBlocks.add(pos);
    }

    /** Sends the packet to the players that see the entity. */
    public void broadcast(Entity entity, Packet<?> packet) {
        chunkMap.broadcast(entity, packet);
    }

    /** Sends the packet to the players that see the entity, and to the entity if it is a player. */
    public void broadcastAndSend(Entity entity, Packet<?> packet) {
        chunkMap.broadcastAndSend(entity, packet);
    }

    /** Re-centres the player's view on its position and loads the chunks it now sees. */
    public void move(ServerPlayer player) {
        chunkMap.move(player);
        ChunkPos centre = chunkMap.getPlayerChunk(player);
        int view = chunkMap.getViewDistance();
        for (int x = centre.x - view; x <= centre.x + view; x++) {
            for (int z = centre.z - view; z <= centre.z + view; z++) {
                if (!hasChunk(x, z)) load(x, z);
            }
        }
    }

    void removePlayer(ServerPlayer player) {
        chunkMap.removePlayer(player);
    }

    /** One server tick: follow the players, unload unwatched chunks, run light work. */
    public void tick() {
        Set<Long> watched = new HashSet<>();
        int view = chunkMap.getViewDistance();
        for (ServerPlayer player : level.players()) {
            move(player);
            ChunkPos centre = chunkMap.getPlayerChunk(player);
            for (int x = centre.x - view; x <= centre.x + view; x++) {
                for (int z = centre.z - view; z <= centre.z + view; z++) watched.add(ChunkPos.asLong(x, z));
            }
        }
        // Only player views keep a chunk loaded here, unlike Minecraft, where other tickets, such
        // as the spawn area's, also keep chunks loaded.
        for (Long key : new ArrayList<>(loaded.keySet())) {
            if (!watched.contains(key)) unload(key);
        }
        lightEngine.tryScheduleUpdate();
        changedBlocks.clear();
    }
}
