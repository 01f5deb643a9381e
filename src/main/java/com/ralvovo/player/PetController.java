package com.ralvovo.player;

import com.ralvovo.RalvoVo;
import com.ralvovo.account.Account;
import com.ralvovo.account.PetLooks;
import com.ralvovo.account.Species;
import com.ralvovo.link.BridgeLink;
import com.ralvovo.mixin.FoxAccessor;
import com.ralvovo.mixin.MobAccessor;
import com.ralvovo.protocol.LiveCodec;
import com.ralvovo.protocol.PacketIds;
import com.ralvovo.protocol.PetInput;
import com.ralvovo.protocol.PetOut;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Player-role pets: real vanilla mobs, puppeteered by their owners' inputs.
 *
 * <ul>
 *   <li>pets are persistent and tagged with their owner and pet id;</li>
 *   <li>one pet per owner: {@link #spawn} removes the previous one;</li>
 *   <li>targeting is cleared every tick;</li>
 *   <li>a pet left idle for ten seconds falls asleep; any input wakes it.</li>
 * </ul>
 * Pets that come near a player who doesn't welcome them are sent home.
 */
public final class PetController {

    /**
     * Single shared instance; every map below is keyed by the owner's UUID, not the pet entity's
     * UUID.
     */
    private static final PetController INSTANCE = new PetController();

    private static final double MOVE_SPEED = 0.28;
    private static final double FLY_SPEED = 0.22;
    /**
     * Per owner, counted per wall-clock second; inputs beyond the twentieth in the same second are
     * dropped silently.
     */
    private static final int MAX_INPUTS_PER_SEC = 20;

    // Entity tag: the owner's UUID, so we can recognize and rejoin our pets after a restart.
    private static final String TAG_OWNER = "ralvovo_pet_owner";
    /**
     * Entity tag holding the owned pet's id, compared with the account's active pet id when the
     * entity loads.
     */
    private static final String TAG_PET = "ralvovo_pet_id";

    /** Debounced pets_out cadence (~1s). */
    private static final int PETS_OUT_PERIOD_TICKS = 20;

    // Vertical look is capped so the head never tilts too far.
    private static final float MAX_LOOK_PITCH = 50;

    /**
     * Measured in wall-clock milliseconds against lastInput, so it does not depend on the server's
     * tick rate.
     */
    private static final long SLEEP_AFTER_MS = 10_000;

    /** A pet within this many blocks of a player who doesn't welcome it is sent home. */
    private static final double BLOCK_RADIUS = 16;

    /**
     * At most one entry per owner. Entries can hold removed entities until the next tick prunes
     * them.
     */
    private final Map<UUID, Mob> pets = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastInput = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> asleep = new ConcurrentHashMap<>();
    /** Emote spin timers (ticks). Positive spins, negative is the begging hold. */
    private final Map<UUID, Integer> spinTicks = new ConcurrentHashMap<>();
    /**
     * Reset as a whole whenever the wall-clock second changes, so each owner gets a fresh budget
     * of twenty each second.
     */
    private final Map<UUID, Integer> inputsThisSecond = new ConcurrentHashMap<>();
    private long inputSecond;
    private int tickCounter;

    private PetController() {}

    public static PetController get() {
        return INSTANCE;
    }

    /**
     * Forgets all tracking but leaves the entities in the world; a tagged pet that loads again is
     * claimed or rejected by onLoaded.
     */
    public void clear() {
        pets.clear();
        lastInput.clear();
        asleep.clear();
        spinTicks.clear();
        inputsThisSecond.clear();
    }

    /** True if this entity is one of our pets (owner-tagged). Used by damage/combat suppressors. */
    public static boolean isPetEntity(Entity entity) {
        // Checks only the owner tag, so it also matches stale pets that onLoaded would reject.
        return entity instanceof Mob && entity.getPersistentData().hasUUID(TAG_OWNER);
    }

    @Nullable
    public Mob livePet(UUID owner) {
        Mob pet = pets.get(owner);
        // Removed entities count as no pet, even before tick drops them from the map.
        return pet != null && !pet.isRemoved() ? pet : null;
    }

    public boolean isAsleep(UUID owner) {
        return asleep.getOrDefault(owner, false);
    }

    /** The owner UUID on a pet entity, or null for non-pets. */
    @Nullable
    public UUID ownerOf(Entity pet) {
        return pet.getPersistentData().hasUUID(TAG_OWNER) ? pet.getPersistentData().getUUID(TAG_OWNER) : null;
    }

    /** Claim a pet that loaded from disk; returns false for stale or duplicate pets. */
    public boolean onLoaded(Mob pet) {
        UUID owner = ownerOf(pet);
        if (owner == null) {
            // Untagged entities are not pets, so loading them is never blocked.
            return true;
        }
        Mob live = pets.get(owner);
        // spawn registers the pet before addFreshEntity, and that join event lands here, so a
        // freshly spawned pet passes.
        if (live == pet) {
            return true;
        }
        Account account = AccountStore.get().get(owner);
        String petId = pet.getPersistentData().getString(TAG_PET);
        // Rejects the pet when the account is gone, it is no longer the active pet, the owner no
        // longer owns it, or another live pet already exists.
        if (account == null || !petId.equals(account.activePetId) || account.pet(petId) == null
                || (live != null && !live.isRemoved())) {
            return false; // only one live pet per owner
        }
        // The owner's active pet: take control of it.
        puppet(pet);
        pets.put(owner, pet);
        // Must be false first: sleep returns early for an owner already marked asleep, and a
        // reloaded pet starts out asleep.
        asleep.put(owner, false);
        sleep(owner, pet);
        return true;
    }

    /**
     * Spawn (or swap to) a pet near a welcoming player. Empty {@code petId} means the
     * owner's default pet. Returns an error message or null on success.
     */
    @Nullable
    public String spawn(MinecraftServer server, UUID owner, String petId, @Nullable UUID near) {
        Account account = AccountStore.get().get(owner);
        if (account == null || account.pets.isEmpty()) {
            return "You don't own any pets yet.";
        }
        // An empty id falls back to the account's default pet.
        Account.OwnedPet owned = petId.isEmpty() ? account.defaultPet() : account.pet(petId);
        if (owned == null) {
            return "You don't own that pet.";
        }
        Species species = owned.species();
        if (species == null) {
            return owned.name + " can't come out on this server version.";
        }
        ServerPlayer anchor = pickAnchor(server, owner, near);
        if (anchor == null) {
            return "Nobody is playing right now, so there's nowhere for " + owned.name + " to go.";
        }
        ServerLevel level = anchor.serverLevel();
        Mob pet = species.entityType().create(level);
        if (pet == null) {
            return "Could not spawn your pet.";
        }

        // Runs only after the new entity was created, so a failed create leaves the old pet in
        // place. It also clears activePetId, which is set again below.
        despawn(owner); // one pet per owner; swapping removes the old one

        Vec3 pos = spawnPos(level, anchor, pet);
        // Yaw plus 180 turns the pet back toward the anchor, which it was placed in front of.
        pet.moveTo(pos.x, pos.y, pos.z, anchor.getYRot() + 180, 0); // faces the anchor player

        pet.getPersistentData().putUUID(TAG_OWNER, owner);
        pet.getPersistentData().putString(TAG_PET, owned.id);
        if (pet instanceof TamableAnimal tame) {
            tame.setTame(true, true);
            tame.setOwnerUUID(owner);
        }
        pet.setPersistenceRequired();
        puppet(pet);
        applyLooks(pet, owned, account.name);

        // Registered before addFreshEntity so that onLoaded, called from the join event, sees live
        // == pet and lets it in. On failure both the map entry and activePetId are rolled back.
        pets.put(owner, pet);
        account.activePetId = owned.id;
        if (!level.addFreshEntity(pet)) {
            pets.remove(owner);
            account.activePetId = "";
            return "Could not spawn your pet.";
        }
        AccountStore.get().save();
        // Without this, a missing lastInput reads as 0 and the pet would fall asleep on the first
        // tick.
        lastInput.put(owner, System.currentTimeMillis()); // fresh pets get one idle window of grace
        asleep.put(owner, false);
        RalvoVo.LOGGER.info("Spawned {} '{}' for {} near {}",
                species.id, owned.name, account.name, anchor.getGameProfile().getName());
        return null;
    }

    /**
     * Clears per-owner state before discarding, so the tick loop never sees a half-removed pet.
     * Safe to call when the owner has no pet.
     */
    public void despawn(UUID owner) {
        lastInput.remove(owner);
        asleep.remove(owner);
        spinTicks.remove(owner);
        Mob pet = pets.remove(owner);
        if (pet != null && !pet.isRemoved()) {
            pet.discard();
        }
        Account account = AccountStore.get().get(owner);
        if (account != null && !account.activePetId.isEmpty()) {
            account.activePetId = "";
            AccountStore.get().save();
        }
    }

    /** Sends the pet with this entity UUID home. Returns true if it was ours. */
    public boolean sendHome(UUID petEntity, String byName) {
        // Linear search, because the map is keyed by owner and this receives the entity UUID.
        for (Map.Entry<UUID, Mob> e : pets.entrySet()) {
            if (e.getValue().getUUID().equals(petEntity)) {
                Account account = AccountStore.get().get(e.getKey());
                // Read before despawn, which clears activePetId and so makes activePet unusable
                // afterwards.
                Account.OwnedPet owned = account == null ? null : account.activePet();
                despawn(e.getKey());
                if (owned != null) {
                    AccountActions.push(e.getKey(), byName + " sent " + owned.name + " home.", (byte) 1);
                }
                return true;
            }
        }
        return false;
    }

    /** Re-skin the owner's live pet after their look changed. */
    public void refresh(UUID owner) {
        Mob pet = livePet(owner);
        Account account = AccountStore.get().get(owner);
        Account.OwnedPet owned = account == null ? null : account.activePet();
        if (pet != null && owned != null) {
            applyLooks(pet, owned, account.name);
        }
    }

    public List<Mob> livePets() {
        List<Mob> out = new ArrayList<>();
        for (Mob pet : pets.values()) {
            if (!pet.isRemoved()) {
                out.add(pet);
            }
        }
        return out;
    }

    /**
     * The budget is charged before the pet lookup, so inputs for an owner with no pet still count
     * against the limit.
     */
    public void handleInput(MinecraftServer server, PetInput input) {
        UUID owner = input.ownerUuid();
        long sec = System.currentTimeMillis() / 1000;
        if (sec != inputSecond) {
            inputSecond = sec;
            inputsThisSecond.clear();
        }
        if (inputsThisSecond.merge(owner, 1, Integer::sum) > MAX_INPUTS_PER_SEC) {
            return;
        }
        Mob pet = livePet(owner);
        if (pet != null) {
            // The input is applied on the server thread through MinecraftServer.execute; the pet
            // is captured now and may be removed by the time it runs.
            server.execute(() -> applyInput(owner, pet, input));
        }
    }

    public void emote(UUID owner, String emote) {
        Mob pet = livePet(owner);
        if (pet == null) {
            return;
        }
        // Every emote wakes the pet and resets the idle timer. The sleep emote then puts it
        // straight back to sleep.
        wake(owner, pet);
        lastInput.put(owner, System.currentTimeMillis());
        ServerLevel level = (ServerLevel) pet.level();
        switch (emote) {
            case "sit" -> setSitting(pet, !isSitting(pet));
            case "sleep" -> {
                sleep(owner, pet);
                // With lastInput at 0 the idle test in tick always holds, and sleep is idempotent,
                // so the pet stays down until applyInput or another emote.
                lastInput.put(owner, 0L); // stay asleep until the next real input
            }
            case "jump" -> {
                if (pet.onGround()) pet.jumpFromGround();
            }
            case "spin" -> {
                // 20 ticks at 18 degrees each adds up to one full 360 degree turn.
                spinTicks.put(owner, 20);
                // The puppet look would otherwise keep forcing the input yaw onto the head during
                // the turn.
                release(pet); // the spin owns the body for a second
            }
            case "shake" -> {
                if (pet instanceof Wolf) level.broadcastEntityEvent(pet, (byte) 8); // shake off water
                else pet.playAmbientSound();
            }
            case "beg" -> {
                if (pet instanceof Wolf wolf) {
                    wolf.setIsInterested(true);
                    // A negative count is a hold: tick counts it up to zero over 40 ticks, then
                    // clears the wolf's interest.
                    spinTicks.put(owner, -40);
                } else hearts(level, pet);
            }
            case "hearts" -> hearts(level, pet);
            default -> pet.playAmbientSound();
        }
    }

    /** Per-tick: suppress vanilla combat, run spins, apply sleep/idle, flier gravity, pets_out. */
    public void tick(MinecraftServer server) {
        tickCounter++;
        // Every 20 ticks both the pets_out report and the welcome check run; the check runs even
        // while the link is down.
        if (tickCounter % PETS_OUT_PERIOD_TICKS == 0) {
            if (BridgeLink.get().isConnected()) {
                sendPetsOut();
            }
            enforceBlocks(server);
        }

        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Mob>> it = pets.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Mob> e = it.next();
            UUID owner = e.getKey();
            Mob pet = e.getValue();
            if (pet.isRemoved()) {
                // Removal goes through the iterator, so the map is modified during iteration
                // without skipping entries.
                it.remove();
                // A killed pet clears the owner's active pet and tells the owner.
                if (pet.getRemovalReason() == Entity.RemovalReason.KILLED) {
                    Account account = AccountStore.get().get(owner);
                    Account.OwnedPet owned = account == null ? null : account.activePet();
                    if (account != null) {
                        account.activePetId = "";
                        AccountStore.get().save();
                    }
                    if (owned != null) {
                        AccountActions.push(owner, owned.name + " fainted and went home.", (byte) 1);
                    }
                }
                continue;
            }

            // Cleared every tick as a backstop to the event handlers that cancel targeting.
            pet.setTarget(null);
            pet.setAggressive(false);

            int spin = spinTicks.getOrDefault(owner, 0);
            if (spin > 0) {
                pet.setYRot(pet.getYRot() + 18);
                pet.yBodyRot = pet.getYRot();
                pet.yHeadRot = pet.getYRot();
                spinTicks.put(owner, spin - 1);
            } else if (spin < 0) {
                spinTicks.put(owner, spin + 1);
                // Fires only on the tick the hold reaches zero.
                if (spin + 1 == 0 && pet instanceof Wolf wolf) {
                    wolf.setIsInterested(false);
                }
            }

            // An owner with no recorded input counts as idle.
            boolean idle = now - lastInput.getOrDefault(owner, 0L) > SLEEP_AFTER_MS;
            if (idle && !isAsleep(owner)) sleep(owner, pet);

            Species species = Species.byEntityType(pet.getType());
            if (species != null && species.flies) {
                // Fliers hover while awake and come down when asleep.
                pet.setNoGravity(!isAsleep(owner));
            }
        }
    }

    private void applyInput(UUID owner, Mob pet, PetInput input) {
        // Any accepted input counts as activity and wakes the pet, even a zero-movement one.
        lastInput.put(owner, System.currentTimeMillis());
        wake(owner, pet);
        float yaw = input.yaw();
        // Yaw is taken as sent; only pitch is clamped to plus or minus 50 degrees.
        float pitch = clamp(input.pitch(), -MAX_LOOK_PITCH, MAX_LOOK_PITCH);
        // Don't fight an active spin/beg hold.
        if (spinTicks.getOrDefault(owner, 0) <= 0 && pet.getLookControl() instanceof PuppetLook look) {
            look.drive(yaw, pitch);
        }

        Species species = Species.byEntityType(pet.getType());
        boolean flies = species != null && species.flies;
        // Flag bits: 0x01 sneak, 0x02 sprint, 0x04 jump, 0x08 ambient sound.
        boolean shift = (input.flags() & 0x01) != 0;
        boolean jump = (input.flags() & 0x04) != 0;

        // Ground species: sneak/sprint toggle sitting.
        if (!flies && (shift || (input.flags() & 0x02) != 0)) {
            // Sneaking sits the pet and sprinting stands it up; a ground pet that gets neither
            // flag keeps its pose.
            setSitting(pet, shift);
        }
        if (!flies && shift) {
            pet.getNavigation().stop();
            pet.setDeltaMovement(0, pet.getDeltaMovement().y, 0);
            // A sitting ground pet is held in place: horizontal motion is zeroed and the rest of
            // the input is ignored.
            return;
        }

        // Forward/strafe are relative to the input yaw.
        float forward = clamp(input.forward(), -1, 1);
        float strafe = clamp(input.strafe(), -1, 1);
        boolean moving = Math.abs(forward) > 0.01f || Math.abs(strafe) > 0.01f;
        double speed = flies ? FLY_SPEED : MOVE_SPEED;
        // Degrees to radians. For example, yaw 0 with forward 1 gives dx 0 and dz 0.28 on the
        // ground; yaw 90 gives dx -0.28 and dz 0.
        float yawRad = yaw * Mth.DEG_TO_RAD;
        double dx = moving ? (-Math.sin(yawRad) * forward + Math.cos(yawRad) * strafe) * speed : 0;
        double dz = moving ? (Math.cos(yawRad) * forward + Math.sin(yawRad) * strafe) * speed : 0;
        double dy = pet.getDeltaMovement().y;
        if (flies) {
            // Fliers: jump lifts at 0.20, sneak sinks at 0.20, otherwise vertical speed halves
            // each input to settle a hover.
            dy = jump ? 0.20 : shift ? -0.20 : dy * 0.5; // lift / fall / bob-dampened hover
        } else if (jump && pet.onGround()) {
            pet.jumpFromGround();
            // Keeps the jump impulse that jumpFromGround just set instead of overwriting it with
            // the old velocity.
            dy = pet.getDeltaMovement().y;
        }

        // 4-block look-ahead: don't walk into positions that aren't entity-ticking.
        BlockPos next = BlockPos.containing(pet.getX() + dx * 4, pet.getY(), pet.getZ() + dz * 4);
        // Horizontal motion is cancelled but vertical motion is kept, so a flier can still rise or
        // sink at a chunk edge.
        if (!((ServerLevel) pet.level()).isPositionEntityTicking(next)) {
            dx = 0;
            dz = 0;
        }

        // The body turns only while moving, so looking around in place does not rotate the pet.
        if (moving) {
            pet.setYRot(yaw);
            pet.yBodyRot = yaw;
        }
        pet.setDeltaMovement(dx, dy, dz);
        // Makes the server send the new velocity to clients.
        pet.hasImpulse = true;

        if ((input.flags() & 0x08) != 0) {
            pet.playAmbientSound();
        }
    }

    /** Fall asleep in place: stop, sit, and for cats a proper curled-up lie-down. */
    private void sleep(UUID owner, Mob pet) {
        // Idempotent: a second call leaves the pose and the look control alone.
        if (isAsleep(owner)) {
            return;
        }
        asleep.put(owner, true);
        release(pet);
        pet.getNavigation().stop();
        pet.setDeltaMovement(0, pet.getDeltaMovement().y, 0);
        if (pet instanceof Cat cat) {
            cat.setInSittingPose(true);
            cat.setLying(true);
        } else if (pet instanceof Fox fox) {
            // Fox sleeping is set through an accessor.
            ((FoxAccessor) fox).ralvovo$setSleeping(true);
        } else {
            setSitting(pet, true);
        }
    }

    private void wake(UUID owner, Mob pet) {
        if (!isAsleep(owner)) {
            return;
        }
        asleep.put(owner, false);
        if (pet instanceof Cat cat) {
            cat.setLying(false);
        } else if (pet instanceof Fox fox) {
            ((FoxAccessor) fox).ralvovo$setSleeping(false);
        }
        // Every species stands up on waking, including cats and foxes.
        setSitting(pet, false);
    }

    private static boolean isSitting(Mob pet) {
        return pet instanceof TamableAnimal tame ? tame.isInSittingPose()
                : pet instanceof Fox fox && fox.isSitting();
    }

    private static void setSitting(Mob pet, boolean sit) {
        // Both the order flag and the pose are set; setting only the pose would leave the sit
        // order in place.
        if (pet instanceof TamableAnimal tame) {
            tame.setOrderedToSit(sit);
            tame.setInSittingPose(sit);
        } else if (pet instanceof Fox fox) {
            fox.setSitting(sit);
        }
    }

    private static void hearts(ServerLevel level, Mob pet) {
        level.sendParticles(ParticleTypes.HEART, pet.getX(), pet.getY() + pet.getBbHeight() + 0.3,
                pet.getZ(), 5, 0.3, 0.2, 0.3, 0.0);
    }

    /** Stop driving the pet's look control. */
    private static void release(Mob pet) {
        if (pet.getLookControl() instanceof PuppetLook look) {
            look.release();
        }
    }

    /**
     * Detach from vanilla AI: drop all goals and brain behaviors, keep only floating in water,
     * disable loot pickup and install the puppet look control.
     */
    private static void puppet(Mob pet) {
        // Clears all vanilla goals, targets and brain behaviors, so movement only comes from
        // applyInput. Safe to repeat on a reloaded pet.
        pet.goalSelector.removeAllGoals(goal -> true);
        pet.targetSelector.removeAllGoals(goal -> true);
        pet.getBrain().removeAllBehaviors();

        pet.goalSelector.addGoal(0, new FloatGoal(pet)); // still bob in water
        pet.setCanPickUpLoot(false);

        // Installed only once, so repeated calls keep the existing control and its state.
        if (!(pet.getLookControl() instanceof PuppetLook)) {
            ((MobAccessor) pet).ralvovo$setLookControl(new PuppetLook(pet));
        }
    }

    private static void applyLooks(Mob pet, Account.OwnedPet owned, String ownerName) {
        MutableComponent tag = Component.literal(owned.name);
        if (!ownerName.isEmpty()) {
            tag.append(Component.literal(" (" + ownerName + ")").withStyle(ChatFormatting.GRAY));
        }
        pet.setCustomName(tag);
        pet.setCustomNameVisible(true);

        Species species = owned.species();
        if (species == null) {
            return;
        }
        // An unknown or unsupported variant falls back to the species default.
        PetLooks.variant(pet, species.hasVariant(owned.variant) ? owned.variant : species.defaultVariant());
        if (species.collar && !owned.collar.isEmpty()) {
            // An unrecognised colour name falls back to red.
            PetLooks.collar(pet, DyeColor.byName(owned.collar, DyeColor.RED));
        }
    }

    /** The requested player if welcoming, otherwise any welcoming player, else nobody. */
    @Nullable
    private static ServerPlayer pickAnchor(MinecraftServer server, UUID owner, @Nullable UUID near) {
        // Any welcoming player counts, in any dimension; the first match in player-list order
        // wins.
        ServerPlayer requested = near == null ? null : server.getPlayerList().getPlayer(near);
        if (requested != null && welcomes(requested, owner)) {
            return requested;
        }
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (welcomes(p, owner)) {
                return p;
            }
        }
        return null;
    }

    private static boolean welcomes(ServerPlayer player, UUID owner) {
        // The player must allow pets (preference bit 32) and not block the owner.
        return PlayerPrefs.get().allows(player.getUUID(), 32)
                && !PlayerPrefs.get().blocks(player.getUUID(), owner);
    }

    /**
     * Where a newly spawned pet appears: on solid, clear, loaded ground, in front of the anchor
     * when possible, otherwise in rings up to three blocks around it, else at the anchor itself.
     */
    private static Vec3 spawnPos(ServerLevel level, ServerPlayer near, Mob pet) {
        BlockPos feet = near.blockPosition();
        // Two blocks ahead along the player's yaw, at the height of the player's feet.
        Vec3 ahead = near.position().add(Vec3.directionFromRotation(0, near.getYRot()).scale(2));
        BlockPos front = BlockPos.containing(ahead.x, feet.getY(), ahead.z);
        // Heights are tried nearest first: level, then one up or down, then two.
        for (int dy : new int[] {0, 1, -1, 2, -2}) {
            if (fits(level, pet, front.above(dy))) {
                return Vec3.atBottomCenterOf(front.above(dy));
            }
        }
        for (int r = 1; r <= 3; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Visits only the cells on the square ring at Chebyshev distance r: 8 cells
                    // for r = 1, 16 for r = 2, 24 for r = 3.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int dy : new int[] {0, 1, -1, 2, -2}) {
                        BlockPos p = feet.offset(dx, dy, dz);
                        if (fits(level, pet, p)) {
                            return Vec3.atBottomCenterOf(p);
                        }
                    }
                }
            }
        }
        // This fallback position is not checked with fits.
        return near.position(); // anything beats failing outright
    }

    private static boolean fits(ServerLevel level, Mob pet, BlockPos pos) {
        BlockPos below = pos.below();
        // Requires a loaded position with no fluid and a solid floor below. An axolotl is exempt
        // from both the fluid and the floor checks.
        if (!level.isLoaded(pos) || !(level.getFluidState(pos).isEmpty() || pet instanceof Axolotl)
                || (level.getBlockState(below).getCollisionShape(level, below).isEmpty()
                && !(pet instanceof Axolotl))) {
            return false;
        }
        // The pet's full bounding box, centred on the block, must be free of collisions.
        AABB box = pet.getType().getDimensions().makeBoundingBox(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        return level.noCollision(pet, box);
    }

    /** Send home any pet that is near a player who doesn't welcome it. */
    private void enforceBlocks(MinecraftServer server) {
        // Iterates over a copy because sendHome calls despawn, which removes entries from pets.
        for (Map.Entry<UUID, Mob> e : new ArrayList<>(pets.entrySet())) {
            Mob pet = e.getValue();
            if (pet.isRemoved()) {
                continue;
            }
            // Only players in the pet's own dimension are checked, and the first one that does not
            // welcome the pet gets the credit for sending it home.
            for (ServerPlayer p : ((ServerLevel) pet.level()).players()) {
                // Any player a pet strays near must welcome it: the blocker recalls the stray, an
                // opt-out player recalls it from their side.
                if (!welcomes(p, e.getKey()) && p.distanceTo(pet) < BLOCK_RADIUS) {
                    sendHome(pet.getUUID(), p.getGameProfile().getName());
                    break;
                }
            }
        }
    }

    private void sendPetsOut() {
        List<PetOut> out = new ArrayList<>();
        for (Map.Entry<UUID, Mob> e : pets.entrySet()) {
            Mob pet = e.getValue();
            Account account = AccountStore.get().get(e.getKey());
            Account.OwnedPet owned = account == null ? null : account.activePet();
            // Pets without a matching active pet on the account are left out of the report.
            if (pet.isRemoved() || owned == null) {
                continue;
            }
            ServerPlayer near = null;
            double best = Double.MAX_VALUE;
            // Finds the closest player in the same dimension using squared distance, so only one
            // square root is taken.
            for (ServerPlayer p : ((ServerLevel) pet.level()).players()) {
                double d = p.distanceToSqr(pet);
                if (d < best) {
                    best = d;
                    near = p;
                }
            }
            out.add(new PetOut(e.getKey(), account.name, owned.name, owned.species, pet.getUUID(),
                    pet.level().dimension().location().toString(),
                    near == null ? "" : near.getGameProfile().getName(),
                    near == null ? -1f : (float) Math.sqrt(best)));
        }
        try {
            BridgeLink.get().send(PacketIds.PETS_OUT, LiveCodec.encodePets(out));
        } catch (IOException ex) {
            // An encoding failure skips this round of the report; the next one comes 20 ticks
            // later.
            RalvoVo.LOGGER.debug("Pets-out encode failed: {}", ex.toString());
        }
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
