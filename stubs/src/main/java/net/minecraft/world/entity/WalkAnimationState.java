// Stand-in for Minecraft's net.minecraft.world.entity.WalkAnimationState: only what the mod calls.
package net.minecraft.world.entity;

public class WalkAnimationState {
    // Nothing walks here (no physics), so the limb swing position stays where it starts.
    private float position;

    /**
     * partialTick is ignored, unlike Minecraft.
     */
    public float position(float partialTick) {
        return position;
    }
}
