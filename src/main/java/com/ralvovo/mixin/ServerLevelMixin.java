/*
 * Taps two ServerLevel methods at HEAD and hands their arguments, together with the level itself,
 * to FxCapture. Neither injection cancels, so vanilla still sends the level event or break
 * progress afterwards.
 */
package com.ralvovo.mixin;

import com.ralvovo.player.FxCapture;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Forwards level events and block-break progress to FxCapture. */
@Mixin(ServerLevel.class)
public abstract class ServerLevelMixin {
    @Inject(method = "levelEvent", at = @At("HEAD"))
    private void ralvovo$levelEvent(@Nullable Player except, int type, BlockPos pos, int data, CallbackInfo ci) {
        // The cast through Object is how a mixin names its target instance. The excluded player is
        // dropped, so the capture does not know who was skipped.
        FxCapture.onLevelEvent((ServerLevel) (Object) this, type, pos, data);
    }

    @Inject(method = "destroyBlockProgress", at = @At("HEAD"))
    private void ralvovo$destroyBlockProgress(int breakerId, BlockPos pos, int progress, CallbackInfo ci) {
        // The breaker id and the progress value are passed on unchanged, with no range check here.
        FxCapture.onBreakProgress((ServerLevel) (Object) this, breakerId, pos, progress);
    }
}
