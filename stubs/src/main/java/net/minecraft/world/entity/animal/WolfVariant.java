// Stand-in for Minecraft's net.minecraft.world.entity.animal.WolfVariant: only what the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.resources.ResourceLocation;

public final class WolfVariant {
    private final ResourceLocation texture;

    public WolfVariant(ResourceLocation texture) {
        this.texture = texture;
    }

    @Override
    public String toString() {
        return "WolfVariant[" + texture + "]";
    }
}
