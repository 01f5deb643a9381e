// Stand-in for Minecraft's net.minecraft.client.resources.DefaultPlayerSkin: the built-in skin picked by UUID.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private DefaultPlayerSkin() {}

    public static PlayerSkin get(UUID uuid) {
        // Two skins here; Minecraft picks among more default skins.
        boolean slim = (uuid.hashCode() & 1) == 1;
        return new PlayerSkin(ResourceLocation.withDefaultNamespace(
                slim ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png"),
                slim ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE);
    }
}
