package com.ralvovo.mixin.client;

import java.util.Map;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The particle engine's sprite sets, keyed by particle type id. */
@Mixin(ParticleEngine.class)
public interface ParticleEngineAccessor {

    /**
     * Live map from the engine; changes affect which sprites particles get.
     */
    @Accessor("spriteSets")
    Map<ResourceLocation, ? extends SpriteSet> ralvovo$spriteSets();
}
