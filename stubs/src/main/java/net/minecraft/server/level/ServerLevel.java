// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: only what the mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.entity.LevelCallback;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * A server world: blocks in the chunks of its chunk source, entities in its entity manager,
 * players, time, weather and spawn. Level events, break progress and particles it would send to
 * clients are recorded in public lists (newest last, at most RECORD_LIMIT each).
 */
public class ServerLevel extends Level {
    public final List<LevelEventRecord> levelEvents = Collections.synchronizedList(new ArrayList<>());
    public final List<BreakProgressRecord> breakProgress = Collections.synchronizedList(new ArrayList<>());
    public final List<ParticlesRecord> sentParticles = Collections.synchronizedList(new ArrayList<>());

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final List<ServerPlayer> players = Collections.synchronizedList(new ArrayList<>());
    private final PersistentEntitySectionManager<Entity> entityManager;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        this.entityManager = new PersistentEntitySectionManager<>(new EntityCallbacks());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public GameRules getGameRules() {
        return server.getGameRules();
    }

    // Entities and players

    public List<ServerPlayer> players() {
        entityManager.purge();
        return players;
    }

    @Override
    @Nullable
    public Entity getEntity(int id) {
        return entityManager.get(id);
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        return entityManager.get(uuid);
    }

    @Override
    protected Iterable<? extends Entity> entitiesForLookup() {
        return entityManager.getAll();
    }

    public Iterable<Entity> getAllEntities() {
        return entityManager.getAll();
    }

    /** Adds an entity, firing EntityJoinLevelEvent; false when cancelled or its UUID is taken. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        if (entityManager.get(entity.getUUID()) != null) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        if (!entityManager.addNewEntity(entity)) return false;
        entity.onAddedToLevel();
        return true;
    }

    /** Puts a joining (or teleported) player into this level. */
    public void addNewPlayer(ServerPlayer player) {
        // No EntityJoinLevelEvent is posted for players here, unlike NeoForge, which posts it and
        // skips adding the player when it is cancelled.
        if (entityManager.get(player.getUUID()) == player) return;
        if (entityManager.addNewEntity(player)) player.onAddedToLevel();
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        entityManager.remove(player);
    }

    private final class EntityCallbacks implements LevelCallback<Entity> {
        @Override
        public void onTrackingStart(Entity entity) {
            if (entity instanceof ServerPlayer player) {
                if (!players.contains(player)) players.add(player);
                chunkSource.move(player);
            }
        }

        @Override
        public void onTrackingEnd(Entity entity) {
            if (entity instanceof ServerPlayer player) {
                players.remove(player);
                chunkSource.removePlayer(player);
            }
        }
    }

    /** Takes the player out of this level without marking it removed (a teleport elsewhere). */
    void removePlayerForTeleport(ServerPlayer player) {
        entityManager.remove(player);
    }

    @Override
    public void broadcastEntityEvent(Entity entity, byte event) {
        chunkSource.broadcastAndSend(entity, new ClientboundEntityEventPacket(entity, event));
    }

    @Override
    public void broadcastDamageEvent(Entity entity, DamageSource source) {
        Entity cause = source.getEntity();
        int causeId = cause == null ? -1 : cause.getId();
        // Here both ids are the cause's, no position is sent, and the damaged player gets no copy;
        // the game sends the direct entity and the position, and uses broadcastAndSend.
        chunkSource.broadcast(entity, new ClientboundDamageEventPacket(entity.getId(), causeId, causeId, Optional.empty()));
    }

    // Blocks

    @Override
    @Nullable
    protected LevelChunk getChunkAt(int chunkX, int chunkZ, boolean load) {
        return (LevelChunk) chunkSource.getChunk(chunkX, chunkZ, ChunkStatus.FULL, load);
    }

    /** Sets the block (loading its chunk), then reports the change to the chunk source. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored and no neighbour updates follow, unlike the game, where the flags
        // choose them.
        if (isOutsideBuildHeight(pos)) return false;
        LevelChunk chunk = getChunkAt(pos.getX() >> 4, pos.getZ() >> 4, true);
        BlockState old = chunk.setBlockState(pos, state, false);
        if (old == null) return false;
        if (LightEngine.hasDifferentLightProperties(this, pos, old, state)) getLightEngine().checkBlock(pos);
        chunkSource.blockChanged(pos);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    /** Breaks the block as a player would: the break level event (2001), then air. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        levelEvent(null, 2001, pos, Block.getId(state));
        // dropBlock is ignored and the block always becomes air, unlike the game, which drops
        // items when it is true and leaves a fluid in place.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        // Any loaded chunk counts, unlike the game, which asks the entity manager whether the
        // position may tick.
        return chunkSource.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public ThreadedLevelLightEngine getLightEngine() {
        return chunkSource.getLightEngine();
    }

    // Effects sent to nearby clients (recorded)

    public void levelEvent(@Nullable Player except, int type, BlockPos pos, int data) {
        // Only recorded; the game sends these to nearby players.
        record(levelEvents, new LevelEventRecord(except, type, pos, data));
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
        record(breakProgress, new BreakProgressRecord(breakerId, pos, progress));
    }

    /** Records the particles; returns how many players are within 32 blocks to see them. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        record(sentParticles, new ParticlesRecord(type, x, y, z, count, dx, dy, dz, speed));
        int seen = 0;
        for (ServerPlayer player : players()) {
            if (player.distanceToSqr(x, y, z) < 32 * 32) seen++;
        }
        return seen;
    }

    @Override
    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound,
                          SoundSource source, float volume, float pitch) {
        PlayLevelSoundEvent.AtPosition event = new PlayLevelSoundEvent.AtPosition(this, new Vec3(x, y, z),
                BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), source, volume, pitch);
        if (NeoForge.EVENT_BUS.post(event).getSound() == null) return;
        super.playSound(except, x, y, z, event.getSound().value(), event.getSource(), event.getNewVolume(),
                event.getNewPitch());
    }

    @Override
    public void playSound(@Nullable Player except, Entity entity, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        PlayLevelSoundEvent.AtEntity event = new PlayLevelSoundEvent.AtEntity(this, entity,
                BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), source, volume, pitch);
        if (NeoForge.EVENT_BUS.post(event).getSound() == null) return;
        super.playSound(except, entity, event.getSound().value(), event.getSource(), event.getNewVolume(),
                event.getNewPitch());
    }

    // Time, weather, spawn

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    public void setWeatherParameters(int clearTime, int rainTime, boolean raining, boolean thundering) {
        // clearTime and rainTime are ignored; the game stores them in the level data.
        this.raining = raining;
        this.thundering = thundering;
    }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        // No packet goes to players, unlike the game, which sends the new spawn to every player.
        this.spawnPos = pos;
        this.spawnAngle = angle;
    }

    /** One server tick: clocks, every entity's tick, chunk loading around players, light work. */
    public void tick() {
        // No weather, scheduled or random block ticks run here, unlike the game's level tick.
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        for (Entity entity : entityManager.getAll()) {
            if (!entity.isRemoved()) entity.tick();
        }
        entityManager.purge();
        chunkSource.tick();
    }

    public record LevelEventRecord(@Nullable Player except, int type, BlockPos pos, int data) {
    }

    public record BreakProgressRecord(int breakerId, BlockPos pos, int progress) {
    }

    public record ParticlesRecord(ParticleOptions type, double x, double y, double z, int count,
                                  double dx, double dy, double dz, double speed) {
    }
}
