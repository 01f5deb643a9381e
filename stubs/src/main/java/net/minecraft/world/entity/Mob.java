// Stand-in for Minecraft's net.minecraft.world.entity.Mob: only what the mod calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    protected LookControl lookControl;
    protected PathNavigation navigation;
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    @Nullable private LivingEntity target;
    private boolean aggressive, persistenceRequired, canPickUpLoot, noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        this.navigation = new PathNavigation(this);
    }

    public LookControl getLookControl() { return lookControl; }
    public PathNavigation getNavigation() { return navigation; }
    @Nullable public LivingEntity getTarget() { return target; }

    /** Posts LivingChangeTargetEvent first; a cancelled change keeps the old target. */
    public void setTarget(@Nullable LivingEntity target) {
        // The event in this stub carries no new target and its result is ignored, unlike NeoForge,
        // where listeners see and may replace the target that gets set.
        if (!NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(this)).isCanceled()) this.target = target;
    }
    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public void setPersistenceRequired() { this.persistenceRequired = true; }
    public void setCanPickUpLoot(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    @Nullable
    protected SoundEvent getAmbientSound() {
        // Minecraft's Mob returns null here and only subclasses name a sound; this stub builds an
        // id from the type for every mob.
        return SoundEvent.createVariableRangeEvent(
                ResourceLocation.withDefaultNamespace("entity." + getType().toShortString() + ".ambient"));
    }

    public void playAmbientSound() {
        SoundEvent sound = getAmbientSound();
        if (sound != null) playSound(sound, 1.0F, 1.0F);
    }

    @Override
    public void tick() {
        super.tick();
        if (!noAi) lookControl.tick();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("CanPickUpLoot", canPickUpLoot);
        if (noAi) tag.putBoolean("NoAI", true);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        canPickUpLoot = tag.getBoolean("CanPickUpLoot");
        noAi = tag.getBoolean("NoAI");
    }
}
