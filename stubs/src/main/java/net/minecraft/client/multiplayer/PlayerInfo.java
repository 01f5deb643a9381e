// Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo: a tab-list entry.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public PlayerSkin getSkin() {
        // Always the UUID's default skin here, never the player's own.
        return DefaultPlayerSkin.get(profile.getId());
    }
}
