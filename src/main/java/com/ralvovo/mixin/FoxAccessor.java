/*
 * Lets other code put a fox to sleep or wake it by invoking Fox's non-public setSleeping through
 * Mixin.
 */
package com.ralvovo.mixin;

import net.minecraft.world.entity.animal.Fox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Reaches Fox's non-public setSleeping(boolean).
 */
@Mixin(Fox.class)
public interface FoxAccessor {
    @Invoker("setSleeping")
    void ralvovo$setSleeping(boolean sleeping);
}
