// Stand-in for Minecraft's net.minecraft.client.resources.SkinManager: no skin server here, so the default skin.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

import java.util.concurrent.CompletableFuture;

public class SkinManager {
    public CompletableFuture<PlayerSkin> getOrLoad(GameProfile profile) {
        return CompletableFuture.completedFuture(DefaultPlayerSkin.get(profile.getId()));
    }
}
