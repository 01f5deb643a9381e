// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: only what the mod calls.
package net.minecraft.world.level.material;

public class FluidState {
    private final Fluid fluid;

    public FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public boolean isEmpty() {
        return fluid.isEmpty();
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid + "}";
    }
}
