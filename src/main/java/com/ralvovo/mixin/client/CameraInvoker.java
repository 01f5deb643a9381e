/*
 * Lets other code call three non-public Camera helpers: one sets the camera's position, one moves
 * it along its own facing axes, and one gets the zoom distance for a requested camera distance.
 */
package com.ralvovo.mixin.client;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes Camera's non-public positioning helpers. */
@Mixin(Camera.class)
public interface CameraInvoker {

    @Invoker("setPosition")
    void ralvovo$setPosition(double x, double y, double z);

    @Invoker("move")
    void ralvovo$move(float forwards, float up, float strafe);

    @Invoker("getMaxZoom")
    float ralvovo$getMaxZoom(float cameraDistance);
}
