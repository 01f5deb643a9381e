// Stand-in for Minecraft's net.minecraft.world.item.component.ResolvableProfile: only what the mod calls.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

public record ResolvableProfile(GameProfile gameProfile) {
}
