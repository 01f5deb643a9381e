// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes: the particles the mod names.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class ParticleTypes {
    public static final SimpleParticleType HEART = register("heart");
    public static final SimpleParticleType NOTE = register("note");
    public static final SimpleParticleType FLAME = register("flame");
    public static final SimpleParticleType SOUL_FIRE_FLAME = register("soul_fire_flame");
    public static final SimpleParticleType SNOWFLAKE = register("snowflake");
    public static final SimpleParticleType CHERRY_LEAVES = register("cherry_leaves");
    public static final SimpleParticleType END_ROD = register("end_rod");
    public static final SimpleParticleType HAPPY_VILLAGER = register("happy_villager");
    public static final SimpleParticleType ENCHANT = register("enchant");
    public static final SimpleParticleType GLOW = register("glow");
    public static final SimpleParticleType BUBBLE_POP = register("bubble_pop");

    /**
     * Only these eleven particles exist here, each with overrideLimiter false, where Minecraft's
     * ParticleTypes holds many more.
     */
    private static SimpleParticleType register(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, name, new SimpleParticleType(false));
    }
}
