// Stand-in for Minecraft's net.minecraft.world.entity.Entity: only what the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements EntityAccess {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private final Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    public double xo, yo, zo;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    public boolean hasImpulse;
    private boolean onGround;
    private Pose pose = Pose.STANDING;
    private int airSupply = 300;
    @Nullable private Component customName;
    private boolean customNameVisible;
    private boolean noGravity, invulnerable, silent, shiftKeyDown, invisible;
    @Nullable private RemovalReason removalReason;
    private CompoundTag persistentData = new CompoundTag();
    private final DamageSources damageSources = new DamageSources();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }

    @Nullable
    public MinecraftServer getServer() {
        return level() instanceof ServerLevel server ? server.getServer() : null;
    }

    public RegistryAccess registryAccess() { return level().registryAccess(); }
    public DamageSources damageSources() { return damageSources; }

    // ---- position, rotation, motion ----
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
        xRotO = xRot;
    }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getYHeadRot() { return 0; }
    public void setYHeadRot(float yHeadRot) {}

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : yRotO + partialTick * (yRot - yRotO);
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : xRotO + partialTick * (xRot - xRotO);
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }
    /**
     * Only load sets this in the stub; Minecraft updates it as the entity moves.
     */
    public boolean onGround() { return onGround; }

    // ---- size ----
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public AABB getBoundingBox() { return getDimensions(pose).makeBoundingBox(x, y, z); }
    public float getBbWidth() { return getDimensions(pose).width(); }
    public float getBbHeight() { return getDimensions(pose).height(); }
    public float getEyeHeight() { return getDimensions(pose).eyeHeight(); }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    // ---- flags ----
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }
    public int getAirSupply() { return airSupply; }
    public int getMaxAirSupply() { return 300; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }
    /**
     * Nothing in this stub sets invisible, so this is false unless a subclass overrides it;
     * Minecraft reads a shared flag that setInvisible sets.
     */
    public boolean isInvisible() { return invisible; }
    public boolean isSpectator() { return false; }

    // ---- names ----
    @Nullable public Component getCustomName() { return customName; }
    public void setCustomName(@Nullable Component name) { this.customName = name; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    public Component getName() { return customName != null ? customName : getTypeName(); }
    /**
     * This stub returns the short id as a literal; Minecraft returns the type's translatable
     * description.
     */
    protected Component getTypeName() { return Component.literal(type.toShortString()); }

    // ---- removal ----
    public boolean isRemoved() { return removalReason != null; }
    @Nullable public RemovalReason getRemovalReason() { return removalReason; }
    /**
     * This stub only records the reason; Minecraft also dismounts the entity and tells the level,
     * which drops it.
     */
    public void remove(RemovalReason reason) { if (removalReason == null) removalReason = reason; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void onAddedToLevel() {}

    // ---- data ----
    public CompoundTag getPersistentData() { return persistentData; }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!silent) level().playSound(null, x, y, z, sound, getSoundSource(), volume, pitch);
    }

    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    /** The level ticks its entities: each moves by its velocity (no gravity, friction or collisions). */
    public void tick() {
        // Minecraft's base tick does not move the entity; movement there comes from subclasses
        // calling move.
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
        setPos(x + deltaMovement.x, y + deltaMovement.y, z + deltaMovement.z);
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // This stub writes only these keys; Minecraft also saves fire, fall distance, tags,
        // passengers and more.
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(x));
        pos.add(DoubleTag.valueOf(y));
        pos.add(DoubleTag.valueOf(z));
        tag.put("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(DoubleTag.valueOf(deltaMovement.x));
        motion.add(DoubleTag.valueOf(deltaMovement.y));
        motion.add(DoubleTag.valueOf(deltaMovement.z));
        tag.put("Motion", motion);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        tag.putInt("Air", airSupply);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        // The stub saves the name as plain text, losing its style; Minecraft stores component JSON
        // and parses it back on load.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag.contains("Pos")) {
            ListTag pos = tag.getList("Pos", DoubleTag.TAG_ID);
            // This stub does no range or finiteness check; Minecraft clamps the position to world
            // limits and rejects values that are not finite.
            setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
            xo = x;
            yo = y;
            zo = z;
        }
        if (tag.contains("Motion")) {
            ListTag motion = tag.getList("Motion", DoubleTag.TAG_ID);
            // The stub loads motion as is; Minecraft zeroes any component whose magnitude exceeds
            // 10.
            setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        }
        if (tag.contains("Rotation")) {
            ListTag rotation = tag.getList("Rotation", FloatTag.TAG_ID);
            setYRot(rotation.getFloat(0));
            setXRot(rotation.getFloat(1));
            yRotO = yRot;
            xRotO = xRot;
        }
        if (tag.contains("Air")) airSupply = tag.getInt("Air");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        customName = tag.contains("CustomName") ? Component.literal(tag.getString("CustomName")) : null;
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {}
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + x + ", y=" + y
                + ", z=" + z + "]";
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_WITH_PLAYER
    }
}
