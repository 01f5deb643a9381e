// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources: only what the mod calls.
package net.minecraft.world.damagesource;

public class DamageSources {
    private final DamageSource generic = new DamageSource(DamageTypes.GENERIC);

    public DamageSource generic() {
        return generic;
    }
}
