// Stand-in for Minecraft's net.minecraft.world.level.Level: only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    /** How many entries each record list below keeps (oldest dropped first). */
    public static final int RECORD_LIMIT = 256;

    public final RandomSource random = RandomSource.create();
    /** Sounds played in this level, newest last. */
    public final List<SoundRecord> sounds = Collections.synchronizedList(new ArrayList<>());
    /** Particles added through addParticle, newest last. */
    public final List<ParticleRecord> particles = Collections.synchronizedList(new ArrayList<>());

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final boolean isClientSide;
    private final int minBuildHeight;
    private final int height;
    @Nullable
    private LevelLightEngine lightEngine;
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;
    protected BlockPos spawnPos = new BlockPos(0, 64, 0);
    protected float spawnAngle;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this(dimension, registryAccess, isClientSide, isOverworld(dimension) ? -64 : 0, isOverworld(dimension) ? 384 : 256);
    }

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide,
                    int minBuildHeight, int height) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        this.minBuildHeight = minBuildHeight;
        this.height = height;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(path));
    }

    private static boolean isOverworld(ResourceKey<Level> dimension) {
        return dimension.location().equals(OVERWORLD.location());
    }

    protected static <T> void record(List<T> list, T entry) {
        synchronized (list) {
            list.add(entry);
            while (list.size() > RECORD_LIMIT) list.remove(0);
        }
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Nullable
    public MinecraftServer getServer() {
        // Always null in this stub; in the game a server level returns its server.
        return null;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getMinBuildHeight() {
        return minBuildHeight;
    }

    // Entities

    @Nullable
    public abstract Entity getEntity(int id);

    /** The entities this level holds; a level without an entity store has none. */
    protected Iterable<? extends Entity> entitiesForLookup() {
        return List.of();
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entitiesForLookup()) {
            if (e != except && !e.isRemoved() && intersects(e.getBoundingBox(), box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    private static boolean intersects(AABB a, AABB b) {
        return a.minX < b.maxX && a.maxX > b.minX && a.minY < b.maxY && a.maxY > b.minY
                && a.minZ < b.maxZ && a.maxZ > b.minZ;
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    public void broadcastDamageEvent(Entity entity, DamageSource source) {
    }

    // Blocks and chunks

    /**
     * The chunk at these chunk coordinates: loaded first when load is true (as the game does for
     * block reads), else null when not loaded. A level without chunks has none.
     */
    @Nullable
    protected LevelChunk getChunkAt(int chunkX, int chunkZ, boolean load) {
        return null;
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && getChunkAt(pos.getX() >> 4, pos.getZ() >> 4, false) != null;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getBlockState(pos, true);
    }

    private BlockState getBlockState(BlockPos pos, boolean load) {
        // Heights outside the build range give plain air here; the game's Level gives void air
        // there.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        LevelChunk chunk = getChunkAt(pos.getX() >> 4, pos.getZ() >> 4, load);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    /** True when no block with a collision box (in a loaded chunk) overlaps the box. */
    public boolean noCollision(@Nullable Entity entity, AABB box) {
        // Each cell the box covers counts as blocked if its block has any collision shape, even
        // one that does not reach the box: a box from 0.2 to 0.8 checks only cell 0. The game
        // tests the shape against the box, looks a block further for tall shapes, and also checks
        // entities and the world border.
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.ceil(box.maxX) - 1;
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.ceil(box.maxY) - 1;
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.ceil(box.maxZ) - 1;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (!getBlockState(p, false).getCollisionShape(this, p).isEmpty()) return false;
                }
            }
        }
        return true;
    }

    public LevelLightEngine getLightEngine() {
        if (lightEngine == null) lightEngine = new LevelLightEngine(this);
        return lightEngine;
    }

    // Time, weather, spawn

    public long getDayTime() {
        return dayTime;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    public BlockPos getSharedSpawnPos() {
        return spawnPos;
    }

    public float getSharedSpawnAngle() {
        return spawnAngle;
    }

    // Sounds and particles (recorded)

    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound,
                          SoundSource source, float volume, float pitch) {
        // Nothing is played or sent to players in this stub; the call is only recorded.
        record(sounds, new SoundRecord(except, null, x, y, z, sound, source, volume, pitch));
    }

    public void playSound(@Nullable Player except, Entity entity, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        record(sounds, new SoundRecord(except, entity, entity.getX(), entity.getY(), entity.getZ(),
                sound, source, volume, pitch));
    }

    public void addParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        // Nothing is shown in this stub; the particle is only recorded.
        record(particles, new ParticleRecord(options, x, y, z, dx, dy, dz));
    }

    public record SoundRecord(@Nullable Player except, @Nullable Entity entity, double x, double y, double z,
                              SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public record ParticleRecord(ParticleOptions options, double x, double y, double z,
                                 double dx, double dy, double dz) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.location() + "]";
    }
}
