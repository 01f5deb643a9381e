/*
 * Gives other code a setter for Mob's final lookControl field, so a mob's look control can be
 * swapped after the mob is built.
 */
package com.ralvovo.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.LookControl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Replaces the final Mob.lookControl field. */
@Mixin(Mob.class)
public interface MobAccessor {
    @Mutable
    @Accessor("lookControl")
    void ralvovo$setLookControl(LookControl control);
}
