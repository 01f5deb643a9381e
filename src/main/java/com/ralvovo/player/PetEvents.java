/*
 * Handlers on the mod's event bus act only when the bridge config is in player role, and only on
 * owner-tagged mobs, all through the shared isBridgePet check. They cancel targeting, dry-out
 * damage, drops and experience, and zero the damage a pet deals. When a pet joins a level on the
 * server, PetController.onLoaded decides whether it stays.
 */
package com.ralvovo.player;

import com.ralvovo.config.BridgeConfig;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Keeps player-role pets harmless: no targeting, no dealt damage, no drops or experience,
 * and stale pets loaded from disk are rejected.
 */
@EventBusSubscriber(modid = "ralvovo")
public final class PetEvents {

    private PetEvents() {}

    /**
     * The role check comes first, so on a server outside player role a pet-tagged mob acts as an
     * ordinary mob.
     */
    private static boolean isBridgePet(Entity entity) {
        return BridgeConfig.isPlayerRole() && PetController.isPetEntity(entity);
    }

    /** Pets never pick a target. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        if (isBridgePet(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /** Pets never deal damage. */
    @SubscribeEvent
    public static void onPetDealDamage(LivingDamageEvent.Pre event) {
        Entity attacker = event.getSource().getEntity();
        // Damage with no causing entity passes unchanged.
        if (attacker != null && isBridgePet(attacker)) {
            event.setNewDamage(0);
        }
    }

    /** Pets don't take dry-out damage when out of water. */
    @SubscribeEvent
    public static void onPetHurt(LivingIncomingDamageEvent event) {
        // Only dry-out damage is cancelled; other damage still lands, so a pet can be killed,
        // which PetController.tick reports to the owner.
        if (isBridgePet(event.getEntity()) && event.getSource().is(DamageTypes.DRY_OUT)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPetDrops(LivingDropsEvent event) {
        if (isBridgePet(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onPetExperience(LivingExperienceDropEvent event) {
        if (isBridgePet(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onJoinLevel(EntityJoinLevelEvent event) {
        // The cast cannot fail, because isPetEntity already requires a Mob.
        if (!event.getLevel().isClientSide() && isBridgePet(event.getEntity())
                && !PetController.get().onLoaded((Mob) event.getEntity())) {
            // onLoaded returns true for the owner's current pet, so only a stale pet or a second
            // pet for the same owner is kept out of the world.
            event.setCanceled(true);
        }
    }
}
