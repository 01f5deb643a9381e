// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine: the sprite sets by particle id (mixin target).
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    private final Map<ResourceLocation, MutableSpriteSet> spriteSets = new HashMap<>();

    /** The frames of one particle type's animation. */
    public static class MutableSpriteSet implements SpriteSet {
        private final List<TextureAtlasSprite> sprites = new ArrayList<>();

        public MutableSpriteSet(List<TextureAtlasSprite> sprites) {
            this.sprites.addAll(sprites);
        }

        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            // A lifetime of zero or less counts as one here; Minecraft divides by the lifetime
            // itself, so zero throws.
            return sprites.get(age * (sprites.size() - 1) / Math.max(1, lifetime));
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            return sprites.get(random.nextInt(sprites.size()));
        }
    }
}
