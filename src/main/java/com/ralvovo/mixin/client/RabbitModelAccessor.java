/*
 * Reads the head, both ears and the nose ModelParts of RabbitModel through Mixin accessors, so
 * other code can reach these parts of the model directly.
 */
package com.ralvovo.mixin.client;

import net.minecraft.client.model.RabbitModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The head, ear and nose parts of RabbitModel. */
@Mixin(RabbitModel.class)
public interface RabbitModelAccessor {

    @Accessor("head")
    ModelPart ralvovo$head();

    @Accessor("rightEar")
    ModelPart ralvovo$rightEar();

    @Accessor("leftEar")
    ModelPart ralvovo$leftEar();

    @Accessor("nose")
    ModelPart ralvovo$nose();
}
