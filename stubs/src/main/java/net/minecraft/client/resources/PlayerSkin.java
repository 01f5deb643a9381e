// Stand-in for Minecraft's net.minecraft.client.resources.PlayerSkin: a skin texture and its arm model.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

/**
 * Texture and model only; Minecraft's record has more.
 */
public record PlayerSkin(ResourceLocation texture, Model model) {
    public enum Model {
        SLIM,
        WIDE
    }
}
