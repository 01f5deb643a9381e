// Stand-in for NeoForge's net.neoforged.neoforge.client.ClientHooks: only what the mod calls.
package net.neoforged.neoforge.client;

import net.minecraft.client.Camera;

public class ClientHooks {
    private ClientHooks() {}

    /** The third-person camera distance; no listener changes it here, so it is the one given. */
    public static float getDetachedCameraDistance(Camera camera, boolean flipped, float entityScale, float distance) {
        return distance;
    }
}
