// Stand-in for Minecraft's net.minecraft.world.entity.animal.CatVariant: only what the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.resources.ResourceLocation;

public record CatVariant(ResourceLocation texture) {
}
