// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: only what the mod calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    @Nullable public InteractionHand swingingArm;
    public float attackAnim;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Brain<?> brain = new Brain<>();
    private float health;
    private float absorption;
    private int armorValue;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0, Math.min(health, getMaxHealth())); }
    /**
     * Fixed at 20 in this stub; Minecraft reads the maximum-health attribute, so modifiers never
     * change it here.
     */
    public float getMaxHealth() { return 20.0F; }
    public float getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(float amount) { this.absorption = Math.max(0, amount); }
    public int getArmorValue() { return armorValue; }
    public void setArmorValue(int armorValue) { this.armorValue = armorValue; }
    public HumanoidArm getMainArm() { return mainArm; }
    public void setMainArm(HumanoidArm arm) { this.mainArm = arm; }
    public Brain<?> getBrain() { return brain; }
    public boolean isBaby() { return false; }
    public float getScale() { return isBaby() ? 0.5F : 1.0F; }
    /**
     * The partial tick is ignored in this stub; Minecraft interpolates between the previous and
     * current swing.
     */
    public float getAttackAnim(float partialTick) { return attackAnim; }

    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    /**
     * A hit: LivingIncomingDamageEvent (cancelled: no hit, false), LivingDamageEvent.Pre (may change the
     * amount), health, the damage event and hurt sound, and at zero health death.
     */
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved() || health <= 0
                || NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount)).isCanceled()) {
            return false;
        }
        // The raw (event-adjusted) amount comes straight off health in this stub, with no armour,
        // absorption or invulnerability ticks, unlike Minecraft.
        setHealth(health - NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount)).getNewDamage());
        level().broadcastDamageEvent(this, source);
        playSound(this instanceof Player ? SoundEvents.PLAYER_HURT : SoundEvents.GENERIC_HURT, 1.0F, 1.0F);
        if (health <= 0) die(source);
        return true;
    }

    /** Death: the drops and the experience (each cancellable; no items are modelled), then removal. */
    protected void die(DamageSource source) {
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(this));
        NeoForge.EVENT_BUS.post(new LivingExperienceDropEvent(this));
        // A dead player stays until it respawns, which is not modelled.
        if (!(this instanceof Player)) remove(RemovalReason.KILLED);
    }

    public void jumpFromGround() {
        // A fixed 0.42 in this stub; Minecraft scales the jump by block jump factor and jump
        // boost.
        setDeltaMovement(getDeltaMovement().x, 0.42, getDeltaMovement().z);
        hasImpulse = true;
    }

    @Override
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        super.moveTo(x, y, z, yRot, xRot);
        yHeadRot = yHeadRotO = yBodyRot = yBodyRotO = yRot;
    }

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        tag.putFloat("AbsorptionAmount", absorption);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
    }
}
