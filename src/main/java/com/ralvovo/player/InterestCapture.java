package com.ralvovo.player;

import com.ralvovo.RalvoVo;
import com.ralvovo.config.BridgeConfig;
import com.ralvovo.link.BridgeLink;
import com.ralvovo.link.ShardTracker;
import com.ralvovo.protocol.EntityData;
import com.ralvovo.protocol.EntitySnapshotCodec;
import com.ralvovo.protocol.MirrorEntity;
import com.ralvovo.protocol.MirrorSound;
import com.ralvovo.protocol.PacketIds;
import com.ralvovo.protocol.WorldCodec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * Gathers the entities within the interest radius of online players, broadcasts
 * their snapshots and look data plus the players' HUDs, and forwards world sounds
 * that fall inside that radius.
 */
public final class InterestCapture {
    private InterestCapture() {}

    /** Entities are gathered and snapshotted every other tick. */
    private static final int POSITION_PERIOD_TICKS = 2;
    /** Look data and HUDs are diffed every 5th tick. */
    private static final int PLAYER_DATA_PERIOD_TICKS = 5;
    /** Non-player look data is included every 20th tick, or sooner when fresh
     *  sessions need a catch-up. */
    private static final int ENTITY_DATA_PERIOD_TICKS = 20;
    /** Cap on forwarded sounds per second. */
    private static final int MAX_SOUNDS_PER_SEC = 40;

    /** NBT keys stripped from mirrored entity data. */
    private static final Set<String> STRIP = Set.of(
            "Pos", "Motion", "Rotation", "UUID", "FallDistance", "Air", "OnGround",
            "PortalCooldown", "HurtTime", "HurtByTimestamp", "DeathTime", "Brain",
            "Offers", "Gossips", "Inventory", "Items", "Passengers", "Leash",
            "NeoForgeData", "neoforge:attachments", "Health", "AbsorptionAmount",
            "Xp", "LastPoseTick", "InLove", "LoveCause", "ForcedAge", "Fire",
            "TicksFrozen", "PickupDelay", "Thrower", "LastHurtByMob", "AngerTime",
            "AngryAt");

    private static int tickCounter;
    private static int soundsThisSecond;
    private static long soundSecond;
    /** This cycle's gathered entities, reused by the data pass so the world is walked once. */
    private static List<Entity> lastEntities = java.util.List.of();
    /** Last broadcast data hash per entity — unchanged entities are not resent. */
    private static final java.util.Map<java.util.UUID, Integer> sentData = new java.util.HashMap<>();
    /** Last broadcast HUD hash per player. */
    private static final java.util.Map<java.util.UUID, Integer> sentHud = new java.util.HashMap<>();
    /** Supplies the fresh sessions that need a catch-up send. */
    private static final ShardTracker shards = new ShardTracker();

    public static void reset() {
        tickCounter = 0;
        lastEntities = java.util.List.of();
        sentData.clear();
        sentHud.clear();
    }

    /** Called once per server tick. */
    public static void tick(MinecraftServer server) {
        // Nothing is gathered or counted while disconnected, so the tick phases below restart
        // relative to reconnection rather than server start.
        if (!BridgeLink.get().isConnected()) return;
        tickCounter++;

        if (tickCounter % POSITION_PERIOD_TICKS == 0) {
            // The single world walk: gather once, reuse for snapshot + data.
            lastEntities = collectEntities(server);
            List<MirrorEntity> snapshot = new ArrayList<>(lastEntities.size());
            for (Entity e : lastEntities) snapshot.add(toMirror(e));
            try {
                BridgeLink.get().send(PacketIds.ENTITY_UPDATE, EntitySnapshotCodec.encode(snapshot));
            } catch (IOException e) {
                RalvoVo.LOGGER.debug("Entity snapshot encode failed: {}", e.toString());
            }
        }

        if (tickCounter % PLAYER_DATA_PERIOD_TICKS == 0) {
            // Fresh sessions get everything sent to them, whatever this cycle's diff decides.
            java.util.List<com.ralvovo.link.BridgeSession> fresh = shards.fresh();
            // Non-player looks ride along every 20th tick; at tickCounter 20, 40, 60 both the
            // 5-tick and 20-tick periods line up. A non-empty fresh list forces them in early so
            // new sessions see every entity.
            sendChangedData(server, tickCounter % ENTITY_DATA_PERIOD_TICKS == 0 || !fresh.isEmpty(), fresh);
            // The same fresh list feeds both passes so a new session receives looks and HUDs in
            // the same cycle.
            sendChangedHuds(server, fresh);
        }
    }

    /** Broadcasts each opted-in player's HUD data when it changed; unchanged HUDs
     *  are sent only to fresh sessions. */
    private static void sendChangedHuds(MinecraftServer server, java.util.List<com.ralvovo.link.BridgeSession> fresh) {
        java.util.List<ServerPlayer> online = server.getPlayerList().getPlayers();
        java.util.Set<java.util.UUID> seen = new java.util.HashSet<>();
        for (ServerPlayer p : online) {
            if (!PlayerPrefs.get().allows(p.getUUID(), 4)) continue;
            seen.add(p.getUUID());
            CompoundTag tag = hud(p, server.registryAccess());
            int hash = tag.hashCode();
            Integer prev = sentHud.put(p.getUUID(), hash);
            // Comparing Integer to int unboxes prev, so this is a value comparison, not reference
            // identity; prev is checked for null first to avoid the unboxing failure.
            boolean changed = prev == null || prev != hash;
            // A hash miss is the only reason to broadcast; a matching hash still goes out, but
            // only to fresh sessions.
            if (!changed && fresh.isEmpty()) continue;
            try {
                byte[] payload = WorldCodec.encodeEntityData(
                        new EntityData(p.getUUID(), "hud", tag));
                // A changed HUD goes to everyone, fresh sessions included, so no separate fresh
                // send is needed.
                if (changed) BridgeLink.get().send(PacketIds.STREAMER_HUD, payload);
                else BridgeLink.get().sendTo(fresh, PacketIds.STREAMER_HUD, payload);
            } catch (IOException e) {
                RalvoVo.LOGGER.debug("HUD encode failed: {}", e.toString());
            }
        }
        // Drops hashes for players who logged out or opted out, so rejoining or opting back in
        // counts as a change and is resent.
        sentHud.keySet().retainAll(seen);
    }

    /** Everything the streamer HUD shows: resources, hotbar, inventory and armour. */
    private static CompoundTag hud(ServerPlayer p, net.minecraft.core.HolderLookup.Provider reg) {
        CompoundTag t = new CompoundTag();
        t.putFloat("Health", p.getHealth());
        t.putFloat("MaxHealth", p.getMaxHealth());
        t.putFloat("Absorption", p.getAbsorptionAmount());
        t.putInt("Food", p.getFoodData().getFoodLevel());
        t.putInt("ArmorValue", p.getArmorValue());
        t.putInt("XpLevel", p.experienceLevel);
        t.putFloat("XpProgress", p.experienceProgress);
        t.putInt("Selected", p.getInventory().selected);
        t.putInt("Air", p.getAirSupply());
        t.putInt("MaxAir", p.getMaxAirSupply());
        t.putBoolean("LeftHanded", p.getMainArm() == HumanoidArm.LEFT);
        ListTag hotbar = new ListTag();
        // Slots 0-8 are the hotbar; empty stacks are still added so list index equals slot index.
        for (int i = 0; i < 9; i++) hotbar.add(p.getInventory().getItem(i).saveOptional(reg));
        t.put("Hotbar", hotbar);
        t.put("Offhand", p.getOffhandItem().saveOptional(reg));
        // Main inventory: slots 9-35, then the armour row.
        ListTag main = new ListTag();
        // 27 slots, 9 through 35 inclusive, keeping index-to-slot alignment like the hotbar.
        for (int i = 9; i < 36; i++) main.add(p.getInventory().getItem(i).saveOptional(reg));
        t.put("Inventory", main);
        ListTag armor = new ListTag();
        // Armour is indexed 0-3 directly, independent of the main inventory indices.
        for (int i = 0; i < 4; i++) armor.add(p.getInventory().armor.get(i).saveOptional(reg));
        t.put("Armor", armor);
        return t;
    }

    /** Forwards a world sound if a player in its level has the location within
     *  the interest radius, up to the per-second cap. */
    public static void onSound(ServerLevel level, MirrorSound sound) {
        if (!BridgeLink.get().isConnected()) return;
        // Wall-clock second buckets, not ticks; the cap resets whenever the epoch second changes,
        // even if the server lags.
        long sec = System.currentTimeMillis() / 1000;
        if (sec != soundSecond) {
            soundSecond = sec;
            soundsThisSecond = 0;
        }
        // The cap is checked before the interest test, but only sounds that pass the test count
        // toward it.
        if (soundsThisSecond >= MAX_SOUNDS_PER_SEC) return;
        if (!isInInterest(level, sound.x(), sound.y(), sound.z())) return;
        soundsThisSecond++;
        BridgeLink.get().sendSound(sound);
    }

    /** Whether any player in the given level is within the interest radius
     *  (configured in chunks) of the point. */
    public static boolean isInInterest(ServerLevel level, double x, double y, double z) {
        // Radius is configured in chunks; 8 chunks gives 128 blocks and r2 of 16384, compared
        // against squared distance to avoid a square root.
        double radiusBlocks = BridgeConfig.INTEREST_RADIUS.get() * 16.0;
        double r2 = radiusBlocks * radiusBlocks;
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(x, y, z) <= r2) return true;
        }
        return false;
    }

    /** Sends each gathered entity's looks payload when its hash changed since the
     *  last send; unchanged payloads go only to fresh sessions. Non-players are
     *  only considered when {@code includeNonPlayers} is set. */
    private static void sendChangedData(MinecraftServer server, boolean includeNonPlayers,
                                        java.util.List<com.ralvovo.link.BridgeSession> fresh) {
        java.util.Set<java.util.UUID> seen = new java.util.HashSet<>();
        for (Entity e : lastEntities) {
            seen.add(e.getUUID());
            boolean isPlayer = e instanceof ServerPlayer;
            // Player UUIDs are still recorded in seen even when skipped, so they survive the
            // retainAll below.
            if (!isPlayer && !includeNonPlayers) continue;
            CompoundTag tag = isPlayer
                    ? playerLooks((ServerPlayer) e, server.registryAccess())
                    : entityLooks(e);
            int hash = tag.hashCode();
            Integer prev = sentData.put(e.getUUID(), hash);
            boolean changed = prev == null || prev != hash;
            if (!changed && fresh.isEmpty()) continue;
            try {
                byte[] payload = WorldCodec.encodeEntityData(
                        new EntityData(e.getUUID(), typeId(e), tag));
                if (changed) BridgeLink.get().send(PacketIds.ENTITY_DATA, payload);
                else BridgeLink.get().sendTo(fresh, PacketIds.ENTITY_DATA, payload);
            } catch (IOException ex) {
                RalvoVo.LOGGER.debug("Entity data encode failed: {}", ex.toString());
            }
        }
        // Pruning only runs on passes that visited non-players; on player-only passes their hashes
        // would otherwise be wrongly discarded.
        if (includeNonPlayers) sentData.keySet().retainAll(seen);
    }

    /** Players' render looks: skin, model parts, main hand and equipment. */
    private static CompoundTag playerLooks(ServerPlayer p, net.minecraft.core.HolderLookup.Provider reg) {
        CompoundTag t = new CompoundTag();
        // With several texture properties, the last one overwrites earlier values.
        for (com.mojang.authlib.properties.Property prop : p.getGameProfile().getProperties().get("textures")) {
            t.putString("Textures", prop.value());
            if (prop.hasSignature()) t.putString("TexturesSig", prop.signature());
        }
        t.putInt("ModelParts", p.clientInformation().modelCustomisation());
        t.putBoolean("LeftHanded", p.getMainArm() == HumanoidArm.LEFT);
        // Non-empty equipment slots, except animal armour.
        CompoundTag equip = new CompoundTag();
        for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) {
            // Animal armour slots do not apply to players and are skipped.
            if (slot.getType() == net.minecraft.world.entity.EquipmentSlot.Type.ANIMAL_ARMOR) continue;
            ItemStack s = p.getItemBySlot(slot);
            if (!s.isEmpty()) equip.put(slot.getName(), s.saveOptional(reg));
        }
        t.put("Equipment", equip);
        return t;
    }

    /** Vanilla save minus the keys in {@link #STRIP}, with age collapsed to baby or adult. */
    private static CompoundTag entityLooks(Entity e) {
        CompoundTag full = e.saveWithoutId(new CompoundTag());
        for (String key : STRIP) full.remove(key);
        // Collapse growth stages to baby vs adult so diffs stop churning as animals age.
        if (full.contains("Age")) {
            // Negative Age means baby; every baby becomes -24000 and every adult 0, so the hash
            // only changes at the growth transition.
            full.putInt("Age", full.getInt("Age") < 0 ? -24000 : 0);
        }
        return full;
    }

    /** Collects each online player plus the mirrorable entities around them,
     *  deduplicated, stopping once 512 entries are gathered. */
    private static List<Entity> collectEntities(MinecraftServer server) {
        double radiusBlocks = BridgeConfig.INTEREST_RADIUS.get() * 16.0;
        Set<Integer> seen = new HashSet<>();
        List<Entity> out = new ArrayList<>();
        for (ServerPlayer anchor : server.getPlayerList().getPlayers()) {
            if (seen.add(anchor.getId())) out.add(anchor);
            // The box grows by the radius on every side of the player's box, a cube rather than
            // the sphere used by isInInterest.
            AABB box = anchor.getBoundingBox().inflate(radiusBlocks);
            // Passing the anchor excludes it from its own query; it was already added above.
            for (Entity e : anchor.serverLevel().getEntities(anchor, box, InterestCapture::isMirrorable)) {
                // The cap is checked before adding, so the list never exceeds 512; later players'
                // surroundings are skipped entirely once reached.
                if (out.size() >= 512) return out;
                // Deduplicates by entity id because neighbouring players' boxes overlap.
                if (seen.add(e.getId())) out.add(e);
            }
        }
        return out;
    }

    /** What the mirror renders: living things and dropped items. */
    static boolean isMirrorable(Entity e) {
        return e instanceof LivingEntity || e instanceof ItemEntity;
    }

    private static String typeId(Entity e) {
        return e.getType().builtInRegistryHolder().key().location().toString();
    }

    private static MirrorEntity toMirror(Entity e) {
        // Only players carry a name; other entities send an empty string.
        String name = e instanceof ServerPlayer sp ? sp.getGameProfile().getName() : "";
        // Items have no head rotation, so body yaw stands in.
        float headYaw = e instanceof LivingEntity living ? living.yHeadRot : e.getYRot();
        return new MirrorEntity(
                e.getUUID(),
                typeId(e),
                e.level().dimension().location().toString(),
                e.getX(), e.getY(), e.getZ(),
                e.getYRot(), e.getXRot(), headYaw,
                (byte) e.getPose().ordinal(),
                name);
    }
}
