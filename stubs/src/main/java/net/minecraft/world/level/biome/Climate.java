// Stand-in for Minecraft's net.minecraft.world.level.biome.Climate: only what the mod calls.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {
    }

    /** Climate noise sampler; the stand-in has no world generation, so it carries nothing. */
    public static class Sampler {
        public Sampler() {
        }
    }
}
