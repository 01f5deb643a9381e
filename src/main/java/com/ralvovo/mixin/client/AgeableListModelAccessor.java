/*
 * Lets other code call AgeableListModel's protected headParts and bodyParts, which give the
 * model's parts as two separate iterable groups.
 */
package com.ralvovo.mixin.client;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes AgeableListModel's protected head/body part iterators. */
@Mixin(AgeableListModel.class)
public interface AgeableListModelAccessor {

    @Invoker("headParts")
    Iterable<ModelPart> ralvovo$headParts();

    @Invoker("bodyParts")
    Iterable<ModelPart> ralvovo$bodyParts();
}
