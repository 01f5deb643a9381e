/*
 * Keeps a map from mirrored UUIDs to locally spawned copies, and a second map holding the latest
 * looks tag for each UUID. onSnapshot reconciles the copies against each full entity list by
 * creating, moving or despawning them, while onData applies looks whenever they arrive, before or
 * after a copy exists. Player copies are FakePlayers and also need tab-list packets: createPlayer
 * sends them before spawning and despawn sends the removal afterwards. Copies enter a level
 * through addQuietly, so the onJoinLevel cancel hook does not block them, and sounds and effects
 * are replayed against the copies by UUID. All state is static, in plain HashMaps with no locking.
 */
package com.ralvovo.viewer;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.datafixers.util.Pair;
import com.ralvovo.RalvoVo;
import com.ralvovo.config.BridgeConfig;
import com.ralvovo.mixin.ServerLevelAccessor;
import com.ralvovo.protocol.EntityData;
import com.ralvovo.protocol.MirrorEntity;
import com.ralvovo.protocol.MirrorSound;
import com.ralvovo.protocol.WorldFx;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Server-side copies of mirrored entities, so vanilla tracking syncs their motion, poses,
 * equipment and looks to viewer clients. Looks (NBT/equipment/textures) arrive separately
 * over the bridge.
 */
@EventBusSubscriber(modid = "ralvovo")
public final class PuppetManager {

    /**
     * Actions sent when announcing a player copy: adding it, its game mode and its listed flag;
     * the same set is used on creation and in onViewerJoin.
     */
    private static final EnumSet<ClientboundPlayerInfoUpdatePacket.Action> PLAYER_INFO = EnumSet.of(
            ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER,
            ClientboundPlayerInfoUpdatePacket.Action.UPDATE_GAME_MODE,
            ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED);

    /**
     * Live copies by mirrored UUID. An entry is put only after addQuietly succeeded, but it can
     * point to a removed entity until a snapshot or lookup notices.
     */
    private static final Map<UUID, Entity> puppets = new HashMap<>();
    /**
     * Latest looks per UUID, kept even while no copy exists so create can use them; pruned to the
     * UUIDs present in each snapshot.
     */
    private static final Map<UUID, EntityData> looks = new HashMap<>();
    private static int lastSnapshotSize;
    /**
     * Only the most recent skip or failure is kept; createPlayer resets it once a player passes
     * its checks.
     */
    private static String lastSkipReason = "";

    private PuppetManager() {}

    /** "copied players=3, other copies=12, last snapshot=15 entities". */
    public static String stats() {
        // Player copies are counted by type, so "other copies" is the rest of the map, including
        // entries whose entity was removed.
        long players = puppets.values().stream().filter(e -> e instanceof FakePlayer).count();
        return "copied players=" + players + ", other copies=" + (puppets.size() - players)
                + ", last snapshot=" + lastSnapshotSize + " entities"
                + (lastSkipReason.isEmpty() ? "" : " (" + lastSkipReason + ")");
    }

    /**
     * Treats the list as the complete set of mirrored entities: each listed entity gets a copy
     * created or moved, and any copy not listed is despawned afterwards.
     */
    public static void onSnapshot(MinecraftServer server, List<MirrorEntity> entities) {
        lastSnapshotSize = entities.size();
        Set<UUID> present = new HashSet<>();
        for (MirrorEntity e : entities) {
            ServerLevel level = level(server, e.dimension());
            // An entity in an unknown dimension is skipped and not marked present, so any existing
            // copy of it is despawned in the pass below.
            if (level == null) continue;
            present.add(e.uuid());
            try {
                Entity puppet = puppets.get(e.uuid());
                // A copy that was removed, or that now sits in a different level, is rebuilt; for
                // example, an entity that went from the overworld to the nether gets a fresh copy
                // in the nether.
                if (puppet != null && (puppet.isRemoved() || puppet.level() != level)) {
                    remove(e.uuid(), puppet); // entity left that world or died: rebuild
                    puppet = null;
                }
                if (puppet == null) {
                    puppet = create(server, level, e);
                    if (puppet == null) continue; // unknown type or transient failure
                }
                move(puppet, e);
            } catch (RuntimeException ex) {
                // Never let one bad entity abort the whole batch: note it for stats(),
                // retry on the next snapshot, and keep going.
                lastSkipReason = e.typeId() + " failed: " + ex;
                RalvoVo.LOGGER.debug("World sync: couldn't copy {} {}: {}", e.typeId(), e.uuid(), ex.toString());
            }
        }
        // Second pass after every entity was handled: the iterator drops the map entry, so despawn
        // only has to clear the world entity and the tab list.
        Iterator<Map.Entry<UUID, Entity>> it = puppets.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Entity> entry = it.next();
            if (!present.contains(entry.getKey())) {
                it.remove();
                despawn(entry.getKey(), entry.getValue());
            }
        }
        // Looks for entities no longer present are forgotten, so a returning player needs new data
        // before createPlayer will build it.
        looks.keySet().retainAll(present);
    }

    public static void onData(EntityData data) {
        // The looks are stored before anything else, so a later create can use them even if no
        // copy exists yet.
        EntityData previous = looks.put(data.uuid(), data);
        Entity puppet = puppets.get(data.uuid());
        if (puppet instanceof FakePlayer fake) {
            // A changed Textures value means the profile must be rebuilt, so drop the copy
            // and let the next snapshot recreate it.
            String oldSkin = previous == null ? "" : previous.tag().getString("Textures");
            if (!Objects.equals(oldSkin, data.tag().getString("Textures"))) {
                // The new looks stay in the map, so the rebuild in createPlayer builds its profile
                // from them.
                remove(data.uuid(), fake);
            } else {
                applyPlayerLooks(fake, data.tag());
            }
        } else if (puppet != null) {
            // Non-player copies reload their tag in place; for a UUID with no copy, the data is
            // only stored.
            applyLooks(puppet, data.tag());
        }
    }

    @Nullable
    public static FakePlayer playerPuppet(UUID uuid) {
        // Null for non-player copies and for copies already removed but still in the map.
        return puppets.get(uuid) instanceof FakePlayer fake && !fake.isRemoved() ? fake : null;
    }

    @Nullable
    public static Entity puppet(UUID uuid) {
        Entity e = puppets.get(uuid);
        return e != null && !e.isRemoved() ? e : null;
    }

    /** Announce the current player copies to a viewer who just logged in. */
    public static void onViewerJoin(ServerPlayer viewer) {
        List<ServerPlayer> fakes = new ArrayList<>();
        // Only FakePlayers are announced, all in one packet; other copies need no tab-list entry.
        for (Entity e : puppets.values()) if (e instanceof FakePlayer fake) fakes.add(fake);
        if (!fakes.isEmpty()) viewer.connection.send(new ClientboundPlayerInfoUpdatePacket(PLAYER_INFO, fakes));
    }

    /** Despawn everything; the next snapshot rebuilds what's needed. */
    public static void clear() {
        // Iterates over a copy of the entries because remove changes the map; the clears
        // afterwards also drop the stored looks.
        for (Map.Entry<UUID, Entity> e : new ArrayList<>(puppets.entrySet())) remove(e.getKey(), e.getValue());
        puppets.clear();
        looks.clear();
    }

    public static void playSound(MinecraftServer server, MirrorSound sound) {
        ServerLevel level = level(server, sound.dimension());
        ResourceLocation id = ResourceLocation.tryParse(sound.soundId());
        // An unparsable sound id or an unknown dimension makes this a no-op.
        if (level == null || id == null) return;
        SoundEvent event = BuiltInRegistries.SOUND_EVENT.getOptional(id).orElse(null);
        if (event == null) event = SoundEvent.createVariableRangeEvent(id); // sounds not in the registry
        // Falls back to MASTER when no category name matches; for example, "hostile" selects
        // HOSTILE and an unknown string stays MASTER.
        SoundSource source = SoundSource.MASTER;
        for (SoundSource s : SoundSource.values()) {
            if (s.getName().equals(sound.category())) source = s;
        }
        // With a null player, no player is excluded from hearing the sound.
        level.playSound(null, sound.x(), sound.y(), sound.z(), event, source, sound.volume(), sound.pitch());
    }

    /**
     * Replays each effect by kind; a failing effect is logged and skipped so the rest still apply.
     * Kinds 1 and 2 need only the dimension, kinds 3 to 5 need a live copy, and other kinds are
     * ignored.
     */
    public static void applyFx(MinecraftServer server, List<WorldFx> effects) {
        for (WorldFx fx : effects) {
            try {
                Entity puppet = puppet(fx.entity()); // null if the entity isn't currently mirrored
                switch (fx.kind()) {
                    case 1 -> {
                        ServerLevel level = level(server, fx.dimension());
                        if (level != null) {
                            // 2001: block-break particles, whose data is the block state id
                            int data = fx.a() == 2001
                                    ? Block.getId(WorldReplica.state(fx.state())) : fx.b();
                            level.levelEvent(null, fx.a(), BlockPos.of(fx.pos()), data);
                        }
                    }
                    case 2 -> {
                        ServerLevel level = level(server, fx.dimension());
                        if (level != null) {
                            // Break progress is keyed by a breaker id: the copy's entity id if one
                            // exists, otherwise a value derived from the UUID hash that stays the
                            // same for every effect with that UUID.
                            int breaker = puppet != null ? puppet.getId() : (fx.entity().hashCode() | 0x40000000);
                            level.destroyBlockProgress(breaker, BlockPos.of(fx.pos()), fx.a());
                        }
                    }
                    case 3 -> {
                        if (puppet != null && puppet.level() instanceof ServerLevel level) {
                            // The animation id in a goes to the players tracking the copy.
                            level.getChunkSource().broadcast(puppet, new ClientboundAnimatePacket(puppet, fx.a()));
                        }
                    }
                    case 4 -> {
                        // The value in a is narrowed to a byte, so only its low eight bits reach
                        // the event; for example, 257 is sent as 1.
                        if (puppet != null) puppet.level().broadcastEntityEvent(puppet, (byte) fx.a());
                    }
                    case 5 -> {
                        if (puppet != null) {
                            // The source is always generic, so only the hurt effect itself is
                            // replayed.
                            puppet.level().broadcastDamageEvent(puppet, puppet.damageSources().generic());
                        }
                    }
                    default -> {}
                }
            } catch (RuntimeException ex) {
                RalvoVo.LOGGER.debug("World sync: effect {} failed: {}", fx.kind(), ex.toString());
            }
        }
    }

    /**
     * Highest priority makes the cancel happen before lower-priority listeners run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onJoinLevel(EntityJoinLevelEvent event) {
        // Viewer role: nothing but players enters a level through the normal path; copies
        // are added via addQuietly, which fires no join event.
        if (!event.getLevel().isClientSide() && BridgeConfig.isViewerRole()
                && !(event.getEntity() instanceof Player)) event.setCanceled(true);
    }

    /**
     * Builds a non-player copy and sends player type ids to createPlayer. It returns null, with
     * nothing put in the map, when the type is unknown, the level already holds that UUID,
     * construction fails or the add is refused.
     */
    @Nullable
    private static Entity create(MinecraftServer server, ServerLevel level, MirrorEntity e) {
        if ("minecraft:player".equals(e.typeId())) return createPlayer(server, level, e);
        EntityType<?> type = EntityType.byString(e.typeId()).orElse(null);
        if (type == null || level.getEntity(e.uuid()) != null) return null; // unknown or same-world entity
        Entity entity = type.create(level);
        if (entity == null) return null; // snapshot retry will try again
        // The copy takes the mirrored UUID, so the puppets map, the looks map and effect lookups
        // all share one key.
        entity.setUUID(e.uuid());
        // Position is set before applyLooks, which writes the current position into the tag's Pos
        // so that loading the tag does not move the copy.
        entity.moveTo(e.x(), e.y(), e.z(), e.yaw(), e.pitch());
        EntityData data = looks.get(e.uuid());
        if (data != null) applyLooks(entity, data.tag());
        else freeze(entity); // no looks yet: hold still rather than run locally
        if (!addQuietly(level, entity)) return null; // blocked: never keep an untracked puppet
        puppets.put(e.uuid(), entity);
        return entity;
    }

    /**
     * A player copy is never built without looks, because its profile textures come from that tag.
     */
    @Nullable
    private static FakePlayer createPlayer(MinecraftServer server, ServerLevel level, MirrorEntity e) {
        EntityData data = looks.get(e.uuid());
        if (data == null) {
            lastSkipReason = e.name() + ": waiting for skin data";
            return null; // retried next snapshot, once looks arrive
        }
        // A real player with the same UUID on this server would clash with the copy, so building
        // is skipped while that player is online.
        if (server.getPlayerList().getPlayer(e.uuid()) != null) {
            lastSkipReason = e.name() + " is also logged into this viewer server";
            return null;
        }
        lastSkipReason = "";
        CompoundTag tag = data.tag();
        GameProfile profile = new GameProfile(e.uuid(), e.name());
        // The signature is attached only when TexturesSig is present; otherwise the property
        // carries a null signature.
        if (tag.contains("Textures")) {
            profile.getProperties().put("textures", new Property("textures", tag.getString("Textures"),
                    tag.contains("TexturesSig") ? tag.getString("TexturesSig") : null));
        }
        FakePlayer fake = new FakePlayer(level, profile);
        // Gets the same invulnerable and silent flags that freeze gives other copies.
        fake.setInvulnerable(true);
        fake.setSilent(true);
        fake.moveTo(e.x(), e.y(), e.z(), e.yaw(), e.pitch());
        fake.setYHeadRot(e.headYaw());
        // Applied before the add, so the in-world check in applyPlayerLooks fails and no equipment
        // packet is sent yet.
        applyPlayerLooks(fake, tag);

        // Tab-list entry first, then the entity into the world.
        server.getPlayerList().broadcastAll(new ClientboundPlayerInfoUpdatePacket(PLAYER_INFO, List.of(fake)));
        // If the add is refused, the tab-list entry just broadcast is withdrawn so viewers are not
        // left with a listed player who never appears.
        if (!addQuietly(level, fake)) {
            server.getPlayerList().broadcastAll(new ClientboundPlayerInfoRemovePacket(List.of(e.uuid())));
            return null;
        }
        puppets.put(e.uuid(), fake);
        return fake;
    }

    private static void move(Entity puppet, MirrorEntity e) {
        Pose[] poses = Pose.values();
        // Pose arrives as an ordinal, and floorMod wraps any out-of-range value into the enum;
        // with N poses, -1 maps to N-1 and N+1 maps to 1.
        Pose pose = poses[Math.floorMod(e.pose(), poses.length)];
        puppet.moveTo(e.x(), e.y(), e.z(), e.yaw(), e.pitch());
        puppet.setYHeadRot(e.headYaw());
        puppet.setPose(pose);
        if (puppet instanceof FakePlayer fake) {
            fake.setShiftKeyDown(pose == Pose.CROUCHING);
            fake.serverLevel().getChunkSource().move(fake); // update chunk tracking for the new position
        }
    }

    /** Apply captured tag data without letting it move the entity off its mirrored position. */
    private static void applyLooks(Entity entity, CompoundTag looksTag) {
        // Works on a copy so the stored looks tag stays unchanged and can be applied again later.
        CompoundTag tag = looksTag.copy();
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(entity.getX()));
        pos.add(DoubleTag.valueOf(entity.getY()));
        pos.add(DoubleTag.valueOf(entity.getZ()));
        tag.put("Pos", pos);
        // Motion is zeroed so loading does not give the copy the velocity captured in the tag.
        ListTag motion = new ListTag();
        motion.add(DoubleTag.valueOf(0));
        motion.add(DoubleTag.valueOf(0));
        motion.add(DoubleTag.valueOf(0));
        tag.put("Motion", motion);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(entity.getYRot()));
        rotation.add(FloatTag.valueOf(entity.getXRot()));
        tag.put("Rotation", rotation);
        // Saved before load so it can be restored afterwards.
        UUID uuid = entity.getUUID();
        try {
            // A failed load is only logged; the UUID restore and freeze below still run on
            // whatever state load left.
            entity.load(tag);
        } catch (RuntimeException ex) {
            RalvoVo.LOGGER.debug("World sync: couldn't apply looks to {}: {}", entity.getType(), ex.toString());
        }
        entity.setUUID(uuid); // load() may replace UUIDs in the tag
        // Freezing after load puts back no-gravity, invulnerability and the other flags that the
        // tag may have switched off.
        freeze(entity);
    }

    private static void applyPlayerLooks(FakePlayer fake, CompoundTag tag) {
        // Reports client options for the copy: model-part bits and handedness come from the tag,
        // so a tag without LeftHanded gives a right arm, and the view distance is the configured
        // interest radius plus one.
        fake.updateOptions(new ClientInformation("en_us",
                BridgeConfig.INTEREST_RADIUS.get() + 1, ChatVisiblity.HIDDEN, false,
                tag.getInt("ModelParts"), tag.getBoolean("LeftHanded") ? HumanoidArm.LEFT : HumanoidArm.RIGHT,
                false, false));

        // An absent Equipment compound reads as empty, so every slot is then cleared.
        CompoundTag equipment = tag.getCompound("Equipment");
        List<Pair<EquipmentSlot, ItemStack>> slots = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Animal-armor slots are skipped; every other slot is set, so a slot missing from the
            // tag is emptied rather than left as it was.
            if (slot.getType() == EquipmentSlot.Type.ANIMAL_ARMOR) continue;
            ItemStack stack = equipment.contains(slot.getName())
                    ? ItemStack.parseOptional(fake.registryAccess(), equipment.getCompound(slot.getName()))
                    : ItemStack.EMPTY;
            fake.setItemSlot(slot, stack);
            // The packet list holds copies of the stacks, separate from those set on the entity.
            slots.add(Pair.of(slot, stack.copy()));
        }
        // Push the new equipment to trackers right away if the copy is in the world.
        if (!fake.isRemoved() && fake.serverLevel().getEntity(fake.getId()) == fake) {
            fake.serverLevel().getChunkSource().broadcast(fake, new ClientboundSetEquipmentPacket(fake.getId(), slots));
        }
    }

    private static void freeze(Entity entity) {
        entity.setNoGravity(true); // physics here would fight the streamed motion
        entity.setInvulnerable(true);
        entity.setSilent(true); // viewer clients hear sounds via the mirror stream
        if (entity instanceof Mob mob) {
            mob.setNoAi(true); // no wandering or despawning
            // Persistence keeps the level from despawning the mob when no player is near.
            mob.setPersistenceRequired();
        }
        if (entity instanceof ItemEntity item) {
            item.setUnlimitedLifetime(); // never despawn; the snapshot decides live entities
            // Stops viewer players from collecting the copied item.
            item.setNeverPickUp();
        }
    }

    /**
     * For callers that still have a map entry; the snapshot cleanup removes its entry through the
     * iterator and calls despawn directly.
     */
    private static void remove(UUID uuid, Entity entity) {
        puppets.remove(uuid);
        despawn(uuid, entity);
    }

    /**
     * Player copies leave through removePlayerImmediately and other types through discard; both
     * steps skip entities that are already removed.
     */
    private static void despawn(UUID uuid, Entity entity) {
        try {
            if (entity instanceof FakePlayer fake) {
                if (!fake.isRemoved()) {
                    fake.serverLevel().removePlayerImmediately(fake, Entity.RemovalReason.DISCARDED);
                }
            } else if (!entity.isRemoved()) {
                entity.discard();
            }
        } catch (RuntimeException ex) {
            // Bookkeeping already dropped the puppet; still do the tab-list cleanup below.
            RalvoVo.LOGGER.debug("World sync: error while removing copy {}: {}", uuid, ex.toString());
        }
        if (entity instanceof FakePlayer fake) {
            // The tab-list removal goes out even if the entity was already removed or the removal
            // threw.
            broadcast(fake.server, new ClientboundPlayerInfoRemovePacket(List.of(uuid)));
        }
    }

    private static void broadcast(@Nullable MinecraftServer server, Packet<?> packet) {
        // A null server makes this a no-op.
        if (server != null) server.getPlayerList().broadcastAll(packet);
    }

    /** Adds the entity to the level without firing a join event; true if it was added. */
    private static boolean addQuietly(ServerLevel level, Entity entity) {
        // Skip entities whose UUID is already in the level, before reaching the entity manager.
        if (level.getEntity(entity.getUUID()) != null) return false;
        // The mixin accessor reaches the level's entity manager, so the add skips the join event
        // that onJoinLevel would cancel for non-players on a viewer.
        if (((ServerLevelAccessor) level).ralvovo$entityManager().addNewEntityWithoutEvent(entity)) {
            // Runs only after the manager accepted the entity.
            entity.onAddedToLevel();
            return true;
        }
        return false;
    }

    @Nullable
    private static ServerLevel level(MinecraftServer server, String dimension) {
        ResourceLocation id = ResourceLocation.tryParse(dimension);
        // Null for an unparsable id or for a dimension this server does not have.
        return id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }
}
