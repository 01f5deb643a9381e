// Stand-in for Mojang's com.mojang.blaze3d.systems.RenderSystem: only what the mod calls (no rendering).
package com.mojang.blaze3d.systems;

public class RenderSystem {
    private RenderSystem() {}

    public static void enableBlend() {}

    public static void disableBlend() {}
}
