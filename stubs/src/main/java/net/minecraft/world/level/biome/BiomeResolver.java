// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeResolver: only what the mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

@FunctionalInterface
public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
