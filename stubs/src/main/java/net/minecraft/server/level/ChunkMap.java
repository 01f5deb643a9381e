// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: only what the mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

/**
 * Which players watch which chunks: each player watches the square of chunks within the view
 * distance around the chunk it was last moved to (ServerChunkCache.move).
 */
public class ChunkMap {
    private final ServerLevel level;
    private final Map<UUID, ChunkPos> playerChunks = new ConcurrentHashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public int getViewDistance() {
        return level.getServer().getPlayerList().getViewDistance();
    }

    /** The chunk the player's view is centred on. */
    public ChunkPos getPlayerChunk(ServerPlayer player) {
        ChunkPos pos = playerChunks.get(player.getUUID());
        return pos != null ? pos : new ChunkPos(player.blockPosition());
    }

    void move(ServerPlayer player) {
        playerChunks.put(player.getUUID(), new ChunkPos(player.blockPosition()));
    }

    void removePlayer(ServerPlayer player) {
        playerChunks.remove(player.getUUID());
    }

    /** Players watching the chunk; with onlyOnBoundary, only those at the edge of their view. */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnBoundary) {
        int view = getViewDistance();
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            // Chessboard distance gives a square view; the game's view is round.
            int d = pos.getChessboardDistance(getPlayerChunk(player));
            if (onlyOnBoundary ? d == view : d <= view) out.add(player);
        }
        return out;
    }

    /** Players (other than the entity itself) that see the entity. */
    public List<ServerPlayer> getPlayersTracking(Entity entity) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : getPlayers(new ChunkPos(entity.blockPosition()), false)) {
            if (player != entity) out.add(player);
        }
        return out;
    }

    void broadcast(Entity entity, Packet<?> packet) {
        for (ServerPlayer player : getPlayersTracking(entity)) player.connection.send(packet);
    }

    void broadcastAndSend(Entity entity, Packet<?> packet) {
        broadcast(entity, packet);
        if (entity instanceof ServerPlayer player) player.connection.send(packet);
    }
}
