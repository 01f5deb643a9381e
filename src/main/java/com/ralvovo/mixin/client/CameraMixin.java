/*
 * Hooks the end of the client camera's setup and passes the camera, its entity and the detached
 * and mirrored flags to CameraStream.
 */
package com.ralvovo.mixin.client;

import com.ralvovo.client.CameraStream;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands each finished camera setup to CameraStream, so a streamed pose places the camera. */
@Mixin(Camera.class)
public abstract class CameraMixin {
    /**
     * At TAIL, setup has already done its own positioning, so it cannot overwrite what
     * CameraStream does.
     */
    @Inject(method = "setup", at = @At("TAIL"))
    private void ralvovo$afterSetup(BlockGetter level, Entity entity, boolean detached, boolean mirrored,
                                    float partialTick, CallbackInfo ci) {
        // The cast through Object is needed because this mixin class is not a Camera at compile
        // time; the level and partial tick are not passed on.
        CameraStream.afterSetup((Camera) (Object) this, entity, detached, mirrored);
    }
}
